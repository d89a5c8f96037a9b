/*
 * One step of a loan's status list, holding start and finish times as boxed Longs and an optional
 * button description. The static btnStyle is shared by every instance and every list, so the last
 * value written holds for the whole process.
 */
package com.evlemex.android.swhj.dto;

public class LoanStatusInfo {
    // button style of the current step list, set by LoanFragment
    public static String btnStyle;

    /**
     * Boxed so that a step not yet started or finished can be null; unboxing one without a check
     * throws.
     */
    private Long started;
    private Long finished;
    private BtnInfoBean btnInfo;

    public Long getStarted() {
        return started;
    }

    public Long getFinished() {
        return finished;
    }

    public BtnInfoBean getBtnInfo() {
        return btnInfo;
    }

    public static class BtnInfoBean {
        private String btnText;
        private String nativeAction;
        private String actionUrl;
        private String tip;
        private String tipUrl;
        private boolean nco;

        public String getBtnText() {
            return btnText;
        }

        public String getNativeAction() {
            return nativeAction;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        public String getTip() {
            return tip;
        }

        public String getTipUrl() {
            return tipUrl;
        }

        public boolean isNco() {
            return nco;
        }
    }
}
