// Stand-in for the Baidu location SDK's LocationClient (not served by any registry): reports the newest fix
// the platform's LocationManager holds (getLastKnownLocation over the enabled providers), none if it holds
// none, with the address from the platform's Geocoder when the option asks for one. start() reports once and
// then every scan span (from 1000 ms) until stop(); listeners are called on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private volatile boolean started = false;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            locate();
            if (option.scanSpan >= 1000) {
                mainHandler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (!started) {
            started = true;
            mainHandler.post(scan);
        }
    }

    public void stop() {
        started = false;
        mainHandler.removeCallbacks(scan);
    }

    /** Asks for a fix now: 0 when asked, 1 when the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        locate();
        return 0;
    }

    private void locate() {
        final LocationClientOption asked = option;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation location = lastKnown(asked);
                if (location != null) {
                    mainHandler.post(new Runnable() {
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
            }
        }).start();
    }

    private BDLocation lastKnown(LocationClientOption asked) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                if (!asked.openGps && LocationManager.GPS_PROVIDER.equals(provider)) {
                    continue;
                }
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        if (newest == null) {
            return null;
        }
        Address address = null;
        if (asked.isNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(newest.getLatitude(), newest.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    address = found.get(0);
                }
            } catch (IOException e) {
                // no address: the fix is reported without one
            }
        }
        return new BDLocation(newest, address);
    }
}
