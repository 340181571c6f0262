/*
 * Exchanges APDUs with a secure element on a wearable device. The AndroidSmartIO comes from
 * RHGWearableSmartIOFactory, and a BtSEConnectionListener wrapper reports connection events for
 * this object. exchange waits for the IO, refuses everything when the connection's own aid is the
 * card-manager AID, and turns SELECT-by-name commands into selectApplet calls before falling back
 * to a raw exchange. Failures inside exchange are rethrown unchecked through sneakyThrow.
 * closeChannel and shutdown both destroy the IO and clear it, so any later exchange waits and then
 * throws.
 */
package com.solrilio.android.sdk.se;

import android.content.Context;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.exception.RHGServiceException;
import com.solrilio.android.sdk.wearable.RHGWearableSmartIOFactory;
import com.solrilio.android.sdk.wearable.WearableDevice;

/**
 * An SEConnection whose traffic goes to a wearable device.
 */
public class BtSEConnection implements SEConnection {

    public static final byte INS_SELECT = (byte) 0xA4;
    static String TAG = "SEBTConnectionImpl"; //$NON-NLS-1$
    /**
     * Set once in the constructor and cleared by closeChannel or shutdown. Every operation checks
     * it for null first.
     */
    private AndroidSmartIO smartIO = null;
    /**
     * The applet this connection was opened for. It is used by getSelectResponse and by the
     * card-manager check in exchange.
     */
    private byte[] aid = null;

    /**
     * Wraps the caller's listener so that connection callbacks hand back this object. Any factory
     * exception becomes an RHGServiceException that keeps only the message text.
     */
    public BtSEConnection(Context context, byte[] aid, WearableDevice wd, RHGServiceConnectedListener listener) throws RHGServiceException {
        this.aid = aid;
        BtSEConnectionListener inlistener = new BtSEConnectionListener(this, listener);
        try {
            this.smartIO = RHGWearableSmartIOFactory.createWearableSmartIOService(context, wd, inlistener);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create wearable smart io,error msg: " + e.getMessage()); //$NON-NLS-1$
            throw new RHGServiceException("Failed to create wearable smart io,error msg: " + e.getMessage());
        }
    }

    /**
     * Polls every 200 ms while smartIO is null. t runs from 0 to 10 with a sleep before each
     * check, so it gives up after 11 sleeps (about 2.2 s) and throws a RuntimeException.
     * Interrupts are swallowed.
     */
    private void waitForSmartIO() {
        int t = 0;
        while (this.smartIO == null) {
            Log.w(TAG, "smart io is null, wait for " + t);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
            }
            if (t >= 10) {
                Log.e(TAG, "smart io is null, " + t);
                break;

            }
            t++;
        }

        if (this.smartIO == null) {
            Log.e(TAG, "SEConnection is still not connected after wating for 2000 ms ");
            throw new RuntimeException("SEConnection is still not connected after waiting for 2000 ms");
        }
    }

    @Override
    public void closeChannel() {
        Log.d(TAG, "SEConnection close channel."); //$NON-NLS-1$
        if (this.smartIO != null) {
            // Destroys the whole IO rather than closing just a channel, the same as shutdown.
            this.smartIO.destroy();
        }
        this.smartIO = null;
    }

    @Override
    public byte[] exchange(byte[] apdu) {
        byte[] response = null;
        if (apdu == null) {
            Log.e(TAG, "apdu is null.");
            return response;
        }
        Log.d(TAG, "Begining to send to BT SE: " + ByteUtil.byteArrayToHex(apdu)); //$NON-NLS-1$
        try {
            waitForSmartIO();
            // A connection opened on the card-manager AID rejects every APDU. The exception is
            // caught below and rethrown to the caller.
            if (ByteUtil.compareByte(this.aid, AbstractSMXIO.AID_CARDMANAGER)) {
                Log.d(TAG, "send apdu to card manager, aid: " + ByteUtil.byteArrayToHex(this.aid)); //$NON-NLS-1$
                throw new Exception("Cann't send apdu to card manager...");
            }

            // SELECT by name is INS A4 with P1 04. Lc is at byte 4 and the AID starts at byte 5.
            // For example, 00 A4 04 00 07 plus 7 bytes gives a 7-byte aid2. Lc is a signed byte,
            // so values above 0x7F make new byte[] throw. An APDU shorter than 5 + Lc makes
            // arraycopy throw.
            if (apdu.length > 5 && apdu[1] == INS_SELECT && apdu[2] == (byte) 0x04) {
                byte apduLen = apdu[4];
                Log.d(TAG, "aid length: " + apduLen);
                byte[] aid2 = new byte[apduLen];
                Log.d(TAG, "apdu: " + ByteUtil.byteArrayToHex(apdu));
                System.arraycopy(apdu, 5, aid2, 0, apduLen);
                Log.d(TAG, "Select aid2: " + ByteUtil.byteArrayToHex(aid2));
                // A non-null select result is returned at once. A null result falls through and
                // sends the same APDU as a raw exchange.
                RFCIOResult res = smartIO.selectApplet(aid2);
                if (res != null) {
                    Log.d(TAG, "Succeed send select command: " + ByteUtil.byteArrayToHex(res.getResult()));
                    return res.getResult();
                }
            }

            // A null result gives a null response, not an exception.
            RFCIOResult res = smartIO.exchange(apdu, 0, apdu.length);
            if (res != null) {
                Log.d(TAG, "Succeed to send apdu and response: " + ByteUtil.byteArrayToHex(res.getResult())); //$NON-NLS-1$
                response = res.getResult();
            } else {
                Log.e(TAG, "failed to send APDU");
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to send apdu to BT SE, error message: " + e.getMessage()); //$NON-NLS-1$
            // Rethrows the original exception, checked or not, without wrapping. The throw keyword
            // only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }

        return response;
    }

    @Override
    public byte[] getSelectResponse() {
        byte[] resp = null;
        RFCIOResult res;
        if (aid != null) {
            // This reads smartIO directly without waitForSmartIO and returns null when the
            // connection is not set.
            AndroidSmartIO io = this.smartIO;
            res = io != null ? io.selectApplet(aid) : null;
            if (res != null) {
                resp = res.getResult();
            }
        }
        return resp;
    }

    @Override
    public boolean isAvailable() {
        boolean available = false;
        // An exception from isCardConnected is read as "not available".
        try {
            if (smartIO != null) {
                available = smartIO.isCardConnected();
            }
        } catch (Exception e) {
        }
        Log.d(TAG, "SEBTConnection isAvailable: " + available); //$NON-NLS-1$
        return available;
    }

    @Override
    public void shutdown() {
        Log.d(TAG, "SEConnection shutdown."); //$NON-NLS-1$
        // Destroys the IO and clears the field, the same as closeChannel.
        if (this.smartIO != null) {
            this.smartIO.destroy();
        }
        this.smartIO = null;
    }

    // rethrows the caught exception unchanged, even when it is checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
