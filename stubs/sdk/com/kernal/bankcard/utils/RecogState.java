// Stand-in for the Kernal bank-card OCR SDK (com.kernal.bankcard.utils.RecogState), not served by Maven Central.
package com.kernal.bankcard.utils;

/** State of the last recognition; no recognition core runs here, so there is none to clear. */
public class RecogState {

    private static final RecogState INSTANCE = new RecogState();

    public static RecogState getInstance() {
        return INSTANCE;
    }

    public void clear() {
    }
}
