package com.evlemex.android.swhj.common;

import java.util.HashSet;
import java.util.Set;

/**
 * Device tokens already collected during this process.
 */
public class SignRecords {

    public static final Set<String> collectedTokens = new HashSet<>();
}
