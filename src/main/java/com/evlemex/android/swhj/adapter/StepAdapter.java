/*
 * Rows for loop-loan application steps: the base helper turns each step's status string into a
 * state, and the text comes from its button info. No tip is shown.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;

import com.evlemex.android.swhj.dto.ApplicationTreeResponse;

import java.util.List;

/**
 * Steps of a loop-loan application.
 */
public class StepAdapter extends BaseStepAdapter<ApplicationTreeResponse.ObjectBean.StepsBean> {

    public StepAdapter(Context context, List<ApplicationTreeResponse.ObjectBean.StepsBean> steps) {
        super(context, steps);
    }

    @Override
    int state(ApplicationTreeResponse.ObjectBean.StepsBean step) {
        return state(step.getStatus());
    }

    @Override
    String text(ApplicationTreeResponse.ObjectBean.StepsBean step) {
        // A step without button info shows only the bullet.
        return step.getBtnInfo() == null ? null : step.getBtnInfo().getBtnText();
    }
}
