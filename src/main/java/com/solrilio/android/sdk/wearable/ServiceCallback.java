/*
 * Receives TSM2 callbacks from the bound service and posts each event as a message code to the
 * owner's handler, instead of calling the listener directly, so the listener runs on that
 * handler's thread. The three codes must stay in step with the switch in CallbackHandler.
 */
package com.solrilio.android.sdk.wearable;

import android.os.Message;
import android.util.Log;

import com.solrilio.android.tsm2.service.ITSM2Callback;

class ServiceCallback extends ITSM2Callback.Stub {
    final WearableSmartIOImpl service;
    ServiceCallback( WearableSmartIOImpl service ) {
        this.service = service;
    }
    @Override
    public void exceptionCaught( String msg ) {
        Log.i( WearableSmartIOImpl.TAG, "Failed to callbacked: " + msg );
        // Stored before the message is sent so the handler can read it.
        service.error = new Throwable( msg );
        // 1: exception
        Message m = service.handler.obtainMessage( 1 );
        service.handler.sendMessage( m );
    }

    @Override
    public void onFinished( boolean isSuccess ) {
        Log.i( WearableSmartIOImpl.TAG, "Callbacked to finish." );
        // 0: finished
        Message m = service.handler.obtainMessage( 0 );
        service.handler.sendMessage( m );
    }
    
    @Override
    public void onServiceConnected() {
        Log.i( WearableSmartIOImpl.TAG, "Callbacked to service connect" );
        // 2: service connected
        Message m = service.handler.obtainMessage( 2 );
        service.handler.sendMessage( m );
    }
}
