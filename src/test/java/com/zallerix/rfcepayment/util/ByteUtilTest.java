/*
 * Checks ByteUtil's hex and BCD conversions against fixed answers and checks that malformed input
 * throws. A date is formatted by StringExtend, packed into BCD, then parsed back to the same
 * instant.
 */
package com.zallerix.rfcepayment.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ByteUtilTest {

    @Test
    public void hexIsUpperCaseBothWaysAndRejectsBadText() throws Exception {
        // Bytes 0xFF and 0x80, negative in Java, still print as two upper-case digits each.
        assertEquals("0AFF80", ByteUtil.byteArrayToHex(new byte[] { 0x0A, (byte) 0xFF, (byte) 0x80 }));
        assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, ByteUtil.hexToByteArray("0aFF"));
        assertEquals(0, ByteUtil.hexToByteArray("").length);
        assertEquals("", ByteUtil.byteArrayToHex(null));
        // Any exception passes here: non-hex letters, the non-hex digit G, or null.
        for (String bad : new String[] { "APK_TOKEN_HEX_PLACEHOLDER", "0G", null }) {
            try {
                ByteUtil.hexToByteArray(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
    }

    @Test
    public void bcdDateAndTimeRoundTripThroughTheRecordFormats() throws Exception {
        Calendar cal = Calendar.getInstance();
        // Clearing zeroes the milliseconds, which the 14-digit string cannot carry; without it the
        // final assertEquals would compare different instants.
        cal.clear();
        cal.set(2024, Calendar.JANUARY, 31, 23, 5, 9);
        // a transaction record's time is written as in TransitApdu and read back as in parseTransLogs
        String s = StringExtend.parseDate2String(cal.getTime(), "");
        // Each decimal digit fills a nibble, so "20240131" becomes 20 24 01 31 and "230509"
        // becomes 23 05 09.
        byte[] date = ByteUtil.stringToDateBytes(s.substring(0, 8));
        byte[] time = ByteUtil.stringToTimeBytes(s.substring(8));
        assertArrayEquals(new byte[] { 0x20, 0x24, 0x01, 0x31 }, date);
        assertArrayEquals(new byte[] { 0x23, 0x05, 0x09 }, time);
        Date back = StringExtend.string2Date(ByteUtil.dateBytesToString(date) + " " + ByteUtil.timeBytesToString(time));
        assertEquals(cal.getTime(), back);

        // One digit short, then a letter where a digit belongs.
        for (String bad : new String[] { "2024013", "2024013A" }) {
            try {
                ByteUtil.stringToDateBytes(bad);
                fail(bad);
            } catch (Exception expected) {
            }
        }
        try {
            // The nibble A in 0x1A is not a decimal digit.
            ByteUtil.dateBytesToString(new byte[] { 0x20, 0x24, 0x1A, 0x01 });
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
