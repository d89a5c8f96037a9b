/*
 * Draws six labelled circles in equal cells: blue when their status flag is non-zero, grey
 * otherwise, with the current one larger. setImageInfoList stores the flags and a JSON object of
 * descriptions, shows the current item and starts a roller. The roller advances current every 2000
 * ms, wrapping after the last item, and each step puts the matching description into infoView and
 * redraws. Taps report current, not the circle under the finger, and detaching stops the roller.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Row of the six third-party certifications that highlights one after another every 2 seconds;
 * infoView shows the description of the highlighted one. A tap reports the highlighted item.
 */
public class LoopView extends View {

    public interface onItemClickListener {
        void onClick(LoopView loopView, int position);
    }

    /**
     * The order here is shared with NAMES and with the status array: index i names the same item
     * in all three.
     */
    private static final String[] KEYS = {"jdVerified", "alipayVerified", "qqVerified", "weiXinVerified",
            "xueXinVerified", "questionVerified"};
    private static final String[] NAMES = {"京东", "支付宝", "QQ", "微信", "学信", "问卷"};

    /**
     * Assigned by the caller; while it is null, descriptions are simply not shown.
     */
    public TextView infoView;

    /**
     * Starts as all zeros, so every circle is grey until flags arrive.
     */
    private int[] status = new int[KEYS.length];
    private JSONObject info;
    private int current;
    private onItemClickListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable roller = new Runnable() {
        @Override
        public void run() {
            current = (current + 1) % KEYS.length;
            showCurrent();
            postDelayed(this, 2000);
        }
    };

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Registers the tap listener. */
    public void onClick(onItemClickListener listener) {
        this.listener = listener;
    }

    /** Status flag per certification (in KEYS order) and the descriptions keyed alike. */
    public void setImageInfoList(int[] status, JSONObject info) {
        this.status = status;
        this.info = info;
        // Removing first keeps repeated calls from running two rollers at once.
        removeCallbacks(roller);
        showCurrent();
        postDelayed(roller, 2000);
    }

    private void showCurrent() {
        if (infoView != null && info != null) {
            // optString returns an empty string for a missing key, so the text is cleared rather
            // than left stale.
            infoView.setText(info.optString(KEYS[current]));
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onClick(this, current);
        }
        // Always true, so the view receives the whole gesture, including the UP that fires the
        // callback.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // e.g. 600 px wide gives 100 px cells with centres at 50, 150 and so on.
        float cell = getWidth() / (float) KEYS.length;
        float radius = Math.min(cell, getHeight()) * 0.4f;
        paint.setTextSize(radius * 0.55f);
        for (int i = 0; i < KEYS.length; i++) {
            float cx = cell * i + cell / 2, cy = getHeight() / 2f;
            // A shorter status array leaves the remaining items grey instead of indexing past its
            // end.
            boolean done = i < status.length && status[i] != 0;
            paint.setColor(done ? Color.parseColor("#3399ff") : Color.LTGRAY);
            canvas.drawCircle(cx, cy, i == current ? radius : radius * 0.8f, paint);
            paint.setColor(Color.WHITE);
            // Subtracting half of ascent plus descent centres the label vertically on the circle.
            canvas.drawText(NAMES[i], cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(roller);
        super.onDetachedFromWindow();
    }
}
