package app.player.ui;

import android.view.animation.Animation;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;

/**
 * Attached to the slide-out animation; refreshes the media view once the animation finishes.
 */
public class ArtworkAnimationListener implements Animation.AnimationListener {
	public final FragmentController controller;

	public ArtworkAnimationListener(FragmentController c) {
		controller = c;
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
