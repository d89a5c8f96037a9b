/*
 * Bare status code and message, held as public fields with no accessors.
 */
package com.evlemex.android.swhj.dto;

public class MessageInfo {
    public int status;
    public String message;
}
