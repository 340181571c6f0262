/*
 * Returns false for null, for a wrong length or pattern, and for a birth date after now. A birth
 * date that is not a real calendar date throws ParseException instead of returning false.
 */
package com.syrifen.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 居民身份证号码校验：15 位或 18 位，出生日期有效，18 位号码的校验码符合 ISO 7064 MOD 11-2
 */
public class CodeParser {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * @throws ParseException 出生日期无效
     */
    public static boolean isValid(String code) throws ParseException {
        if (code == null) {
            return false;
        }
        String birth;
        // The 15-digit form has a two-digit year, which is taken as 19xx: the digits 800101 become
        // 19800101.
        if (code.length() == 15 && code.matches("\\d{15}")) {
            birth = "19" + code.substring(6, 12);
        } else if (code.length() == 18 && code.matches("\\d{17}[\\dXx]")) {
            birth = code.substring(6, 14);
        } else {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects a date like 19990230 instead of rolling it into March.
        format.setLenient(false);
        Date date = format.parse(birth);
        if (date.after(new Date())) {
            return false;
        }
        if (code.length() == 15) {
            return true;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (code.charAt(i) - '0') * WEIGHTS[i];
        }
        // Example: a weighted sum of 123 gives 123 % 11 = 2, so the last character must be X; a
        // lowercase x also passes because it is upper-cased first.
        return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(code.charAt(17));
    }
}
