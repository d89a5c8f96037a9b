// Stand-in for the fraudmetrix SDK (obfuscated cn.fraudmetrix.android.a_2), not served by Maven Central.
package cn.fraudmetrix.android;

import cn.tongdun.android.shell.FMAgent;

public class a_2 {

    /** The device black box, the same one FMAgent gives. */
    public static String a() {
        return FMAgent.onEvent(null);
    }
}
