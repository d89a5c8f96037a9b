package com.evlemex.android.swhj.dto;

import java.util.List;
import java.util.Map;

/**
 * Loan options answer: a SwhjBean with amounts, days, coupons and a fee table, the bc and fq
 * integer maps, two auth-step flags and the next repayment date.
 */
public class SwhjLoanInfoResponse {
    private SwhjBean swhj;
    // Integer values: callers cast them to Integer
    private Map<String, Integer> bc;
    private Map<String, Integer> fq;
    /**
     * These boxed Booleans, and the Long below, may be null; unboxing them without a check throws
     * NullPointerException.
     */
    private Boolean needAuthStepSWHJ;
    private Boolean needAuthStepFQ;
    private Long nextFQRepaymentDate;

    public SwhjBean getSwhj() {
        return swhj;
    }

    /**
     * Returns a raw Map, so the Integer value type is lost and callers get Objects back.
     */
    public Map getBc() {
        return bc;
    }

    public Map getFq() {
        return fq;
    }

    public Boolean getNeedAuthStepSWHJ() {
        return needAuthStepSWHJ;
    }

    public Boolean getNeedAuthStepFQ() {
        return needAuthStepFQ;
    }

    public Long getNextFQRepaymentDate() {
        return nextFQRepaymentDate;
    }

    public static class SwhjBean {
        private int[] amounts;
        private int[] days;
        private List<CouponsInfo> coupons;
        /**
         * Two levels of string keys lead to a FeeTableInfo.
         */
        private Map<String, Map<String, FeeTableInfo>> feeTable;

        public int[] getAmounts() {
            return amounts;
        }

        public int[] getDays() {
            return days;
        }

        public List<CouponsInfo> getCoupons() {
            return coupons;
        }

        public Map<String, Map<String, FeeTableInfo>> getFeeTable() {
            return feeTable;
        }
    }
}
