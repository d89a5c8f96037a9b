/*
 * Mutable inbox record with a getter and setter for title, description, read status, time, owner
 * username, code and link URL; nothing here validates or converts them.
 */
package com.evlemex.android.swhj.dto;

// Inbox message kept in the local database; status 0 = unread
public class Message {
    private String title;
    private String desc;
    /**
     * Any int is accepted; only the convention noted above gives 0 its meaning.
     */
    private int status;
    /**
     * Kept as text; this class does no parsing or ordering on it.
     */
    private String time;
    private String username;
    private String code;
    /**
     * The link is kept as given; this class neither builds nor checks it.
     */
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
