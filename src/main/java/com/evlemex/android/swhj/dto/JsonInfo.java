package com.evlemex.android.swhj.dto;

// Choice lists of the profile forms; kidStr is filled locally from kids
public class JsonInfo {
    /**
     * Each getter returns the array itself, so a caller that edits it changes this object.
     */
    private String[] jobTypes;
    private String[] incomeRanges;
    private String[] educations;
    private String[] marriages;
    private String[] duration;
    /**
     * Numbers rather than strings; kidStr, the only field with a setter, holds their text form.
     */
    private int[] kids;
    private String[] kidStr;

    public String[] getJobTypes() {
        return jobTypes;
    }

    public String[] getIncomeRanges() {
        return incomeRanges;
    }

    public String[] getEducations() {
        return educations;
    }

    public String[] getMarriages() {
        return marriages;
    }

    public String[] getDuration() {
        return duration;
    }

    public int[] getKids() {
        return kids;
    }

    public String[] getKidStr() {
        return kidStr;
    }

    public void setKidStr(String[] kidStr) {
        this.kidStr = kidStr;
    }
}
