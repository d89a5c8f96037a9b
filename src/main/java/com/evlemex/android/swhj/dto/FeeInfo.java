/*
 * Pairs a string-to-string map named fq with a SwhjFeeInfo object; each is null until set and
 * exposed through plain getters and setters.
 */
package com.evlemex.android.swhj.dto;

import java.util.Map;

public class FeeInfo {
    Map<String,String> fq;
    SwhjFeeInfo swhj;

    public Map<String, String> getFq() {
        return fq;
    }

    public void setFq(Map<String, String> fq) {
        this.fq = fq;
    }

    public SwhjFeeInfo getSwhj() {
        return swhj;
    }

    public void setSwhj(SwhjFeeInfo swhj) {
        this.swhj = swhj;
    }
}
