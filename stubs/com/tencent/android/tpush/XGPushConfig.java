package com.tencent.android.tpush;

import android.content.Context;

/**
 * Stand-in for the Tencent XG push SDK (not served): settings of the push service.
 */
public class XGPushConfig {

    /** The stand-in writes no log of its own, so there is nothing to switch. */
    public static void enableDebug(Context context, boolean debug) {
    }
}
