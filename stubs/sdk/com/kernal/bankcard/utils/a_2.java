// Stand-in for the Kernal bank-card OCR SDK (obfuscated com.kernal.bankcard.utils.a_2), not served by Maven Central.
package com.kernal.bankcard.utils;

/** Recogniser set-up before a scan; without a recognition core there is nothing to prepare. */
public class a_2 {

    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() {
        return INSTANCE;
    }

    public void b() {
    }
}
