package com.solrilio.cash.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solrilio.cash.EcashCardInfo;
import com.solrilio.transit.crs.ScriptedIO;
import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.Test;

public class ECashServiceImplTest {

    /** When the selection fails, no change is sent, and the call reports it as not done. */
    @Test
    public void changeNotSentIsNotReportedDone() throws Exception {
        ScriptedIO card = new ScriptedIO();
        byte[] aid = ByteUtil.hexToByteArray("A0000003330101");
        ECashServiceImpl service = new ECashServiceImpl(card, "A0000003330101");
        assertFalse(service.deactivePayment4PPSE(aid));
        assertFalse(service.modifyPriorLevel(aid, (byte) 1));
        // the two selections, nothing else
        assertEquals(2, card.sent.size());
    }

    /** Tags the card info does not use (track 2, cardholder name) are stepped over, not read as data. */
    @Test
    public void cardInfoRecordWithOtherTags() throws Exception {
        ScriptedIO card = new ScriptedIO().on("00B2", "7027" + "57086228480012345678" + "5F20045A48414E"
                + "5A086228480012345678" + "5F2403301231" + "5F2503200101" + "9000");
        EcashCardInfo info = new ECashServiceImpl(card, "A0000003330101").getEcashCardInfo();
        assertEquals("6228480012345678", info.getCardNO());
        assertEquals("20301231", info.getIndate());
        assertEquals("20200101", info.getCreateDate());
    }
}
