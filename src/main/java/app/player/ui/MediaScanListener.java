/*
 * When a media scan completes, posts a RefreshRunnable for the held container to the activity, so
 * the refresh runs on the UI thread whatever thread delivers the callback; a null holder skips it.
 */
package app.player.ui;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
	public final ContainerHolder holder;
	public final Activity activity;

	public MediaScanListener(ContainerHolder holder, Activity activity) {
		this.holder = holder;
		this.activity = activity;
	}

	/** @noinspection UnusedParameter*/
	@Override
	public final void onScanCompleted(String path, Uri uri) {
		if(holder == null) return;
		activity.runOnUiThread(new RefreshRunnable(holder));
	}
}
