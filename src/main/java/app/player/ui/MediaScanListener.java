package app.player.ui;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
	public final ContainerHolder holder;
	public final Activity activity;

	public MediaScanListener(ContainerHolder holder, Activity a) {
		this.holder = holder;
		this.activity = a;
	}

	/** @noinspection UnusedParameter*/
	@Override
	public final void onScanCompleted(String path, Uri uri) {
		ContainerHolder holder = this.holder;
		Activity act = this.activity;
		// Without a holder nothing is refreshed; otherwise the refresh is posted to the UI thread,
		// since the scan callback may arrive on another thread.
		if(holder == null) return;
		act.runOnUiThread(new RefreshRunnable(holder));
	}
}
