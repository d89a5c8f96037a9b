/*
 * A flat application record: status, message, refId, one description string and the steps, with no
 * outer object wrapper.
 */
package com.evlemex.android.swhj.dto;

import java.util.List;

public class ApplicationTreeBCResponse {
    private String applyStatus;
    private String msg;
    private String refId;
    /**
     * A single string here, while ApplicationTreeResponse.ObjectBean holds descriptions as an
     * array.
     */
    private String descriptions;
    private List<StepsBean> steps;

    public String getApplyStatus() {
        return applyStatus;
    }

    public String getMsg() {
        return msg;
    }

    public String getRefId() {
        return refId;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public List<StepsBean> getSteps() {
        return steps;
    }

    /** The same step as the 小分期 tree's. */
    public static class StepsBean extends ApplicationTreeResponse.ObjectBean.StepsBean {
    }
}
