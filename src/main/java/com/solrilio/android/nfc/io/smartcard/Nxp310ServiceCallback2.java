/*
 * Links the 3.1.0 service connection to Nxp310LogicalChannel. When the service connects,
 * serviceConnected asks the owner to open its logical channel. The listener then hears either that
 * the owner is connected or, after the owner is destroyed, which exception stopped it.
 */
package com.solrilio.android.nfc.io.smartcard;

import android.util.Log;

import com.ralvelor.nfceeapi.ver_3_1_0.SEService;

/**
 * Opens the logical channel once the NXP 3.1.0 SEService is connected.
 */
public class Nxp310ServiceCallback2 implements SEService.CallBack {

    final Nxp310LogicalChannel owner; 

    RFCSMXIOListener listener = null;

    /**
     * Constructor of Nxp310ServiceCallback2
     */
    public Nxp310ServiceCallback2(Nxp310LogicalChannel logicalChannel,RFCSMXIOListener listener) {
        owner = logicalChannel;
        this.listener = listener;
    }

    @Override
    public void serviceConnected(SEService servive) {

        Log.d(Nxp310LogicalChannel.logTag, "service Connected." );

        // A null service changes nothing, and the listener is not told.
        if (servive != null) {

            try {
                boolean success = owner.openLogicalChannel(servive);

                if (success) {

                    Log.d(Nxp310LogicalChannel.logTag, "Session opened." );

                    if (listener != null) {

                        listener.onRFCSMXIOConnected(owner);

                    }

                } else {

                    // A false result is raised as an exception so it takes the same path as a
                    // thrown failure. The owner releases its channel, session and service before
                    // the listener gets exceptionCaught.
                    throw new Exception("Failed to open session or channel.");

                }

            } catch (Exception e) {

                Log.e(Nxp310LogicalChannel.logTag, "Failed to open session or channel, destory SEService.");

                owner.destroy();

                if (listener != null) {

                    listener.exceptionCaught(e);

                }

            }

        }

    }

}
