package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Baidu location SDK (not served; its location server can't be reached). start()
 * takes the framework's last known network or GPS position, finds the nearest city of its own table
 * of city centres, and reports one fix (or a failed one) to the registered listeners on the main
 * thread.
 */
public class LocationClient {

    /** The cities of the city picker, as it names them, with the approximate latitude and longitude of each centre. */
    private static final Object[][] CITIES = {
            {"安顺", 26.25, 105.93}, {"北京", 39.90, 116.40}, {"毕节", 27.30, 105.29},
            {"宝山", 31.40, 121.49}, {"滨海", 39.03, 117.71}, {"成都", 30.66, 104.07},
            {"重庆", 29.56, 106.55}, {"长春", 43.82, 125.32}, {"东莞", 23.02, 113.75},
            {"大连", 38.91, 121.61}, {"大庆", 46.59, 125.10}, {"鄂尔多斯", 39.61, 109.78},
            {"福州", 26.07, 119.30}, {"阜阳", 32.89, 115.81}, {"九寨沟", 33.25, 104.24},
            {"吉林", 43.84, 126.55}, {"九江", 29.71, 116.00}, {"上海", 31.23, 121.47},
            {"杭州", 30.27, 120.16}, {"梁山", 35.80, 116.10},
    };

    private final Context context;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    /**
     * The option is dropped, while Baidu's client applies it, so settings such as the scan span,
     * which there can make it report fixes repeatedly, change nothing here.
     */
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
            if (last != null) {
                String city = null;
                float nearest = Float.MAX_VALUE;
                float[] distance = new float[1];
                for (Object[] centre : CITIES) {
                    Location.distanceBetween(last.getLatitude(), last.getLongitude(), (Double) centre[1], (Double) centre[2], distance);
                    if (distance[0] < nearest) {
                        nearest = distance[0];
                        city = (String) centre[0];
                    }
                }
                return new BDLocation(BDLocation.TypeNetWorkLocation, city);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            // no permission or no such provider: reported as no fix
        }
        return new BDLocation(BDLocation.TypeNone, null);
    }
}
