/*
 * Touch listener that scrolls a ListView automatically while a finger stays near its edges.
 * onTouch turns the touch position into per-axis speeds with computeScrollDelta and stores them in
 * the shared ScrollState; the first touch that can scroll starts ScrollRunnable, which reposts
 * itself each animation frame, ramps speed through ScrollState.computeValue and scrolls the list
 * by the vertical delta. Up or cancel calls stopScroll to begin the ramp-down; the runnable ends
 * once that completes or the list reaches its end. The instance must be a ListViewAutoScroller,
 * since the runnable and canScrollInDirection cast to it.
 */
package app.ui.autoscroll;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ListView;

public abstract class AutoScrollListener implements View.OnTouchListener {

    /**
     * Timing and speed state for one gesture, written by onTouch, stopScroll and the runnable's
     * first-frame block.
     */
    public static class ScrollState {
        public int rampDuration;
        public int maxElapsed;

        public long startTime = Long.MIN_VALUE;
        public long stopTime = -1;
        public long lastUpdateTime = 0;

        public float deltaX;
        public float deltaY;
        public int lastDeltaX = 0;
        public int lastDeltaY = 0;

        public float steadyFactor;
        public int elapsedMillis;

        /**
         * Before a stop, the value ramps linearly from 0 to 0.5 over rampDuration, so 250 ms into
         * a 500 ms ramp gives 0.25. After a stop it starts at 1 − steadyFactor and climbs to 1
         * over elapsedMillis: stopping at 0.5 gives 0.5 rising to 1.
         */
        public final float computeValue(long time) {
            if (time < this.startTime) {
                return 0;
            }
            if (this.stopTime < 0 || time < this.stopTime) {
                float rampRatio = (float) (time - this.startTime) / rampDuration;
                return AutoScrollListener.clamp(rampRatio, 0, 1) * 0.5f;
            }
            float stopRatio = (float) (time - this.stopTime) / elapsedMillis;
            return (1f - steadyFactor)
                    + steadyFactor * AutoScrollListener.clamp(stopRatio, 0, 1);
        }
    }

    /**
     * One animation-frame step; it reposts itself until it returns early and clears animating.
     */
    public class ScrollRunnable implements Runnable {
        @Override
        public void run() {
            if (!animating) {
                return;
            }
            // Runs only on the first frame after onTouch sets justStarted, so a delayed start
            // begins its ramp when the runnable fires, not at touch-down.
            if (justStarted) {
                justStarted = false;
                // start the ramp-up from now
                long startedAt = AnimationUtils.currentAnimationTimeMillis();
                scroller.startTime = startedAt;
                scroller.stopTime = -1;
                scroller.lastUpdateTime = startedAt;
                scroller.steadyFactor = 0.5f;
                scroller.lastDeltaX = 0;
                scroller.lastDeltaY = 0;
            }

            ScrollState state = scroller;
            // stopTime stays -1 until stopScroll, so the gesture counts as finished only once the
            // ramp-down window of elapsedMillis after the stop has passed.
            boolean finished = state.stopTime > 0
                    && AnimationUtils.currentAnimationTimeMillis() > state.stopTime + state.elapsedMillis;
            if (finished || !canScrollInDirection()) {
                animating = false;
                return;
            }

            // A synthetic ACTION_CANCEL, sent at most once per ACTION_DOWN, ends the target's own
            // handling of the current touch before scrolling starts.
            if (needsCancelEvent) {
                needsCancelEvent = false;
                long eventTime = SystemClock.uptimeMillis();
                MotionEvent cancel = MotionEvent.obtain(eventTime, eventTime,
                        MotionEvent.ACTION_CANCEL, 0, 0, 0);
                target.onTouchEvent(cancel);
                cancel.recycle();
            }

            // lastUpdateTime is set in the first-frame block, so this only trips if the runnable
            // runs without that block ever running.
            if (state.lastUpdateTime == 0) {
                throw new RuntimeException("Cannot compute scroll delta before calling start()");
            }
            long now = AnimationUtils.currentAnimationTimeMillis();
            float value = state.computeValue(now);
            long elapsed = now - state.lastUpdateTime;
            state.lastUpdateTime = now;
            // scale the time step by the interpolated speed curve
            float scale = elapsed * (value * 4f + -4f * value * value);
            state.lastDeltaX = (int) (state.deltaX * scale);
            state.lastDeltaY = (int) (scale * state.deltaY);
            ((ListViewAutoScroller) AutoScrollListener.this).listView.scrollListBy(state.lastDeltaY);
            target.postOnAnimation(this);
        }
    }

