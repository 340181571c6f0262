/*
 * Decides whether a scanned code string is acceptable, either by local length and content rules or
 * by handing it to CodeParser.
 */
package com.syrifen.util;

import android.text.TextUtils;

import com.application.AppLog;

import java.text.ParseException;

public class CodeValidator {
    public static boolean isValidCode(String code) {
        boolean result = false;
        if (!TextUtils.isEmpty(code)) {
            if (code.length() == 10) {
                try {
                    Long qrCodeLong = Long.valueOf(code);
                    // Ten-character codes must parse as a long no larger than 0xffffffffL:
                    // 4294967295 passes, 4294967296 fails, and non-numeric text fails through the
                    // caught exception.
                    if (qrCodeLong <= 0xffffffffL) {
                        result = true;
                    }
                } catch (NumberFormatException e) {
                    // not a number, so not a valid code
                    result = false;
                }
            } else if (code.length() == 19) {
                // Lengths 19 and 20 are judged by prefix only; any other length stays false.
                result = code.startsWith("310489");
            } else if (code.length() == 20) {
                result = code.startsWith("132000");
            }
        }
        return result;
    }

    public static boolean isValidCodeSafely(String qrCode) {
        boolean result = false;
        if (!TextUtils.isEmpty(qrCode)) {
            new CodeParser();
            try {
                // A ParseException is logged and the code counts as invalid.
                result = CodeParser.isValid(qrCode);
            } catch (ParseException e) {
                AppLog.exception("Exception", e.getLocalizedMessage(), e);
            }
        }
        return result;
    }
}
