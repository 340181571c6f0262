/*
 * Binder interface with no methods of its own. A service can publish the Stub, and asInterface
 * turns a binder back into an IBLScanService. The only transaction handled is the descriptor
 * query, so the interface serves to identify the service over Binder.
 */
package com.solrilio.android.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBLScanService extends IInterface {
    public static abstract class Stub extends Binder implements IBLScanService {
        private static final String DESCRIPTOR = "com.solrilio.android.wearable.IBLScanService";

        private static class Proxy implements IBLScanService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process, queryLocalInterface returns the Stub
         * itself; otherwise a Proxy wraps the remote binder and answers only asBinder and the
         * descriptor.
         */
        public static IBLScanService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IBLScanService)) {
                return new Proxy(obj);
            }
            return (IBLScanService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // For this code, the reply carries the descriptor string; every other code goes to
                // Binder's default handling.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
