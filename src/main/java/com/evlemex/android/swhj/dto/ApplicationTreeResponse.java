/*
 * An application status tree nested under object: status, message, refId, a list of description
 * strings and ordered steps. Each step holds a status and an optional button carrying a label, an
 * action name and a url. The class has only getters.
 */
package com.evlemex.android.swhj.dto;

import java.util.List;

public class ApplicationTreeResponse {
    /**
     * When absent, getObject returns null, so every read through it must check for null first.
     */
    private ObjectBean object;

    public ObjectBean getObject() {
        return object;
    }

    public static class ObjectBean {
        private String applyStatus;
        /**
         * An array here, while ApplicationTreeBCResponse keeps the same field as one string.
         */
        private String[] descriptions;
        private String msg;
        private String refId;
        private List<StepsBean> steps;

        public String getApplyStatus() {
            return applyStatus;
        }

        public String[] getDescriptions() {
            return descriptions;
        }

        public String getMsg() {
            return msg;
        }

        public String getRefId() {
            return refId;
        }

        public List<StepsBean> getSteps() {
            return steps;
        }

        /**
         * Also the parent of ApplicationTreeBCResponse.StepsBean, so field changes here reach both
         * trees.
         */
        public static class StepsBean {
            private String status;
            /**
             * Can be null for a step without a button.
             */
            private BtnInfoBean btnInfo;

            public String getStatus() {
                return status;
            }

            public BtnInfoBean getBtnInfo() {
                return btnInfo;
            }

            /**
             * Holds three strings; the class does not choose between nativeAction and actionUrl.
             */
            public static class BtnInfoBean {
                private String btnText;
                private String nativeAction;
                private String actionUrl;

                public String getBtnText() {
                    return btnText;
                }

                public String getNativeAction() {
                    return nativeAction;
                }

                public String getActionUrl() {
                    return actionUrl;
                }
            }
        }
    }
}
