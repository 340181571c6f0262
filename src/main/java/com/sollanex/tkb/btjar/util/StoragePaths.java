/*
 * Fixed folder paths under the external storage root, built as strings once when the class loads,
 * plus two small helpers.
 */
package com.sollanex.tkb.btjar.util;

import android.os.Build;
import android.os.Environment;

public class StoragePaths {

    /**
     * Each path ends with a slash, so callers can append a file name directly.
     */
    public static final String CONFIG_DIR = Environment.getExternalStorageDirectory() + "/bletest/config/";
    public static final String SCRIPT_DIR = Environment.getExternalStorageDirectory() + "/bletest/script/";
    public static final String SCRIPT_MANAGER_DIR = Environment.getExternalStorageDirectory() + "/bletest/scriptmana/";
    /**
     * 默认的日志目录，外置存储器中
     * */
    public static final String DEFAULT_LOG_DIR = Environment.getExternalStorageDirectory() + "/bletest/defaultlog/";
    public static final String LOG_DIR = Environment.getExternalStorageDirectory() + "/bletest/log/";
    /**
     * 默认的脚本目录，外置存储器中
     * */
    public static final String DEFAULT_SCRIPT_DIR = Environment.getExternalStorageDirectory() + "/bletest/defaultscript/";

    public static int getSdkVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * hexString颠倒
     */
    public static String reverseHexBytes(String hex) {
        // Reverses byte order, not characters: "A1B2C3" becomes "c3b2a1", lowercase because of
        // bytesToHex. An odd trailing char is dropped by hexToBytes.
        byte[] bytes = HexCodec.hexToBytes(hex);
        byte[] bytesFormat = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bytesFormat[i] = bytes[bytes.length - 1 - i];
        }
        return HexCodec.bytesToHex(bytesFormat);
    }
}
