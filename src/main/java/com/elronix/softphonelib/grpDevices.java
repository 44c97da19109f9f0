package com.elronix.softphonelib;

/**
 * A PBX group that the user belongs to, with its voicemail count.
 */
public class grpDevices {
    private final String idx;
    private final String name;
    private final String number;
    private final boolean leader;
    private int newVM;

    public grpDevices(String idx, String name, String number, boolean leader, int newVM) {
        this.idx = idx;
        this.name = name;
        this.number = number;
        this.leader = leader;
        this.newVM = newVM;
    }

    /** The number of groups in SoftPhoneActivity.grpdevices that the user leads. */
    public static int getNumLeaders() {
        int n = 0;
        if (SoftPhoneActivity.grpdevices != null)
            for (grpDevices g : SoftPhoneActivity.grpdevices) if (g.getLeader()) n++;
        return n;
    }

    public String getIdx() {
        return idx;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean getLeader() {
        return leader;
    }

    public int getNewVM() {
        return newVM;
    }

    public void setNewVM(int newVM) {
        this.newVM = newVM;
    }
}
