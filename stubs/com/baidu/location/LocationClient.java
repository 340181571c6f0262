package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Baidu location SDK (not served; its location server can't be reached). It hands
 * on to the framework: start() takes the last known network or GPS position, looks up its city
 * with the Geocoder, and reports one fix (or a failed one) to the registered listeners on the main
 * thread.
 */
public class LocationClient {

    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation location = locate();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (started) {
                            for (BDLocationListener listener : listeners) {
                                listener.onReceiveLocation(location);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public void stop() {
        started = false;
    }

    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (last != null && Geocoder.isPresent()) {
                List<android.location.Address> found = new Geocoder(context)
                        .getFromLocation(last.getLatitude(), last.getLongitude(), 1);
                if (found != null && !found.isEmpty() && found.get(0).getLocality() != null) {
                    return new BDLocation(BDLocation.TypeNetWorkLocation, found.get(0).getLocality());
                }
            }
        } catch (SecurityException | IllegalArgumentException | IOException e) {
            // no permission, no such provider, or the geocoder failed: reported as no fix
        }
        return new BDLocation(BDLocation.TypeNone, null);
    }
}
