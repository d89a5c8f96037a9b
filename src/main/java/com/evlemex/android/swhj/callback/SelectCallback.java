package com.evlemex.android.swhj.callback;

/**
 * Receives the item picked in a selection dialog; a caller overrides the one it needs.
 */
public abstract class SelectCallback {

    public void onSelect(String value) {
    }

    public void onSelected(String value) {
    }

    public void onResult(String value) {
    }
}
