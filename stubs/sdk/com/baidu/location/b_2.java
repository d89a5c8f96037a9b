// Stand-in for the Baidu location SDK's location listener (obfuscated com.baidu.location.b_2), not served by Maven Central.
package com.baidu.location;

/** Location listener: a(BDLocation) gets each result, a(String, int) hot-spot messages. */
public abstract class b_2 {

    public abstract void a(BDLocation location);

    public void a(String connectId, int status) {
    }
}
