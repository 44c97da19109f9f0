package com.elronix.softphonelib;

import java.util.List;

/**
 * The member devices of one PBX group, by directory index.
 */
public class grpMembers {
    private final int idx;
    private final List<String> devices;

    public grpMembers(int idx, List<String> devices) {
        this.idx = idx;
        this.devices = devices;
    }

    public int getIdx() {
        return idx;
    }

    public int getSize() {
        return devices.size();
    }

    public String getDevice(int k) {
        return devices.get(k);
    }
}
