/*
 * Reloads the storage volume list through DocumentPickerFragment when a broadcast arrives,
 * ignoring broadcasts that come before AppSettings.instance exists.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.player.ui.AppSettings;
import app.player.ui.DocumentPickerFragment;

public class StorageMountReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        if (AppSettings.instance == null) { return; }
		DocumentPickerFragment.loadStorageVolumes(context);
	}
}
