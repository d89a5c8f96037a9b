/*
 * A list of plans plus a description. Each plan holds a period number, an int repayment amount and
 * a repayment date kept as a string.
 */
package com.evlemex.android.swhj.dto;

import java.util.List;

public class BcDetailInfo {
    /**
     * Null when absent rather than an empty list.
     */
    private List<PlansBean> plans;
    private String description;

    public List<PlansBean> getPlans() {
        return plans;
    }

    public String getDescription() {
        return description;
    }

    public static class PlansBean {
        private int periods;
        private int repaymentAmount;
        private String repaymentDate;

        public int getPeriods() {
            return periods;
        }

        public int getRepaymentAmount() {
            return repaymentAmount;
        }

        public String getRepaymentDate() {
            return repaymentDate;
        }
    }
}
