package com.syrifen.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * text utility
 */
public class TextUtil {
    /**
     * Null or empty gives 0. Non-numeric text, including spaces, still throws
     * NumberFormatException.
     */
    public static int parseIntOrZero(String string) {
        return TextUtils.isEmpty(string) ? 0 : Integer.parseInt(string);
    }

    /**
     * @param inputPhoneNumber
     *            : the number to validate
     * @return => Validation result
     */
    public static boolean isValidPhone(String inputPhoneNumber) {
        // Use regexp to define pattern
        Pattern pattern = Pattern
                .compile("^[1]([3|4|5|7|8][0-9]{1})[0-9]{8}$");
        // Invalid phone number if:
        if (inputPhoneNumber == null || inputPhoneNumber.length() < 11) {
            // * null or length smaller than 11
            return false;
        } else {
            // * does not match the pattern
            return pattern.matcher(inputPhoneNumber).find();
        }
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }
}
