/*
 * Mutable command holder: a 256-byte data array whose used count is length, plus p1 and p2.
 */
package com.solrilio.android.nfc.io.bt.gatt;

public class CommandBuffer {
    public byte[] data;
    public int length;
    public byte p1;
    public byte p2;

    public CommandBuffer() {
        data = new byte[256];
        p1 = 0x00;
        p2 = 0x00;
        length = 0;
    }
}
