/*
 * A status string plus an object holding two lists of type/status entries, need and option, and
 * two boolean flags. The class has only getters.
 */
package com.evlemex.android.swhj.dto;

import java.util.List;

public class AuthStatusResponse {
    private String status;
    private ObjectBean object;

    public String getStatus() {
        return status;
    }

    public ObjectBean getObject() {
        return object;
    }

    public static class ObjectBean {
        /**
         * Either list is null when absent rather than empty, so loops must check for null first.
         */
        private List<NeedBean> need;
        private List<OptionBean> option;
        /**
         * The field keeps the is prefix, while the getter is isNewCertPhone(); a mapper that works
         * by field name looks for the key isNewCertPhone.
         */
        private boolean isNewCertPhone;
        private boolean isNewAlipayAuth;

        public List<NeedBean> getNeed() {
            return need;
        }

        public List<OptionBean> getOption() {
            return option;
        }

        public boolean isNewCertPhone() {
            return isNewCertPhone;
        }

        public boolean isNewAlipayAuth() {
            return isNewAlipayAuth;
        }

        /**
         * NeedBean and OptionBean have identical fields but are separate types, so neither one can
         * stand for the other.
         */
        public static class NeedBean {
            private String type;
            private String status;

            public String getType() {
                return type;
            }

            public String getStatus() {
                return status;
            }
        }

        public static class OptionBean {
            private String type;
            private String status;

            public String getType() {
                return type;
            }

            public String getStatus() {
                return status;
            }
        }
    }
}
