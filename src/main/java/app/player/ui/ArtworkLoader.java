/*
 * Shows a track's embedded cover picture when playback moves to a new track; play, pause and
 * progress events are ignored. On each track change it clears the controller's artworkTask, reads
 * the picture bytes with MediaMetadataRetriever from the track path using the header map carried
 * in the track's tag, decodes them to a bitmap and puts it in the artwork image view.
 */
package app.player.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import java.util.Map;

import jp.gr.java_conf.dbit.cndplayer.FragmentController;
import jp.gr.java_conf.dbit.cndplayer.R;

public class ArtworkLoader implements PlaybackListener{
	public final FragmentController controller;

	public ArtworkLoader(FragmentController controller) {
		this.controller = controller;
	}

	@Override
	public void onPlay() {}

	@Override
	public void onPause() { }

	@Override
	public void onProgress(int position) { }

	@Override
	public void onTrackChanged(TrackInfo info) {
		try {
			this.controller.artworkTask = null;
			if(info == null) return;
			Map<String, String> headers = (Map<String, String>)info.tag;
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				mmr.setDataSource(info.path, headers);
				byte[] artwork = mmr.getEmbeddedPicture();
				// Without an embedded picture the image view keeps whatever it showed before.
				if(artwork != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(artwork, 0, artwork.length);
					final ImageView iv = controller.rootView.findViewById(R.id.imageView_artwork);
					iv.setImageBitmap(bitmap);
				}
			} finally {
				// Freed even when the source cannot be opened or read.
				mmr.release();
			}
		} catch(Throwable t) {
			// release() may declare a checked exception; pass it on unchecked
			throw sneakyThrow(t);
		}
	}

	/**
	 * Never returns normally: the cast to the inferred T is erased, so t is rethrown as it is,
	 * checked or not; the RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}
}
