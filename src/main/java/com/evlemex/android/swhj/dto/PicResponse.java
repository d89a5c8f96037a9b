/*
 * Picture status answer: a status string and a map from string keys to PicStatusInfo entries.
 */
package com.evlemex.android.swhj.dto;

import java.util.Map;

public class PicResponse {
    private String status;
    private Map<String, PicStatusInfo> object;

    public String getStatus() {
        return status;
    }

    public Map<String, PicStatusInfo> getObject() {
        return object;
    }
}
