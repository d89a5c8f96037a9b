/*
 * Registers with the default EventBus in onCreate and unregisters in onDestroy, so events reach
 * the fragment for its whole life, not just while it is visible.
 */
package com.evlemex.android.swhj.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evlemex.android.swhj.event.MessageEvent;

import de.greenrobot.event.EventBus;

/**
 * A fragment that receives MessageEvents from EventBus while it exists.
 */
public abstract class EventFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if the same subscriber is registered twice, hence this check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(MessageEvent event) {
    }
}
