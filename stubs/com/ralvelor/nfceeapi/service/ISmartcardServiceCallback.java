package com.ralvelor.nfceeapi.service;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the vendor SE service's ISmartcardServiceCallback (outside code that no registry
 * serves): the binder a client hands in when it opens a channel, as aidl writes an interface
 * without methods.
 */
public interface ISmartcardServiceCallback extends IInterface {

    public static abstract class Stub extends android.os.Binder implements ISmartcardServiceCallback {
        private static final String DESCRIPTOR = "com.ralvelor.nfceeapi.service.ISmartcardServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISmartcardServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ISmartcardServiceCallback) {
                return (ISmartcardServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISmartcardServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
