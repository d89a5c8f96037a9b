/*
 * A loan record and its instalment list. The outer class and both nested classes implement
 * Serializable, because Java serialization needs every object it reaches to be serializable.
 */
package com.evlemex.android.swhj.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class LoanRecordRes implements Serializable {
    private LoanBean loan;
    /**
     * The instalment list; it is null when absent.
     */
    private List<FQlist> fqList;

    public LoanBean getLoan() {
        return loan;
    }

    public List<FQlist> getFqList() {
        return fqList;
    }

    /**
     * Money amounts and days are ints; the times are boxed Longs.
     */
    public static class LoanBean implements Serializable {
        private String refId;
        private String loanStatus;
        private String statusDesc;
        private String loanStyle;
        private int amount;
        private int totalFee;
        private int days;
        private int interest;
        private int serviceFee;
        private int premiumProcessFee;
        /**
         * A boxed Long, null when the time is missing; unboxing it without a check throws.
         */
        private Long created;
        private Long submittedTime;
        private Long fundTime;
        private Long dueDate;
        private Long payoffTime;
        /**
         * Serializing works only if the map instance held here is itself serializable.
         */
        private Map<String, Double> coupon;
        /**
         * A primitive, false unless it is set.
         */
        private boolean cancellable;

        public String getRefId() {
            return refId;
        }

        public String getLoanStatus() {
            return loanStatus;
        }

        public String getStatusDesc() {
            return statusDesc;
        }

        public String getLoanStyle() {
            return loanStyle;
        }

        public int getAmount() {
            return amount;
        }

        public int getTotalFee() {
            return totalFee;
        }

        public int getDays() {
            return days;
        }

        public int getInterest() {
            return interest;
        }

        public int getServiceFee() {
            return serviceFee;
        }

        public int getPremiumProcessFee() {
            return premiumProcessFee;
        }

        public Long getCreated() {
            return created;
        }

        public Long getSubmittedTime() {
            return submittedTime;
        }

        public Long getFundTime() {
            return fundTime;
        }

        public Long getDueDate() {
            return dueDate;
        }

        public Long getPayoffTime() {
            return payoffTime;
        }

        public Map<String, Double> getCoupon() {
            return coupon;
        }

        public boolean isCancellable() {
            return cancellable;
        }
    }

    /**
     * One instalment: index, repayment date, amount and status.
     */
    public static class FQlist implements Serializable {
        private int index;
        /**
         * A primitive long, so a missing date reads 0, unlike the nullable Long times in LoanBean.
         */
        private long repaymentDate;
        private int amount;
        private String status;

        public int getIndex() {
            return index;
        }

        public long getRepaymentDate() {
            return repaymentDate;
        }

        public int getAmount() {
            return amount;
        }

        public String getStatus() {
            return status;
        }
    }
}
