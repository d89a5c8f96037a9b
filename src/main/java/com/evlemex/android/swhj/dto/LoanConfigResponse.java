/*
 * Loan settings: coupons, a credit limit, a nullable flag and a config of allowed amounts, allowed
 * days and fee tables keyed by string.
 */
package com.evlemex.android.swhj.dto;

import java.util.List;
import java.util.Map;

public class LoanConfigResponse {
    private List<CouponsInfo> coupons;
    private int creditLimitTop;
    /**
     * A boxed Boolean, so a missing value stays null and unboxing it without a check throws.
     */
    private Boolean needAuthStepSWHJ;
    private LoanConfigBean loanConfig;

    public List<CouponsInfo> getCoupons() {
        return coupons;
    }

    public int getCreditLimitTop() {
        return creditLimitTop;
    }

    public Boolean getNeedAuthStepSWHJ() {
        return needAuthStepSWHJ;
    }

    public LoanConfigBean getLoanConfig() {
        return loanConfig;
    }

    public static class LoanConfigBean {
        private int[] amounts;
        private int[] days;
        /**
         * Keys are strings, so a number must be turned into its key text before lookup.
         */
        private Map<String, FeeTableInfo> loanFees;

        public int[] getAmounts() {
            return amounts;
        }

        public int[] getDays() {
            return days;
        }

        public Map<String, FeeTableInfo> getLoanFees() {
            return loanFees;
        }
    }
}
