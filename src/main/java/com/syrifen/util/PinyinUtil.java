/*
 * Turns a string into lowercase pinyin without tones by converting each Chinese character in
 * U+4E00 to U+9FA5 and copying every other character as it is.
 */
package com.syrifen.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * util for translate chinese word to pinyin
 */
public class PinyinUtil {
    public static String toPinyin(String word) {
        char[] input = word.toCharArray();

        String[] output = new String[input.length];

        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, as in lv.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        String result = "";

        try {
            for (char c : input) {
                // if is chinese word
                if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
                    // Chinese word into PinYin String
                    result = result + PinyinHelper.toHanyuPinyinStringArray(c, format)[0];
                }
                // else is not chinese
                else {
                    result = result + Character.toString(c);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // On a format error the text converted so far is returned.
            e.printStackTrace();
        }

        return result;
    }

}
