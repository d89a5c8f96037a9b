/*
 * Wraps one string value and gives it value-based equality, hashing and a readable toString.
 */
package com.evlemex.android.swhj.dto;

public class CheckParam {
    private String value;

    /**
     * equals calls the other object's canEqual. A subclass that overrides this to demand its own
     * type is then not equal to a plain CheckParam.
     */
    protected boolean canEqual(Object other) {
        return other instanceof CheckParam;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof CheckParam)) {
            return false;
        }
        CheckParam other = (CheckParam) o;
        if (!other.canEqual(this)) {
            return false;
        }
        String thisValue = getValue();
        String otherValue = other.getValue();
        // Two null values count as equal.
        return thisValue == null ? otherValue == null : thisValue.equals(otherValue);
    }

    @Override
    public int hashCode() {
        String thisValue = getValue();
        // A null value hashes to 59, and equal values give equal hashes, which matches equals.
        return 59 + (thisValue == null ? 0 : thisValue.hashCode());
    }

    @Override
    public String toString() {
        return "CheckParam(value=" + getValue() + ")";
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
