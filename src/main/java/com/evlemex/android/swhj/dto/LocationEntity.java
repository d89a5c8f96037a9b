/*
 * Write-only location sample: longitude and latitude as doubles, speed and accuracy as floats,
 * each set through its own setter and carried inside LocationResponse; there are no getters.
 */
package com.evlemex.android.swhj.dto;

public class LocationEntity {
    private double longitude;
    private double latitude;
    private float speed;
    private float accuracy;

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
