package com.evlemex.android.swhj.callback;

/**
 * Action run by a dialog button or a check; a caller overrides the one it needs.
 */
public abstract class ActionCallback {

    public void execute() {
    }

    public void onAction() {
    }

    public void onConfirm() {
    }
}
