// Stand-in for AnimatedCircleLoadingView: only the members this app calls. A plain spinner: a
// turning arc while loading, then a full green or red circle, and the listener told the outcome
// on the UI looper.
package com.github.jlmd.animatedcircleloadingview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library's view, the arc just turns at a fixed rate and the outcome is drawn at once,
 * with no animated transition between states.
 */
public class AnimatedCircleLoadingView extends View {

    public interface AnimationListener {
        void onAnimationEnd(boolean success);
    }

    private static final int IDLE = 0;
    private static final int LOADING = 1;
    private static final int SUCCESS = 2;
    private static final int FAILURE = 3;
    private static final long FRAME_MS = 16;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private AnimationListener listener;
    private Runnable pendingEnd;
    private int state = IDLE;
    private float angle;

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    public void startIndeterminate() {
        cancelPendingEnd();
        state = LOADING;
        invalidate();
    }

    public void stopOk() {
        stop(true);
    }

    public void stopFailure() {
        stop(false);
    }

    /** Back to the idle, empty state; an outcome not yet reported is dropped. */
    public void resetLoading() {
        cancelPendingEnd();
        state = IDLE;
        angle = 0;
        invalidate();
    }

    private void stop(final boolean success) {
        cancelPendingEnd();
        state = success ? SUCCESS : FAILURE;
        postInvalidate();
        pendingEnd = new Runnable() {
            @Override
            public void run() {
                pendingEnd = null;
                if (listener != null) {
                    listener.onAnimationEnd(success);
                }
            }
        };
        // The listener runs as soon as the main looper reaches it, while the library calls it only
        // after its closing animation has played; a start, stop or reset that comes first removes
        // it, so it is never told.
        mainHandler.post(pendingEnd);
    }

    private void cancelPendingEnd() {
        if (pendingEnd != null) {
            mainHandler.removeCallbacks(pendingEnd);
            pendingEnd = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == IDLE) {
            return;
        }
        float stroke = 4 * getResources().getDisplayMetrics().density;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        oval.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);

        if (state == LOADING) {
            paint.setColor(Color.LTGRAY);
            canvas.drawArc(oval, 0, 360, false, paint);
            paint.setColor(Color.rgb(0x3A, 0xAB, 0xDC));
            canvas.drawArc(oval, angle, 90, false, paint);
            angle = (angle + 8) % 360;
            postInvalidateDelayed(FRAME_MS);
        } else {
            boolean success = state == SUCCESS;
            paint.setColor(success ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xE5, 0x39, 0x35));
            canvas.drawArc(oval, 0, 360, false, paint);
            float r = size / 4;
            if (success) {
                canvas.drawLine(cx - r, cy, cx - r / 3, cy + r * 2 / 3, paint);
                canvas.drawLine(cx - r / 3, cy + r * 2 / 3, cx + r, cy - r / 2, paint);
            } else {
                canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint);
                canvas.drawLine(cx - r, cy + r, cx + r, cy - r, paint);
            }
        }
    }
}
