/*
 * Binds to a remote TSM2 service over Android IPC and forwards OTA command execution, CPLC reads
 * and load-install requests to it. A constructor sends bindService with an intent made explicit by
 * TSMUtil, and hands this instance to the connection, callback and handler objects. Each call
 * checks `service`, asks for a new binding when it is null, calls the remote method with a fresh
 * RHGTSM2ServiceError, then lets throwServiceError turn any reported error into an exception. The
 * public methods declare no checked exceptions but still rethrow checked ones unchanged through
 * sneakyThrow. shutdown unbinds once and clears the connection.
 */
package com.solrilio.android.sdk.tsm;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.zallerix.rfcepayment.util.ByteUtil;
import com.solrilio.android.sdk.comm.RHGServiceConnectedListener;
import com.solrilio.android.sdk.comm.RHGServiceListener;
import com.solrilio.android.sdk.wearable.WearableDevice;
import com.solrilio.android.tsm2.service.CertificateUtil;
import com.solrilio.android.tsm2.service.ISEITSM2Service;
import com.solrilio.android.tsm2.service.ITSM2Callback;
import com.solrilio.android.tsm2.service.RHGData;
import com.solrilio.android.tsm2.service.RHGTSM2ServiceError;

public class SEITSM2ServiceImpl implements SEITSM2Service {

    static String logTag = "RHGSEITSMServiceImpl";
    static int statusIdle = 0;
    static int statusBinding = 1;
    static int statusBound = 2;

    private Context context = null;
    /**
     * Remote interface used by every call; each public method checks it for null and asks for a
     * new binding when it is.
     */
    ISEITSM2Service service = null;
    RHGServiceConnectedListener connectedListener = null;
    RHGServiceListener serviceListener = null;
    /**
     * Kept only when a device is passed in; shutdown uses its presence to decide whether to wait
     * after unbinding.
     */
    WearableDevice wearableDevice = null;
    Throwable lastThrowable = null;
    /**
     * Receives this instance at construction, as do the connection object and the handler below.
     */
    ITSM2Callback callback = new SECallback(this);
    /**
     * 处理连接服务事件
     */
    private ServiceConnection serviceConnection = new SEServiceConnection(this);

    Handler handler = new SEMessageHandler(this);

    /**
     * Package whose installed versionName retrieveServiceVersion reports; it is looked up directly
     * by name, not through the bound intent.
     */
    private static String servicePackageName = "com.solrilio.android.sei20.tsm.service";

