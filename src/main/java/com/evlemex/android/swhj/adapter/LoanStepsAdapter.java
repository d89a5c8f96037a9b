/*
 * Step rows for loan status entries: a step is done once it has a finished value, in progress once
 * it has a started value, and to do otherwise. The text and tip both come from the step's button
 * info.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;

import com.evlemex.android.swhj.dto.LoanStatusInfo;

import java.util.List;

/**
 * Steps of the current loan: finished, started (current) or not yet started, with the step's tip.
 */
public class LoanStepsAdapter extends BaseStepAdapter<LoanStatusInfo> {

    public LoanStepsAdapter(Context context, List<LoanStatusInfo> steps, boolean oldFlow) {
        super(context, steps);
    }

    @Override
    int state(LoanStatusInfo step) {
        return step.getFinished() != null ? DONE : step.getStarted() != null ? DOING : TODO;
    }

    @Override
    String text(LoanStatusInfo step) {
        return step.getBtnInfo() == null ? null : step.getBtnInfo().getBtnText();
    }

    @Override
    String tip(LoanStatusInfo step) {
        String tip = step.getBtnInfo() == null ? null : step.getBtnInfo().getTip();
        // Line breaks written as <br> or <br/> become spaces, because a TextView would show the
        // tag literally.
        return tip == null ? null : tip.replaceAll("<br/?>", " ");
    }
}
