/*
 * Turns bytes into lowercase hex, two digits per byte. length counts digits, so it reads
 * ceil(length/2) bytes; for example, length 3 reads 2 bytes and returns 4 digits.
 */
package com.sollanex.tkb.btjar.util;

public class HexConverter {

    public static String toHexString(byte[] date, int offset, int length) {
        int len = length / 2;
        if (length % 2 != 0) {
            len++;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            sb.append(Integer.toHexString((date[i + offset] & 0xF0) >> 4));
            sb.append(Integer.toHexString(date[i + offset] & 0x0F));
        }
        return sb.toString();
    }


}
