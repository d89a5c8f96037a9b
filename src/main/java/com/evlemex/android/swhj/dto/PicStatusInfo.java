/*
 * Status of three pictures: the face and the front and back of the ID card, each a PicItem holding
 * a status string and a URL.
 */
package com.evlemex.android.swhj.dto;

public class PicStatusInfo {
    private PicItem face;
    private PicItem idcard;
    private PicItem idBackCard;

    public PicItem getFace() {
        return face;
    }

    public PicItem getIdcard() {
        return idcard;
    }

    public PicItem getIdBackCard() {
        return idBackCard;
    }

    /**
     * Any of the three items is null if the body left it out.
     */
    public static class PicItem {
        private String status;
        private String url;

        public String getStatus() {
            return status;
        }

        public String getUrl() {
            return url;
        }
    }
}
