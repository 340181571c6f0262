package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Tencent XG push SDK (not served; its push server can't be reached). Registration
 * gives this device a token of its own and reports it through the callback. A message comes in
 * through {@link #deliverMessage}, which tests or a local run call as the push service would; it
 * goes through the notification callback the app set, or is shown at once when none is set.
 */
public class XGPushManager {

    private static XGPushNotifactionCallback notifactionCallback;

    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
        notifactionCallback = callback;
    }

    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        if (callback != null) {
            callback.onSuccess(token, 0);
        }
    }

    /** Delivers one notification message to the app, as the push service does. */
    public static void deliverMessage(Context context, String title, String content, String customContent) {
        XGNotifaction notifaction = new XGNotifaction(context, title, content, customContent);
        XGPushNotifactionCallback callback = notifactionCallback;
        if (callback != null) {
            callback.handleNotify(notifaction);
        } else {
            notifaction.doNotify();
        }
    }
}
