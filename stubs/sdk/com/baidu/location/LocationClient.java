// Stand-in for the Baidu location SDK (com.baidu.location.LocationClient), not served by Maven Central.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Answers from Android's LocationManager (and Geocoder for the address) on the main looper. */
public class LocationClient {

    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<b_2> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean waiting; // no fix yet: the next one is reported at once
    private Location latest;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            latest = location;
            if (waiting) {
                waiting = false;
                report(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable round = new Runnable() {
        @Override
        public void run() {
            Location fix = freshest();
            if (fix != null) {
                waiting = false;
                report(fix);
            } else if (!providers().isEmpty()) {
                waiting = true;
            } else {
                BDLocation failed = new BDLocation();
                failed.locType = BDLocation.TypeCriteriaException;
                deliver(failed);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(b_2 listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(b_2 listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        for (String provider : providers()) {
            try {
                manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
            } catch (SecurityException e) {
                // no permission: only last known fixes (none) are read
            }
        }
        handler.post(round);
    }

    public void stop() {
        started = false;
        waiting = false;
        handler.removeCallbacks(round);
        try {
            manager.removeUpdates(updates);
        } catch (SecurityException e) {
            // nothing was registered
        }
    }

    private List<String> providers() {
        List<String> enabled = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if ((option.openGps || !LocationManager.GPS_PROVIDER.equals(provider))
                    && manager != null && manager.isProviderEnabled(provider)) {
                enabled.add(provider);
            }
        }
        return enabled;
    }

    private Location freshest() {
        Location best = latest;
        for (String provider : providers()) {
            try {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException e) {
                // no permission
            }
        }
        return best;
    }

    private void report(Location fix) {
        BDLocation location = new BDLocation();
        // Here a fix is only ever reported as GPS (61) or network (161), and 62 is reported when
        // no provider is enabled. Unlike the Baidu SDK, this stub never gives offline (66),
        // network-error (63) or server-error (167) results.
        location.locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.CHINA)
                        .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    location.province = address.getAdminArea();
                    location.city = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
                    location.district = address.getSubLocality();
                }
            } catch (Exception e) {
                // no address: the parts stay null
            }
        }
        deliver(location);
    }

    private void deliver(BDLocation location) {
        for (b_2 listener : new ArrayList<>(listeners)) {
            listener.a(location);
        }
    }
}
