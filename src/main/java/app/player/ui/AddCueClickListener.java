package app.player.ui;

import android.view.View;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class AddCueClickListener implements android.view.View.OnClickListener {
	public final CueListFragment owner;
	public AddCueClickListener(CueListFragment owner) {
		this.owner = owner;
	}
	public void onClick(View v) {
		// The cue takes the service position at click time.
		int position = RadioPlayerService.getCurrentPosition();
		owner.addCue(position);
	}
}
