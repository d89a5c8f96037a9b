/*
 * Base list adapter that draws each step as one TextView: a bullet coloured by the step's state,
 * the step's text, and an optional tip on a second indented line. Subclasses map their own step
 * type to a state, a text and optionally a tip. The static state(String) helper turns a "doing" or
 * "done" status string into a state.
 */
package com.evlemex.android.swhj.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of a loan's steps: a dot coloured by the step's state, its text and an optional tip.
 */
abstract class BaseStepAdapter<T> extends BaseAdapter {

    /**
     * These values index COLORS, so every state a subclass returns must be 0, 1 or 2.
     */
    static final int TODO = 0, DOING = 1, DONE = 2;
    private static final int[] COLORS = {Color.parseColor("#cccccc"), Color.parseColor("#ff8a00"), Color.parseColor("#3399ff")};

    private final Context context;
    private final List<T> steps;

    BaseStepAdapter(Context context, List<T> steps) {
        this.context = context;
        this.steps = steps;
    }

    abstract int state(T step);

    abstract String text(T step);

    String tip(T step) {
        return null;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return steps == null ? 0 : steps.size();
    }

    @Override
    public Object getItem(int position) {
        return steps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            view.setPadding(30, 24, 30, 24);
            view.setTextSize(15);
        }
        T step = steps.get(position);
        int state = state(step);
        SpannableStringBuilder text = new SpannableStringBuilder("●  ");
        // Only the bullet character (index 0 to 1) takes the state colour; the two spaces and the
        // text keep the view's text colour.
        text.setSpan(new ForegroundColorSpan(COLORS[state]), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(text(step) == null ? "" : text(step));
        String tip = tip(step);
        if (!TextUtils.isEmpty(tip)) {
            // The three spaces line the tip up under the text that follows the bullet.
            text.append("\n   ").append(tip);
        }
        view.setTextColor(state == TODO ? Color.parseColor("#999999") : Color.parseColor("#333333"));
        view.setText(text);
        return view;
    }

    static int state(String status) {
        return "doing".equals(status) ? DOING : "done".equals(status) ? DONE : TODO;
    }
}
