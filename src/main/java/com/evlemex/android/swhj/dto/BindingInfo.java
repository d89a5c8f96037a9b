/*
 * Holds a binding result: two nullable Boolean flags, bind and exits, and a BindCardRequest for
 * the debit card, each with a plain getter and setter.
 */
package com.evlemex.android.swhj.dto;

public class BindingInfo {
    Boolean bind;
    Boolean exits;
    BindCardRequest debitCard;

    public Boolean getBind() {
        return bind;
    }

    public void setBind(Boolean bind) {
        this.bind = bind;
    }

    public Boolean getExits() {
        return exits;
    }

    public void setExits(Boolean exits) {
        this.exits = exits;
    }

    public BindCardRequest getDebitCard() {
        return debitCard;
    }

    public void setDebitCard(BindCardRequest debitCard) {
        this.debitCard = debitCard;
    }

}
