/*
 * Tests APDUUtil.executeAPDU, RFCSMXIOHelper.processCardIOResult and AbstractSMXIO.selectApplet
 * against Card, a stub that returns a chosen result code and answer and records the last command.
 * These tests show that only status 9000 in the last two bytes passes, that other status words
 * raise RFCSmartCardException quoting the word, and that result code 3101 fails with a different
 * exception type.
 */
package com.solrilio.otaserver2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.exception.RFCSmartCardException;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;

import org.junit.Test;

public class APDUUtilTest {

    /** A card that records the last command and answers with the given code and response. */
    static class Card extends AbstractSMXIO {
        int code;
        String answer;
        String sent;

        Card(int code, String answer) {
            this.code = code;
            this.answer = answer;
        }

        @Override
        public RFCIOResult exchange(byte[] apdu, int offset, int length) {
            // Two hex characters per byte, so the slice runs from offset*2 to (offset+length)*2.
            sent = ByteUtil.byteArrayToHex(apdu).substring(offset * 2, (offset + length) * 2);
            try {
                return new RFCIOResult(code, ByteUtil.hexToByteArray(answer));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public byte[] getUID() { return null; }
        public boolean isCardConnected() { return true; }
        public byte getPreviousMode() { return 0; }
        public void setMode(byte mode) { }
        public void destroy() { }
    }

    @Test
    public void onlyStatusWord9000PassesAndOtherWordsAreRaised() throws Exception {
        byte[] apdu = { (byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x79, 0x00 };
        // On success the whole answer is returned, status word included.
        assertEquals("01029000", ByteUtil.byteArrayToHex(APDUUtil.executeAPDU(new Card(3100, "01029000"), apdu)));
        try {
            // Only the last two bytes are the status word; a 9000 earlier in the data does not
            // make the command pass.
            APDUUtil.executeAPDU(new Card(3100, "90006A82"), apdu);
            fail();
        } catch (RFCSmartCardException e) {
            assertEquals("Excecute APDU Exception: 6A82", e.getMessage());
        }
        try {
            APDUUtil.executeAPDU(new Card(3101, "9000"), apdu);
            fail();
        } catch (Exception e) {
            // Result code 3101 fails even with a 9000 answer, and not through
            // RFCSmartCardException.
            assertFalse(e instanceof RFCSmartCardException);
        }
        // A one-byte answer is too short to hold a status word, so it yields false, as does a null
        // result.
        assertFalse(RFCSMXIOHelper.processCardIOResult(new Card(3100, "90").exchange(apdu)));
        assertFalse(RFCSMXIOHelper.processCardIOResult(null));
    }

    @Test
    public void selectAppletSendsSelectByName() {
        Card card = new Card(3100, "9000");
        card.selectApplet(AbstractSMXIO.AID_CARDMANAGER);
        // SELECT by name: header 00A40400, Lc 08, then the eight-byte card-manager AID.
        assertEquals("00A4040008A000000003000000", card.sent);
        // A null AID gives null, and no command is sent.
        assertNull(card.selectApplet(null));
    }
}
