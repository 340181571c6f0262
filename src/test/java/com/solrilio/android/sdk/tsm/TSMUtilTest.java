/*
 * Checks TSMUtil.isInstanceExisted against a stub SEConnection that returns one fixed status word
 * for every APDU. Existence follows the SELECT answer: 9000 and 6283 count as present, 6A82 does
 * not, and an empty AID gives false even when the SE would answer 9000.
 */
package com.solrilio.android.sdk.tsm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrilio.android.sdk.se.SEConnection;
import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TSMUtilTest {

    /** An SE that answers every command with the same status word. */
    static SEConnection answering(final String sw) {
        return new SEConnection() {
            public byte[] exchange(byte[] apdu) {
                try {
                    return ByteUtil.hexToByteArray(sw);
                } catch (Exception e) {
                    // hexToByteArray declares a checked exception, which exchange cannot throw, so
                    // it is wrapped.
                    throw new RuntimeException(e);
                }
            }

            public byte[] getSelectResponse() { return null; }
            public boolean isAvailable() { return true; }
            public void closeChannel() { }
            public void shutdown() { }
        };
    }

    @Test
    public void instanceExistsUnlessTheSelectAnswersNotFound() throws Exception {
        assertTrue(TSMUtil.isInstanceExisted(answering("9000"), "A0000003330101"));
        // a locked applet (6283) is there all the same
        assertTrue(TSMUtil.isInstanceExisted(answering("6283"), "A0000003330101"));
        assertFalse(TSMUtil.isInstanceExisted(answering("6A82"), "A0000003330101"));
        // The empty AID is rejected even though every command would be answered 9000.
        assertFalse(TSMUtil.isInstanceExisted(answering("9000"), ""));
    }
}
