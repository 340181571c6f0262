package com.solrilio.android.nfc.io.smartcard;

import android.util.Log;

import com.ralvelor.nfceeapi.SEService;

/**
 * Links the SE service connection to NxpBasicChannelIO and its listener.
 */
public class BasicChannelServiceCallback implements SEService.CallBack {

    final NxpBasicChannelIO owner;

    RFCSMXIOListener listener;

    public BasicChannelServiceCallback(final NxpBasicChannelIO impl, final RFCSMXIOListener listener) {
        this.owner = impl;
        this.listener = null;
        this.listener = listener;
    }

    /**
     * Opens the channel as soon as the service connects. If connectBasicChannel returns false or
     * throws, the owner is destroyed and the error is passed to exceptionCaught. A null service is
     * ignored.
     */
    @Override
    public void serviceConnected(final SEService service) {
        Log.d(NxpBasicChannelIO.TAG, "service Connected.");
        if (service != null) {
            Log.d(NxpBasicChannelIO.TAG, "Retrieved service.");
            try {
                boolean isOpen = owner.connectBasicChannel(service);
                if (isOpen) {
                    Log.d(NxpBasicChannelIO.TAG, "Session opened.");
                    if (listener != null) {
                        listener.onRFCSMXIOConnected(owner);
                    }
                } else {
                    throw new Exception("Failed to open session or channel.");
                }
            } catch (Exception e) {
                Log.e(NxpBasicChannelIO.TAG,
                        "Failed to open session or channel, destory SEService.");
                owner.destroy();
                if (listener != null) {
                    listener.exceptionCaught(e);
                }
            }
        }
    }
}
