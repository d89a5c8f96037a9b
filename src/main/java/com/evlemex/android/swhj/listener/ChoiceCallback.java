/*
 * Callback that hands back one chosen string value.
 */
package com.evlemex.android.swhj.listener;

public interface ChoiceCallback {
    void onChoice(String value);
}
