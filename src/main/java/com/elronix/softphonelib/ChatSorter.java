package com.elronix.softphonelib;

import java.util.Comparator;

public class ChatSorter implements Comparator<ChatMsg> {//reverse sort (from new to old)
    @Override//0=equal,>0=m1>m0,<0=m1<m0
    public int compare(ChatMsg m0, ChatMsg m1) {
        // A newer m1 returns 1, so it sorts before m0.
        if (m1.getTime() > m0.getTime()) return 1;
        else if (m1.getTime() < m0.getTime()) return -1;
        else return 0;
    }
}
