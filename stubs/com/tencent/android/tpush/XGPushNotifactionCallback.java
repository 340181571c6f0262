package com.tencent.android.tpush;

/**
 * Stand-in for the Tencent XG push SDK (not served): the app's handler for each delivered
 * notification; it decides whether to show it (XGNotifaction.doNotify).
 */
public interface XGPushNotifactionCallback {

    void handleNotify(XGNotifaction notifaction);
}
