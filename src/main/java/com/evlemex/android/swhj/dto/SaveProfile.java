/*
 * Profile form data covering identity, work, dwelling, family, contact and two reference contacts,
 * all strings except the int child count. Name and card number have getters only, so code using
 * this class can read them but never change them; every other field has both a getter and a
 * setter. Serializable lets the whole object travel as one value, for instance inside an Intent
 * extra or Bundle, because every field is a string or an int.
 */
package com.evlemex.android.swhj.dto;

import java.io.Serializable;

/**
 * With no declared serialVersionUID, Java derives one from the class's shape, so adding, removing
 * or retyping a field makes copies serialized earlier fail to read back.
 */
public class SaveProfile implements Serializable {
    /**
     * Identity pair; with no setter, these stay at whatever value filled them.
     */
    private String name;
    private String cardNo;
    private String job;
    private String income;
    /**
     * Work block: employer name, address, province, city and phone, each a free string with no
     * format check.
     */
    private String workUnit;
    private String workAddress;
    private String workProvince;
    private String workCity;
    private String workPhone;
    /**
     * Dwelling block, mirroring the work block; the duration is text rather than a number, so no
     * range is enforced.
     */
    private String dwellAddress;
    private String dwellDuration;
    private String dwellProvince;
    private String dwellCity;
    /**
     * Education and marital status are plain strings; this class does not restrict them to any
     * list.
     */
    private String education;
    private String maritalStatus;
    /**
     * An int, so an unset count reads 0 and cannot be told apart from a real zero.
     */
    private int childrenNum;
    private String email;
    /**
     * Email and qq are contact strings with no format check.
     */
    private String qq;
    /**
     * First reference contact: relation type, phone and the name for that phone; the social triple
     * below has the same shape.
     */
    private String relativeType;
    private String relativePhone;
    private String relativePhoneName;
    private String socialType;
    private String socialPhone;
    private String socialPhoneName;

    public String getName() {
        return name;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getIncome() {
        return income;
    }

    public void setIncome(String income) {
        this.income = income;
    }

    public String getWorkUnit() {
        return workUnit;
    }

    public void setWorkUnit(String workUnit) {
        this.workUnit = workUnit;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public void setWorkAddress(String workAddress) {
        this.workAddress = workAddress;
    }

    public String getWorkProvince() {
        return workProvince;
    }

    public void setWorkProvince(String workProvince) {
        this.workProvince = workProvince;
    }

    public String getWorkCity() {
        return workCity;
    }

    public void setWorkCity(String workCity) {
        this.workCity = workCity;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getDwellAddress() {
        return dwellAddress;
    }

    public void setDwellAddress(String dwellAddress) {
        this.dwellAddress = dwellAddress;
    }

    public String getDwellDuration() {
        return dwellDuration;
    }

    public void setDwellDuration(String dwellDuration) {
        this.dwellDuration = dwellDuration;
    }

    public String getDwellProvince() {
        return dwellProvince;
    }

    public void setDwellProvince(String dwellProvince) {
        this.dwellProvince = dwellProvince;
    }

    public String getDwellCity() {
        return dwellCity;
    }

    public void setDwellCity(String dwellCity) {
        this.dwellCity = dwellCity;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public int getChildrenNum() {
        return childrenNum;
    }

    public void setChildrenNum(int childrenNum) {
        this.childrenNum = childrenNum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getRelativeType() {
        return relativeType;
    }

    public void setRelativeType(String relativeType) {
        this.relativeType = relativeType;
    }

    public String getRelativePhone() {
        return relativePhone;
    }

    public void setRelativePhone(String relativePhone) {
        this.relativePhone = relativePhone;
    }

    public String getRelativePhoneName() {
        return relativePhoneName;
    }

    public void setRelativePhoneName(String relativePhoneName) {
        this.relativePhoneName = relativePhoneName;
    }

    public String getSocialType() {
        return socialType;
    }

    public void setSocialType(String socialType) {
        this.socialType = socialType;
    }

    public String getSocialPhone() {
        return socialPhone;
    }

    public void setSocialPhone(String socialPhone) {
        this.socialPhone = socialPhone;
    }

    public String getSocialPhoneName() {
        return socialPhoneName;
    }

    public void setSocialPhoneName(String socialPhoneName) {
        this.socialPhoneName = socialPhoneName;
    }
}
