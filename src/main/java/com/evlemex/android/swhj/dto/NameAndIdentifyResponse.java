/*
 * Read-only pair of a person's name and card number.
 */
package com.evlemex.android.swhj.dto;

public class NameAndIdentifyResponse {
    private String name;
    private String cardNo;

    public String getName() {
        return name;
    }

    public String getCardNo() {
        return cardNo;
    }
}
