/*
 * Wraps one LocationEntity together with a status string; both are set only, with no getters.
 */
package com.evlemex.android.swhj.dto;

public class LocationResponse {
    private String status;
    private LocationEntity data;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setData(LocationEntity data) {
        this.data = data;
    }
}
