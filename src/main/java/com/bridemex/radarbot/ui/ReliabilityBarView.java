/*
 * Four-segment bar that marks one level by tinting segments with RadarDatabase.colorSteps: the
 * active segment is opaque and the others fade with their distance from it. setReliabilityLevel
 * repaints at once. applyLevel with animated true instead starts a Timer that moves the drawn
 * level one step toward the target every animationDelay milliseconds and posts each repaint to the
 * main thread.
 */
package com.bridemex.radarbot.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.radar.germany.R;
import com.bridemex.radarbot.alert.RadarDatabase;

import java.util.Timer;
import java.util.TimerTask;

public class ReliabilityBarView extends LinearLayout {

    private View[] segments;

    /**
     * Target level; getReliabilityLevel returns this, not the level currently drawn.
     */
    private int reliabilityLevel;

    /**
     * Level currently drawn, which differs from reliabilityLevel only while an animation runs; its
     * initial 0 lights no segment fully.
     */
    private int animatedLevel;
    private Timer timer;
    /**
     * Milliseconds both before the first step and between later steps.
     */
    private long animationDelay = 300;

    public ReliabilityBarView(Context context) {
        super(context);
        init(context);
    }

    public ReliabilityBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReliabilityBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReliabilityBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.reliability_bar, this, true);

        // Setup the base reliability bar layout and get references to segments
        segments = new View[4];
        segments[0] = findViewById(R.id.segment0);
        segments[1] = findViewById(R.id.segment1);
        segments[2] = findViewById(R.id.segment2);
        segments[3] = findViewById(R.id.segment3);
        updateSegmentColors();
    }

    public int getReliabilityLevel() {
        return reliabilityLevel;
    }

    public void setReliabilityLevel(int level) {
        applyLevel(level, false);
    }

    public void applyLevel(int level, boolean animated) {
        this.reliabilityLevel = level;
        // If a timer is already running, only the target changes and that animation heads to the
        // new value; going from 1 to 4 takes three ticks, at 300, 600 and 900 ms.
        if (animated) {
            // Animate the reliability changes
            if (timer == null) {
                TimerTask animationTask = new TimerTask() {
                    @Override
                    public void run() {
                        animateStep();
                    }
                };
                timer = new Timer();
                timer.schedule(animationTask, animationDelay, animationDelay);
            }
        } else {
            // A running timer is not cancelled here; its next tick finds the levels equal and
            // stops itself.
            animatedLevel = level;
            updateSegmentColors();
        }
    }

    private void updateSegmentColors() {
        if (isInEditMode())
            return;

        for (int i = 0; i < segments.length; i++) {
            // For animatedLevel 2, segment 1 gets factor 1, segments 0 and 2 get 0.3-0.06=0.24
            // (alpha 61), and segment 3 gets 0.18 (alpha 45).
            float colorFactor = i == animatedLevel - 1 ? 1 : Math.max(0, 0.3f - 0.06f * Math.abs((animatedLevel - 1) - i));
            View v = segments[i];
            // The factor becomes the alpha byte, while the lower 24 bits keep the segment's own
            // colour from colorSteps.
            int color = ((int) (255 * colorFactor) << 24) | (RadarDatabase.colorSteps[i] & 0x00FFFFFF);
            v.getBackground().getCurrent().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void animateStep() {
        if (animatedLevel < reliabilityLevel)
            animatedLevel += 1;
        else if (animatedLevel > reliabilityLevel)
            animatedLevel -= 1;

        // animateStep runs on the Timer's thread, so the repaint is posted to the main looper,
        // where view changes are made.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateSegmentColors();
            }
        });

        // Checked after the step, so the timer stops on the tick that reaches the target; an
        // animated call with an unchanged level still runs one tick before stopping.
        if (animatedLevel == reliabilityLevel) {
            timer.cancel();
            timer = null;
        }
    }
}
