/*
 * Username and password pair, set only; this is the type RegisterParam takes as its user.
 */
package com.evlemex.android.swhj.dto;

public class UserEntity {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
