/*
 * Binds settings page widgets to the shared AppSettings instance. onViewCreated copies stored
 * values into checkboxes, radio buttons and labels and wires listeners. onStop reads the widgets
 * back, puts each key and calls save once. Silent-search threshold and duration stay in fields
 * between those steps and are updated from the result with request code 2004. v is set in
 * onViewCreated, and every helper that looks up widgets depends on it.
 */
package app.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Settings page for monaural output, silent search and the time-stretch option. Values are loaded
 * into the view in onViewCreated and written back and saved in onStop.
 */
public class OriginalSettingFragment extends Fragment {

  /**
   * Root view from onViewCreated; onStop skips saving while it is null, for instance when no view
   * was ever created.
   */
  public View v = null;
  public float silent_threshold;
  public float silent_duration;
  /**
   * The index in this array is the value stored as mono_output_channel, so reordering the ids
   * changes what saved values mean.
   */
  public final int[] monoChannelRid = {
      R.id.radioButton_monoout_both,
      R.id.radioButton_monoout_l,
      R.id.radioButton_monoout_r
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_setting_original, container, false);
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState) {
    v = view;
    AppSettings prefs = AppSettings.instance;
    boolean enableMono = prefs.getBoolean("use_monauralization", false);
    CheckBox cb = view.findViewById(R.id.checkBox_use_monauralization);
    cb.setChecked(enableMono);
    setMonauralEnabled(enableMono);
    cb.setOnClickListener(new CheckBoxClickListener(this));

    int ch = prefs.getInt("mono_output_channel", 0);
    // ch indexes monoChannelRid, so a stored value outside 0 to 2 throws
    // ArrayIndexOutOfBoundsException.
    RadioButton rb = view.findViewById(monoChannelRid[ch]);
    rb.setChecked(true);

    cb = view.findViewById(R.id.checkBox_use_silent);
    cb.setChecked(prefs.getBoolean("use_silent_search", true));
    // Threshold and duration live in fields, not widgets; they change only through the result
    // handled in onActivityResult.
    silent_threshold = prefs.getFloat("silent_threshold", 1.0f);
    silent_duration = prefs.getFloat("silent_duration", 1.2f);
    updateSilentLabels();
    Button btn = view.findViewById(R.id.button_dialog_silent_search);
    btn.setOnClickListener(new SilentSearchClickListener(this));

    boolean b = prefs.getBoolean("use_timestretchapi", false);
    cb = view.findViewById(R.id.checkBox_use_timestretchapi);
    cb.setChecked(b);
  }

  /**
   * Needs v to be set, so it can only run after onViewCreated has stored the view.
   */
  public final void setMonauralEnabled(boolean enable) {
    for(int id : monoChannelRid) {
      View rb = v.findViewById(id);
      rb.setEnabled(enable);
    }
  }

  public final void updateSilentLabels() {
    TextView tv = v.findViewById(R.id.textView_ss_treshold);
    tv.setText(String.valueOf(silent_threshold));
    tv = v.findViewById(R.id.textView_ss_duration);
    tv.setText(String.valueOf(silent_duration));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled results leave the fields as they were; each extra defaults to the current value,
    // so a missing extra keeps it.
    if(resultCode != Activity.RESULT_OK) return;
    switch(requestCode) {
      case 2004:
        silent_threshold = data.getFloatExtra("threshold", silent_threshold);
        silent_duration = data.getFloatExtra("duration", silent_duration);
        updateSilentLabels();
        break;
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if(v == null) return;
    AppSettings prefs = AppSettings.instance;
    CheckBox cb = v.findViewById(R.id.checkBox_use_monauralization);
    boolean b = cb.isChecked();
    prefs.putBoolean("use_monauralization", b, b);
    RadioGroup rg = v.findViewById(R.id.radioGroup_mono_out);
    int rid = rg.getCheckedRadioButtonId();
    // Maps the checked radio id back to its index; if no listed id matches, for instance -1 when
    // none is checked, the stored channel is left as it was.
    for(int i = 0; i < monoChannelRid.length; i++) {
      if(monoChannelRid[i] == rid) {
        prefs.putInt("mono_output_channel", i);
        break;
      }
    }
    cb = v.findViewById(R.id.checkBox_use_silent);
    b = cb.isChecked();
    prefs.putBoolean("use_silent_search", b, b);
    // The fields are saved as held, whether or not the dialog changed them.
    prefs.putFloat("silent_threshold", silent_threshold);
    prefs.putFloat("silent_duration", silent_duration);
    cb = v.findViewById(R.id.checkBox_use_timestretchapi);
    b = cb.isChecked();
    prefs.putBoolean("use_timestretchapi", b, b);
    prefs.save();
  }
}
