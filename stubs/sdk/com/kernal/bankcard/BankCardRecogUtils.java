// Stand-in for the Kernal bank-card OCR SDK (com.kernal.bankcard.BankCardRecogUtils), not served by Maven Central.
package com.kernal.bankcard;

import android.content.Context;

/** Card-number lookup of the recognition core; its devcode check always refuses here. */
public class BankCardRecogUtils {

    public BankCardRecogUtils(Context context) {
    }

    /** Refusal message of the devcode check (there is no licensed core here). */
    public static String checkDevcode(String devcode) {
        return "开发码校验失败（devcode: " + devcode + "），银行卡识别不可用";
    }

    /** {bank name, card name, bank code, card type}, or {"-1", message} on failure. */
    public String[] getBankInfo(String devcode, String cardNumber) {
        return new String[]{"-1", checkDevcode(devcode)};
    }
}
