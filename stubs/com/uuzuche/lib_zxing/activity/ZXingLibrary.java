package com.uuzuche.lib_zxing.activity;

import android.content.Context;

/**
 * Stand-in for the lib_zxing camera QR scanner (not served): set-up of the scanner's camera view,
 * which the stand-in does not have.
 */
public class ZXingLibrary {

    public static void initDisplayOpinion(Context context) {
    }
}
