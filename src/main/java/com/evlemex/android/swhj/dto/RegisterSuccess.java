/*
 * Read-only pair of strings, cbtk and cbtk_ali, with getters named after them.
 */
package com.evlemex.android.swhj.dto;

public class RegisterSuccess {
    private String cbtk;
    private String cbtk_ali;

    public String getCbtk() {
        return cbtk;
    }

    public String getCbtk_ali() {
        return cbtk_ali;
    }
}
