package com.solrilio.android.nfc.io.smartcard;

import android.util.Log;

import com.ralvelor.nfceeapi.ver_4_1_2.SEService;

/**
 * Opens the owner's channel when SEService connects, and tells the listener the result.
 */
public class SEServiceCallback implements SEService.CallBack {

    final LogicChannelSmartIO owner;
    RFCSMXIOListener listener = null;

    public SEServiceCallback(LogicChannelSmartIO owner, RFCSMXIOListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    // service connected
    @Override
    public void serviceConnected(SEService service) {
        Log.d(LogicChannelSmartIO.TAG, "service Connected.");

        // A null service is ignored, and the listener hears nothing.
        if (service == null) {
            return;
        }

        try {

            // The listener is told it is connected when connectChannel returns true. A false result,
            // such as no eSE reader, is reported as an exception below.
            if (owner.connectChannel(service)) {

                Log.d(LogicChannelSmartIO.TAG, "Session opened.");

                if (listener != null) {
                    listener.onRFCSMXIOConnected(owner);
                }
            } else {
                throw new Exception("Channel could not be opened.");
            }
        } catch (Exception ex) {
            Log.e(LogicChannelSmartIO.TAG, "Failed to open session or channel, destory SEService.");

            // The whole owner is destroyed, so it cannot be used again. The listener then receives
            // the exception.
            owner.destroy();

            if (listener != null) {
                listener.exceptionCaught(ex);
            }
        }
    }

}
