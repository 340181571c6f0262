/*
 * Holds the four one-byte header fields cla, ins, p1 and p2, each starting at zero.
 */
package com.solrilio.android.nfc.io.bt.gatt;

public class ApduHeader {
    public byte cla = 0x00;
    public byte ins = 0x00;
    public byte p1 = 0x00;
    public byte p2 = 0x00;

    public ApduHeader() {
        cla = 0x00;
        ins = 0x00;
        p1 = 0x00;
        p2 = 0x00;
    }
}
