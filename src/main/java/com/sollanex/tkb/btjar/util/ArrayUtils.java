/*
 * Two small helpers. sleep prints an interruption and returns without rethrowing, so the wait may
 * be cut short.
 */
package com.sollanex.tkb.btjar.util;

import java.util.Arrays;

public class ArrayUtils {

    /**
     * 线程休眠
     *
     * @param ms 毫秒
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将数组前len个字节置为value
     */
    public static void clear(byte[] data, byte value, int len) {
        // len 0 changes nothing; a negative len, or one above data.length, throws.
        Arrays.fill(data, 0, len, value);
    }
}
