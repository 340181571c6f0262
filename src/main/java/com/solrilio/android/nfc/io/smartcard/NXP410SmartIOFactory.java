/*
 * Keeps one smart-card IO instance in the static field sharedIO and hands it out from four factory
 * methods. Each method first needs a default NfcAdapter, returns the stored instance while its
 * isCardConnected reports true, and otherwise builds, stores and returns a new one; a failed build
 * clears the field and rethrows. The methods differ in whether a disabled adapter also fails and
 * in which constructor they call.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.util.Log;

public class NXP410SmartIOFactory {

    private static String TAG = "NXP410Factory";

    /// 共享的智能卡通道
    protected static AndroidSmartIO sharedIO = null;

    /**
     * Only a missing adapter is rejected; NFC being switched off does not stop this method. A
     * still-connected instance is returned even when a different listener is passed.
     */
    protected static AndroidSmartIO getSmartIO(Context context,
            RFCSMXIOListener listener) throws Exception {

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

        if (adapter == null ) {
            Log.e(TAG, "Failed to initialize NFC,  myabe not enable NFC.");
            throw new Exception("Failed to initialize NFC,  myabe not enable NFC .");
        }

        boolean cardConnected = false;

        if (sharedIO == null) {
            cardConnected = false;
        } else {
            cardConnected = sharedIO.isCardConnected();
        }

        if (sharedIO == null || !cardConnected) {

            try {
                Log.i(TAG, "Getting NXP410 smart card SMXIO.");
                sharedIO = new Nxp410BasicChannel(context, listener);
                Log.i(TAG, "Got NXP410 smart card SMXIO.");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get smart card SMXIO.");
                e.printStackTrace();
                sharedIO = null;
                throw e;
            }
        }

        return sharedIO;
    }

    protected static AndroidSmartIO getSmartIOIfEnabled(Context context,
            RFCSMXIOListener listener, boolean isTypeB) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

        // A missing or disabled adapter returns null instead of throwing.
        if (adapter == null || !adapter.isEnabled()) {
            Log.e(TAG, "Failed to initialize NFC,  myabe not enable NFC.");
            return null;
        }

        boolean cardConnected = false;

        if (sharedIO == null) {
            cardConnected = false;
        } else {
            cardConnected = sharedIO.isCardConnected();
        }

        if (sharedIO == null || !cardConnected) {

            try {
                Log.i(TAG, "Getting NXP410 smart card SMXIO.");
                // isTypeB reaches only a newly built instance; a reused one keeps how it was
                // built.
                sharedIO = new Nxp410BasicChannel(context, listener, isTypeB);
                Log.i(TAG, "Got NXP410 smart card SMXIO.");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get NXP410 smart card SMXIO.");
                e.printStackTrace();
                sharedIO = null;
                throw e;
            }

        }

        return sharedIO;
    }

    // 按指定 AID 建立通道
    protected static AndroidSmartIO getSmartIOByAid(Context context,
            byte[] previousAID, RFCSMXIOListener listener) throws Exception {

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

        if (adapter == null) {

            Log.e(TAG, "Failed to initialize NFC,  myabe not enable NFC.");
            throw new Exception("Failed to initialize NFC,  myabe not enable NFC .");
        }

        boolean cardConnected = false;

        if (sharedIO == null) {
            cardConnected = false;
        } else {
            cardConnected = sharedIO.isCardConnected();
        }

        if (sharedIO == null || !cardConnected) {

            try {
                Log.i(TAG, "Getting NXP410 smart card SMXIO.");
                // previousAID reaches only a newly built instance; a still-connected shared one is
                // returned without it.
                sharedIO = new Nxp410BasicChannel(context, previousAID, listener);
                Log.i(TAG, "Got NXP410 smart card SMXIO.");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get smart card SMXIO.");
                e.printStackTrace();
                sharedIO = null;
                throw e;
            }

        }

        return sharedIO;
    }

    public static AndroidSmartIO getLogicChannelSmartIO(Context context,
            byte[] previousAID, RFCSMXIOListener listener) throws Exception {

        // The only public method and the only one that builds a LogicChannelSmartIO; a disabled
        // adapter throws here. Because sharedIO is shared, the other methods may return this
        // instance and this method may return one they built.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

        if (adapter == null || !adapter.isEnabled()) {
            Log.e(TAG, "Failed to initialize NFC,  myabe not enable NFC .");
            throw new Exception("Failed to initialize NFC,  myabe not enable NFC .");
        }

        boolean cardConnected = false;

        if (sharedIO == null) {
            cardConnected = false;
        } else {
            cardConnected = sharedIO.isCardConnected();
        }

        if (sharedIO == null || !cardConnected) {

            try {
                Log.i(TAG, "Getting NXP410 smart card SMXIO by nxp logic channel.");
                // The constructor only starts the SEService and the session opens later in its
                // callback, so until then isCardConnected is false and another call builds another
                // instance.
                sharedIO = new LogicChannelSmartIO(context, previousAID, listener);
                Log.i(TAG, "Got NXP410 smart card SMXIO by nxp logic channel");
            } catch (Exception e) {
                Log.e(TAG, "Failed to get NXP410 smart card SMXIO.");
                e.printStackTrace();
                sharedIO = null;
                throw e;
            }

        }

        return sharedIO;
    }

}
