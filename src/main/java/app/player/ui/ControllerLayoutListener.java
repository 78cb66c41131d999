/*
 * Runs after the first layout pass, once the controller panel has a measured height. It
 * unregisters itself, stores that height on the FragmentController and builds the collapse and
 * expand height animations from it. It then opens or closes the panel according to the
 * use_show_controller setting, which defaults to open, and shows the file progress view only while
 * the panel is closed.
 */
package app.player.ui;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.R;

public class ControllerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final FragmentController controller;

    public ControllerLayoutListener(FragmentController controller) { this.controller = controller; }

    @Override
    public void onGlobalLayout() {
        // Removing the listener first stops later layout passes from rebuilding the animations;
        // this works only if the listener is the one stored in
        // controller.controllerLayoutListener.
        controller.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(controller.controllerLayoutListener);
        controller.controllerPanel = controller.rootView.findViewById(R.id.layout_controller_openable);
        controller.controllerHeight = controller.controllerPanel.getHeight();
        controller.collapseAnimation = new HeightAnimation(controller.controllerPanel, - controller.controllerHeight, controller.controllerHeight);
        controller.collapseAnimation.setDuration(30);
        controller.collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
            // Once the panel has collapsed, the file progress view appears in its place.
            public void onAnimationEnd(Animation animation) { controller.rootView.findViewById(R.id.file_progress).setVisibility(View.VISIBLE); }
            public void onAnimationRepeat(Animation animation) { }
            public void onAnimationStart(Animation animation) { }
        });
        controller.expandAnimation = new HeightAnimation(controller.controllerPanel, controller.controllerHeight, 0);
        controller.expandAnimation.setDuration(30);
        AppSettings settings = AppSettings.instance;
        boolean shouldOpen = settings.getBoolean("use_show_controller", true);
        controller.controllerPanel.getLayoutParams().height = shouldOpen ? controller.controllerHeight : 0;
        controller.controllerPanel.requestLayout();
        controller.rootView.findViewById(R.id.file_progress).setVisibility(shouldOpen ? View.GONE : View.VISIBLE);
    }
}
