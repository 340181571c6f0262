/*
 * Turns the remote service's events into listener calls on the thread whose looper this handler
 * uses: ServiceCallback posts codes 0, 1 and 2, and handleMessage reads the owner's shared
 * listener and error fields. Finished and service-connected both report onRFCSMXIOConnected, while
 * an exception reports the stored error and then clears listener, so later messages reach no one.
 */
package com.solrilio.android.sdk.wearable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class CallbackHandler extends Handler {
    final WearableSmartIOImpl service;
    CallbackHandler( WearableSmartIOImpl service ) {
        this.service = service;
    }
    @Override
    public void handleMessage( Message msg ) {
        // The codes must match those ServiceCallback sends; any other value only reaches the base
        // class.
        switch ( msg.what ) {
            case 0: // finished
                Log.d( WearableSmartIOImpl.TAG, "Callbacking handler on finished." );
                if ( service.listener != null ) {
                    service.listener.onRFCSMXIOConnected(service);
                    Log.d( WearableSmartIOImpl.TAG, "Callbacked handler." );
                }
                break;
                
            case 1: // exception
                Log.d( WearableSmartIOImpl.TAG, "Callbacking handler exception." );
                if ( service.listener != null ) {
                    // ServiceCallback sets error before it sends code 1, so this is the message of
                    // the latest failure.
                    service.listener.exceptionCaught( service.error );
                    Log.e( WearableSmartIOImpl.TAG, "Callbacked handler exception." );
                    service.listener = null;
                } else if ( service.listener != null ) {
                    Log.e( WearableSmartIOImpl.TAG, "Callbacked handler exception when listenConn is not empty." );
                    service.listener.exceptionCaught( service.error );
                    service.listener = null;
                }
                break;
                
            case 2: // service connected
                Log.d( WearableSmartIOImpl.TAG, "Callbacking handler on service connect." );
                if ( service.listener != null ) {
                    service.listener.onRFCSMXIOConnected(service);
                    Log.d( WearableSmartIOImpl.TAG, "Callbacked handler on service connect.." );
                }
                break;
        }
        super.handleMessage(msg);
    }
}
