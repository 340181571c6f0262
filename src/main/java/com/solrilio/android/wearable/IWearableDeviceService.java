/*
 * Binder contract for a wearable device service. Clients register or remove ITSM2Callback
 * listeners, ask whether a card is connected, and send a string through transit to get bytes back.
 * The Stub runs in the service and dispatches transaction codes to the abstract methods; the Proxy
 * runs in the client and marshals each call into parcels. Both sides must write and read every
 * field in the same order. Error details come back by filling the caller's RHGTSM2ServiceError,
 * not as an exception.
 */
package com.solrilio.android.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

public interface IWearableDeviceService extends IInterface {
    /**
     * The error argument is output only: it is never sent to the service, and the Proxy fills it
     * from the reply.
     */
    boolean isCardConnected(RHGTSM2ServiceError rHGTSM2ServiceError) throws RemoteException;

    void regCallback(ITSM2Callback iTSM2Callback) throws RemoteException;

    byte[] transit(String str, RHGTSM2ServiceError rHGTSM2ServiceError) throws RemoteException;

    void unregCallback(ITSM2Callback iTSM2Callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IWearableDeviceService {
        private static final String DESCRIPTOR = "com.solrilio.android.wearable.IWearableDeviceService";
        /**
         * These codes are the wire contract between Proxy and Stub; a process compiled with
         * different values would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_isCardConnected = 3;
        static final int TRANSACTION_regCallback = 1;
        static final int TRANSACTION_transit = 4;
        static final int TRANSACTION_unregCallback = 2;

        private static class Proxy implements IWearableDeviceService {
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

            public void regCallback(ITSM2Callback callback) throws RemoteException {
                // A null callback is sent as a null binder.
                IBinder iBinder = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token is checked by enforceInterface in onTransact, and a mismatch makes
                    // the service reject the call.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    // Flag 0 makes this a blocking call that waits for the service's reply.
                    this.mRemote.transact(Stub.TRANSACTION_regCallback, _data, _reply, 0);
                    // Rethrows on the client any exception the service wrote in place of
                    // writeNoException.
                    _reply.readException();
                } finally {
                    // Recycled in finally so that pooled parcels are returned even when transact
                    // or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same marshalling as regCallback; only the transaction code differs.
             */
            public void unregCallback(ITSM2Callback callback) throws RemoteException {
                IBinder iBinder = null;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }
                    _data.writeStrongBinder(iBinder);
                    this.mRemote.transact(Stub.TRANSACTION_unregCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public byte[] transit(String a, RHGTSM2ServiceError error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Only the string is sent; the error object travels back in the reply.
                    _data.writeString(a);
                    this.mRemote.transact(Stub.TRANSACTION_transit, _data, _reply, 0);
                    _reply.readException();
                    // The reply layout follows onTransact: exception header, byte array, presence
                    // int, then the error fields. For example, a reply of no exception, 3 bytes, 1
                    // and the error fields gives a 3-byte result and fills the error.
                    byte[] _result = _reply.createByteArray();
                    // Zero means no error fields follow, and the error is left as the caller
                    // passed it.
                    if (_reply.readInt() != 0) {
                        error.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isCardConnected(RHGTSM2ServiceError error) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_isCardConnected, _data, _reply, 0);
                    _reply.readException();
                    // The boolean result travels as an int, where 1 means true and 0 means false;
                    // it is read before the error presence int.
                    if (_reply.readInt() != 0) {
                        _result = true;
                    }
                    if (_reply.readInt() != 0) {
                        error.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. Same-process callers get the Stub directly with no parceling,
         * and remote binders are wrapped in a Proxy.
         */
        public static IWearableDeviceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IWearableDeviceService)) {
                return new Proxy(obj);
            }
            return (IWearableDeviceService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean z = true;
            RHGTSM2ServiceError _arg1;
            switch (code) {
                case TRANSACTION_regCallback /*1*/:
                    // Rejects parcels whose token is not this descriptor before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    // The incoming binder is turned back into a callback before it is handed to
                    // the implementation.
                    regCallback(com.solrilio.android.tsm2.service.ITSM2Callback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregCallback /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    unregCallback(com.solrilio.android.tsm2.service.ITSM2Callback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isCardConnected /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    // A fresh error object for the implementation to fill; its fields are written
                    // back after the result.
                    _arg1 = new RHGTSM2ServiceError();
                    boolean _result = isCardConnected(_arg1);
                    reply.writeNoException();
                    // TRANSACTION_regCallback is used here only for its value 1: as true, as the
                    // presence marker, and as the writeToParcel flags.
                    reply.writeInt(_result ? TRANSACTION_regCallback : 0);
                    if (_arg1 != null) {
                        reply.writeInt(TRANSACTION_regCallback);
                        _arg1.writeToParcel(reply, TRANSACTION_regCallback);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_transit /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    RHGTSM2ServiceError _arg12 = new RHGTSM2ServiceError();
                    // The order must match Proxy.transit: byte array first, then the presence int
                    // and the error fields.
                    byte[] _result2 = transit(data.readString(), _arg12);
                    reply.writeNoException();
                    reply.writeByteArray(_result2);
                    if (_arg12 != null) {
                        reply.writeInt(TRANSACTION_regCallback);
                        _arg12.writeToParcel(reply, TRANSACTION_regCallback);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                // Replies with the descriptor string for this code.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Unknown codes fall through to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
