/*
 * Defines a Binder IPC contract for a smartcard service with fifteen operations: listing readers,
 * checking card presence, reading the ATR, opening channels, exchanging command bytes, fetching
 * select responses and UIDs, card emulation routing, and handing out two further interfaces. Stub
 * is the service-side base. Its asInterface turns an IBinder into either the same-process object
 * or a Proxy, and its onTransact unpacks each incoming Parcel by transaction code, calls the
 * abstract method and writes the reply. Proxy is the client side: each method writes the interface
 * token and arguments, makes a synchronous transact with the matching code, and reads the reply in
 * exactly the order the Stub wrote it. All operations except getCEHostInterface and
 * getMultiSERoutingInterface also fill a caller-supplied SmartcardError, which travels back after
 * the result as a presence flag followed by the error's own parcel data.
 */
package com.ralvelor.nfceeapi.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISmartcardService extends IInterface
{
    /**
     * Implementations extend Stub and supply the fifteen abstract methods. The Stub object itself
     * is the Binder handed to clients, and its constructor registers it under DESCRIPTOR so that
     * lookups in the same process skip marshalling.
     */
    public static abstract class Stub extends Binder implements ISmartcardService{
        /**
         * Interface token that every Proxy call writes first and every Stub case checks with
         * enforceInterface. It is also the key that attachInterface registers and
         * queryLocalInterface looks up, and the string returned for INTERFACE_TRANSACTION, so both
         * sides must use the same value or calls are rejected.
         */
        private static final String DESCRIPTOR = "com.ralvelor.nfceeapi.service.ISmartcardService";
        /**
         * One code per operation, listed out of numeric order; together they run 1 to 15 without
         * gaps. They must stay in step with the literal numbers the Proxy passes to transact:
         * closeChannel is 1 here and transact(1, ...) in Proxy.closeChannel.
         */
        static final int TRANSACTION_closeChannel = 1;
        static final int TRANSACTION_getAtr = 4;
        static final int TRANSACTION_getCEHostInterface = 10;
        static final int TRANSACTION_getCurrentSecureElementList = 13;
        static final int TRANSACTION_getCurrentSelectedSecureElement = 14;
        static final int TRANSACTION_getMultiSERoutingInterface = 11;
        static final int TRANSACTION_getReaders = 2;
        static final int TRANSACTION_getSelectResponse = 9;
        static final int TRANSACTION_getUid = 15;
        static final int TRANSACTION_isCardPresent = 3;
        static final int TRANSACTION_openBasicChannel = 5;
        static final int TRANSACTION_openBasicChannelAid = 6;
        static final int TRANSACTION_openLogicalChannel = 7;
        static final int TRANSACTION_setCardEmulationRoute = 12;
        static final int TRANSACTION_transmit = 8;
        
        public Stub()
        {
            // Registering this object under DESCRIPTOR makes queryLocalInterface on this same
            // Binder return it. That is what lets asInterface hand the object back directly inside
            // the service's own process.
            attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * A null binder gives null. A binder that lives in this process and was registered under
         * DESCRIPTOR is returned as itself, so calls are plain method calls with no Parcel. Any
         * other binder, such as one received from another process, is wrapped in a new Proxy, so
         * two calls with the same remote binder yield two distinct Proxy objects.
         */
        public static ISmartcardService asInterface(IBinder binder)
        {
            ISmartcardService service;
            if(binder == null)
            {
                service = null;
            } else
            {
                IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
                // The instanceof test keeps out a local object registered under this descriptor
                // that does not implement the interface; such a binder falls through to a Proxy.
                if(localInterface != null && (localInterface instanceof ISmartcardService))
                    service = (ISmartcardService)localInterface;
                else
                    service = new Proxy(binder);
            }
            return service;
        }
        
        public IBinder asBinder()
        {
            // Stub is itself the Binder, so it returns this, while Proxy returns its remote
            // reference instead.
            return this;
        }
        
        /**
         * Run by the Binder framework for every incoming call. Each case checks the token, reads
         * the arguments in the order the matching Proxy method wrote them, calls the abstract
         * method, then writes the no-exception marker, the result if any, and the error. The
         * return value tells the framework whether the code was recognised.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // handled becomes true in every recognised case. channel and cardPresent are declared
            // before the switch and used by the closeChannel and isCardPresent cases.
            boolean handled = false;
			long channel = 0L;
			boolean cardPresent = false;
            switch(code)
            {
            default:
                // Codes not listed here go to Binder's own handling, which deals with
                // framework-level codes and otherwise reports the call as not handled.
                handled = super.onTransact(code, data, reply, flags);
                break;

            case TRANSACTION_closeChannel: // '\001'
                // enforceInterface reads the token Proxy wrote with writeInterfaceToken and throws
                // SecurityException if it does not match DESCRIPTOR, so a caller using another
                // interface is stopped before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                channel = data.readLong();
                // A fresh error object is made for each call and passed to the implementation as
                // an out-parameter; whatever state the implementation leaves in it is sent back.
                SmartcardError error = new SmartcardError();
                closeChannel(channel, error);
                // The no-exception marker must come before any result, because Proxy.readException
                // reads it first and every later read would be shifted otherwise.
                reply.writeNoException();
                // error was created just above, so this test always passes and the flag written is
                // 1, followed by the error's parcel data. The 0 branch matches what Proxy's
                // readInt check is prepared to read.
                if(error != null)
                {
                    reply.writeInt(1);
                    // The flag value 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the
                    // object as a return value being written into a reply.
                    error.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_getReaders: // '\002'
                data.enforceInterface(DESCRIPTOR);
                SmartcardError readersError = new SmartcardError();
                String readers[] = getReaders(readersError);
                reply.writeNoException();
                // The array is written before the error flag, so Proxy.getReaders must call
                // createStringArray before readInt. A null array is encoded as length -1 and comes
                // back as null.
                reply.writeStringArray(readers);
                if(readersError != null)
                {
                    reply.writeInt(1);
                    readersError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_isCardPresent: // '\003'
                data.enforceInterface(DESCRIPTOR);
                // The reader name comes straight from the caller's Parcel and is null if the
                // client passed null.
                String presentReader = data.readString();
                SmartcardError presentError = new SmartcardError();
                cardPresent = isCardPresent(presentReader, presentError);
                reply.writeNoException();
                // The boolean travels as an int, 1 for true and 0 for false.
                reply.writeInt(cardPresent ? 1 : 0);
                if(presentError != null)
                {
                    reply.writeInt(1);
                    presentError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_getAtr: // '\004'
                data.enforceInterface(DESCRIPTOR);
                String atrReader = data.readString();
                SmartcardError atrError = new SmartcardError();
                byte atr[] = getAtr(atrReader, atrError);
                reply.writeNoException();
                // writeByteArray accepts null and writes length -1, which createByteArray on the
                // client turns back into null, so an implementation may return null here.
                reply.writeByteArray(atr);
                if(atrError != null)
                {
                    reply.writeInt(1);
                    atrError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_openBasicChannel: // '\005'
                data.enforceInterface(DESCRIPTOR);
                String basicReader = data.readString();
                // The callback arrives as a binder. asInterface turns it into null when the client
                // sent none, the object itself if it lives in this process, or a Proxy otherwise,
                // so calls on it may cross back into the client's process.
                ISmartcardServiceCallback basicCallback = 
                        com.ralvelor.nfceeapi.service.ISmartcardServiceCallback.Stub.asInterface(data.readStrongBinder());
                SmartcardError basicError = new SmartcardError();
                long basicChannel = openBasicChannel(basicReader, basicCallback, basicError);
                reply.writeNoException();
                // The channel handle is a long chosen by the implementation; the client later
                // passes the same value to transmit, getSelectResponse, getUid and closeChannel.
                reply.writeLong(basicChannel);
                if(basicError != null)
                {
                    reply.writeInt(1);
                    basicError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_openBasicChannelAid: // '\006'
                data.enforceInterface(DESCRIPTOR);
                String basicAidReader = data.readString();
                // The arguments are read as reader, then aid bytes, then callback, which must
                // match Proxy.openBasicChannelAid exactly, since a Parcel is read strictly in
                // sequence.
                byte basicAid[] = data.createByteArray();
                ISmartcardServiceCallback basicAidCallback = 
                        com.ralvelor.nfceeapi.service.ISmartcardServiceCallback.Stub.asInterface(data.readStrongBinder());
                SmartcardError basicAidError = new SmartcardError();
                long basicAidChannel = openBasicChannelAid(basicAidReader, basicAid, basicAidCallback, basicAidError);
                reply.writeNoException();
                reply.writeLong(basicAidChannel);
                if(basicAidError != null)
                {
                    reply.writeInt(1);
                    basicAidError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_openLogicalChannel: // '\007'
                data.enforceInterface(DESCRIPTOR);
                String logicalReader = data.readString();
                // Same layout as openBasicChannelAid; the two cases differ only in the transaction
                // code and the method called.
                byte logicalAid[] = data.createByteArray();
                ISmartcardServiceCallback logicalCallback = 
                        com.ralvelor.nfceeapi.service.ISmartcardServiceCallback.Stub.asInterface(data.readStrongBinder());
                SmartcardError logicalError = new SmartcardError();
                long logicalChannel = openLogicalChannel(logicalReader, logicalAid, logicalCallback, logicalError);
                reply.writeNoException();
                reply.writeLong(logicalChannel);
                if(logicalError != null)
                {
                    reply.writeInt(1);
                    logicalError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_transmit: // '\b'
                data.enforceInterface(DESCRIPTOR);
                long transmitChannel = data.readLong();
                // command is null if the client wrote a null array, and it is passed on unchanged.
                byte command[] = data.createByteArray();
                SmartcardError transmitError = new SmartcardError();
                byte response[] = transmit(transmitChannel, command, transmitError);
                reply.writeNoException();
                // Response bytes are written before the error flag, matching the read order in
                // Proxy.transmit.
                reply.writeByteArray(response);
                if(transmitError != null)
                {
                    reply.writeInt(1);
                    transmitError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_getSelectResponse: // '\t'
                data.enforceInterface(DESCRIPTOR);
                long selectChannel = data.readLong();
                SmartcardError selectError = new SmartcardError();
                byte selectResponse[] = getSelectResponse(selectChannel, selectError);
                reply.writeNoException();
                reply.writeByteArray(selectResponse);
                if(selectError != null)
                {
                    reply.writeInt(1);
                    selectError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            case TRANSACTION_getCEHostInterface: // '\n'
                data.enforceInterface(DESCRIPTOR);
                // This operation has no error out-parameter. The caller string is read inline and
                // the reply holds only the no-exception marker and a binder.
                ICEHost ceHost = getCEHostInterface(data.readString());
                reply.writeNoException();
                IBinder ceHostBinder;
                // A null interface is sent as a null binder, which ICEHost.Stub.asInterface on the
                // client turns back into null. A non-null one is sent as its binder so the client
                // can call it through Binder.
                if(ceHost != null)
                    ceHostBinder = ceHost.asBinder();
                else
                    ceHostBinder = null;
                reply.writeStrongBinder(ceHostBinder);
                handled = true;
                break;

            case TRANSACTION_getMultiSERoutingInterface: // '\013'
                data.enforceInterface(DESCRIPTOR);
                IMultiSERouting multiSERouting = getMultiSERoutingInterface(data.readString());
                reply.writeNoException();
                IBinder routingBinder;
                if(multiSERouting != null)
                    routingBinder = multiSERouting.asBinder();
                else
                    routingBinder = null;
                reply.writeStrongBinder(routingBinder);
                handled = true;
                break;

                // Three values are read in order: caller, secure element name, then the route int.
                // The meaning of the int is left to the implementation.
                case TRANSACTION_setCardEmulationRoute:
                data.enforceInterface(DESCRIPTOR);
                String routeCaller = data.readString();
				String routeSecureElement = data.readString();
				int route = data.readInt();
				SmartcardError routeError = new SmartcardError();
                setCardEmulationRoute(routeCaller,routeSecureElement,route,routeError);
                reply.writeNoException();
                if(routeError != null)
                {
                    reply.writeInt(1);
                    routeError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

                case TRANSACTION_getCurrentSecureElementList:
                data.enforceInterface(DESCRIPTOR);
                String listCaller = data.readString();
				SmartcardError listError = new SmartcardError();
                String secureElements[] = getCurrentSecureElementList(listCaller, listError);
                reply.writeNoException();
                reply.writeStringArray(secureElements);
                if(listError != null)
                {
                    reply.writeInt(1);
                    listError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

                case TRANSACTION_getCurrentSelectedSecureElement:
                data.enforceInterface(DESCRIPTOR);
                String selectedCaller = data.readString();
				SmartcardError selectedError = new SmartcardError();
				String selectedSecureElement = getCurrentSelectedSecureElement(selectedCaller, selectedError);
                reply.writeNoException();
                // A null name written here comes back as null from readString on the client.
                reply.writeString(selectedSecureElement);
                if(selectedError != null)
                {
                    reply.writeInt(1);
                    selectedError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

                case TRANSACTION_getUid:
                data.enforceInterface(DESCRIPTOR);
				long uidChannel = data.readLong();
                SmartcardError uidError = new SmartcardError();
				// Like transmit, getUid is keyed by a channel handle rather than a reader name.
				byte[] uid = getUid(uidChannel, uidError);
                reply.writeNoException();
                reply.writeByteArray(uid);
                if(uidError != null)
                {
                    reply.writeInt(1);
                    uidError.writeToParcel(reply, 1);
                } else
                {
                    reply.writeInt(0);
                }
                handled = true;
                break;

            // INTERFACE_TRANSACTION is the framework's descriptor query, as sent by
            // IBinder.getInterfaceDescriptor on a remote binder. It carries no token, so there is
            // no enforceInterface, and only the descriptor string is written.
            case IBinder.INTERFACE_TRANSACTION: // '_NTF'
                reply.writeString(DESCRIPTOR);
                handled = true;
                break;
            }
            return handled;
        }
        
        
        private static class Proxy implements ISmartcardService{
            /**
             * The service binder, fixed at construction; every call goes through it.
             */
            private IBinder mRemote;
            
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }
            
            public IBinder asBinder()
            {
                return mRemote;
            }
            
            public void closeChannel(long channel, SmartcardError error) throws RemoteException{
                // Parcels come from a shared pool, and both are recycled in the finally block so
                // they return to the pool even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(channel);
                    // Flags 0 makes this a two-way call: the thread blocks until the service's
                    // onTransact has written the reply, and a dead remote process surfaces as a
                    // RemoteException.
                    mRemote.transact(1, data, reply, 0);
                    // readException consumes the marker written by writeNoException and rethrows
                    // any exception the service wrote in its place, so no result is read when the
                    // call failed.
                    reply.readException();
                    // When the flag is nonzero, the caller's error is overwritten from the reply.
                    // error must therefore be non-null, since the Stub in this file writes 1 for
                    // every call that carries an error.
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            public String[] getReaders(SmartcardError error) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String[] result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(2, data, reply, 0);
                    reply.readException();
                    // Read before the error flag because the Stub writes the array first;
                    // reversing these reads would misread every later value.
                    String readers[] = reply.createStringArray();
                    result = readers;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            public boolean isCardPresent(String reader, SmartcardError error) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(reader);
                    mRemote.transact(3, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 the Stub writes.
                    if(reply.readInt() != 0)
                        result = true;
                    else
                        result = false;
                    // This second readInt is the error flag, not part of the boolean result.
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            public byte[] getAtr(String reader, SmartcardError error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte result[];
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(reader);
                    mRemote.transact(4, data, reply, 0);
                    reply.readException();
                    // The result is null when the service returned a null array.
                    byte atr[] = reply.createByteArray();
                    result = atr;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            public long openBasicChannel(String reader, ISmartcardServiceCallback callback, SmartcardError error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(reader);
                    IBinder callbackBinder;
    
                    // A null callback is sent as a null binder; otherwise its binder is sent so
                    // the service can call back into this process.
                    if(callback != null)
                        callbackBinder = callback.asBinder();
                    else
                        callbackBinder = null;
                    data.writeStrongBinder(callbackBinder);
                    mRemote.transact(5, data, reply, 0);
                    reply.readException();
                    // readLong must follow readException and come before the flag, mirroring the
                    // Stub's writeNoException, writeLong and writeInt order.
                    long channel = reply.readLong();
                    result = channel;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            public long openBasicChannelAid(String reader, byte aid[], ISmartcardServiceCallback callback, SmartcardError error) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(reader);
                    // writeByteArray accepts null; it is sent as length -1 and read back as null
                    // by createByteArray on the service side.
                    data.writeByteArray(aid);
                    IBinder callbackBinder;
    
                    if(callback != null)
                        callbackBinder = callback.asBinder();
                    else
                        callbackBinder = null;
                    data.writeStrongBinder(callbackBinder);
                    mRemote.transact(6, data, reply, 0);
                    reply.readException();
                    long channel = reply.readLong();
                    result = channel;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            /**
             * Same wire layout as openBasicChannelAid; only transaction code 7 and the service
             * method it reaches differ.
             */
            public long openLogicalChannel(String reader, byte aid[], ISmartcardServiceCallback callback, SmartcardError error) throws RemoteException{
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(reader);
                    data.writeByteArray(aid);
                    IBinder callbackBinder;
    
                    if(callback != null)
                        callbackBinder = callback.asBinder();
                    else
                        callbackBinder = null;
                    data.writeStrongBinder(callbackBinder);
                    mRemote.transact(7, data, reply, 0);
                    reply.readException();
                    long channel = reply.readLong();
                    result = channel;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            public byte[] transmit(long channel, byte command[], SmartcardError error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte result[];
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(channel);
                    data.writeByteArray(command);
                    // Code 8 must equal TRANSACTION_transmit; a different number would run another
                    // service method on these arguments.
                    mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    byte response[] = reply.createByteArray();
                    result = response;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            public byte[] getSelectResponse(long channel, SmartcardError error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte result[];
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(channel);
                    mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    byte response[] = reply.createByteArray();
                    result = response;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            /**
             * No SmartcardError is exchanged here; after the exception marker the reply holds only
             * a binder.
             */
            public ICEHost getCEHostInterface(String caller) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ICEHost result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(caller);
                    mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    // asInterface gives null for a null binder, the object itself when it lives in
                    // this process, or a Proxy otherwise.
                    ICEHost ceHost = com.ralvelor.nfceeapi.service.ICEHost.Stub.asInterface(reply.readStrongBinder());
                    result = ceHost;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            public IMultiSERouting getMultiSERoutingInterface(String caller) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IMultiSERouting result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(caller);
                    mRemote.transact(11, data, reply, 0);
                    reply.readException();
                    IMultiSERouting multiSERouting = com.ralvelor.nfceeapi.service.IMultiSERouting.Stub.asInterface(reply.readStrongBinder());
                    result = multiSERouting;
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Returns nothing, so the outcome reaches the caller only through error or a thrown
             * exception.
             */
            public void setCardEmulationRoute(String caller, String secureElement, int route, SmartcardError error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(caller);
                    data.writeString(secureElement);
                    // The order caller, secure element, route matches the three reads in the Stub
                    // case.
                    data.writeInt(route);
                    mRemote.transact(12, data, reply, 0);
                    reply.readException();
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String[] getCurrentSecureElementList(String caller, SmartcardError error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String[] result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(caller);
                    mRemote.transact(13, data, reply, 0);
                    reply.readException();
                    String secureElements[] = reply.createStringArray();
                    result = secureElements;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getCurrentSelectedSecureElement(String caller, SmartcardError error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(caller);
                    mRemote.transact(14, data, reply, 0);
                    reply.readException();
                	// readString returns null if the service returned null.
                	String selectedSecureElement = reply.readString();
					result = selectedSecureElement;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            /**
             * Code 15 is the highest transaction code in use.
             */
            public byte[] getUid(long channel, SmartcardError error) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                byte result[];
                try
                {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeLong(channel);
                    mRemote.transact(15, data, reply, 0);
                    reply.readException();
                    byte uid[] = reply.createByteArray();
                    result = uid;
                    if(reply.readInt() != 0)
                        error.readFromParcel(reply);
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
            
            /**
             * Not declared by the interface; returns the same token the Proxy writes at the start
             * of every call.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
        }
        
    }

    /**
     * Operations each service implementation provides. Every method taking a SmartcardError treats
     * it as an out-parameter: the service fills it and the Proxy copies it back into the caller's
     * object.
     */
    public abstract void closeChannel(long channel, SmartcardError error) throws RemoteException;
    public abstract String[] getReaders(SmartcardError error) throws RemoteException;
    public abstract boolean isCardPresent(String reader, SmartcardError error) throws RemoteException;
    public abstract byte[] getAtr(String reader, SmartcardError error) throws RemoteException;
    /**
     * The three channel-opening methods accept a nullable callback and return a long channel
     * handle, which transmit, getSelectResponse, getUid and closeChannel take.
     */
    public abstract long openBasicChannel(String reader, ISmartcardServiceCallback callback, SmartcardError error) throws RemoteException;
    public abstract long openBasicChannelAid(String reader, byte aid[], ISmartcardServiceCallback callback, SmartcardError error) throws RemoteException;
    public abstract long openLogicalChannel(String reader, byte aid[], ISmartcardServiceCallback callback, SmartcardError error) throws RemoteException;
    public abstract byte[] transmit(long channel, byte command[], SmartcardError error) throws RemoteException;
    public abstract byte[] getSelectResponse(long channel, SmartcardError error) throws RemoteException;
    /**
     * These two return further Binder interfaces rather than data and have no error out-parameter.
     */
    public abstract ICEHost getCEHostInterface(String caller) throws RemoteException;
    public abstract IMultiSERouting getMultiSERoutingInterface(String caller) throws RemoteException;
    public abstract void setCardEmulationRoute(String caller,String secureElement,int route, SmartcardError error) throws RemoteException;
    public abstract String[] getCurrentSecureElementList(String caller,SmartcardError error) throws RemoteException;
    public abstract String getCurrentSelectedSecureElement(String caller,SmartcardError error) throws RemoteException;
    public abstract byte[] getUid(long channel, SmartcardError error) throws RemoteException;
    
}
