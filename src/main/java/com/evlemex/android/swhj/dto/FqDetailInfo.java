/*
 * A map from string keys to FqItemInfo entries, plus a description.
 */
package com.evlemex.android.swhj.dto;

import java.util.Map;

public class FqDetailInfo {
    /**
     * Map order depends on the instance the filler creates.
     */
    private Map<String, FqItemInfo> data;
    private String description;

    public Map<String, FqItemInfo> getData() {
        return data;
    }

    public String getDescription() {
        return description;
    }
}
