/*
 * Thin wrapper over one LocationClient created from the given context. Changing options stops a
 * running client and does not restart it, so callers call start again afterwards. start and stop
 * check isStarted under a lock, so repeated calls do not start or stop the client twice. Two alias
 * methods forward to setOption and getDefaultOption.
 */
package com.evlemex.android.swhj.service;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.b_2;

/**
 * Wraps the location client: listeners, options, start and stop.
 */
public class LocationService {

    private final LocationClient client;
    private final Object lock = new Object();

    public LocationService(Context context) {
        synchronized (lock) {
            client = new LocationClient(context);
        }
    }

    /**
     * A null listener is refused with false and never reaches the client.
     */
    public boolean registerListener(b_2 listener) {
        if (listener == null) {
            return false;
        }
        client.registerLocationListener(listener);
        return true;
    }

    public void unregisterListener(b_2 listener) {
        if (listener != null) {
            client.unRegisterLocationListener(listener);
        }
    }

    public boolean setOption(LocationClientOption option) {
        if (option == null) {
            return false;
        }
        // Stopping first means the new options take effect at the next start; the client stays
        // stopped until then.
        if (client.isStarted()) {
            client.stop();
        }
        client.setLocOption(option);
        return true;
    }

    /**
     * Alias with the same null check and stop behaviour as setOption.
     */
    public boolean setLocationOption(LocationClientOption option) { return setOption(option); }

    /** GPS on, with address, one fix every 3 s. */
    public LocationClientOption getDefaultOption() {
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        option.setScanSpan(3000);
        return option;
    }

    /**
     * Alias; like getDefaultOption, each call returns a new option object.
     */
    public LocationClientOption getDefaultLocationClientOption() { return getDefaultOption(); }

    public void start() {
        // The check and the start happen under one lock, so two threads calling start together
        // start the client only once.
        synchronized (lock) {
            if (!client.isStarted()) {
                client.start();
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (client.isStarted()) {
                client.stop();
            }
        }
    }
}
