/*
 * Checks that a transaction-detected broadcast carrying an AID and a TLV data block is turned into
 * a transaction-finished broadcast with a decoded amount, type, masked PAN and result, plus the
 * AID. finishedFor registers a receiver for the finished action, sends the detected event, idles
 * the main looper and requires exactly one finished intent. The second test makes sure the PAN
 * lookup does not match tag characters that straddle two bytes.
 */
package com.solrilio.android.tsm2.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.zallerix.rfcepayment.util.ByteUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RHGHCIReceiverTest {

    @Test
    public void transactionEventIsBroadcastAsFinishedTransaction() throws Exception {
        // 9F02 with six BCD bytes 000000000100 gives 1.00, 9C gives type 00, and 5A with eight
        // bytes gives the PAN, masked to its first and last four digits in groups of four.
        Intent done = finishedFor("9F0206000000000100" + "9C0100" + "5A086228480012345678" + "11111111111111111111111111111111" + "0080");
        assertEquals(1.0f, done.getFloatExtra("com.solrilio.extra.AMOUNT", 0), 0);
        assertTrue(done.getBooleanExtra("com.solrilio.extra.RESULT", false));
        assertEquals("00", done.getStringExtra("com.solrilio.extra.TRANSTYPE"));
        assertEquals("6228 **** **** 5678 ", done.getStringExtra("com.solrilio.extra.PAN"));
        assertEquals("A0000003330101", ByteUtil.byteArrayToHex(done.getByteArrayExtra("com.solrilio.extra.AID")));
    }

    /** The tag's two characters across a byte boundary elsewhere (05 A1) are not the tag. */
    @Test
    public void tagCharactersAcrossABytePairAreNotATag() throws Exception {
        // Same data except that the filler from byte 22 begins 11 05 A1, so 5A appears in the hex
        // text only across a byte boundary; the PAN must still come from the real 5A tag.
        Intent done = finishedFor("9F0206000000000100" + "9C0100" + "5A086228480012345678" + "1105A111111111111111111111111111" + "0080");
        assertEquals("6228 **** **** 5678 ", done.getStringExtra("com.solrilio.extra.PAN"));
    }

    // amount 9F02 1.00, type 9C 00, PAN 5A, and the result word 0080 at bytes 38-39
    private static Intent finishedFor(String data) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> finished = new ArrayList<>();
        // a listener of the SDK's events holds its permission
        shadowOf(app).grantPermissions("com.solrilio.nfcwallet.permission.EVENT");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter("com.solrilio.nfcwallet.action.TRANSACTION_FINISHED"), Context.RECEIVER_NOT_EXPORTED);

        Intent event = new Intent("com.ralvelor.action.TRANSACTION_DETECTED");
        event.putExtra("com.ralvelor.extra.AID", ByteUtil.hexToByteArray("A0000003330101"));
        event.putExtra("com.ralvelor.extra.DATA", ByteUtil.hexToByteArray(data));
        app.sendBroadcast(event);
        // Idling delivers the detected event to the receiver under test, and then its finished
        // broadcast to the listener above.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one: none would mean the event was dropped, and two would mean it was handled
        // twice.
        assertEquals(1, finished.size());
        return finished.get(0);
    }
}
