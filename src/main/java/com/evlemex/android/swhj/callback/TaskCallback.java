package com.evlemex.android.swhj.callback;

/**
 * Runs once a loading dialog is shown (args: its RotateAnimation and Dialog).
 */
public abstract class TaskCallback {

    public void execute(Object... args) {
    }

    public void onLoading(Object... args) {
    }

    public void onLoadingShown(Object... args) {
    }

    public void onTask(Object... args) {
    }
}
