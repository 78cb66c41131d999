package app.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Settings page for the VLC engine: video decoding and hardware decoding. Values are loaded into
 * the view in onViewCreated and written back and saved in onStop.
 */
public class VlcSettingFragment extends Fragment {

  public View v = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_setting_vlc, container, false);
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    v = view;
    final AppSettings prefs = AppSettings.instance;
    ((CheckBox)view.findViewById(R.id.checkBox_use_video_decorder)).setChecked(prefs.getBoolean("use_video_decorder", true));
    // vlc_hardware is 1 for hardware decoding, 0 for software.
    ((CheckBox)view.findViewById(R.id.checkBox_vlc_hardware)).setChecked(prefs.getInt("vlc_hardware", 1) == 1);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onStop() {
    super.onStop();

    // The save is skipped when the view was never created.
    if(v == null) return;
    AppSettings prefs = AppSettings.instance;
    boolean b = ((CheckBox)v.findViewById(R.id.checkBox_use_video_decorder)).isChecked();
    prefs.putBoolean("use_video_decorder", b, b);
    prefs.putInt("vlc_hardware", ((CheckBox)v.findViewById(R.id.checkBox_vlc_hardware)).isChecked() ? 1 : 0);
    prefs.save();
  }
}