    /**
     * Passes the device MAC address and name as intent extras so the bound service receives them;
     * device must be non-null because its getters are called here. The action is the remote
     * interface's class name, and TSMUtil resolves it only when exactly one installed service
     * matches.
     */
    public SEITSM2ServiceImpl(Context c, WearableDevice device,
                              RHGServiceConnectedListener listener) {

        this.context = c;
        this.connectedListener = listener;
        final Intent i = new Intent();
        i.putExtra("com.solrilio.android.tsm2.service.extra.deviceMAC", device.getMacAddress());
        i.putExtra("com.solrilio.android.tsm2.service.extra.deviceName", device.getName());
        this.wearableDevice = device;
        i.setAction(ISEITSM2Service.class.getName());
        // bindService returns at once; the connection is reported later through serviceConnection,
        // and BIND_AUTO_CREATE starts the remote service if it is not running.
        c.bindService(new Intent(TSMUtil.createExplicitFromImplicitIntent(c, i)), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Same binding without device extras and without keeping a device, so shutdown skips its wait
     * for instances built here.
     */
    public SEITSM2ServiceImpl(Context c, RHGServiceConnectedListener listener) {

        this.context = c;
        this.connectedListener = listener;
        final Intent i = new Intent();
        i.setAction(ISEITSM2Service.class.getName());
        Intent eIntent = new Intent(TSMUtil.createExplicitFromImplicitIntent(c, i));
        Log.i(logTag, "Set package name.");
        c.bindService(eIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Lets the error object raise whatever it holds, then rewraps any Exception in a plain
     * Exception with the original as cause; if throwException returns normally, this call returns
     * too.
     */
    private void throwServiceError(RHGTSM2ServiceError serviceError)
            throws Exception {
        try {
            serviceError.throwException();
        } catch (Exception e) {
            Log.e(logTag,
                    "Failed to throw check exception,error msg: "
                            + e.getMessage());
            throw new Exception(e);
        }
    }

    /**
     * Binds again with a bare action intent, so device extras given to the device constructor are
     * not sent on this binding.
     */
    private void rebindService() {
        Log.v(logTag, "Still not bindservice,binding again.");
        final Intent i = new Intent(ISEITSM2Service.class.getName());
        context.bindService(new Intent(TSMUtil.createExplicitFromImplicitIntent(context, i)), serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Builds a token from the hashes of this app's signing certificates, strips three fixed
     * entries from it, and sends schemeID with the rest to the remote loadInstall.
     */
    private boolean loadInstall(String schemeID) throws Exception {
        RHGTSM2ServiceError serviceError = new RHGTSM2ServiceError();
        boolean returnValue = false;
        try {
            Log.v(logTag, "Input schemeID: " + schemeID);

            String callerPKGName = context.getPackageName();
            byte[] tempToken = CertificateUtil.retrieveHashsOfAPKCerts(
                    context.getPackageManager(), callerPKGName);
            // The token is read as 20-byte entries: 40 bytes pass as two entries and become 80 hex
            // characters, while 30 bytes fail. This exception is caught by the generic catch below
            // and rethrown with only its message.
            if (tempToken.length % 20 != 0) {
                Log.e(logTag, "Invalid length[" + tempToken.length
                        + "] of APK Token received, token length must be multiples of 20!");
                throw new Exception("Invalid length[" + tempToken.length
                        + "] of APK Token received, token length must be multiples of 20!");
            }
            String spApkToken = ByteUtil.byteArrayToHex(tempToken);

            Log.v(logTag, "Input spAPKToken: " + spApkToken);
            // 过滤token
            if (spApkToken.indexOf("DD9287A6192790E235DB3533FABED9B513521DFC") != -1) {
                spApkToken = spApkToken.replace("DD9287A6192790E235DB3533FABED9B513521DFC", "");
                Log.v(logTag, "filter allapi spAPKToken: " + spApkToken);
            }
            if (spApkToken.indexOf("FBADF799A979C85AAE64D97733AC2CC7C62D7DDE") != -1) {
                spApkToken = spApkToken.replace("FBADF799A979C85AAE64D97733AC2CC7C62D7DDE", "");
                Log.v(logTag, "filter seapi spAPKToken: " + spApkToken);
            }
            if (spApkToken.indexOf("0A82818E2C79329726413F9E49AA2C3C0B8D913C") != -1) {
                spApkToken = spApkToken.replace("0A82818E2C79329726413F9E49AA2C3C0B8D913C", "");
                Log.v(logTag, "filter secontrol spAPKToken: " + spApkToken);
            }


            Log.v(logTag, "filter spAPKToken: " + spApkToken);
            if (service == null) {//如果没有数据则需要重新绑定
                this.rebindService();
            }
            Log.v(logTag, "Starting to executeOTACmd temp.");
            // The boolean result is returned only if throwServiceError then raises nothing.
            returnValue = service.loadInstall(schemeID, spApkToken, serviceError);
            this.throwServiceError(serviceError);
        } catch (NullPointerException e2) {
            Log.e(logTag,
                    "Failed to estimeit executeOTACmd temp by null pointer exception: "
                            + e2.getMessage());
            throw new NullPointerException(e2.getMessage());
        } catch (Exception e) {
            Log.e(logTag, "Failed to estimeit executeOTACmd temp: "
                    + e.getMessage());
            // Any other failure, including the token length check above, leaves as a plain
            // Exception with only the message.
            throw new Exception(e.getMessage());
        }
        return returnValue;
    }

    /* (non-Javadoc)
     * @see com.solrilio.android.sdk.tsm.SEITSM2Service#executeOTACmd(com.solrilio.android.tsm2.service.RHGData)
     */
    @Override
    public boolean executeOTACmd(RHGData rhgData) {
        // The outer try lets sneakyThrow rethrow checked exceptions from a method that declares
        // none; callers receive the Exception as thrown.
        try {
            RHGTSM2ServiceError serviceError = new RHGTSM2ServiceError();
            boolean returnValue = false;
            // A null argument throws before any remote call; being outside the inner try, it
            // reaches sneakyThrow unchanged rather than being rewrapped.
            if (rhgData == null) {
                throw new Exception("Failed to input data is null.");
            }
            try {
                Log.v(logTag, "Input functionCallerID: "
                        + rhgData.getFunctionCallerID());
                Log.v(logTag, "Input service ID: " + rhgData.getServiceID());

                Log.v(logTag, "Starting to executeOTACmd.");
                if (service == null) {
                    this.rebindService();
                }
                // The same serviceError object is filled by the remote call and then checked, so a
                // reported error replaces the returned boolean with an exception.
                returnValue = service.executeOTACmd(rhgData, serviceError);
                this.throwServiceError(serviceError);
            } catch (NullPointerException e2) {
                Log.e(logTag, "Failed to estimeit executeOTACmd by null pointer exception: "
                        + e2.getMessage());
                throw new NullPointerException(e2.getMessage());
            } catch (Exception e) {
                Log.e(logTag, "Failed to estimeit executeOTACmd: "
                        + e.getMessage());
                throw new Exception(e.getMessage());
            }
            return returnValue;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 获取CPLC值
     */
    @Override
    public byte[] retrieveCPLC() {
        try {
            byte[] cplc = null;
            RHGTSM2ServiceError serviceError = new RHGTSM2ServiceError();

            try {
                Log.v(logTag, "Starting to estimeit cplc value.");
                if (service == null) {//如果没有数据则需要重新绑定
                    this.rebindService();
                }
                // This first result is always replaced by the first loop attempt, so a successful
                // first read still costs one more getCplc call.
                cplc = service.getCplc(serviceError);
                // retry while the service may not be ready yet
                int sleepTimeMS = 250;
                int retryTimes = 10;
                // Up to 10 more attempts, 250 ms apart. A non-null result breaks out before
                // sleeping, while a failed last attempt (index 9) logs the error and still sleeps,
                // so the worst case is 11 calls and about 2.5 s of waiting.
                for (int index = 0; index < retryTimes; index++) {
                    cplc = service.getCplc(serviceError);//尝试获取cplc值
                    if (cplc != null) {//获取到cplc值
                        Log.w(logTag, "succeed get cplc after waiting times: "
                                + index);
                        break;
                    }
                    if (index == retryTimes - 1) {
                        //等待后还是获取不到cplc值
                        Log.e(logTag, "Failed to get cplc after waiting times:" + index);
                    } else {
                        Log.w(logTag, "Wait for object " + index);
                    }

                    try {
                        // An interruption is only logged, and the loop goes on with its next
                        // attempt.
                        Thread.sleep(sleepTimeMS);
                    } catch (Exception e) {
                        Log.w(logTag, "Waiting for service bind...");
                    }
                }

                // Errors are checked once after the loop, on the error object shared by all
                // attempts; when none is raised and every attempt gave null, null is returned.
                this.throwServiceError(serviceError);
            } catch (NullPointerException e2) {
                Log.e(logTag, "Failed to estimeit cplc value by null pointer exception: "
                        + e2.getMessage());
                throw new NullPointerException(e2.getMessage());
            } catch (Exception e) {
                Log.e(logTag,
                        "Failed to estimeit cplc value: " + e.getMessage());
                throw new Exception(e.getMessage());
            }

            return cplc;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    @Override
    public String retrieveServiceVersion() {
        // An empty string is returned when the package is missing or its info cannot be read; the
        // exception is only logged.
        String version = "";

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(servicePackageName, PackageManager.GET_META_DATA);
            version = pi.versionName;
        } catch (Exception e) {
            Log.d(logTag, "Failed to get serivce apk version,Error msg: " + e.getMessage());

        }
        return version;
    }

    @Override
    public byte[] retrievedCPLC() {
        // Follows the same steps as retrieveCPLC: one read, up to 10 retried reads 250 ms apart,
        // then one error check, returning null if every read gave null and no error is raised.
        try {
            byte[] cplc = null;
            RHGTSM2ServiceError serviceError = new RHGTSM2ServiceError();

            try {
                Log.v(logTag, "Starting to estimeit cplc value.");
                if (service == null) {//如果没有数据则需要重新绑定
                    this.rebindService();
                }
                cplc = service.getCplc(serviceError);
                // retry while the service may not be ready yet
                int sleepTimeMS = 250;
                int retryTimes = 10;
                for (int index = 0; index < retryTimes; index++) {
                    cplc = service.getCplc(serviceError);//尝试获取cplc值
                    if (cplc != null) {//获取到cplc值
                        Log.w(logTag, "succeed get cplc after waiting times: "
                                + index);
                        break;
                    }
                    if (index == retryTimes - 1) {
                        //等待后还是获取不到cplc值
                        Log.e(logTag, "Failed to get cplc after waiting times:" + index);
                    } else {
                        Log.w(logTag, "Wait for object " + index);
                    }

                    try {
                        Thread.sleep(sleepTimeMS);
                    } catch (Exception e) {
                        Log.w(logTag, "Waiting for service bind...");
                    }
                }

                this.throwServiceError(serviceError);
            } catch (NullPointerException e2) {
                Log.e(logTag, "Failed to estimeit cplc value by null pointer exception: "
                        + e2.getMessage());
                throw new NullPointerException(e2.getMessage());
            } catch (Exception e) {
                Log.e(logTag,
                        "Failed to estimeit cplc value: " + e.getMessage());
                throw new Exception(e.getMessage());
            }

            return cplc;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    @Override
    public void shutdown() {
        Log.i(logTag, "unbind to shutdown.");
        // serviceConnection is cleared after unbinding, so a second call does nothing instead of
        // unbinding twice.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
            // Only instances built with a wearable device wait 200 ms after unbinding, the wait
            // the log below ties to btio closing.
            if (wearableDevice != null) {
                wearableDevice = null;
                try {
                    Log.d(logTag, "wait for btio closed()");
                    Thread.sleep(200);
                } catch (Exception e) {
                    //empty
                }
                Log.d(logTag, "succeed to unbind");
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites and the cast is erased at run time, so
        // the Throwable leaves unchanged; the return type lets callers write throw sneakyThrow(t),
        // though nothing is ever returned.
        throw (T) thrown;
    }

}
