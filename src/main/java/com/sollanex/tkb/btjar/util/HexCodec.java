/*
 * Converts between hex strings, byte arrays and ints, using a 128-entry lookup table built once in
 * the static block for decoding.
 */
package com.sollanex.tkb.btjar.util;

/**
 * 16进制转换工具
 */
public class HexCodec {

    /**
     * Indexed by char code. Only 0-9, a-f and A-F are set; every other entry stays 0, and a char
     * of 128 or above throws ArrayIndexOutOfBoundsException.
     */
    static byte[] DECODE_TABLE = new byte[128];
    static byte[] EMPTY = new byte[]{};

    static {
        initDecodeTable();
    }

    private static void initDecodeTable() {
        int i;
        for (i = 0; i <= 9; i++) {
            DECODE_TABLE['0' + i] = (byte) i;
        }
        for (i = 0; i <= 5; i++) {
            DECODE_TABLE['a' + i] = (byte) (10 + i);
        }
        for (i = 0; i <= 5; i++) {
            DECODE_TABLE['A' + i] = (byte) (10 + i);
        }
    }

    public static byte[] hexToBytes(String hex) {
        // Reads two chars per byte and drops a trailing odd char: "1A3" gives one byte, 0x1A = 26.
        int n = hex.length() / 2;
        byte[] bs = new byte[n];

        char[] hexChars = hex.toCharArray();
        for (int i = 0; i < n; i++) {
            bs[i] = (byte) ((decodeNibble(hexChars[i * 2]) << 4) | decodeNibble(hexChars[i * 2 + 1]));
        }

        return bs;
    }

    public static String intToHex(int n, int byteSize) {
        byte[] bytes = new byte[byteSize];
        for (int i = 0; i < byteSize; i++) {
            //note: int的最低8位存放在byte数组第一个元素
            bytes[i] = (byte) (n & 0xff);
            n = n >> 8;
            if (n == 0) {
                break;
            }
        }
        return bytesToHex(bytes);
    }

    public static int bytesToInt(byte[] bytes, int offset, int len) {
        int n = 0;
        for (int i = offset, end = offset + len; i < end; i++) {
            // Big-endian, the reverse of intToHex: {0x12,0x34} gives 0x1234 = 4660. With more than
            // 4 bytes, the first ones shift out.
            n <<= 8;
            n |= bytes[i] & 0xff;
        }
        return n;
    }

    public static String bytesToHex(byte data[]) {
        return toHex(data, 0, data.length);
    }

    public static String toHex(byte data[], int offset, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int n = data[i + offset] & 0xff;
            // Pads each byte to two lowercase digits, so 0x0A becomes "0a".
            if (n < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(n));
        }
        return sb.toString();
    }

    private static byte decodeNibble(char c) {
        return DECODE_TABLE[c];
    }


}
