package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (not served): one fix, or a failed attempt.
 */
public class BDLocation {

    /** No position could be had. */
    public static final int TypeNone = 0;
    /** A position from the network (or last known) fix, with its address. */
    public static final int TypeNetWorkLocation = 1;

    private final int locType;
    private final Address address;

    BDLocation(int locType, String city) {
        this.locType = locType;
        this.address = new Address(city);
    }

    /**
     * Baidu's SDK numbers a network fix 161; this stub uses 1.
     */
    public int getLocType() {
        return locType;
    }

    public Address getAddress() {
        return address;
    }
}
