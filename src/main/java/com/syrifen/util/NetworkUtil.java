/*
 * Answers whether the device has any connected network, or a connected Wi-Fi network, through
 * ConnectivityManager, choosing the query by platform level. Each getInstance call builds a new
 * object holding the given context; a null context makes both checks report false.
 */
package com.syrifen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * network utility
 */
public class NetworkUtil {
    private Context context;

    private NetworkUtil(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * get NetworkUtil instance
     *
     * @param context Context
     * @return NetworkUtil
     */
    public static synchronized NetworkUtil getInstance(Context context) {
        // A new object is returned on every call, so setContext on one instance does not affect
        // others.
        return new NetworkUtil(context);
    }

    public boolean isNetworkConnected() {
        boolean result = false;

        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                // Before Lollipop the NetworkInfo list is scanned directly; from Lollipop on each
                // Network is looked up in turn, since getAllNetworks exists only from that level.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    NetworkInfo[] netWorkInfo = cm.getAllNetworkInfo();

                    for (NetworkInfo info : netWorkInfo) {
                        if (info.getState() == NetworkInfo.State.CONNECTED) {
                            result = true;
                            break;
                        }
                    }
                } else {
                    Network[] netWorks = cm.getAllNetworks();

                    if (netWorks != null) {
                        for (int i = 0; i < netWorks.length; i++) {
                            // get info for each network
                            NetworkInfo netWorkInfo = cm.getNetworkInfo(netWorks[i]);

                            // The first network in CONNECTED state ends the scan with true;
                            // connecting or suspended networks do not count.
                            if (netWorkInfo != null && netWorkInfo.getState() == NetworkInfo.State.CONNECTED) { //if at least one network
                                // is connected
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    public boolean isWifiConnected() {
        boolean result = false;
        if (context != null) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context
                    .CONNECTIVITY_SERVICE);

            // Asks only about the TYPE_WIFI network, so a device online through mobile data alone
            // reports false here.
            NetworkInfo Wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (Wifi != null) {
                // isConnected reports whether a Wi-Fi connection is up. No Wi-Fi info gives
                // false.
                result = Wifi.isConnected();
            }
        }
        return result;
    }
}
