/*
 * Checks TransitApdu's byte-level building of load commands and its parsing of card answers
 * against fixed hex, with ByteUtil converting in both directions.
 */
package com.solrilio.android.sdk.transit;

import static org.junit.Assert.assertEquals;

import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.Test;

import java.text.SimpleDateFormat;

public class TransitApduTest {

    static byte[] hex(String s) throws Exception {
        return ByteUtil.hexToByteArray(s);
    }

    @Test
    public void loadCommandsAndTheCardsAnswers() throws Exception {
        // INITIALIZE FOR LOAD of the e-purse (P2 02) with key 01: 100 fen at terminal 000000000001
        assertEquals("805000020B0100000064000000000001",
                ByteUtil.byteArrayToHex(TransitApdu.buildDebitInitApdu((byte) 2, 100, hex("000000000001"), (byte) 1)));
        // Answer layout: balance 000003E8 = 1000, transaction number 0007, key version 01,
        // algorithm 00, four bytes ICC, four bytes MAC1, then status 9000.
        CreditForLoadReq req = TransitApdu.parseCreditForLoadReq(hex("000003E8000701001122334455667788" + "9000"));
        assertEquals(1000, req.getEpbalance());
        assertEquals(7, req.getPurseTransNO());
        assertEquals(1, req.getDLKVer());
        assertEquals(0, req.getDLKAlg());
        assertEquals("11223344", ByteUtil.byteArrayToHex(req.getIcc()));
        assertEquals("55667788", ByteUtil.byteArrayToHex(req.getMac1()));
        // CREDIT FOR LOAD: date and time, MAC2, Le 04 for the TAC
        assertEquals("805200000B20240102030405CAFEBABE04",
                ByteUtil.byteArrayToHex(TransitApdu.buildPurchaseApdu(hex("20240102030405"), hex("CAFEBABE"))));
        // the e-purse balance is the low three bytes of GET BALANCE
        assertEquals(0x0186A0, TransitApdu.parseBalance(hex("010186A09000"), (byte) 2));
    }

    @Test
    public void transactionRecordIsParsed() throws Exception {
        // One 23-byte record: number 0001, three zero bytes, amount 00000064 = 100, type 02,
        // six-byte terminal, four-byte date and three-byte time, then 9000.
        TransLog[] logs = TransitApdu.parseTransLogs(hex("0001" + "000000" + "00000064" + "02" + "000000000001"
                + "20240102" + "030405" + "9000"));
        assertEquals(1, logs.length);
        assertEquals(1, logs[0].getLogNums());
        assertEquals(100, logs[0].getTransAmt());
        assertEquals(2, logs[0].getTransType());
        assertEquals("000000000001", ByteUtil.byteArrayToHex(logs[0].getTerminalID()));
        assertEquals("20240102030405", new SimpleDateFormat("yyyyMMddHHmmss").format(logs[0].getTransTime()));
    }
}
