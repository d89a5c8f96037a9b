/*
 * Status answer for a loan: a single object wrapper holding the step list, descriptions, status
 * strings, user flags and the per-product detail objects loanFQ and loanSWHJ. Every member is a
 * read-only getter over a field filled from outside.
 */
package com.evlemex.android.swhj.dto;

import java.util.List;

public class LoanStatusSteps {
    /**
     * May be null, since nothing here sets it, so callers should check it before reading any
     * nested value.
     */
    private ObjectBean object;

    public ObjectBean getObject() {
        return object;
    }

    public static class ObjectBean {
        private List<LoanStatusInfo> steps;
        private String[] descriptions;
        private String loanType;
        /**
         * Per-response style; LoanStatusInfo keeps its own static btnStyle, which this field does
         * not update.
         */
        private String btnStyle;
        private String refId;
        private String loanStatus;
        private String redirectUrl;
        private int userLevel;
        private boolean idcardEmpty;
        private boolean continueLoan;
        private boolean continueFunded;
        private boolean oldFlow;
        private LoanFQ loanFQ;
        private LoanSWHJ loanSWHJ;

        public List<LoanStatusInfo> getSteps() {
            return steps;
        }

        /**
         * Returns the held array itself, so a caller's changes show in this object.
         */
        public String[] getDescriptions() {
            return descriptions;
        }

        public String getLoanType() {
            return loanType;
        }

        public String getBtnStyle() {
            return btnStyle;
        }

        public String getRefId() {
            return refId;
        }

        public String getLoanStatus() {
            return loanStatus;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public int getUserLevel() {
            return userLevel;
        }

        public boolean isIdcardEmpty() {
            return idcardEmpty;
        }

        public boolean isContinueLoan() {
            return continueLoan;
        }

        public boolean isContinueFunded() {
            return continueFunded;
        }

        public boolean isOldFlow() {
            return oldFlow;
        }

        public LoanFQ getLoanFQ() {
            return loanFQ;
        }

        public LoanSWHJ getLoanSWHJ() {
            return loanSWHJ;
        }
    }
}
