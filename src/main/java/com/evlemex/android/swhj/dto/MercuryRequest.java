/*
 * Request that carries only a certificate type string, set once.
 */
package com.evlemex.android.swhj.dto;

public class MercuryRequest {
    private String certType;

    public void setCertType(String certType) {
        this.certType = certType;
    }
}
