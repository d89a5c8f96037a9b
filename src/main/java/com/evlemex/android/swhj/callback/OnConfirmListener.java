/*
 * Callback run when a confirmation is given, with no data.
 */
package com.evlemex.android.swhj.callback;

public interface OnConfirmListener {
    void onConfirm();
}
