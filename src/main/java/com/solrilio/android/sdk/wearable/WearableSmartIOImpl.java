/*
 * Presents a wearable device's secure element as an AbstractSMXIO channel by binding to a remote
 * IWearableDeviceService and sending it APDUs as hex strings. The constructor only starts an
 * asynchronous bind, and the channel works once WearableServiceConnection has set wearableService.
 * The listener learns of connection or failure through ServiceCallback and CallbackHandler, which
 * share this object's fields. selectApplet builds a SELECT-by-AID APDU and passes it through
 * exchange, which maps the reply to result code 3100 or 3101. shutdown unbinds once, and the mode,
 * UID and close-channel methods throw.
 */
package com.solrilio.android.sdk.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.zallerix.rfcepayment.util.io.RFCIOResult;
import com.zallerix.rfcepayment.util.io.smx.AbstractSMXIO;
import com.solrilio.android.nfc.io.smartcard.RFCSMXIOListener;
import com.solrilio.android.sdk.exception.RHGServiceException;
import com.solrilio.android.sdk.tsm.TSMUtil;
import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;
import com.solrilio.android.wearable.IWearableDeviceService;

public class WearableSmartIOImpl
    extends AbstractSMXIO
    implements WearableSmartIOService
{
    public static final String EXTRA_DEVICE_MAC =
        "com.solrilio.android.tsm2.service.extra.deviceMAC";
    public static final String EXTRA_DEVICE_NAME =
        "com.solrilio.android.tsm2.service.extra.deviceName";
    
    static String TAG = "WearableSmartIOServiceImpl";
    private Context context = null;

    private static final int MSG_FINISHED = 0;

    private static final int MSG_EXCEPTION = 1;
    
    private static final int MSG_SERVICE_CONNECTED = 2;

    /**
     * Null until the bind completes and again after a disconnect; set and cleared only by
     * WearableServiceConnection.
     */
    IWearableDeviceService wearableService = null;

    /**
     * CallbackHandler sets this to null after delivering an exception.
     */
    RFCSMXIOListener listener = null;

    Throwable error = null;

    ITSM2Callback callback = new ServiceCallback( this );

    /**
     * Handler's no-argument constructor takes the current thread's Looper, so this object must be
     * built on a thread that has one, and callbacks then run on that thread.
     */
    Handler handler = new CallbackHandler( this );

    private ServiceConnection connection = new WearableServiceConnection( this );
    
    public WearableSmartIOImpl( Context context, 
        WearableDevice wearableDevice, RFCSMXIOListener listener)
        throws Exception
    {
        this.context = context;
        this.listener = listener;
        // A null device throws before any bind is attempted.
        if (wearableDevice != null) {
            Log.d(TAG, "start to bind WearableSmartIOService ,name:"
                + wearableDevice.getName()
                + " mac: "
                + wearableDevice.getMacAddress());
            Intent wearServiceAction = new Intent(
                IWearableDeviceService.class.getName());
            wearServiceAction.putExtra(EXTRA_DEVICE_NAME,
                wearableDevice.getName());
            wearServiceAction.putExtra(EXTRA_DEVICE_MAC,
                wearableDevice.getMacAddress());
            wearServiceAction.setAction("com.solrilio.android.wearable.IWearableDeviceService");
            Intent wearServiceIntent =  new Intent(TSMUtil.createExplicitFromImplicitIntent(context, wearServiceAction)); 
            // bindService returns before the connection exists, so calls made right after
            // construction see wearableService as null.
            context.bindService(wearServiceIntent, connection,
                Context.BIND_AUTO_CREATE);
        } else {
            Log.e(TAG, "WearDevice is null, can't bind WearableSmartIOService");
            throw new Exception("WearDevice is null, can't bind WearableSmartIOService");
        }
    }
    
    /**
     * The remote call fills error as an out parameter; any exception that error.throwException()
     * raises is logged and rethrown wrapped in a plain Exception.
     */
    private void checkError(RHGTSM2ServiceError error)
        throws Exception
    {
        try {
            error.throwException();
        }
        catch ( Exception e ) {
            Log.e( TAG, "Failed to throw check exception,error msg: " + e.getMessage());
            throw new Exception(e);
        }
    }

    /**
     * Returns null without throwing when the service is unbound or the APDU is null or empty;
     * exchange turns that null into code 3101.
     */
    private byte[] transmitApdu(byte[] apdu)
        throws Exception
    {
        byte[] ret = null;
        if (this.wearableService == null) {
            Log.e(TAG, "bleSmartIOService is null");
        }
        else {
            if (apdu == null || apdu.length == 0) {
                Log.e(TAG, "Invalid APDU");
            }
            else {
                String hexApdu = ByteUtil.byteArrayToHex(apdu);
                Log.d(TAG, "APDU: " + hexApdu);
                RHGTSM2ServiceError error = new RHGTSM2ServiceError();
                // The error object is passed to the remote call and checked only after it returns,
                // so a reported error throws even if a reply was received.
                ret = this.wearableService.transit(hexApdu, error);
                checkError(error);
            }
        }
        return ret;
    }

    private void rebindService() {
        Log.v(TAG, "Still not bindservice,binding again.");
        Intent wearServiceIntent = new Intent(IWearableDeviceService.class.getName());
        context.bindService(wearServiceIntent, connection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Builds a SELECT-by-AID command: CLA 00, INS A4, P1 04, P2 00, then Lc and the AID, with no
     * Le byte. For a 7-byte AID the array is 12 bytes with apdu[4] = 07. A null AID returns null.
     */
    private byte[] buildSelectApdu(byte[] instanceId) {

        byte[] apdu = null;

        if (instanceId == null) {
            return apdu;
        }

        byte instanceIdLen = (instanceId == null) ? 0 : (byte) instanceId.length;
        if (instanceId != null) {
            apdu = new byte[5 + instanceIdLen];
        } else {
            apdu = new byte[5];
        }
        // SELECT by AID command header
        apdu[0] = (byte) 0x00;
        apdu[1] = (byte) 0xA4;
        apdu[2] = (byte) 0x04;
        apdu[3] = (byte) 0x00;
        if (instanceId != null) {
            apdu[4] = instanceIdLen;
            System.arraycopy(instanceId, 0, apdu, 5, instanceIdLen);
        }
        Log.d(TAG, "Get APDU By InstanceID: " + ByteUtil.byteArrayToHex(apdu));
        return apdu;
    }
    
    @Override
    public void closeChannel() {
        throw new RuntimeException( "not implemented." );
    }
    
    @Override
    public void destroy() {
        try {
            shutdown();
        }
        catch ( RHGServiceException e ) {
            Log.e( TAG, "destory error:" + e.getLocalizedMessage() );
            e.printStackTrace();
        }
    }
    
    /**
     * Copies txlen bytes starting at offset into a new array, so offset 2 and txlen 5 take tx[2]
     * to tx[6]. A non-null reply gives code 3100 with the reply as result, and a null reply or any
     * exception gives 3101.
     */
    @Override
    public RFCIOResult exchange( byte[] tx, int offset, int txlen ) {
        byte[] recApdu = null;
        byte[] txByte = new byte[txlen];
        System.arraycopy(tx, offset, txByte, 0, txlen);
        RFCIOResult rfResult = new RFCIOResult();
        try {
            recApdu = transmitApdu(txByte);
            if (recApdu != null) {
                rfResult.setResult(recApdu);
                rfResult.setResultCode(3100);
            } else {
                rfResult.setResultCode(3101);
            }
        } catch (Exception e) {
            rfResult.setResultCode(3101);
            e.printStackTrace();
        }
        return rfResult;
    }

    @Override
    public byte getPreviousMode() {
        throw new RuntimeException( "not implemented." );
    }

    @Override
    public byte[] getUID() {
        throw new RuntimeException( "not implemented." );
    }
    
    /**
     * Returns false when unbound or when the remote call fails; the error object filled by the
     * service is not examined.
     */
    @Override
    public boolean isCardConnected() {
        boolean ret = false;
        if (this.wearableService == null) {
            Log.e( TAG, "bleSmartIOService is null" );
        }
        else {
            RHGTSM2ServiceError error = new RHGTSM2ServiceError();
            try {
                ret = this.wearableService.isCardConnected( error );
            } catch ( RemoteException e1 ) {
                e1.printStackTrace();
                Log.e( TAG, "isCardConnected exception:"+ e1.getMessage() );
            }
        }
        return ret;
    }
    
    @Override
    public RFCIOResult selectApplet( byte[] appletId ) {
        byte[] apdu = null;
        RFCIOResult result = new RFCIOResult();
        // This preset survives only if exchange throws; otherwise exchange's result replaces it.
        result.setResultCode( 3101 ); 
        // A null AID makes the method return null rather than a result object.
        if ((apdu = buildSelectApdu(appletId)) == null) {
            result = null;
        } else {
            try {
                result = exchange(apdu, 0, apdu.length);
            }
            catch ( Exception e ) {
                e.printStackTrace();
                result.setResultCode( 3101 ); 
            }
        }
        
        return result;
    }

    @Override
    public void setMode( byte arg0 ) {
        throw new RuntimeException( "not implemented." );
    }

    /**
     * connection is set to null after unbinding, so a second call only logs a warning. The 100 ms
     * sleep follows the unbind, and any interruption is ignored.
     */
    @Override
    public void shutdown() {
        Log.d(TAG, "unbind to destory");
        if ( connection != null ) {
            context.unbindService( connection );
            connection = null;
            try {
                Log.d(TAG, "wait for btio closed()");
                Thread.sleep(100);
            }
            catch ( Exception e ) {
            }
            Log.d(TAG, "succeed to unbind");
        } else {
            Log.w(TAG, "connection is already null.");
        }
    }

}
