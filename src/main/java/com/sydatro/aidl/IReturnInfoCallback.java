/*
 * The Java form of the AIDL interface IReturnInfoCallback (interface IReturnInfoCallback {
 * void onReturnInfo(String retInfo); }), laid out as the aidl tool writes it. The bluetooth
 * card plug-in binds com.syrifen.jilintong.TkballService and reports a top-up result through it.
 */
package com.sydatro.aidl;

public interface IReturnInfoCallback extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.sydatro.aidl.IReturnInfoCallback
  {
    /**
     * Both sides must use this exact string: the proxy writes it as the interface token and
     * onTransact enforces it.
     */
    private static final java.lang.String DESCRIPTOR = "com.sydatro.aidl.IReturnInfoCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.sydatro.aidl.IReturnInfoCallback interface,
     * generating a proxy if needed.
     */
    public static com.sydatro.aidl.IReturnInfoCallback asInterface(android.os.IBinder obj)
    {
      // A null binder gives a null interface, not a proxy.
      if ((obj==null)) {
        return null;
      }
      // In the same process the binder is this Stub itself, so calls go to it directly without
      // parcels.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.sydatro.aidl.IReturnInfoCallback))) {
        return ((com.sydatro.aidl.IReturnInfoCallback)iin);
      }
      // A binder from another process is wrapped in a Proxy that marshals each call.
      return new com.sydatro.aidl.IReturnInfoCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the framework's descriptor query with the interface name.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onReturnInfo:
        {
          // Reads in the order the Proxy wrote: the token first, then the single string argument.
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.onReturnInfo(_arg0);
          // Tells the caller's readException that the call finished without an exception.
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unknown codes are left to Binder, which handles the system transactions.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.sydatro.aidl.IReturnInfoCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onReturnInfo(java.lang.String retInfo) throws android.os.RemoteException
      {
        // Parcels come from a pool and must be recycled, which the finally block does even when
        // transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(retInfo);
          // Flags 0 make this a blocking call that waits until the remote onReturnInfo returns.
          mRemote.transact(Stub.TRANSACTION_onReturnInfo, _data, _reply, 0);
          // Rethrows on this side any exception the remote side wrote into the reply.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * The first and only method code of this interface.
     */
    static final int TRANSACTION_onReturnInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public void onReturnInfo(java.lang.String retInfo) throws android.os.RemoteException;
}
