// Stand-in for the BQS device-fingerprint SDK's listener (obfuscated com.bqs.risk.df.android.c), not served by Maven Central.
package com.bqs.risk.df.android;

public interface c {
    /** Collection succeeded. */
    void a(String tokenKey);

    /** Collection failed. */
    void a(String resultCode, String resultDesc);
}
