/*
 * Pairs a fresh zeroed ApduHeader with a fresh ResponseBuffer body for each instance.
 */
package com.solrilio.android.nfc.io.bt.gatt;

public class ApduMessage {
    public ApduHeader header;
    public ResponseBuffer body;

    public ApduMessage() {
        header = new ApduHeader();
        body = new ResponseBuffer();
    }
}
