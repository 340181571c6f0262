package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (not served): receives each fix of a LocationClient.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
