/*
 * Click handler on a VideoFragment that starts the video activity from the fragment, which
 * supplies both the intent's context and the callback deciding whether playback starts.
 */
package app.player.ui;

import android.content.Intent;
import android.view.View;

import jp.gr.java_conf.dbit.cndplayer.VideoActivity;

public class VideoLaunchClickListener implements View.OnClickListener {
	public final VideoFragment fragment;

	public VideoLaunchClickListener(VideoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Opens VideoActivity; is_play is true whenever notifyCallback(1000) returns a non-zero value.
		Intent i = new Intent(fragment.activity, VideoActivity.class);
		i.putExtra("is_play", fragment.notifyCallback(1000) != 0);
		fragment.startActivity(i);
	}
}
