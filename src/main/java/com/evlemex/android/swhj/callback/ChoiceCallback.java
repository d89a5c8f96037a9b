/*
 * Callback that receives a chosen value as a string.
 */
package com.evlemex.android.swhj.callback;

public interface ChoiceCallback {
    void onChoose(String value);
}
