package com.evlemex.android.swhj;

import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

/**
 * Binds ActivitySWHJContract's @BindView fields; unbind() clears them.
 */
public class ActivitySWHJContractUnbinder<T extends ActivitySWHJContract> implements Unbinder {
    protected T target;

    public ActivitySWHJContractUnbinder(T target, Finder finder, Object source) {
        this.target = target;
        target.loanNum = finder.findRequiredViewAsType(source, R.id.loanNum, "field 'loanNum'", TextView.class);
        target.toolbar = finder.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.tvMoney = finder.findRequiredViewAsType(source, R.id.tvMoney, "field 'tvMoney'", TextView.class);
        target.tvDays = finder.findRequiredViewAsType(source, R.id.tvDays, "field 'tvDays'", TextView.class);
        target.tvApplyTime = finder.findRequiredViewAsType(source, R.id.tvApplyTime, "field 'tvApplyTime'", TextView.class);
        target.tvFundTime = finder.findRequiredViewAsType(source, R.id.tvFundTime, "field 'tvFundTime'", TextView.class);
        target.tvRepayDueDate = finder.findRequiredViewAsType(source, R.id.tvRepayDueDate, "field 'tvRepayDueDate'", TextView.class);
        target.tvReallyDueDate = finder.findRequiredViewAsType(source, R.id.tvReallyDueDate, "field 'tvReallyDueDate'", TextView.class);
        target.tvPremiumProcessFee = finder.findRequiredViewAsType(source, R.id.tvPremiumProcessFee, "field 'tvPremiumProcessFee'", TextView.class);
        target.tvServiceFee = finder.findRequiredViewAsType(source, R.id.tvServiceFee, "field 'tvServiceFee'", TextView.class);
        target.tvInterest = finder.findRequiredViewAsType(source, R.id.tvInterest, "field 'tvInterest'", TextView.class);
        target.tvDiscountFee = finder.findRequiredViewAsType(source, R.id.tvDiscountFee, "field 'tvDiscountFee'", TextView.class);
        target.tvTotalRepay = finder.findRequiredViewAsType(source, R.id.tvTotalRepay, "field 'tvTotalRepay'", TextView.class);
        target.tvStatus = finder.findRequiredViewAsType(source, R.id.tvStatus, "field 'tvStatus'", TextView.class);
        target.lookContract = finder.findRequiredViewAsType(source, R.id.lookContract, "field 'lookContract'", LinearLayout.class);
        target.cancelLoan = finder.findRequiredViewAsType(source, R.id.cancelLoan, "field 'cancelLoan'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target.loanNum = null;
        target.toolbar = null;
        target.tvMoney = null;
        target.tvDays = null;
        target.tvApplyTime = null;
        target.tvFundTime = null;
        target.tvRepayDueDate = null;
        target.tvReallyDueDate = null;
        target.tvPremiumProcessFee = null;
        target.tvServiceFee = null;
        target.tvInterest = null;
        target.tvDiscountFee = null;
        target.tvTotalRepay = null;
        target.tvStatus = null;
        target.lookContract = null;
        target.cancelLoan = null;
        this.target = null;
    }
}