    /**
     * True while a runnable chain is scheduled or running; cleared by the runnable at its end, or
     * by stopScroll before the first frame.
     */
    public boolean animating;
    public boolean needsCancelEvent;
    public boolean justStarted;

    public Runnable scrollRunnable;
    public final ScrollState scroller = new ScrollState();

    public final View target;
    public final Interpolator interpolator = new AccelerateInterpolator();

    /**
     * Delay before the first frame of a scroll, defaulting to the tap timeout: a quick tap's
     * ACTION_UP reaches stopScroll while justStarted is still set, cancelling the scroll before it
     * moves.
     */
    public int delayMs;

    /**
     * Once a scroll has started during a touch, later starts in the same touch run at once instead
     * of waiting delayMs; ACTION_DOWN resets it.
     */
    public boolean startPending;

    /**
     * Per-axis settings, index 0 for x and 1 for y, matching the dAxis values onTouch passes.
     */
    public float[] edgeRatio = {0, 0};
    public float[] edgeMax = {Float.MAX_VALUE, Float.MAX_VALUE};

    public float[] velocityScale = {0, 0};

    public float[] minVelocity = {0, 0};
    public float[] maxVelocity = {Float.MAX_VALUE, Float.MAX_VALUE};

    public int edgeMode;
    public boolean enabled;

    public static final int tapTimeout = ViewConfiguration.getTapTimeout();


    /**
     * Returns how deep rel lies inside an edge band of width size, 1 at the edge falling to 0 at
     * the band's inner side; size 100 and rel 25 gives 0.75. In modes 0 and 1 a negative rel gives
     * 0, except mode 1 while animating, where it stays 1 so scrolling continues with the finger
     * outside the view. Mode 2 gives rel / −size for negative rel, growing with distance outside,
     * and 0 inside.
     */
    public final float computeEdgeValue(float rel, float size) {
        if (size == 0) {
            return 0;
        }
        float output = 0;

        int eMode = edgeMode;
        if (eMode == 0 || eMode == 1) {
            if (rel < size) {
                if (rel >= 0) {
                    return 1f - rel / size;
                }
                if (animating && edgeMode == 1) {
                    return 1f;
                }
            }
        } else if (eMode == 2) {
            if (rel < 0) {
                return rel / (-size);
            }
        }
        return output;
    }

