/*
 * Used by VideoLayoutListener for the slide-out HeightAnimation; when it ends, refreshes the media
 * view but, unlike SlideInListener, keeps metadataPath.
 */
package app.player.ui;

import android.view.animation.Animation;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;

public class SlideOutListener implements Animation.AnimationListener {
	public final FragmentController controller;

	public SlideOutListener(FragmentController controller) {
		this.controller = controller;
	}

	@Override
	public void onAnimationRepeat(Animation animation) { }

	@Override
	public void onAnimationEnd(Animation animation) {
		controller.updateMediaView();
	}

	@Override
	public void onAnimationStart(Animation animation) { }
}
