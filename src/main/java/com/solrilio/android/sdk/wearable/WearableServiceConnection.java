/*
 * Receives the bind result for the wearable device service. On connect it wraps the binder as
 * IWearableDeviceService, stores it in the owner's wearableService field and registers the owner's
 * callback. On disconnect it clears that field, after which transmitApdu returns null and
 * isCardConnected returns false.
 */
package com.solrilio.android.sdk.wearable;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.solrilio.android.wearable.IWearableDeviceService;

class WearableServiceConnection implements ServiceConnection {
    final WearableSmartIOImpl service;
    WearableServiceConnection( WearableSmartIOImpl service ) {
        this.service = service;
    }
    
    @Override
    public void onServiceConnected( ComponentName componentName,
            IBinder iservice ) {
        if (iservice == null) {
            Log.e( WearableSmartIOImpl.TAG, "Fail to bind WearableSmartIOService IBinder service is null" );
            service.listener.exceptionCaught(
                new Exception("Fail to bind WearableSmartIOService which is already binded ") );
        } else {
            service.wearableService = IWearableDeviceService.Stub.asInterface(
                iservice );
            if ( service.wearableService == null ) {
                Log.e( WearableSmartIOImpl.TAG, "bleSmartIOService is null" );
            } else {
                Log.i( WearableSmartIOImpl.TAG, "binded WearableSmartIOService." );
                if ( service.wearableService != null ) {
                    try {
                        // Registering the callback is what lets ServiceCallback receive events and
                        // post them to the handler.
                        service.wearableService.regCallback( service.callback );
                    }
                    catch ( RemoteException e ) {
                        // On failure only the stack trace is printed, and wearableService stays
                        // set but no callback events follow.
                        e.printStackTrace();
                    }
                }
            }
        }
        
    }

    @Override
    public void onServiceDisconnected( ComponentName arg0 ) {
        // Cleared so later calls see the service as unbound instead of calling a dead binder.
        service.wearableService = null;
        Log.d( WearableSmartIOImpl.TAG, "unbind WearableSmartIOService " );
    }
}
