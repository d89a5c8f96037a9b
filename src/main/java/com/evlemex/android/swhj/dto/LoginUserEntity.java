/*
 * Read-only user profile with username, display name and email, each null until filled.
 */
package com.evlemex.android.swhj.dto;

public class LoginUserEntity {
    private String username;
    private String name;
    private String email;

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
