/*
 * Exercises the transit e-purse SDK against a simulated card reached either through the secure
 * element (onSecureElement) or as an NFC tag inside an intent (NfcTransitInstall). setUp enables
 * NFC, starts a local OTA server holding data for AID, and builds a card with balance 1000 and one
 * purchase record. tearDown stops the server, shuts the purse down and removes the card. The tests
 * read balance, logs and records, run the two-step load in load, run OTA top-ups through the
 * server, and send raw exchanges at an offset. The last test checks that a channel on a missing
 * reader is reported as an error.
 */
package com.solrilio.android.sdk.transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;
import com.solrilio.android.nfc.io.smartcard.SMXIOFactory;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.otaserver2.common.NWReqPara;
import com.solrilio.otaserver2.server.OTAServer;
import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIO;
import com.zallerix.rfcepayment.util.io.smx.RFCSMXIOHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import device.CardTag;
import device.SecureElement;
import device.ShadowCardIsoDep;
import device.TransitCard;

/**
 * Installs ShadowCardIsoDep for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public class TransitEPurseImplTest {
    static final String AID = "335055422E5359532E4444463031";

    Application app;
    OTAServer server;
    TransitCard card;
    /**
     * The purse under test; each test stores it here so that tearDown can shut it down.
     */
    RHGTransitEPurse purse;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        server = new OTAServer(0).start();
        server.putData(AID, "dk_adf", "1001");
        // Balance 1000 and one purchase of 200 on 000000000009, which
        // balanceAndRecordsOnTheSecureElement reads back.
        card = new TransitCard("01182420", "22020000000000001234", 1000).addNames(AID, "1001")
                .addRecord(TransitCard.TYPE_PURCHASE, 200, "000000000009", "20240102030405");
    }

    @After
    public void tearDown() {
        server.stop();
        purse.shutdown();
        SecureElement.insert(null);
    }

    TransitEPurseImpl onSecureElement() throws Exception {
        // The card goes into the secure element before the purse is built, so the connection made
        // by the constructor finds it.
        SecureElement.insert(card);
        // One-slot array so that the anonymous listener can hand back the service it receives.
        final Object[] connected = new Object[1];
        TransitEPurseImpl purse = new TransitEPurseImpl(app, new RHGServiceConnectedListener() {
            public void onServiceConnected(Object service) {
                connected[0] = service;
            }

            public void exceptionCaught(Throwable cause) {
            }
        });
        // Idling runs the connection callback posted to the main looper; the assert then checks
        // that the service handed over is the purse itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(purse, connected[0]);
        // Points the purse at the local server, whose URL is only known after start.
        purse.setServerUrl(server.getURL());
        this.purse = purse;
        return purse;
    }

    /** INITIALIZE FOR LOAD of 500 fen, then CREDIT FOR LOAD with the MAC2 the server would send. */
    static void load(RHGTransitEPurse purse) throws Exception {
        InitForLoadReq init = new InitForLoadReq();
        init.setTranAmount(500);
        init.setTranType((byte) 2);
        init.setMsisdn("000000000001");
        // initForLoad returns the follow-up request, already filled with the balance before
        // loading (1000) and a four-byte MAC1.
        CreditForLoadReq credit = purse.initForLoad(init);
        assertEquals(1000, credit.getEpbalance());
        assertEquals(4, credit.getMac1().length);
        // The trade time and MAC2 are set on that request before the credit step.
        credit.setTradeTime(ByteUtil.hexToByteArray("20240203040506"));
        credit.setMac2(ByteUtil.hexToByteArray("01020304"));
        // After the credit the card holds 1000 + 500 = 1500; the response reports success and
        // carries a four-byte TAC.
        CreditForLoadResp resp = purse.creditForLoad(credit);
        assertTrue(resp.isResult());
        assertEquals(4, resp.getTac().length);
    }

    @Test
    public void balanceAndRecordsOnTheSecureElement() throws Exception {
        TransitEPurseImpl purse = onSecureElement();
        assertEquals(1000f, purse.getBalance(ByteUtil.hexToByteArray(AID)), 0);
        TransLog[] logs = purse.readTranLogs(ByteUtil.hexToByteArray(AID));
        assertEquals(1, logs.length);
        assertEquals(200, logs[0].getTransAmt());
        assertEquals(TransitCard.TYPE_PURCHASE, logs[0].getTransType());
        // Reads record 0x15; its hex characters 20 to 40 (bytes 10 to 19) hold the 20-digit card
        // number given to the card in setUp.
        byte[] cardFile = purse.readRecord(ByteUtil.hexToByteArray(AID), (byte) 0x15);
        assertEquals("22020000000000001234", ByteUtil.byteArrayToHex(cardFile).substring(20, 40));
    }

    @Test
    public void loadOnTheSecureElement() throws Exception {
        TransitEPurseImpl purse = onSecureElement();
        purse.getBalance(ByteUtil.hexToByteArray(AID));
        load(purse);
        assertEquals(1500, card.getBalance());
        assertEquals(1500f, purse.getBalance(ByteUtil.hexToByteArray(AID)), 0);
    }

    @Test
    public void networkTopUpThroughTheOtaServer() throws Exception {
        TransitEPurseImpl purse = onSecureElement();
        // An access token is fetched before initOTATopUp creates the order.
        purse.retrieveAccessToken(ByteUtil.hexToByteArray("0102"));
        NWReqPara order = new NWReqPara();
        order.setInstanceAID(AID);
        order.setAmount(300);
        // initOTATopUp returns the order id, which is put back on the same request before
        // executeOTATopUp.
        String orderId = purse.initOTATopUp(order, null);
        assertNotNull(orderId);
        order.setOrderId(orderId);
        assertTrue(purse.executeOTATopUp(order, null));
        // 1000 + 300 = 1300 after the server-driven load.
        assertEquals(1300, card.getBalance());
    }

    @Test
    public void balanceAndLoadOverNfc() throws Exception {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        // CardTag.of wraps the card as the tag extra that a tech-discovered intent carries.
        intent.putExtra(NfcAdapter.EXTRA_TAG, CardTag.of(card));
        NfcTransitInstall purse = new NfcTransitInstall(intent);
        this.purse = purse;
        // The constructor must set up smxIO from the tag in the intent.
        assertNotNull(purse.smxIO);
        purse.setServerUrl(server.getURL());
        assertEquals(1000f, purse.getBalance(ByteUtil.hexToByteArray(AID)), 0);
        // The same two-step load as on the secure element: 1000 + 500 = 1500.
        load(purse);
        assertEquals(1500, card.getBalance());
    }

    /** Network top-up through the OTA server: an order, then its load rounds on the card. */
    @Test
    public void otaTopUpOnTheSecureElement() throws Exception {
        TransitEPurseImpl purse = onSecureElement();
        purse.retrieveAccessToken(ByteUtil.hexToByteArray("0102030405"));
        NWReqPara request = new NWReqPara();
        request.setInstanceAID(AID);
        request.setAmount(500);
        request.setOrderId(purse.initOTATopUp(request, null));
        assertNotNull(request.getOrderId());
        assertTrue(purse.executeOTATopUp(request, null));
        // 1000 + 500 = 1500 once the order's load rounds have run.
        assertEquals(1500, card.getBalance());
    }

    /** A SELECT handed over inside a larger buffer selects the applet it names. */
    @Test
    public void selectAtAnOffsetOnTheSecureElement() throws Exception {
        TransitEPurseImpl purse = onSecureElement();
        // Lc 0E = 14 bytes, the length of AID; one FF byte on each side lies outside the command.
        byte[] buffer = ByteUtil.hexToByteArray("FF00A404000E" + AID + "FF");
        // Offset 1 and length size - 2 hand over only the SELECT; the assert expects
        // processCardIOResult to accept the card's answer.
        assertTrue(RFCSMXIOHelper.processCardIOResult(purse.smxIO.exchange(buffer, 1, buffer.length - 2)));
    }

    /** The same over NFC: only the handed range goes to the card. */
    @Test
    public void selectAtAnOffsetOverNfc() throws Exception {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, CardTag.of(card));
        purse = new NfcTransitInstall(intent);
        byte[] buffer = ByteUtil.hexToByteArray("FF00A404000E" + AID + "FF");
        // The field is typed as RHGTransitEPurse, so the cast is needed to reach smxIO.
        assertTrue(RFCSMXIOHelper.processCardIOResult(((NfcTransitInstall) purse).smxIO.exchange(buffer, 1, buffer.length - 2)));
    }

    /** A channel asked of a reader the phone lacks (no SIM reader here) ends in an error, not in silence. */
    @Test
    public void missingReaderIsReported() throws Exception {
        // onSecureElement inserts the card and sets purse, which tearDown shuts down.
        onSecureElement();
        final Throwable[] error = new Throwable[1];
        // Asks for a logical channel on the SIM reader type; the listener keeps any error it
        // receives.
        SMXIOFactory.getLogicalChannelIO(app, ByteUtil.hexToByteArray(AID), SMXIOFactory.SE_TYPE_SIM, new RFCSMXIOListener() {
            public void onRFCSMXIOConnected(RFCSMXIO io) {
            }

            public void exceptionCaught(Throwable cause) {
                error[0] = cause;
            }
        });
        // Idles the main looper so that a callback posted there runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(error[0]);
    }
}
