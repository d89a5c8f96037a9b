/*
 * Rows for dark-card application steps: the status string maps to a state, the button text becomes
 * the row's text, and no tip is shown.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;

import com.evlemex.android.swhj.dto.ApplicationTreeBCResponse;

import java.util.List;

/**
 * Steps of a dark-card application.
 */
public class StepsAdapter extends BaseStepAdapter<ApplicationTreeBCResponse.StepsBean> {

    public StepsAdapter(Context context, List<ApplicationTreeBCResponse.StepsBean> steps) {
        super(context, steps);
    }

    @Override
    int state(ApplicationTreeBCResponse.StepsBean step) {
        return state(step.getStatus());
    }

    @Override
    String text(ApplicationTreeBCResponse.StepsBean step) {
        // Missing button info leaves the text empty.
        return step.getBtnInfo() == null ? null : step.getBtnInfo().getBtnText();
    }
}
