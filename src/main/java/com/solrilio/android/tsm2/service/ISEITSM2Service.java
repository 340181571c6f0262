/*
 * Binder plumbing for a four-call service. Proxy packs each call into a Parcel and sends it with
 * transact; Stub.onTransact reads the Parcel back, calls the implementation and writes the reply
 * that Proxy then reads. Both sides must write and read fields in the same order: first the
 * interface token, then the arguments, with each Parcelable preceded by an int that is 1 when
 * present and 0 for null. The error argument travels both ways: the caller's object is sent, the
 * service fills in a copy, and that copy's content is read back into the caller's object.
 */
package com.solrilio.android.tsm2.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The SEI TSM service app's interface: as ISPTSM2Service, and loadInstall of a scheme for the
 * calling app (its signing-certificate hashes as token).
 */
public interface ISEITSM2Service extends IInterface {
    void regCallback(ITSM2Callback callback) throws RemoteException;

    boolean executeOTACmd(RHGData data, RHGTSM2ServiceError error) throws RemoteException;

    byte[] getCplc(RHGTSM2ServiceError error) throws RemoteException;

    boolean loadInstall(String schemeID, String spApkToken, RHGTSM2ServiceError error) throws RemoteException;

    /**
     * Subclassed by the service implementation, so one object is both the local service and the
     * receiver of remote calls.
     */
    public static abstract class Stub extends Binder implements ISEITSM2Service {
        private static final String DESCRIPTOR = "com.solrilio.android.tsm2.service.ISEITSM2Service";
        /**
         * Codes are positional and must match on both ends. The first three equal ISPTSM2Service's
         * codes; only the different descriptor keeps one interface's calls from being accepted by
         * the other.
         */
        static final int TRANSACTION_regCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_executeOTACmd = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getCplc = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_loadInstall = IBinder.FIRST_CALL_TRANSACTION + 3;

        /**
         * Used on the client side when the binder lives in another process; it holds no state
         * besides the remote binder.
         */
        private static class Proxy implements ISEITSM2Service {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void regCallback(ITSM2Callback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Parcels come from a pool, so the finally block returns both of them even when
                // transact or readException throws.
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, which Stub.asInterface turns back
                    // into null on the receiving side.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_regCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean executeOTACmd(RHGData data, RHGTSM2ServiceError error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Presence flag for data. The stub reads it before deciding whether to build
                    // an RHGData, so leaving it out would shift every later field.
                    _data.writeInt(data != null ? 1 : 0);
                    if (data != null) {
                        data.writeToParcel(_data, 0);
                    }
                    _data.writeInt(error != null ? 1 : 0);
                    if (error != null) {
                        error.writeToParcel(_data, 0);
                    }
                    this.mRemote.transact(TRANSACTION_executeOTACmd, _data, _reply, 0);
                    _reply.readException();
                    // After the exception header, the reply holds the result int, then the error
                    // flag and, when that flag is set, the error's message.
                    boolean _result = _reply.readInt() != 0;
                    // The flag is 1 only when the service received a non-null error, and that
                    // happens only when this caller passed one, so error is non-null here; its
                    // message is overwritten in place.
                    if (_reply.readInt() != 0) {
                        error.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public byte[] getCplc(RHGTSM2ServiceError error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(error != null ? 1 : 0);
                    if (error != null) {
                        error.writeToParcel(_data, 0);
                    }
                    this.mRemote.transact(TRANSACTION_getCplc, _data, _reply, 0);
                    _reply.readException();
                    // When the service writes a null array, createByteArray returns null here.
                    byte[] _result = _reply.createByteArray();
                    if (_reply.readInt() != 0) {
                        error.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean loadInstall(String schemeID, String spApkToken, RHGTSM2ServiceError error) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The strings carry no presence flag because writeString encodes null itself;
                    // the stub must read schemeID before spApkToken.
                    _data.writeString(schemeID);
                    _data.writeString(spApkToken);
                    _data.writeInt(error != null ? 1 : 0);
                    if (error != null) {
                        error.writeToParcel(_data, 0);
                    }
                    this.mRemote.transact(TRANSACTION_loadInstall, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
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
            // Registering this object under DESCRIPTOR lets queryLocalInterface hand it directly
            // to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISEITSM2Service asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Callers in the same process get the implementation itself and skip parceling; any
            // other binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ISEITSM2Service)) {
                return new Proxy(obj);
            }
            return (ISEITSM2Service) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token, which throws SecurityException on a
         * mismatch. It then reads the arguments in the proxy's order and writes the reply in the
         * order the proxy reads it.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            RHGTSM2ServiceError _error;
            switch (code) {
                case TRANSACTION_regCallback:
                    data.enforceInterface(DESCRIPTOR);
                    regCallback(ITSM2Callback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_executeOTACmd:
                    data.enforceInterface(DESCRIPTOR);
                    // A new RHGData and a new error are built from the parcel, so the
                    // implementation fills in this copy of the error, not the caller's object.
                    RHGData _data = data.readInt() != 0 ? RHGData.CREATOR.createFromParcel(data) : null;
                    _error = data.readInt() != 0 ? RHGTSM2ServiceError.CREATOR.createFromParcel(data) : null;
                    boolean _result = executeOTACmd(_data, _error);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    // Written after the result because the proxy reads the result int before the
                    // error flag.
                    writeError(reply, _error);
                    return true;
                case TRANSACTION_getCplc:
                    data.enforceInterface(DESCRIPTOR);
                    _error = data.readInt() != 0 ? RHGTSM2ServiceError.CREATOR.createFromParcel(data) : null;
                    byte[] _cplc = getCplc(_error);
                    reply.writeNoException();
                    reply.writeByteArray(_cplc);
                    writeError(reply, _error);
                    return true;
                case TRANSACTION_loadInstall:
                    data.enforceInterface(DESCRIPTOR);
                    String _scheme = data.readString();
                    String _token = data.readString();
                    _error = data.readInt() != 0 ? RHGTSM2ServiceError.CREATOR.createFromParcel(data) : null;
                    boolean _loaded = loadInstall(_scheme, _token, _error);
                    reply.writeNoException();
                    reply.writeInt(_loaded ? 1 : 0);
                    writeError(reply, _error);
                    return true;
                // Answers a descriptor query, such as one from getInterfaceDescriptor, without a
                // token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code, unknown ones included, goes to Binder, which returns false
                    // for codes it does not handle.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static void writeError(Parcel reply, RHGTSM2ServiceError error) {
            reply.writeInt(error != null ? 1 : 0);
            if (error != null) {
                // PARCELABLE_WRITE_RETURN_VALUE marks the object as a reply value;
                // RHGTSM2ServiceError.writeToParcel ignores the flags and writes the message
                // either way.
                error.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            }
        }
    }
}
