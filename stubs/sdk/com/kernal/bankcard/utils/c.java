// Stand-in for the Kernal bank-card OCR SDK (obfuscated com.kernal.bankcard.utils.c), not served by Maven Central.
package com.kernal.bankcard.utils;

public class c {
    /** The devcode handed to the scan screen; no licensed code exists here. */
    public static String a = "";
}
