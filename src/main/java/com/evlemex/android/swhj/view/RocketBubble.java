/*
 * Draws a stream of fading white circles that start near the top centre, drift down and spread
 * outwards. startBubbles launches two loops that each run about every 30 ms. One moves, fades and
 * spawns bubbles in the shared list, and the other only requests a redraw from its own thread via
 * postInvalidate. step and onDraw both lock the list, so a frame never sees it half-updated.
 * Setting running to false, as detaching does, ends both loops at their next check.
 */
package com.evlemex.android.swhj.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Exhaust bubbles below the rocket: a worker thread moves and spawns bubbles, a render thread
 * redraws. Bubbles fall faster while the rocket accelerates.
 */
public class RocketBubble extends View {

    public Thread renderThread;
    public Thread workerThread;
    /**
     * Volatile so both loops see a stop set from the UI thread; it also keeps startBubbles from
     * starting a second pair of threads.
     */
    public volatile boolean running;
    public volatile boolean accelerating;

    /**
     * A bubble is dropped once its alpha reaches zero or it falls past the bottom edge.
     */
    private final List<float[]> bubbles = new ArrayList<>(); // x, y, radius, alpha
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();

    public RocketBubble(Context context) {
        this(context, null);
    }

    public RocketBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void startBubbles() {
        if (running) {
            return;
        }
        running = true;
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && !Thread.currentThread().isInterrupted()) {
                    step();
                    // An interrupt during the sleep ends the loop.
                    if (!pause(30)) {
                        return;
                    }
                }
            }
        });
        renderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && !Thread.currentThread().isInterrupted()) {
                    postInvalidate();
                    if (!pause(30)) {
                        return;
                    }
                }
            }
        });
        workerThread.start();
        renderThread.start();
    }

    private static boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private void step() {
        int w = getWidth(), h = getHeight();
        // Before the first layout the size is 0, and skipping avoids spawning bubbles at a
        // meaningless position.
        if (w == 0 || h == 0) {
            return;
        }
        // The fall per step is a share of the height: with h = 800 it is 800/30 ≈ 26.7 px while
        // accelerating, otherwise 800/80 = 10 px.
        float speed = h / (accelerating ? 30f : 80f);
        synchronized (bubbles) {
            for (Iterator<float[]> it = bubbles.iterator(); it.hasNext(); ) {
                float[] b = it.next();
                b[1] += speed;
                // Pushes x away from the centre by 2% of its distance each step, so bubbles fan
                // out: x = 100 in a 400-wide view moves to 100 + (100 - 200) * 0.02 = 98.
                b[0] += (b[0] - w / 2f) * 0.02f;
                // Alpha starts at 255 and loses 6 per step, so it is still 3 after 42 steps and a
                // bubble is removed after 43, about 1.3 s at 30 ms.
                b[3] -= 6;
                if (b[1] > h || b[3] <= 0) {
                    it.remove();
                }
            }
            // Three new bubbles per step while accelerating, one otherwise, each within w/8 of the
            // centre at the top, with radius from w/30 up to w/10.
            for (int i = accelerating ? 3 : 1; i > 0; i--) {
                bubbles.add(new float[]{w / 2f + (random.nextFloat() - 0.5f) * w / 4, 0,
                        w / 30f + random.nextFloat() * w / 15f, 255});
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (bubbles) {
            for (float[] b : bubbles) {
                // The paint is shared, so alpha has to be set again for each bubble.
                paint.setAlpha((int) b[3]);
                canvas.drawCircle(b[0], b[1], b[2], paint);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }
}
