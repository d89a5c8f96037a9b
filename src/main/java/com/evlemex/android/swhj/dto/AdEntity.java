package com.evlemex.android.swhj.dto;

// One carousel line: front and back halves of the text, url of the item
public class AdEntity {
    private String front;
    private String back;
    private String url;

    public AdEntity(String front, String back, String url) {
        this.front = front;
        this.back = back;
        this.url = url;
    }

    public String getFront() {
        return front;
    }

    public String getBack() {
        return back;
    }

    public String getUrl() {
        return url;
    }
}
