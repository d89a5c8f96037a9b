/*
 * Hashes a file in 8 KB chunks and returns the digest as 32 lower-case hex digits, or an empty
 * string on any error, including a failure partway through reading.
 */
package com.evlemex.android.swhj.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class Md5Utils {

    private Md5Utils() {
    }

    /** Lower-case hex MD5 of a file, or "" when it can't be read. */
    public static String getFileMd5(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the file, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            // A BigInteger with signum 1 reads the digest as positive but drops leading zero
            // bytes, so %032x pads them back; a digest starting 0x0f still gives 32 digits.
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (Exception e) {
            return "";
        }
    }
}
