package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (not served): the address of a fix.
 */
public class Address {

    /**
     * Baidu's Address also carries province, district and street; only city exists here.
     */
    public final String city;

    Address(String city) {
        this.city = city;
    }
}
