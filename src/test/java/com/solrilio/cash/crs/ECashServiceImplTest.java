package com.solrilio.cash.crs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
}
