/*
 * Exchanges APDUs with a secure element on the local device. In the constructor, SMXIOFactory
 * opens a logical channel to the aid when the device supports it, or else a basic channel.
 * exchange refuses all traffic when the connection's aid is either card-manager AID, turns
 * SELECT-by-name commands into selectApplet calls and otherwise sends raw APDUs.
 * SEConnectionListener calls waitForSmartIO before announcing the connection. closeChannel only
 * closes the channel and keeps the IO object. shutdown destroys the IO and clears the field.
 */
package com.solrilio.android.sdk.se;

import android.content.Context;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.smartcard.AndroidSmartIO;
import com.solrilio.android.nfc.io.smartcard.SMXIOFactory;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;

public class SEConnectionImpl implements SEConnection {

    public static final byte INS_SELECT = (byte) 0xA4;
    static String TAG = "SEConnectionImpl"; //$NON-NLS-1$
    /**
     * Set in the constructor from SMXIOFactory's return value and cleared only by shutdown.
     */
    private AndroidSmartIO smartIO = null;
    private byte[] aid = null;

    // S4 card manager AID, which may not be addressed
    private static byte[] S4_CARD_MANAGER_AID = new byte[]{(byte) 0xa0, 0, 0, 1, 0x51, 0, 0, 0x00};

    public SEConnectionImpl(Context context, byte[] aid, RHGServiceConnectedListener listener) throws Exception {
        this.aid = aid;
        SEConnectionListener inlistener = new SEConnectionListener(this, listener);
        // On the basic-channel path the aid is not passed to the factory. It is used only later,
        // by getSelectResponse and the card-manager checks.
        if (SMXIOFactory
                .isLogicalChannelSupported(context)) {
            smartIO = SMXIOFactory
                    .getLogicalChannelIO(context, aid, inlistener);
        } else {
            smartIO = SMXIOFactory
                    .getBasicChannelIO(context, inlistener);
        }
    }

    /**
     * Package-private so that SEConnectionListener can block on it. It sleeps 200 ms up to 11
     * times (t from 0 to 10), about 2.2 s, then throws a RuntimeException if smartIO is still
     * null.
     */
    final void waitForSmartIO() {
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
            // Unlike shutdown, this keeps smartIO, so isAvailable and exchange still use the same
            // object afterwards.
            this.smartIO.closeChannel();
        }
    }

    @Override
    public byte[] exchange(byte[] apdu) {
        byte[] response = null;
        if (apdu == null) {
            Log.e(TAG, "apdu is null.");
            return response;
        }
        Log.d(TAG, "Begining to send to SE: " + ByteUtil.byteArrayToHex(apdu)); //$NON-NLS-1$
        try {
            waitForSmartIO();
            if (ByteUtil.compareByte(aid, AbstractSMXIO.AID_CARDMANAGER)) {
                Log.d(TAG, "send apdu to card manager, aid: " + ByteUtil.byteArrayToHex(aid)); //$NON-NLS-1$
                throw new Exception("Cann't send apdu to card manager...");
            }

            // A second card-manager AID is also rejected. Its 8 bytes are compared against this
            // connection's aid, not against the APDU.
            if (ByteUtil.compareByte(this.aid, S4_CARD_MANAGER_AID)) {
                Log.d(TAG, "send apdu to s4 card manager, aid: " + ByteUtil.byteArrayToHex(aid)); //$NON-NLS-1$
                throw new Exception("Cann't send apdu to card manager...");
            }

            // Example: 00 A4 04 00 05 followed by 5 AID bytes gives apduLen 5, and aid2 holds
            // bytes 5 to 9. A non-null result is returned at once; a null result falls through to
            // a raw exchange of the same APDU.
            if (apdu.length > 5 && apdu[1] == INS_SELECT && apdu[2] == (byte) 0x04) {
                byte apduLen = apdu[4];
                Log.d(TAG, "aid length: " + apduLen);
                byte[] aid2 = new byte[apduLen];
                Log.d(TAG, "apdu: " + ByteUtil.byteArrayToHex(apdu));
                System.arraycopy(apdu, 5, aid2, 0, apduLen);
                Log.d(TAG, "Select aid2: " + ByteUtil.byteArrayToHex(aid2));
                RFCIOResult res = smartIO.selectApplet(aid2);
                if (res != null) {
                    Log.d(TAG, "Succeed send select command: " + ByteUtil.byteArrayToHex(res.getResult()));
                    return res.getResult();
                }
            }

            // A null result is logged and gives a null response, not an exception.
            RFCIOResult res = this.smartIO.exchange(apdu, 0, apdu.length);
            if (res != null) {
                Log.d(TAG, "Succeed  to send APDU: " + ByteUtil.byteArrayToHex(res.getResult()));
                response = res.getResult();
            } else {
                Log.d(TAG, "failed to exchange apdu");
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to send apdu to SE, error message: " + e.getMessage()); //$NON-NLS-1$
            // Rethrows the original exception, checked or not. exchange is not declared to throw
            // checked exceptions.
            throw sneakyThrow(e);
        }
        return response;
    }

    @Override
    public byte[] getSelectResponse() {
        byte[] resp = null;
        RFCIOResult res;
        if (aid != null) {
            // Unlike the Bluetooth variant, this waits for the IO and throws if it never arrives.
            // It returns null only when aid is null or the select result is null.
            waitForSmartIO();
            res = smartIO.selectApplet(aid);
            if (res != null) {
                resp = res.getResult();
            }
        }
        return resp;
    }

    @Override
    public boolean isAvailable() {
        // Reports false once shutdown has cleared the IO. After closeChannel it depends on what
        // the IO itself reports.
        return this.smartIO == null ? false : this.smartIO.isCardConnected();
    }

    @Override
    public void shutdown() {
        if (this.smartIO != null) {
            // Destroys the IO and clears the field, so a later exchange waits and then throws.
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