    public static float clamp(float value, float min, float max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    public final float computeScrollDelta(int dAxis, float rel, float size, float scrollSize) {
        // The band is edgeRatio of the view size, capped at edgeMax: with the 0.2 default and a
        // 500 px view it is 100 px.
        float edge = clamp(edgeRatio[dAxis] * size, 0, edgeMax[dAxis]),
                value = computeEdgeValue(rel, edge), direction;

        // Near the start edge the difference is negative, near the end edge positive. With size
        // 500 and rel 20, value is 0.8 and the far value 0, so edgeDelta is −0.8 and the default
        // quadratic interpolator gives direction −0.64.
        float edgeDelta = computeEdgeValue(size - rel, edge) - value;
        if (edgeDelta < 0) {
            direction = -interpolator.getInterpolation(-edgeDelta);
            direction = clamp(direction, -1, 1);
        } else if (edgeDelta > 0) {
            direction = interpolator.getInterpolation(edgeDelta);
            direction = clamp(direction, -1, 1);
        } else {
            direction = 0;
        }
        if (direction == 0) {
            return 0;
        }
        // Speed is velocityScale times the target's size: 1/1000 × 500 = 0.5 px/ms, times −0.64
        // gives −0.32, whose magnitude is then clamped to the min and max.
        float scrollVelocity = velocityScale[dAxis];
        float minVelocity1 = minVelocity[dAxis];
        float maxVelocity1 = maxVelocity[dAxis];
        float interpolatedVelocity = scrollVelocity * scrollSize;
        if (direction > 0) {
            value = interpolatedVelocity * direction;
            return clamp(value, minVelocity1, maxVelocity1);
        }
        // Negative speeds are clamped on their magnitude, so the bounds apply the same way in both
        // directions.
        value = interpolatedVelocity * direction;
        return -clamp(-value, minVelocity1, maxVelocity1);
    }


    /**
     * Before the first frame the scroll is simply cancelled. Otherwise the ramp-down lasts as long
     * as the scroll has run, capped at maxElapsed: stopping 200 ms in gives 200 ms, 900 ms in
     * gives 500 ms.
     */
    public final void stopScroll() {
        if (justStarted) {
            animating = false;
        } else {
            // begin the ramp-down from the current value
            ScrollState state = scroller;
            long now = AnimationUtils.currentAnimationTimeMillis();
            int elapsed = (int) (now - state.startTime);
            int limit = state.maxElapsed;
            int stopDuration = 0;
            if (elapsed > limit) {
                stopDuration = limit;
            } else if (elapsed >= 0) {
                stopDuration = elapsed;
            }
            state.elapsedMillis = stopDuration;
            state.steadyFactor = state.computeValue(now);
            state.stopTime = now;
        }
    }


    /**
     * Returns true only when deltaY is nonzero and the list has content past its visible edge in
     * that direction. A zero deltaY makes 0/0 NaN, which casts to 0.
     */
    public boolean canScrollInDirection() {
        int xDirection, yDirection;
        yDirection = (int) (scroller.deltaY / Math.abs(scroller.deltaY));
        xDirection = (int) (scroller.deltaX / Math.abs(scroller.deltaX));
        if (yDirection != 0) {
            ListView vPort;
            int firstVisPosition, childCount, count;
            boolean canScroll = false;
            vPort = ((ListViewAutoScroller) this).listView;
            count = vPort.getCount();
            if (count != 0) {
                // First visible position plus child count below the item count means rows remain
                // below.
                childCount = vPort.getChildCount();
                firstVisPosition = vPort.getFirstVisiblePosition();
                if (yDirection > 0) {
                    // Even with the last row visible, a last child extending past the list's
                    // height still leaves room to scroll down.
                    if ((firstVisPosition + childCount < count)
                            || (vPort.getChildAt(childCount - 1).getBottom() > vPort
                            .getHeight())) {
                        canScroll = true;
                    }
                } else if (yDirection < 0) {
                    if ((firstVisPosition > 0) || (vPort.getChildAt(0).getTop() < 0)) {
                        canScroll = true;
                    }
                }
            }
            return canScroll;
        }
        return false;
    }


    /**
     * Always returns false, so the view still receives and handles the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (!enabled) {
            return false;
        }

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                needsCancelEvent = true;
                startPending = false;
            // ACTION_DOWN falls through, so the first touch also computes speeds and may start
            // scrolling.
            case MotionEvent.ACTION_MOVE:
                float touchX = e.getX(), touchY = e.getY();
                // Edge bands are measured against the touched view v, while the speed scale uses
                // the target's size.
                float relativeX = computeScrollDelta(0, touchX, v.getWidth(), target.getWidth());
                float relativeY = computeScrollDelta(1, touchY, v.getHeight(), target.getHeight());

                ScrollState scrollState = scroller;
                scrollState.deltaX = relativeX;
                scrollState.deltaY = relativeY;
                if (!animating && canScrollInDirection()) {
                    Runnable runnable = this.scrollRunnable;
                    if (runnable == null) {
                        runnable = new ScrollRunnable();
                        this.scrollRunnable = runnable;
                    }
                    animating = true;
                    justStarted = true;
                    int delay = delayMs;
                    // The first start in a touch waits delayMs when it is positive; a later
                    // restart in the same touch runs at once.
                    if (startPending || delay <= 0) {
                        runnable.run();
                    } else {
                        target.postOnAnimationDelayed(runnable, delay);
                    }
                    startPending = true;
                }
                break;
            // Up and cancel begin the ramp-down rather than stopping at once, unless the scroll
            // had not yet begun.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopScroll();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Speed limits are in pixels per millisecond, 1575 and 315 dp per second scaled by density: at
     * density 2 the max is 3150 / 1000 = 3.15 and the min 0.63. enabled keeps its false default,
     * so it must be set before onTouch does anything.
     */
    public AutoScrollListener(View target) {
        this.target = target;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float density = metrics.density;
        int pixels = (int) (1575f * density + 0.5f);
        maxVelocity[1] = pixels / 1000f;
        maxVelocity[0] = pixels / 1000f;
        pixels = (int) (315f * density + 0.5f);
        minVelocity[1] = pixels / 1000f;
        minVelocity[0] = pixels / 1000f;
        edgeMode = 1;
        edgeMax[0] = Float.MAX_VALUE;
        edgeMax[1] = Float.MAX_VALUE;
        edgeRatio[0] = 0.2f;
        edgeRatio[1] = 0.2f;
        velocityScale[0] = (1f / 1000f);
        velocityScale[1] = (1f / 1000f);
        delayMs = tapTimeout;
        this.scroller.rampDuration = 500;
        this.scroller.maxElapsed = 500;
    }
}
