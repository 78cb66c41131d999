/*
 * Seek bar shown upright. Measure and size handling swap width and height, and drawing rotates the
 * canvas by -90 degrees, so the base class lays out a horizontal bar as long as the view is tall.
 * Touches are handled here with the top edge as max. The change listener is kept in changeListener
 * rather than given to the base class, so every listener call comes from setProgressInternal or
 * onTouchEvent.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
    public SeekBar.OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clamps to 0..max, so 150 with max 100 becomes 100, and notifies the listener only when the
     * value actually changes.
     */
    public final void setProgressInternal(int p, boolean fromUser) {
        p = Math.max(0, Math.min(p, getMax()));
        if (p != getProgress()) {
            super.setProgress(p);
            if (changeListener != null) {
                changeListener.onProgressChanged(this, p, fromUser);
            }
        }

        // re-run the rotated size handling so the thumb follows the new progress
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public final void onDraw(Canvas c) {
        // Rotating by -90 degrees puts the bar's max end at the top, and translating by the height
        // moves the rotated drawing back into the view.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public final synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base measures with the specs swapped, then its result is swapped back for this view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // swapping w and h because of horizontal layout
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume the touch.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // y=0 (top) maps to max and y=height maps to 0. For example, with max 100, height
                // 400 and y 100, the value is 100 - 25 = 75. Touches outside the view are held to
                // 0..max by setProgressInternal.
                setProgressInternal(getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                break;
            case MotionEvent.ACTION_UP:
                setProgressInternal(getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            // Cancel ends tracking without moving the value.
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                setProgressInternal(getMax() - (int) (getMax() * event.getY() / getHeight()), true);
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                break;
        }

        // All other actions are still consumed, so the gesture stays with this view.
        return true;
    }

    @Override
    public final void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.changeListener = onSeekBarChangeListener;
    }

    @Override
    public final void setProgress(int progress) {
        setProgressInternal(progress, false);
    }
}
