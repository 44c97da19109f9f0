/*
 * Plain holder for one row of the speeddials table: every field has a setter, but only authkey can
 * be read back.
 */
package com.elronix.softphonelib;

/**
 * One row of the speeddials table.
 */
public class SpeedDial {
    private long id;
    private String name;
    private String number;
    private String authkey;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAuthkey(String authkey) {
        this.authkey = authkey;
    }

    public String getAuthkey() {
        return authkey;
    }
}
