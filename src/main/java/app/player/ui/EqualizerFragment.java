/*
 * Builds the sound-effect settings screen from values stored in AppSettings and writes user
 * changes back to them. onActivityCreated creates a short-lived player only to ask which effects
 * it supports, wires the checkboxes, seek bars and preset spinners, and builds the equalizer rows
 * through updateEqualizerBands. That method is also called from onResume. Each band's seek bar
 * listener shares one level array, so releasing any bar rewrites the whole stored level list. It
 * also switches the preset spinner to the custom entry and tells the radio service to apply the
 * levels.
 */
package app.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class EqualizerFragment extends DocumentPickerFragment {

    /**
     * Number of entries in the equalizer preset spinner; the last entry is always the appended
     * custom label, so presetCount - 1 selects it.
     */
    public int presetCount;

    // エフェクト設定画面の初期化
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Playerオブジェクトの初期化
        PlayerBase player = PlayerBase.isVlcLibrary() ? new VlcPlayer() : new AudioPlayer();
        // The player is used only inside this method: it gets a handler first, is queried, and its
        // callbacks are cleared at the end.
        player.createHandler();

        player.saveEffectSettings();

        AppSettings appSettings = AppSettings.instance;

        // checkbox初期化
        final CheckBox checkBoxEq = rootView.findViewById(R.id.checkBox_effect_eq);
        checkBoxEq.setChecked(appSettings.getBoolean("EFFECT_EQ_ENABLE", false));
        checkBoxEq.setOnCheckedChangeListener(new EqualizerSwitchListener(this));

        // プリセットスピナー
        String s = appSettings.getString("EFFECT_EQ_PRESET_LIST", "");
        // The custom label is appended after the stored presets, e.g. "Rock,Pop" becomes
        // "Rock,Pop,Custom" with three spinner entries.
        s = new StringBuilder(s).append(",")
                .append(activity.getString(R.string.effect_eq_custom))
                .toString();
        String[] presets = s.split(",");
        presetCount = presets.length;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, presets);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = rootView.findViewById(R.id.spinner_eq_preset);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new EqPresetListener(this, presets));

        // An empty stored preset means the levels were set by hand, so the custom entry is
        // selected; a name with no match leaves the spinner's default.
        String presetCurrent = AppSettings.instance.getString("EFFECT_EQ_PRESET", "");
        if (!presetCurrent.isEmpty()) {
            for (int i = 0; i < presets.length; i++) {
                if (presets[i].equals(presetCurrent)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        } else {
            spinner.setSelection(presets.length - 1);
        }

        // 各バンドの周波数初期化
        updateEqualizerBands();

        // Each optional effect's whole layout is hidden when the player lacks it, so its controls
        // are wired only when shown.
        boolean supported = player.supportsVirtualizer();
        rootView.findViewById(R.id.layout_effect_vt).setVisibility(supported ? View.VISIBLE : View.GONE);
        if (supported) {
            final CheckBox checkBox = rootView.findViewById(R.id.checkBox_effect_vt);
            checkBox.setChecked(appSettings.getBoolean("EFFECT_VT_ENABLE", false));
            checkBox.setOnCheckedChangeListener(new VtEffectToggleListener(this));
            final SeekBar seekBar = rootView.findViewById(R.id.seekBar_vt);
            seekBar.setMax(10);
            seekBar.setOnSeekBarChangeListener(new EffectVtSeekListener(this));
            // The listener is attached before setProgress, so it also receives the stored value;
            // the bar runs from 0 to 10.
            seekBar.setProgress(appSettings.getInt("EFFECT_VT_VALUE", 0));
        }

        supported = player.supportsBassBoost();
        rootView.findViewById(R.id.layout_effect_bb).setVisibility(supported ? View.VISIBLE : View.GONE);
        if (supported) {
            final CheckBox checkBox = rootView.findViewById(R.id.checkBox_effect_bb);
            checkBox.setChecked(appSettings.getBoolean("EFFECT_BB_ENABLE", false));
            checkBox.setOnCheckedChangeListener(new EffectBbEnableListener(this));
            final SeekBar seekBar = rootView.findViewById(R.id.seekBar_bb);
            seekBar.setMax(10);
            seekBar.setOnSeekBarChangeListener(new EffectBbSeekListener(this));
            seekBar.setProgress(appSettings.getInt("EFFECT_BB_VALUE", 0));
        }

        supported = player.supportsPresetReverb();
        rootView.findViewById(R.id.layout_effect_pr).setVisibility(supported ? View.VISIBLE : View.GONE);
        if (supported) {
            final CheckBox checkBox = rootView.findViewById(R.id.checkBox_effect_pr);
            checkBox.setChecked(appSettings.getBoolean("EFFECT_PR_ENABLE", false));
            checkBox.setOnCheckedChangeListener(new EffectPrEnableListener(this));
            // Unlike the equalizer list, no custom entry is added here, and no initial reverb
            // selection is restored.
            String[] reverbPresets = appSettings.getString("EFFECT_PR_PRESET_LIST", "").split(",");
            ArrayAdapter<String> reverbAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, reverbPresets);
            reverbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner reverbSpinner = rootView.findViewById(R.id.spinner_pr_preset);
            reverbSpinner.setAdapter(reverbAdapter);
            reverbSpinner.setOnItemSelectedListener(new EffectPrPresetListener(this, reverbPresets));
        }

        // Environmental reverb and amplifier only get their layout shown or hidden; no controls
        // are wired for them here.
        supported = player.supportsEnvironmentalReverb();
        rootView.findViewById(R.id.layout_effect_er).setVisibility(supported ? View.VISIBLE : View.GONE);

        supported = player.supportsAmplifier();
        rootView.findViewById(R.id.layout_effect_amp).setVisibility(supported ? View.VISIBLE : View.GONE);

        player.clearCallbacks();

    }

    // 表示中ならバンド表示を更新する
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when the fragment's activity, root view and visible flag show the screen
        // is live, so levels changed elsewhere appear on return.
        if (activity != null && rootView != null && visible) {
            updateEqualizerBands();
        }
    }

    /**
     * Fills up to ten fixed band rows from the stored frequency and level lists; it does nothing
     * unless both lists are non-empty and equally long.
     */
    public final void updateEqualizerBands() {

        AppSettings appSettings = AppSettings.instance;

        // 各バンドの周波数初期化
        String s = appSettings.getString("EFFECT_EQ_FREQ_LIST", "");
        // Frequencies are shown as stored text, one row per comma-separated item.
        String[] freqList = s.split(",");

        // レンジ取得 (プラスマイナスなので getMax()/2)
        int eqRange = appSettings.getInt("EFFECT_EQ_RANGE", 0);

        // レベルリスト取得
        s = appSettings.getString("EFFECT_EQ_VALUE_LIST", "");
        // A list not stored yet holds no levels ("".split gives one empty item).
        final String[] levelList = s.isEmpty() ? new String[0] : s.split(",");

        // A length mismatch would leave a band without a level, so the rows keep whatever they
        // showed before.
        if (levelList.length == 0 || freqList.length != levelList.length) {
            return;
        }

        final int[] FREQ_TEXT_ID = new int[] {
                R.id.textView_eq_freq_0,
                R.id.textView_eq_freq_1,
                R.id.textView_eq_freq_2,
                R.id.textView_eq_freq_3,
                R.id.textView_eq_freq_4,
                R.id.textView_eq_freq_5,
                R.id.textView_eq_freq_6,
                R.id.textView_eq_freq_7,
                R.id.textView_eq_freq_8,
                R.id.textView_eq_freq_9,
        };
        final int[] FREQ_SEEK_ID = new int[] {
                R.id.seekBar_eq_0,
                R.id.seekBar_eq_1,
                R.id.seekBar_eq_2,
                R.id.seekBar_eq_3,
                R.id.seekBar_eq_4,
                R.id.seekBar_eq_5,
                R.id.seekBar_eq_6,
                R.id.seekBar_eq_7,
                R.id.seekBar_eq_8,
                R.id.seekBar_eq_9,
        };
        final int[] LEVEL_TEXT_ID = new int[] {
                R.id.textView_eq_value_0,
                R.id.textView_eq_value_1,
                R.id.textView_eq_value_2,
                R.id.textView_eq_value_3,
                R.id.textView_eq_value_4,
                R.id.textView_eq_value_5,
                R.id.textView_eq_value_6,
                R.id.textView_eq_value_7,
                R.id.textView_eq_value_8,
                R.id.textView_eq_value_9,
        };
        final int[] FREQ_LAYOUT = new int[] {
                R.id.layout_freq_0,
                R.id.layout_freq_1,
                R.id.layout_freq_2,
                R.id.layout_freq_3,
                R.id.layout_freq_4,
                R.id.layout_freq_5,
                R.id.layout_freq_6,
                R.id.layout_freq_7,
                R.id.layout_freq_8,
                R.id.layout_freq_9
        };

        // Only the first ten bands get a row, since the layout defines ten; rows past the band
        // count are hidden.
        for (int i = 0; i < 10; i++) {

            final View row = rootView.findViewById(FREQ_LAYOUT[i]);

            if (i >= freqList.length) {
                row.setVisibility(View.GONE);
                continue;
            }

            row.setVisibility(View.VISIBLE);

            final TextView freqText = rootView.findViewById(FREQ_TEXT_ID[i]);
            freqText.setText(freqList[i]);
            SeekBar seekBar = rootView.findViewById(FREQ_SEEK_ID[i]);
            // The bar covers -eqRange..+eqRange shifted up by eqRange, e.g. range 15 gives a bar
            // from 0 to 30 with 15 meaning 0.
            seekBar.setMax(eqRange * 2);

            final int levelId   = LEVEL_TEXT_ID[i];

            // Copies of the loop index and text id for the listener below, which needs effectively
            // final values.
            final int index = i;

            SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                    // Progress is clamped to the bar's range before the shift, then shown as a
                    // signed level, e.g. progress 12 with range 15 shows -3.
                    if (progress < 0) {
                        progress = 0;
                    }

                    if (progress > bar.getMax()) {
                        progress = bar.getMax();
                    }

                    progress -= eqRange;
                    final TextView levelText = rootView.findViewById(levelId);
                    levelText.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {

                    // The level is saved only when the touch ends, not on every progress step, so
                    // dragging does not write settings repeatedly.
                    int progress = bar.getProgress();

                    if (progress < 0) {
                        progress = 0;
                    }

                    if (progress > bar.getMax()) {
                        progress = bar.getMax();
                    }

                    progress -= eqRange;

                    final AppSettings prefs = AppSettings.instance;
                    // Moving any band leaves the named preset, so the stored preset is cleared and
                    // the spinner moves to the custom entry.
                    if (!prefs.getString("EFFECT_EQ_PRESET", "").isEmpty()) {
                        prefs.putString("EFFECT_EQ_PRESET", "");
                        final Spinner spinner = rootView.findViewById(R.id.spinner_eq_preset);
                        spinner.setSelection(presetCount - 1);
                    }

                    // levelList is shared by all band listeners; this band's slot is updated and
                    // the whole array is joined back with commas.
                    levelList[index] = String.valueOf(progress);
                    final StringBuilder sb = new StringBuilder();
                    for (String value : levelList) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(value);
                    }
                    prefs.putString("EFFECT_EQ_VALUE_LIST", sb.toString());
                    prefs.save();

                    // A running radio service receives the effect_eq_level_set command so it
                    // applies the newly stored levels.
                    if (isRadioRunning()) {
                        Intent intent = new Intent(RadioPlayerService.ACTION_COMMAND);
                        intent.putExtra("command", "effect_eq_level_set");
                        RadioPlayerService.startServiceCompat(activity, intent);
                    }
                }
            };

            seekBar.setOnSeekBarChangeListener(seekListener);

            // Stored levels are signed, so the range is added back, e.g. level -3 with range 15
            // sets progress 12; the secondary progress marks zero.
            int level = Integer.valueOf(levelList[i]);
            seekBar.setProgress(level + eqRange);
            seekBar.setSecondaryProgress(eqRange);

            final TextView levelText = rootView.findViewById(LEVEL_TEXT_ID[i]);
            levelText.setText(String.valueOf(level));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container, R.layout.fragment_equalizer);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
