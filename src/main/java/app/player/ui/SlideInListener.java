/*
 * Used by VideoLayoutListener for the slide-in HeightAnimation; when it ends, clears the
 * controller's metadataPath and refreshes the media view.
 */
package app.player.ui;

import android.view.animation.Animation;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;

public class SlideInListener implements Animation.AnimationListener {
	public final FragmentController controller;

	public SlideInListener(FragmentController controller) {
		this.controller = controller;
	}

	@Override
	public void onAnimationRepeat(Animation animation) { }

	@Override
	public void onAnimationEnd(Animation animation) {
		controller.metadataPath = null;
		controller.updateMediaView();
	}

	@Override
	public void onAnimationStart(Animation animation) { }
}
