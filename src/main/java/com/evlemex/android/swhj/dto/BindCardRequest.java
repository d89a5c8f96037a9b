/*
 * A mutable card form: bank name, city, province, number, reserve phone and a bind flag.
 */
package com.evlemex.android.swhj.dto;

public class BindCardRequest {
    private String bankName;
    private String city;
    private String province;
    private String number;
    private String reservePhone;
    /**
     * Has a setter but no getter, and stays false until setBind is called.
     */
    private boolean bind;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getReservePhone() {
        return reservePhone;
    }

    public void setReservePhone(String reservePhone) {
        this.reservePhone = reservePhone;
    }

    public void setBind(boolean bind) {
        this.bind = bind;
    }
}
