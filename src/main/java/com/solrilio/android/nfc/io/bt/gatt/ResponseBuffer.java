/*
 * Mutable response holder: a 256-byte data array plus single bytes sw1 and sw2, all zeroed.
 */
package com.solrilio.android.nfc.io.bt.gatt;

public class ResponseBuffer {
    public byte sw1;
    public byte[] data;
    public byte sw2;

    public ResponseBuffer() {
        sw1 = 0x00;
        data = new byte[256];
        sw2 = 0x00;
    }
}
