package app.player.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Height animation: applyTransformation sets
 * layoutParams.height = (int)(startHeight + targetHeight * t)
 * and calls requestLayout().
 */
public class HeightAnimation extends Animation {
    public final int targetHeight;
    public View view;
    public int startHeight;

    public HeightAnimation(View v, int targetHeight, int startHeight) {
        this.view = v;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = (int) (startHeight + targetHeight * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
