/*
 * Callback without arguments, for a confirm action.
 */
package com.evlemex.android.swhj.listener;

public interface OnConfirmListener {
    void onConfirm();
}
