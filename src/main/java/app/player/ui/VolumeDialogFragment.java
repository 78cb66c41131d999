/*
 * Builds a dialog with two volume controls: the device music stream level, read from and written
 * to AudioManager, and an app volume from 0 to 100 kept in AppSettings under "app_volume". Each
 * control has a seek bar plus minus and plus buttons; the buttons only move the bar, and the bar's
 * listener applies the change and updates the "n / max" label. A receiver keeps the system bar in
 * step with volume changes made elsewhere, and onDestroy unregisters it and saves the settings.
 */
package app.player.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import jp.gr.java_conf.dbit.cndplayer.R;

public class VolumeDialogFragment extends androidx.fragment.app.DialogFragment
{
	public AudioManager audioManager;
	public VolumeReceiver volumeReceiver;
	public TextView systemVolumeText;
	public TextView appVolumeText;
	public SeekBar systemVolumeBar;
	public SeekBar appVolumeBar;
	public AppSettings settings;
	public View dialogView;
	/**
	 * Kept in step with the bars; the buttons check these against 0 and the maximum before moving.
	 */
	public int appVolume;
	public int maxAppVolume;
	public int systemVolume;
	public int maxSystemVolume;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		volumeReceiver = new VolumeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		// Registered here and unregistered in onDestroy, so each dialog instance holds exactly one
		// registration.
		getActivity().registerReceiver(volumeReceiver, intentFilter);
		settings = AppSettings.instance;
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The starting level and range come from STREAM_MUSIC, so a level of 7 out of 15 shows as
		// "7 / 15".
		systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxSystemVolume =
			audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		appVolume =
			settings.getInt("app_volume", 100);
		maxAppVolume = 100;
		dialogView = View.inflate(getActivity(), R.layout.dialog_volume, null);
		// システムボリューム
		systemVolumeText = dialogView.findViewById(R.id.textView_volume_media);
		systemVolumeBar = dialogView.findViewById(R.id.seekBar_volume_media);
		systemVolumeBar.setMax(maxSystemVolume);
		systemVolumeBar.setProgress(systemVolume);
		systemVolumeBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(
					SeekBar seekBar, int progress, boolean fromUser)
				{
					systemVolume = progress;
					// A flags value of 0 applies the level without showing the system volume
					// panel.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
					updateSystemVolumeText();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		dialogView
			.findViewById(R.id.imageButton_volume_media_minus)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Stops at 0; otherwise setProgress fires onProgressChanged, which applies the
					// new level.
					if (systemVolume == 0) return;
					systemVolume--;
					systemVolumeBar.setProgress(systemVolume);
				}
			});
		dialogView
			.findViewById(R.id.imageButton_volume_media_plus)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Stops at the stream maximum read when the dialog was built.
					if (systemVolume == maxSystemVolume) return;
					systemVolume++;
					systemVolumeBar.setProgress(systemVolume);
				}
			});
		updateSystemVolumeText();
		// アプリボリューム
		appVolumeText = dialogView.findViewById(R.id.textView_volume_app);
		appVolumeBar = dialogView.findViewById(R.id.seekBar_volume_app);
		appVolumeBar.setMax(maxAppVolume);
		appVolumeBar.setProgress(appVolume);
		appVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(
				SeekBar seekBar, int progress, boolean fromUser)
			{
				appVolume = progress;
				// The setting changes on every step, but settings.save() only runs in onDestroy.
				settings.putInt("app_volume", appVolume);
				// Tells the player that the app volume changed; setPackage keeps the broadcast
				// inside this app.
				getActivity().sendBroadcast(
					new Intent(jp.gr.java_conf.dbit.cndplayer.RadioPlayerService.ACTION_APP_VOLUME)
						.setPackage(getActivity().getPackageName()));
				updateAppVolumeText();
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		dialogView
			.findViewById(R.id.imageButton_volume_app_minus)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (appVolume == 0) return;
					appVolume--;
					appVolumeBar.setProgress(appVolume);
				}
			});
		dialogView
			.findViewById(R.id.imageButton_volume_app_plus)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					if (appVolume == maxAppVolume) return;
					appVolume++;
					appVolumeBar.setProgress(appVolume);
				}
			});
		updateAppVolumeText();
		builder.setView(dialogView);
		return builder.create();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Matches the single registration made in onCreateDialog.
		getActivity().unregisterReceiver(volumeReceiver);
		settings.save();
	}

	/**
	 * Formats with Locale.US so the digits stay ASCII whatever the device locale.
	 */
	public void updateAppVolumeText()
	{
		appVolumeText.setText(
			String.format(Locale.US, "%d / %d", appVolume, maxAppVolume));
	}

	public void updateSystemVolumeText()
	{
		systemVolumeText.setText(
			String.format(Locale.US, "%d / %d", systemVolume, maxSystemVolume));
	}

	/**
	 * Handles VOLUME_CHANGED_ACTION by reading STREAM_MUSIC again instead of using the intent
	 * extras; an unchanged level returns early, as when this dialog set the volume itself, and a
	 * new level moves the bar, whose listener then writes the same level back.
	 */
	public class VolumeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (systemVolume == volume) return;
			systemVolume = volume;
			systemVolumeBar.setProgress(volume);
		}
	}
}
/* vim: set ft=java ts=4 sw=4 sts=0 noet: */
