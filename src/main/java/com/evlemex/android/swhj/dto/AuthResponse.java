/*
 * Carries an authentication result made of two lists of AuthInfo entries, data and option, plus
 * boolean flags. The flags record whether the user is an old user, whether the account is locked,
 * and several certification, Alipay and quick-credit states. Every field is package-private and
 * has a plain getter and setter. toString prints every field in declaration order.
 */
package com.evlemex.android.swhj.dto;

import java.util.ArrayList;

public class AuthResponse {
    /**
     * Null until set. getData returns this same list reference, so changes made through the
     * returned list show here.
     */
    ArrayList<AuthInfo> data;
    ArrayList<AuthInfo> option;
    /**
     * Has no initializer, but as a primitive it still starts false, the same value the explicit
     * false initializers below give.
     */
    boolean oldUser;
    boolean lock=false;
    boolean isNewCertPhone=false;
    boolean isNewCertJD=false;
    boolean isNewCertXueXin=false;
    boolean isNewAlipayAuth=false;

    /**
     * Its setter is named setisThirdCertPhone, and the one for isQuickCredit is setisQuickCredit.
     * Name-based property mapping therefore sees these setters under those lower-case spellings.
     */
    boolean isThirdCertPhone=false;
    boolean isQuickCredit=false;


    public boolean isQuickCredit() {
        return isQuickCredit;
    }

    public void setisQuickCredit(boolean quickCredit) {
        isQuickCredit = quickCredit;
    }

    public boolean isThirdCertPhone() {
        return isThirdCertPhone;
    }

    public void setisThirdCertPhone(boolean thirdCertPhone) {
        isThirdCertPhone = thirdCertPhone;
    }

    public boolean isNewCertJD() {
        return isNewCertJD;
    }

    public void setNewCertJD(boolean newCertJD) {
        isNewCertJD = newCertJD;
    }

    public boolean isNewCertXueXin() {
        return isNewCertXueXin;
    }

    public void setNewCertXueXin(boolean newCertXueXin) {
        isNewCertXueXin = newCertXueXin;
    }

    public boolean isNewCertPhone() {
        return isNewCertPhone;
    }

    public void setNewCertPhone(boolean newCertPhone) {
        isNewCertPhone = newCertPhone;
    }

    public boolean isOldUser() {
        return oldUser;
    }

    public void setOldUser(boolean oldUser) {
        this.oldUser = oldUser;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean isNewAlipayAuth() {
        return isNewAlipayAuth;
    }

    public void setNewAlipayAuth(boolean newAlipayAuth) {
        isNewAlipayAuth = newAlipayAuth;
    }

    public ArrayList<AuthInfo> getOption() {
        return option;
    }

    public void setOption(ArrayList<AuthInfo> option) {
        this.option = option;
    }

    public ArrayList<AuthInfo> getData() {
        return data;
    }

    public void setData(ArrayList<AuthInfo> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // A null list prints as null, and a set list prints through its own toString.
        return "AuthResponse{" +
                "data=" + data +
                ", option=" + option +
                ", oldUser=" + oldUser +
                ", lock=" + lock +
                ", isNewCertPhone=" + isNewCertPhone +
                ", isNewCertJD=" + isNewCertJD +
                ", isNewCertXueXin=" + isNewCertXueXin +
                ", isNewAlipayAuth=" + isNewAlipayAuth +
                ", isThirdCertPhone=" + isThirdCertPhone +
                ", isQuickCredit=" + isQuickCredit +
                '}';
    }
}
