/*
 * Animates a view's height linearly from startHeight by heightChange, writing the layout height on
 * each frame.
 */
package app.player.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Height animation: applyTransformation sets
 * layoutParams.height = (int)(startHeight + heightChange * t)
 * and calls requestLayout().
 */
public class HeightAnimation extends Animation {
    public final int heightChange;
    public View view;
    public int startHeight;

    public HeightAnimation(View v, int heightChange, int startHeight) {
        this.view = v;
        this.heightChange = heightChange;
        this.startHeight = startHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Example: startHeight 200, heightChange −150 and interpolatedTime 0.4 give 200 − 60 =
        // 140. The cast truncates toward zero, and requestLayout makes the new height take effect.
        lp.height = (int) (startHeight + heightChange * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        // Reports that the animation changes the view's bounds.
        return true;
    }
}
