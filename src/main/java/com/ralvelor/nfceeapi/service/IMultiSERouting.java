/*
 * Defines a one-call Binder IPC contract that passes a secure-element name and an array of
 * MultiSERoutingInfo entries and returns a boolean. Stub.asInterface returns the in-process
 * implementation, or wraps a remote binder in Proxy. Proxy marshals the name and the typed array
 * into a Parcel and transacts synchronously. Stub.onTransact reads them back in the same order
 * before calling the subclass.
 */
package com.ralvelor.nfceeapi.service;

import android.nfc.MultiSERoutingInfo;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

// Declare the interface.
public interface IMultiSERouting extends IInterface {

    // Configures Multi SE Routing Table.
    public boolean setMultiSERoutingTable(String EEName,MultiSERoutingInfo[] routingTable )throws RemoteException;

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements
	    IMultiSERouting {
	private static final java.lang.String DESCRIPTOR = "com.ralvelor.nfceeapi.service.IMultiSERouting";
			
	/**
	 * Construct the stub at attach it to the interface.
	 */
	public Stub() {
	    this.attachInterface(this, DESCRIPTOR);
	}
			
	/**
	 * Cast an IBinder object into an IMultiSERouting interface,
	 * generating a proxy if needed.
	 */
	public static IMultiSERouting asInterface(android.os.IBinder obj) {
	    if ((obj == null)) {
		return null;
	    }
	    android.os.IInterface iin = (android.os.IInterface) obj
		    .queryLocalInterface(DESCRIPTOR);
	    if (((iin != null) && (iin instanceof IMultiSERouting))) {
		return ((IMultiSERouting) iin);
	    }
	    return new IMultiSERouting.Stub.Proxy(obj);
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
		case TRANSACTION_setMultiSERoutingTable:
		    {
			data.enforceInterface(DESCRIPTOR);
			final String eeName = data.readString();
		        // createTypedArray rebuilds each element through MultiSERoutingInfo.CREATOR and
		        // pairs with writeTypedArray on the proxy side. A null array written there comes
		        // back here as null.
		        MultiSERoutingInfo[] routingTable = (MultiSERoutingInfo[]) data.createTypedArray(MultiSERoutingInfo.CREATOR);
			boolean result = this.setMultiSERoutingTable(eeName,routingTable);
			reply.writeNoException();
			// The result goes out as int 1 or 0 after the no-exception marker, matching the
			// proxy's readException-then-readInt order.
			reply.writeInt((result) ? (1) : (0));
			return true;
		    }
						
		}
	    return super.onTransact(code, data, reply, flags);
	}
			
	private static class Proxy implements IMultiSERouting {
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

	    /**
	     * Multi SE Routing Set API
	     */
	    @Override
	    public boolean setMultiSERoutingTable(String EEName,MultiSERoutingInfo[] routingTable)
		    throws RemoteException {	
		final android.os.Parcel data = android.os.Parcel.obtain();
		final android.os.Parcel reply = android.os.Parcel.obtain();
		boolean result = false;
		try {
		    data.writeInterfaceToken(DESCRIPTOR);
		    data.writeString(EEName);
		    // Each element is flattened by its own writeToParcel, preceded by a marker so that
		    // null elements survive the trip.
		    data.writeTypedArray(routingTable, 0);
		    mRemote.transact(TRANSACTION_setMultiSERoutingTable, data, reply, 0);
		    reply.readException();
		    result = (0 != reply.readInt());
		} finally {
		    reply.recycle();
		    data.recycle();
		}
		return result;
	    }
														 					    		     			
	}
			
	/**
	 * The only call code. Stub and proxy must agree on it.
	 */
	static final int TRANSACTION_setMultiSERoutingTable = (IBinder.FIRST_CALL_TRANSACTION + 0);
				
    }

}
