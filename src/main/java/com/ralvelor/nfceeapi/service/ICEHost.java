/*
 * Defines a Binder IPC contract of five calls, each keyed by a secure-element name string, with
 * Stub as the service-side dispatcher and Proxy as the client-side marshaller. A client gets an
 * ICEHost through Stub.asInterface, which hands back the local object when it is in the same
 * process, or else a Proxy around the remote IBinder. Each Proxy method writes the interface token
 * and its arguments into a Parcel, makes a blocking transact call with a TRANSACTION_ code, then
 * reads back an exception marker and the result. Stub.onTransact reverses this: it switches on the
 * code, reads the arguments in the same order, calls the subclass implementation and writes the
 * reply.
 */
package com.ralvelor.nfceeapi.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

// Declare the interface.
public interface ICEHost extends IInterface {

    boolean setCEFromHostTypeA(String seName, byte sak, byte[] atqA, byte[] app_data) throws RemoteException;
	
    boolean setCEFromHostTypeB(String seName, byte[] afi_pupi, byte[] app_data, int ulProtCode) throws RemoteException;
				
    void resetCEFromHostType(String seName) throws RemoteException;
	
    boolean sendCEFromHost(String seName, byte[] cmd) throws RemoteException;
	
    byte[] receiveCEFromHost(String seName) throws RemoteException;
	
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements
	    ICEHost {
	/**
	 * Both sides must use the same value. The proxy writes it as the interface token, the stub
	 * checks it with enforceInterface, and the stub also returns it for INTERFACE_TRANSACTION.
	 */
	private static final java.lang.String DESCRIPTOR = "com.ralvelor.nfceeapi.service.ICEHost";
			
	/**
	 * Construct the stub at attach it to the interface.
	 */
	public Stub() {
	    this.attachInterface(this, DESCRIPTOR);
	}
			
	/**
	 * Cast an IBinder object into an ICEHost interface,
	 * generating a proxy if needed.
	 */
	public static ICEHost asInterface(android.os.IBinder obj) {
	    // A null binder yields null rather than a proxy, so callers must check the result.
	    if ((obj == null)) {
		return null;
	    }
	    // queryLocalInterface finds the object attached by the Stub constructor only when the
	    // binder lives in this process. In that case calls go straight to the implementation with
	    // no parceling.
	    android.os.IInterface iin = (android.os.IInterface) obj
		    .queryLocalInterface(DESCRIPTOR);
	    if (((iin != null) && (iin instanceof ICEHost))) {
		return ((ICEHost) iin);
	    }
	    return new ICEHost.Stub.Proxy(obj);
	}
			
	@Override
	public android.os.IBinder asBinder() {
	    return this;
	}
			
	@Override
	public boolean onTransact(int code, android.os.Parcel data,
		android.os.Parcel reply, int flags) throws RemoteException {
	    switch (code) {
		case INTERFACE_TRANSACTION:
		    reply.writeString(DESCRIPTOR);
		    return true;
		case TRANSACTION_setCEFromHostTypeA:
		    {
		        // enforceInterface throws a SecurityException when the caller's token does not
		        // match DESCRIPTOR, so a mismatched interface is rejected before any argument is
		        // read.
		        data.enforceInterface(DESCRIPTOR);
			final String seName = data.readString();
			final byte sak = data.readByte();
			// Arguments are read by position. The first byte array read here is the one the proxy
			// wrote first, and it is passed as the third parameter, so the read order must follow
			// the proxy's write order exactly.
			final byte[] app_data = data.createByteArray();				
			final byte[] atqA = data.createByteArray();
			final boolean result = this.setCEFromHostTypeA(seName,sak, app_data, atqA );
			reply.writeNoException();
			// Booleans cross the boundary as an int, 1 for true and 0 for false. The proxy treats
			// any nonzero value as true.
			reply.writeInt((result) ? (1) : (0));
			return true;
		    }
					
		case TRANSACTION_setCEFromHostTypeB:
		    {
			data.enforceInterface(DESCRIPTOR);
			final String seName = data.readString();
			final byte[] afi_pupi = data.createByteArray();
			final byte[] app_data = data.createByteArray();
			final int ulProtCode = data.readInt(); 						
		        final boolean result = this.setCEFromHostTypeB(seName,afi_pupi, app_data, ulProtCode);
			reply.writeNoException();
			reply.writeInt((result) ? (1) : (0));
			return true;
		    }
		case TRANSACTION_resetCEFromHostType:
		    {
			data.enforceInterface(DESCRIPTOR);
			final String seName = data.readString();
			this.resetCEFromHostType(seName);
			reply.writeNoException();
			return true;
		    }
					
		case TRANSACTION_sendCEFromHost:
		    {
			data.enforceInterface(DESCRIPTOR);
			final String seName = data.readString(); 
			final byte[] cmds = data.createByteArray();
			final boolean result = this.sendCEFromHost(seName,cmds);
			reply.writeNoException();
			reply.writeInt((result) ? (1) : (0));
			return true;
		    }
		case TRANSACTION_receiveCEFromHost:
		    {
			data.enforceInterface(DESCRIPTOR);
			final String seName = data.readString(); 
			byte[] response = this.receiveCEFromHost(seName);
			reply.writeNoException();
			// A null response is written as length -1, which createByteArray on the proxy side
			// turns back into null.
			reply.writeByteArray(response);
			return true;
		    }		
	    }
	    // Codes not listed here fall through to Binder's default handling.
	    return super.onTransact(code, data, reply, flags);
	}
			
	/**
	 * Holds only the remote binder and builds fresh Parcels on every call, so no state carries
	 * over from one call to the next.
	 */
	private static class Proxy implements ICEHost {
	    private android.os.IBinder mRemote;
				
	    Proxy(android.os.IBinder remote) {
		mRemote = remote;
	    }
				
	    public android.os.IBinder asBinder() {
		return mRemote;
	    }
				
	    public java.lang.String getInterfaceDescriptor() {
		return DESCRIPTOR;
	    }
				
	    @Override
	    public boolean setCEFromHostTypeA(String seName,byte sak, byte[] atqA, byte[] app_data)
		    throws RemoteException {
		final android.os.Parcel data = android.os.Parcel.obtain();
		final android.os.Parcel reply = android.os.Parcel.obtain();
		boolean result = false;
		try {
		    data.writeInterfaceToken(DESCRIPTOR);
		    data.writeString(seName);
		    data.writeByte(sak);
		    data.writeByteArray(atqA);
		    data.writeByteArray(app_data);
		    // Flags 0 makes this a blocking call that waits for the stub's reply.
		    mRemote.transact(TRANSACTION_setCEFromHostTypeA, data, reply, 0);
		    // readException rethrows any exception the service side wrote into the reply. On
		    // success it consumes the writeNoException marker, so readInt then sees the result.
		    reply.readException();
		    result = (0 != reply.readInt());
		} finally {
		    reply.recycle();
		    data.recycle();
		}
		return result;
	    }
					
	    @Override
	    public boolean setCEFromHostTypeB(String seName, byte[] afi_pupi,
		    byte[] app_data,int ulProtCode) throws RemoteException {
		final android.os.Parcel data = android.os.Parcel.obtain();
		final android.os.Parcel reply = android.os.Parcel.obtain();
		boolean result = false;
		try {
		    data.writeInterfaceToken(DESCRIPTOR);
		    data.writeString(seName);
		    data.writeByteArray(afi_pupi);
		    data.writeByteArray(app_data);
		    data.writeInt(ulProtCode);
		    mRemote.transact(TRANSACTION_setCEFromHostTypeB, data, reply, 0);
		    reply.readException();
		    result = (0 != reply.readInt());
		} finally {
		    reply.recycle();
		    data.recycle();
		}
		return result;
	    }
					
	    @Override
	    public void resetCEFromHostType(String seName) throws RemoteException {
		final android.os.Parcel data = android.os.Parcel.obtain();
		final android.os.Parcel reply = android.os.Parcel.obtain();
		try {
		    data.writeInterfaceToken(DESCRIPTOR);
		    data.writeString(seName);
		    mRemote.transact(TRANSACTION_resetCEFromHostType, data, reply, 0);
		    reply.readException();
		} finally {
		    reply.recycle();
		    data.recycle();
		}
		
	    }
					
	    @Override
	    public boolean sendCEFromHost(String seName, byte[] cmd) throws RemoteException {
		final android.os.Parcel data = android.os.Parcel.obtain();
		final android.os.Parcel reply = android.os.Parcel.obtain();
		boolean result = false;
		try {
		    data.writeInterfaceToken(DESCRIPTOR);
		    data.writeString(seName);
		    data.writeByteArray(cmd);
		    mRemote.transact(TRANSACTION_sendCEFromHost, data, reply, 0);
		    reply.readException();
		    result = (0 != reply.readInt());
		} finally {
		    reply.recycle();
		    data.recycle();
		}
		return result;
	    }
					
	    @Override
	    public byte[] receiveCEFromHost(String seName) throws RemoteException {
		final android.os.Parcel data = android.os.Parcel.obtain();
		final android.os.Parcel reply = android.os.Parcel.obtain();
		byte[] result = null;
		try {
		    data.writeInterfaceToken(DESCRIPTOR);
		    data.writeString(seName);
		    mRemote.transact(TRANSACTION_receiveCEFromHost, data, reply, 0);
		    reply.readException();
		    result = (reply.createByteArray());
		} finally {
		    reply.recycle();
		    data.recycle();
		}
		return result;
	    }
	}
			
	/**
	 * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order, and the stub and proxy
	 * share these constants. Renumbering them changes the wire protocol for any peer built
	 * separately.
	 */
	static final int TRANSACTION_setCEFromHostTypeA = (IBinder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_setCEFromHostTypeB = (IBinder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_resetCEFromHostType = (IBinder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_sendCEFromHost = (IBinder.FIRST_CALL_TRANSACTION + 3);
	static final int TRANSACTION_receiveCEFromHost = (IBinder.FIRST_CALL_TRANSACTION + 4);
	
    }

}
