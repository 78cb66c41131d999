package app.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Has no widgets of its own: k0 only keeps the view and j0 only saves AppSettings.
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
    prefs.save();
  }
}
