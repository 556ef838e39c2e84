/*
 * Plays a charging animation on one app widget by moving a frame index forward and then back
 * through the charging icon arrays. init supplies the RemoteViews, the widget id, and whether the
 * pad and dock icons are drawn and whether each is red or green. startAnimation sets the run flag
 * and posts the runnable. Each run advances the frame, sets the image resources, pushes the views
 * through AppWidgetManager and posts itself again after a delay read from a system property, 120
 * ms by default. The chain ends after three full sweeps, when the flag is cleared, or when the
 * service or the views are missing.
 */
package com.teltario.Battery;

import android.appwidget.AppWidgetManager;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.RemoteViews;

public class AnimateItem {
    /**
     * Read once when the class loads; debug logging is on only when the property equals 1.
     */
    private static final boolean DEBUG = (SystemProperties.getInt("debug.asus.battery", 0) == 1);
    private RemoteViews mRemoteViews;
    private int mWidgetId;
    private boolean mPadCharging;
    private boolean mDockCharging;
    private boolean mPadColor;
    private boolean mDockColor;
    /**
     * Index into both charging icon arrays. It carries over between runs along with the phase and
     * the sweep count, so a restarted animation resumes from the frame where it stopped.
     */
    private int mFrame = 0;
    private int mIteration = 0;
    /**
     * True while the frame counts up, false while it counts down.
     */
    private boolean mChargingPhase = true;
    private int[] mChargingIconsRed = Utils.mChargingIconsRed;
    private int[] mChargingIconsGreen = Utils.mChargingIconsGreen;
    /**
     * Checked at the top of every run; once it is cleared, the next queued run returns without
     * posting again, which ends the chain.
     */
    private boolean mAnimationFlag = false;

    private Handler mHandler = new Handler();
    final Runnable mAnimateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mAnimationFlag) {
                return;
            }

            // When the service is gone the run returns without posting again, so the animation
            // stays stopped until startAnimation posts again.
            if (BatteryWidgetService.getInstance() == null) {
                if (DEBUG)
                    Log.d("AnimateItem", "BatteryWidgetService.getInstance() is null, return");
                return;
            }

            if (BatteryWidgetService.getInstance().getContext() == null) {
                if (DEBUG)
                    Log.d("AnimateItem", "BatteryWidgetService.getInstance().getContext() is null, return");
                return;
            }

            AppWidgetManager ap =
                    AppWidgetManager.getInstance(BatteryWidgetService.getInstance().getContext());
            // With six icons and a start at frame 0, the frames shown are 1,2,3,4,5. The step to 6
            // reaches the length, so the frame becomes 4 and the phase turns to counting down,
            // giving 4,3,2,1,0. The step to -1 becomes 1, the phase turns up and one sweep is
            // counted. Stepping back by two keeps an end frame from being shown twice in a row.
            if (mChargingPhase) {
                mFrame++;
                if (mFrame >= mChargingIconsRed.length) {
                    mFrame -= 2;
                    mChargingPhase = false;
                }
            } else {
                mFrame--;
                if (mFrame < 0) {
                    mFrame += 2;
                    mChargingPhase = true;
                    mIteration++;
                }
            }

            // The third completed sweep resets the count and returns without drawing or posting
            // again, so each start shows at most three sweeps.
            if (mIteration >= 3) {
                mIteration = 0;
                return;
            }
            if (mRemoteViews == null) {
                if (DEBUG)
                    Log.d("AnimateItem", "mRemoteViews = null, do not perform updateAppWidget()");
                return;
            }

            // Both icons use the same frame when drawn. Only the red array's length bounds the
            // frame, so the green array must stay the same length as the red one.
            if (mPadCharging == true) {
                if (mPadColor == true)
                    mRemoteViews.setImageViewResource(R.id.pad_charging, mChargingIconsRed[mFrame]);
                else
                    mRemoteViews.setImageViewResource(R.id.pad_charging, mChargingIconsGreen[mFrame]);
            }
            if (mDockCharging == true) {
                if (mDockColor == true)
                    mRemoteViews.setImageViewResource(R.id.dock_charging, mChargingIconsRed[mFrame]);
                else
                    mRemoteViews.setImageViewResource(R.id.dock_charging, mChargingIconsGreen[mFrame]);
            }

            ap.updateAppWidget(mWidgetId, mRemoteViews);

            // Read on every frame, so a change to the property takes effect on the next post.
            int delay = SystemProperties.getInt("debug.charging.interval", 120);
            mHandler.postDelayed(mAnimateRunnable, delay);
        }
    };

    AnimateItem() {
    }

    /**
     * Sets the flag and posts the first frame unless the handler already holds a message with what
     * 0; the first frame waits the same property delay.
     */
    public void startAnimation() {
        if (DEBUG)
            Log.d("AnimateItem", "AnimateItem startAnimation");
        mAnimationFlag = true;
        if (!mHandler.hasMessages(0)) {
            int delay = SystemProperties.getInt("debug.charging.interval", 120);
            mHandler.postDelayed(mAnimateRunnable, delay);
        }
    }

    /**
     * Clearing the flag is what stops the chain: a run that is already queued returns at its first
     * check without posting again.
     */
    public void stopAnimation() {
        if (DEBUG)
            Log.d("AnimateItem", "AnimateItem stopAnimation");
        mAnimationFlag = false;
        if (!mHandler.hasMessages(0)) {
            mHandler.removeCallbacks(mAnimateRunnable);
        }
    }

    /**
     * Frames are drawn only after this has supplied views; with null views each run returns before
     * updating and does not post again. A true color flag selects red icons and false selects
     * green.
     */
    public void init(RemoteViews views, int widgetId, boolean padCharging, boolean dockCharging, boolean padColor, boolean dockColor) {
        mRemoteViews = views;
        mWidgetId = widgetId;
        mPadCharging = padCharging;
        mDockCharging = dockCharging;
        mPadColor = padColor;
        mDockColor = dockColor;
    }

    /**
     * Equality looks only at the widget id, so two items for the same widget with different icons
     * or colors compare equal.
     */
    @Override
    public boolean equals(Object o) {
        AnimateItem ai = (AnimateItem) o;
        return (mWidgetId == ai.mWidgetId);
    }
}
