// Stand-in for the BQS device-fingerprint SDK's parameters (obfuscated com.bqs.risk.df.android.b_2), not served by Maven Central.
package com.bqs.risk.df.android;

/** Collection parameters: the partner id, and four switches of optional collections (none run here). */
public class b_2 {

    String partnerId;

    public void a(String partnerId) {
        this.partnerId = partnerId;
    }

    public void a(boolean on) {
    }

    public void b(boolean on) {
    }

    public void c(boolean on) {
    }

    public void d(boolean on) {
    }
}
