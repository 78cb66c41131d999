/*
 * Runs after the root view's layout to size the video panel and build its slide animations. It
 * sets the surface height to 9/16 of its width, gives the artwork view the same height, and
 * creates slide-out and slide-in HeightAnimations from the panel height h. Then it opens or
 * collapses the panel according to use_video_surface; when the panel is open and the current path
 * is not a video, it hides the video and shows that path's artwork.
 */
package app.player.ui;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.R;

public class VideoLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public final FragmentController controller;

	public VideoLayoutListener(FragmentController controller) {
		this.controller = controller;
	}

	@Override
	public void onGlobalLayout() {
		// Removed first because global layout fires on every pass; this works only if
		// controller.videoLayoutListener is this instance.
		controller.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(controller.videoLayoutListener);
		controller.slideView = controller.rootView.findViewById(R.id.layout_video);
		int h = controller.slideView.getHeight();
		SurfaceView sv = controller.rootView.findViewById(R.id.surfaceView);
		sv.getHeight();
		int w = sv.getWidth();
		// Before the surface is measured its width is 0, so the separator's width is used instead.
		if(w == 0) {
			w = controller.rootView.findViewById(R.id.view_separator2).getWidth();
		}
		ViewGroup.LayoutParams lp = sv.getLayoutParams();
		int surfaceHeight;
		// E.g. width 1080 gives 1080 * 9 / 16 = 607. h is recomputed only when the height changes;
		// otherwise it keeps the panel's measured height.
		if((surfaceHeight = w * 9 / 16) != lp.height) {
			lp.height = surfaceHeight;
			sv.setLayoutParams(lp);
			h = surfaceHeight + controller.rootView.findViewById(R.id.view_separator2).getHeight();
		}
		View artworkView = controller.rootView.findViewById(R.id.imageView_artwork);
		artworkView.getLayoutParams().height = surfaceHeight;
		controller.slideOutAnimation = new HeightAnimation(controller.slideView, -h, h);
		controller.slideOutAnimation.setDuration(30);
		controller.slideOutAnimation.setAnimationListener(new SlideOutListener(controller));
		controller.slideInAnimation = new HeightAnimation(controller.slideView, h, 0);
		controller.slideInAnimation.setDuration(30);
		controller.slideInAnimation.setAnimationListener(new SlideInListener(controller));

		boolean useVideoSurface = AppSettings.instance.getBoolean("use_video_surface", false);
		controller.useVideoSurface = useVideoSurface;
		controller.slideView = controller.rootView.findViewById(R.id.layout_video);
		ViewGroup.LayoutParams panelParams = controller.slideView.getLayoutParams();
		panelParams.height = !useVideoSurface ? 0 : h;
		controller.slideView.requestLayout();
		if(useVideoSurface && !PlayerBase.isVlcLibrary()) {
			controller.metadataPath = null;
			controller.updateMediaView();
		}
		if(useVideoSurface) {
			String path = AppSettings.instance.getString("current_path", null);
			if(path != null && new FileEntry(path).getType() != MediaTypes.MediaType.VIDEO) {
				controller.setVideoVisible(false);
				controller.updateArtwork(path);
			}
		}
	}
}
