/*
 * Exposes the TSM operations of TsmHelper as a process-wide singleton that forwards each call to a
 * bound TsmService. The constructor starts binding, and the service reference stays null until
 * onServiceConnected delivers it. Until then, every forwarding method logs a warning and returns a
 * default result (0, 0.0F, null) or does nothing. A reset requested before the connection is
 * remembered in pendingStart and replayed once the service arrives. release unbinds and drops the
 * singleton.
 */
package com.syrifen.tsm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

/**
 * TSM 适配器
 *
 */
public class TsmAdapterImpl extends TsmHelper implements ServiceConnection {

    private static TsmAdapterImpl instance = null;
    private TsmService service;
    private Context context;
    /**
     * Set when reset runs before the service is connected, and cleared when onServiceConnected
     * replays the reset.
     */
    private boolean pendingStart = false;

    /**
     * Later calls return the existing instance and ignore the context they pass; creation and
     * release both lock on the class, so they cannot interleave.
     */
    public static TsmAdapterImpl getInstance(Context context) {
        synchronized (TsmAdapterImpl.class) {
            if (null == instance)
                instance = new TsmAdapterImpl(context);
            return instance;
        }
    }

    TsmAdapterImpl(Context context) {
        this.context = context;
        bindTsmService();
    }

    @Override
    public void stop() {
        if (service != null) {
            service.requestReset();
        } else {
        	Log.w("TsmAdapterImpl", "mService is null");
        }
    }

    @Override
    public void release() {
        synchronized (TsmAdapterImpl.class) {
            Log.i("TsmAdapterImpl", "close");
            if (service != null && context != null) {
                context.unbindService(this);
            }
            // Clearing the singleton means the next getInstance builds a new adapter, which binds
            // again.
            instance = null;
        }
    }

    @Override
    public void addListener(ProgressListener progressService) {
        if (service != null) {
            service.addListener(progressService);
        } else {
        	Log.w("TsmAdapterImpl", "mService is null");
        }
    }

    @Override
    public void removeListener(ProgressListener progressListener) {
        if (service != null) {
            service.removeListener(progressListener);
        } else {
        	Log.w("TsmAdapterImpl", "mService is null");
        }
    }

    @Override
    public int getStatus() {
        // Stays 0 while no service is connected, which is the same value a connected service could
        // report.
        int state = 0;
        if (service != null) {
            state = service.queryStatus();
        } else {
        	Log.w("TsmAdapterImpl", "mService is null");
        }
        return state;
    }

    @Override
    public void activate() {
        if (service != null) {
            service.resumeState();
        } else {
            Log.w("TsmAdapterImpl", "mService is null");
        }
    }

    @Override
    public int startDownload(ProgressListener progressListener) {
        int state = 0;
        if (service != null) {
            state = service.startDownload(progressListener);
        } else {
        	Log.w("TsmAdapterImpl", "download fail mService is null");
        }
        return state;
    }

    @Override
    public float getProgress() {
        float prospress = 0.0F;
        if (service != null) {
            prospress = service.getProgress();
        } else {
        	Log.w("TsmAdapterImpl", "mService is null");
        }
        return prospress;
    }

    @Override
    public boolean isActive() {
    	boolean result = true;
    	// A device whose brand matches this value and whose model contains "PE-" counts as active
    	// without asking the service, even when none is connected.
    	if ("Huawei".equalsIgnoreCase(Build.BRAND) && Build.MODEL.contains("PE-")) {
    		return true;
    	}
        if (service != null) {
        	String seid = service.getSeid();
            // Otherwise the answer is true only when the service reports a non-null, non-empty
            // SEID.
            result = !TextUtils.isEmpty(seid);
        } else {
        	Log.w("TsmAdapterImpl", "isSupport ,mService is null return default false");
        	result = false;
        }
        return result;
    }

    @Override
    public void reset() {
        if (service != null) {
            service.checkSeState();
        } else {
        	// The request is deferred rather than dropped; onServiceConnected calls reset again
        	// once the service is bound.
        	pendingStart = true;
        	Log.w("TsmAdapterImpl", "mService is null");
        }
    }

    @Override
    public TsmInfo getSeInfo() {
    	TsmInfo seInfo = null;
        if (service != null) {
            seInfo = service.getSeInfo();
        } else {
        	Log.w("TsmAdapterImpl", "mService is null");
        }
        return seInfo;
    }

    private void bindTsmService() {
        Intent tasmIntent = new Intent(context, TsmService.class);
        // BIND_AUTO_CREATE creates the service if needed, but binding is asynchronous, so service
        // is still null when the constructor returns.
        context.bindService(tasmIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        // The cast assumes the service runs in this process and returns its LocalBinder; a binder
        // of any other type would throw ClassCastException here.
        TsmService.LocalBinder tsmServiceBinder = (TsmService.LocalBinder) binder;
        service = tsmServiceBinder.getService();
        if (pendingStart) {
        	pendingStart = false;
        	reset();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // After a disconnect, every forwarding method falls back to its default until the next
        // connection.
        service = null;
    }
}
