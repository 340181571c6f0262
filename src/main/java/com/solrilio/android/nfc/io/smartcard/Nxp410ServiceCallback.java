/*
 * Links the 4.1.2 service connection to Nxp410BasicChannel. When the service connects,
 * serviceConnected opens the owner's basic channel. The listener then hears either that the owner
 * is connected or, after the owner is destroyed, which exception stopped it.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.util.Log;

import com.ralvelor.nfceeapi.ver_4_1_2.SEService;

/**
 * Opens the basic channel once the NXP 4.1.2 SEService is connected.
 */
public class Nxp410ServiceCallback implements SEService.CallBack {

    final Nxp410BasicChannel owner;

    RFCSMXIOListener listener = null;

    /**
     * Constructor of Nxp410ServiceCallback
     */
    public Nxp410ServiceCallback(final Nxp410BasicChannel basicChannel,
            RFCSMXIOListener listener) {
        this.owner = basicChannel;
        this.listener = null;
        this.listener = listener;
    }

    @Override
    public void serviceConnected(SEService service) {
        Log.d(Nxp410BasicChannel.logTag, "service Connected." );

        // A null service is ignored, and the listener is not told.
        if (service != null) {
            Log.d(Nxp410BasicChannel.logTag, "Retrieved service." );
            try {
                boolean success = owner.openBasicChannel(service);

                if (success) {

                    Log.d(Nxp410BasicChannel.logTag, "Session opened." );

                    if (listener != null) {

                        listener.onRFCSMXIOConnected(owner);

                    }

                } else {

                    // A false result, meaning no readers or no eSE reader, is raised as an
                    // exception so that it takes the same failure path as a thrown one.
                    throw new Exception("Failed to open session or channel.");

                }

            } catch (Exception e) {

                Log.e(Nxp410BasicChannel.logTag, "Failed to open session or channel, destory SEService.");
                // After destroy the owner's seService is null, so its later selects and reopens
                // throw instead of reconnecting.
                owner.destroy();

                if (listener != null) {

                    listener.exceptionCaught(e);

                }
            }

        }

    }
}
