/*
 * Binder transport for the service-to-client callback. The service receives the client's binder
 * through regCallback and calls it through a Proxy, and the client's Stub subclass receives the
 * calls in onTransact. All three calls go through one helper that writes the interface token and
 * at most one argument: an int for onFinished or a string for exceptionCaught. Calls use flags 0,
 * so the caller's thread waits until the client's method returns or throws.
 */
package com.solrilio.android.tsm2.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback that a client registers with the TSM service: the service calls it when it is ready,
 * when a request finished and when one failed.
 */
public interface ITSM2Callback extends IInterface {
    void onServiceConnected() throws RemoteException;

    void onFinished(boolean isSucceeded) throws RemoteException;

    void exceptionCaught(String message) throws RemoteException;

    public static abstract class Stub extends Binder implements ITSM2Callback {
        private static final String DESCRIPTOR = "com.solrilio.android.tsm2.service.ITSM2Callback";
        static final int TRANSACTION_onServiceConnected = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFinished = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_exceptionCaught = IBinder.FIRST_CALL_TRANSACTION + 2;

        private static class Proxy implements ITSM2Callback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * No argument follows the token, so both parameters of call are null.
             */
            public void onServiceConnected() throws RemoteException {
                call(TRANSACTION_onServiceConnected, null, null);
            }

            /**
             * The boolean goes over the wire as 1 or 0, and the stub reads any non-zero value as
             * true.
             */
            public void onFinished(boolean isSucceeded) throws RemoteException {
                call(TRANSACTION_onFinished, isSucceeded ? 1 : 0, null);
            }

            public void exceptionCaught(String message) throws RemoteException {
                // The message travels as the only argument; a null message still takes up a string
                // slot.
                call(TRANSACTION_exceptionCaught, null, message);
            }

            /**
             * flag is an Integer so that null can mean no int argument. The message is written
             * only for TRANSACTION_exceptionCaught, which matches the one case where the stub
             * calls readString.
             */
            private void call(int code, Integer flag, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (flag != null) {
                        _data.writeInt(flag);
                    }
                    if (code == TRANSACTION_exceptionCaught) {
                        _data.writeString(message);
                    }
                    // Two-way transact: readException rethrows any exception that the client's
                    // stub reported.
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering under DESCRIPTOR lets asInterface return this object itself when the
            // service runs in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ITSM2Callback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Any binder without a matching local interface is assumed remote and wrapped in a
            // Proxy.
            if (iin == null || !(iin instanceof ITSM2Callback)) {
                return new Proxy(obj);
            }
            return (ITSM2Callback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case verifies the interface token, then reads only what the proxy wrote for that
         * code.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onServiceConnected:
                    data.enforceInterface(DESCRIPTOR);
                    onServiceConnected();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onFinished:
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int counts as success; the proxy sends 1 or 0.
                    onFinished(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_exceptionCaught:
                    data.enforceInterface(DESCRIPTOR);
                    exceptionCaught(data.readString());
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
