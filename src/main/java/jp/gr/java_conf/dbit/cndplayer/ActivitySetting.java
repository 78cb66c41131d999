/*
 * Presents the app's settings screen. onCreate copies values from the shared AppSettings instance
 * into radio buttons, checkboxes, a spinner and two rewind labels, and saveSettings copies them
 * back, raising needRestart for changes the caller must restart for. Leaving through the back key
 * or the toolbar home button first pops an open sub-settings fragment; otherwise it saves and
 * returns needRestart to the caller in the NEED_RESTART extra. Backup and restore run as
 * request-code round trips through onActivityResult: 1005 writes a Gson JSON document, 1004 parses
 * one into pendingImport and shows an import dialog, and 1006 applies the parts chosen there.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.player.ui.BrowserFragment;
import app.player.ui.ImportDialogFragment;
import app.player.ui.OriginalSettingFragment;
import app.player.ui.PlaylistFragment;
import app.player.ui.AppSettings;
import app.player.ui.SkipTimeDialog;
import app.player.ui.ExportStructV0;
import app.player.ui.VlcSettingFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;

import com.google.ads.consent.ConsentInformation;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.gr.java_conf.dbit.admanager.AdManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySetting extends AppCompatActivity {
    public AppSettings prefs;
    /**
     * It is only ever raised inside this activity (by saveSettings, the consent reset and a
     * completed import) and is sent back in the NEED_RESTART extra.
     */
    public boolean needRestart = false;    // needRestartフラグ(画面がRecreateされたときは毎回falseとみなす)
    /**
     * Holds the value loaded in onCreate so saveSettings can tell whether the theme changed. An
     * out-of-range stored value is replaced by -1, so saving any checked theme radio then counts
     * as a change.
     */
    public int themeIndex = 0;     // テーマの指定 0=明るい 1=暗い 2=自動
    // ファイル名表示の最大行の選択肢
    public final String[] maxLinesOptions = {"2","3","4","5","6"};

    /**
     * Parallel to engineKeys: the radio at index i selects the library key at the same index, so
     * both arrays must keep the same order and length.
     */
    public final int[] engineRadioIds = {R.id.radioButton_lib_api, R.id.radioButton_lib_vlc};
    public final String[] engineKeys = {"api","vlc"};
    /**
     * Boxed Integer rather than int so Arrays.asList(themeRadioIds).indexOf in saveSettings
     * searches the ids; an int[] would become a one-element list and the lookup would always give
     * -1. The array position is the stored "theme" value.
     */
    public final Integer[] themeRadioIds = {R.id.radioButton_dark_off, R.id.radioButton_dark_on, R.id.radioButton_dark_auto};

    /**
     * Backup parsed by the 1004 branch of onActivityResult and kept until the import dialog
     * answers under 1006, which applies the chosen parts of it.
     */
    public ExportStruct pendingImport;

    /**
     * Last toast shown, kept so showToast can cancel it before showing the next.
     */
    public Toast toast = null;

    /**
     * Name written into exported backups; on import it is accepted only together with version 1 or
     * backupVersion.
     */
    public String backupName = "reel the mediaplayer";
    /**
     * A backup carrying this name is accepted as legacy at any version; its settings are not
     * offered for import and its cue lists are converted from seconds.
     */
    public String legacyAppName = "RadioPlayer";
    /**
     * Version written on export; imports under backupName accept it or version 1.
     */
    public int backupVersion = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        setTitle(getResources().getText(R.string.action_settings));

        // ActionBar表示
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if(bar != null){
            bar.setDisplayHomeAsUpEnabled(true);
        }



        // 設定準備
        prefs = AppSettings.instance;

        // 再生ライブラリ選択
        String engine = prefs.getString("playback_library", "vlc");
        // A stored library name matching no key falls back to index 0, the api radio; the default
        // "vlc" selects index 1.
        int engineIdx = 0;
        for (int i = 0; i < engineKeys.length; i++) {
            if (engine.equals(engineKeys[i])) {
                engineIdx = i;
                break;
            }
        }
        ((RadioButton)findViewById(engineRadioIds[engineIdx])).setChecked(true);

        // 各種サブ設定画面
        android.widget.Button bOrg = findViewById(R.id.button_setting_original);
        // Each sub-settings button swaps its fragment into the container through showFragment;
        // popSubFragment later undoes it when back or up is pressed.
        bOrg.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showFragment(
                        ActivitySetting.this,
                        new OriginalSettingFragment(),
                        getString(R.string.title_activity_setting_original)
                );
            }
        });
        android.widget.Button bVlc = findViewById(R.id.button_setting_vlc);
        bVlc.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showFragment(
                        ActivitySetting.this,
                        new VlcSettingFragment(),
                        getString(R.string.title_activity_setting_vlc)
                );
            }
        });



        // テーマ設定
        themeIndex = prefs.getInt("theme", 0);
        RadioGroup radiogroup = findViewById(R.id.radioGroupDarktheme);

        Integer radioId;
        // Stored 2 checks the auto radio. Stored 5 sets themeIndex to -1 and checks the first
        // radio, so saving then writes 0 and raises needRestart because 0 differs from -1.
        if(themeIndex >= 0 && themeIndex < themeRadioIds.length){
            radioId = themeRadioIds[themeIndex];
        }else{
            themeIndex = -1;
            radioId = themeRadioIds[0];
        }
        radiogroup.check(radioId);

        // 通知に速度ボタン追加
        boolean use_notify_speed_button = prefs.getBoolean("use_notification_speed_button",false);
        ((CheckBox)findViewById(R.id.checkBox_use_notify_speed_button)).setChecked(use_notify_speed_button);

        // 前へ・次へボタン追加
        boolean use_track_button = prefs.getBoolean("use_track_skip_button",false);
        ((CheckBox)findViewById(R.id.checkBox_use_track_button)).setChecked(use_track_button);


        // フォーカス移動で停止しないを適用
        boolean use_ignore_focuslost = prefs.getBoolean("use_ignore_focuslost", false);
        // Each checkbox shows one boolean key read with its own default; saveSettings writes it
        // back under the same key, so the key names here and there must stay identical.
        CheckBox cb_focuslost = findViewById(R.id.checkBox_ignore_lost_focus);
        cb_focuslost.setChecked(use_ignore_focuslost);

        // 電話終了後に復帰
        boolean use_call_comeback = prefs.getBoolean("use_call_comeback", false);
        CheckBox cb_use_call_comeback = findViewById(R.id.checkBox_after_call_comeback);
        cb_use_call_comeback.setChecked(use_call_comeback);

        // ホーム画面からの呼び出しをスリープショートカットに
        boolean shortcut_sleep = prefs.getBoolean("shortcut_sleep", false);
        CheckBox cb_shortcut_sleep = findViewById(R.id.checkBox_shortcut_sleep);
        cb_shortcut_sleep.setChecked(shortcut_sleep);
        // ホーム画面からの呼び出しを音量ショートカットに
        boolean shortcut_volume = prefs.getBoolean("shortcut_volume", false);
        CheckBox cb_shortcut_volume = findViewById(R.id.checkBox_shortcut_volume);
        cb_shortcut_volume.setChecked(shortcut_volume);

        // モバイルネットワーク時に警告する
        boolean cloud_mobile_warn = prefs.getBoolean("use_cloud_mobile_warn", true);
        // Unlike the other checkboxes, this key defaults to true when it has never been stored.
        CheckBox cb_cloud_warn = findViewById(R.id.checkBox_cloud_warning);
        cb_cloud_warn.setChecked(cloud_mobile_warn);

        // ファイル名表示の最大行
        Spinner spinner_maxlines = findViewById(R.id.spinner_maxlines);
        // Options are padded with a space on each side for display only; saveSettings uses the
        // selected position, not the text.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (String line : maxLinesOptions) {
            spinnerAdapter.add(String.format(" %s ",line));
        }
        spinner_maxlines.setAdapter(spinnerAdapter);
        // The position is the stored line count minus 2 because the options start at "2". A stored
        // 4 selects position 2, shown as " 4 ", and saveSettings adds the 2 back.
        spinner_maxlines.setSelection(prefs.getInt("filename_max_lines", 2) - 2);


        // 簡易設定ボタン有効化
        boolean use_quick_setting = prefs.getBoolean("use_quick_control", false);
        CheckBox cb_use_quick_setting = findViewById(R.id.checkBox_use_quick_setting_control);
        cb_use_quick_setting.setChecked(use_quick_setting);

        // バックボタン無視
        boolean use_ignore_browserback = prefs.getBoolean("use_ignore_browserback", false);
        CheckBox cb_use_ignore_browserback = findViewById(R.id.checkBox_use_ignore_browserback);
        cb_use_ignore_browserback.setChecked(use_ignore_browserback);

        // 自動巻き戻しイベント
        autorewindPause = prefs.getInt("autorewind_pause", DEFAULT_AUTOREWIND);
        // The click passes the current field value, not the stored one, so an edit not yet saved
        // is what the dialog opens with; the result returns under 2005.
        android.widget.Button button_autorewind_pause_edit = findViewById(R.id.button_autorewind_pause_edit);
        button_autorewind_pause_edit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showSkipEditDialog(2005, autorewindPause);
            }
        });
        // Same pattern as the pause setting, but for the stop field and under request code 2006.
        autorewindStop = prefs.getInt("autorewind_stop", DEFAULT_AUTOREWIND);
        android.widget.Button button_autorewind_stop_edit = findViewById(R.id.button_autorewind_stop_edit);
        button_autorewind_stop_edit.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showSkipEditDialog(2006, autorewindStop);
            }
        });
        // The labels are filled once here and refreshed by onActivityResult after each dialog
        // answer.
        updateAutorewindText(R.id.textView_autorewind_pause, autorewindPause);
        updateAutorewindText(R.id.textView_autorewind_stop, autorewindStop);

        // Androidウェア対応
        boolean use_wearos_app = prefs.getBoolean("use_wearos_app", false);
        CheckBox cb_use_wearos_app = findViewById(R.id.checkBox_use_wearos);
        cb_use_wearos_app.setChecked(use_wearos_app);


        // GDPRリセット
        android.widget.Button button_gdpr = findViewById(R.id.button_GDPR_Reset);
        button_gdpr.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Resets the consent state and the ad manager's stored GDPR value to 0, then
                // forces a restart result and leaves through finishWithResult, which also saves
                // the screen's settings.
                ConsentInformation consentInformation = ConsentInformation.getInstance(ActivitySetting.this);
                consentInformation.reset();
                AdManager.preferencesSetGDPR(0);
                needRestart = true;
                finishWithResult();
            }
        });




        // データベースエクスポート
        android.widget.Button button_database_export = findViewById(R.id.button_database_export);
        button_database_export.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Saving first puts the values currently on screen into prefs, so the backup
                // written under 1005 includes edits not yet saved.
                saveSettings();

                // 権限チェック =========================================
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M   && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Only API 23 to 28 asks for storage permission here. A grant resumes the
                    // export in onRequestPermissionsResult under code 20.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 20);
                } else {
                    startExport();
                }
            }
        });


        // データベースインポート
        android.widget.Button button_database_import = findViewById(R.id.button_database_import);
        button_database_import.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // 権限チェック =========================================
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M   && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // A grant resumes the import in onRequestPermissionsResult under code 21.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 21);
                }else {
                    // The chosen document, filtered to text/plain, comes back to onActivityResult
                    // under 1004.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);    // Storage Access Framework
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/plain");
                    startActivityForResult(intent, 1004);
                }
            }
        });

    }


    // 権限取得時 =======================================
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 20 and 21 are the storage requests made by the export and import buttons. A denial
        // or cancelled request does nothing further and shows no message.
        if (requestCode == 20 || requestCode == 21) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if(requestCode == 20){
                    startExport();
                }
                if(requestCode == 21){
                    // Same document picker as the import button, so a granted import continues
                    // exactly as if permission had been present.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);    // Storage Access Framework
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("text/plain");
                    startActivityForResult(intent, 1004);
                }

            }
        } else {
            // Any other request code goes to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public final void startExport(){
        // Creates the backup document through the Storage Access Framework; the chosen URI comes
        // back under 1005, where the JSON is written.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");

        // 初期ファイル名
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added. The date part is year, month and day
        // zero-padded to eight digits, formatted under Locale.US so the digits stay ASCII.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        String date = String.format(Locale.US,"%04d%02d%02d", year, month, day);
        // Only a suggested title; the user may rename the document in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, String.format(Locale.US,"Reel_backup_%s.txt",date));



        startActivityForResult(intent, 1005);
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * An autorewind of 0 seconds means none, which updateAutorewindText shows with the none label.
     */
    public static final int DEFAULT_AUTOREWIND = 0;
    /**
     * Replaces whatever is in the container and pushes the transaction onto the back stack, so
     * popBackStack in popSubFragment returns to the main settings view with the reverse slide
     * animations. The toolbar title switches to the sub-screen's title, and popSubFragment
     * restores the settings title.
     */
    public static void showFragment(ActivitySetting activity, Fragment fragment, String title) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.container, fragment);

        // バックスタックに追加
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        // SubTitle設定
        androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }

    // 終了して結果を返す ================================================
    public final void finishWithResult(){

        // Saving here commits every control's value and may raise needRestart, so it must run
        // before the flag is put into the result.
        saveSettings();

        Intent intent = new Intent();
        intent.putExtra("NEED_RESTART", needRestart);
        setResult(RESULT_OK, intent);
        // setResult comes before finish so the caller receives the NEED_RESTART extra.
        finish();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow behaves like the back key: it leaves a sub-screen if one is open,
        // otherwise it saves and finishes.
        if (id == android.R.id.home) {
            // 下に階層があるときは戻る
            if(!popSubFragment()){
                finishWithResult();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    // 設定値の保存 ================================================
    public final void saveSettings(){
        // Reads every control back into prefs and calls prefs.save once at the end; it depends on
        // the views built in onCreate and on prefs still being set. The checked theme radio's
        // position in themeRadioIds becomes the stored theme, or -1 if none is checked.
        RadioGroup radiogroup = findViewById(R.id.radioGroupDarktheme);
        int radioId = radiogroup.getCheckedRadioButtonId();
        int themeIndex = Arrays.asList(themeRadioIds).indexOf(radioId);
        prefs.putInt("theme", themeIndex);
        // Compared with the value loaded in onCreate rather than the stored one, so later saves
        // during the same visit still see the change.
        if(themeIndex != this.themeIndex){
            // テーマの変更はRestartが必要
            needRestart = true;
        }

        // 通知の速度ボタン
        CheckBox cb_use_notify_speed_button = findViewById(R.id.checkBox_use_notify_speed_button);
        boolean use_notify_speed_button = cb_use_notify_speed_button.isChecked();
        // For this key the result of putBoolean is ignored; for the track and shortcut keys below,
        // that result is taken as the signal to require a restart.
        prefs.putBoolean("use_notification_speed_button", use_notify_speed_button, use_notify_speed_button);

        // 前へ・次へボタン
        CheckBox cb_use_track_button = findViewById(R.id.checkBox_use_track_button);
        boolean use_track_button = cb_use_track_button.isChecked();
        // A true result from putBoolean raises needRestart for the track buttons.
        if(prefs.putBoolean("use_track_skip_button", use_track_button, false)){
            // 変更はRestartが必要
            needRestart = true;
        }

        // 再生ライブラリ
        RadioGroup radiogroup_engine = findViewById(R.id.RadioGroup_engine);
        // Only a changed library is written, which also raises needRestart. An unchanged choice,
        // or a checked id matching no engine radio, leaves the stored key and the flag alone.
        int radioId_engine = radiogroup_engine.getCheckedRadioButtonId();
        for (int i = 0; i < engineRadioIds.length; i++) {
            if (engineRadioIds[i] == radioId_engine) {
                String currentEngine = prefs.getString("playback_library", "vlc");
                String newEngine = engineKeys[i];
                if (!currentEngine.equals(newEngine)) {
                    prefs.putString("playback_library", newEngine);
                    needRestart = true; // ライブラリ変更時は再起動が必要
                }
                break;
            }
        }

        // フォーカス移動で停止しないを適用
        CheckBox cb_focuslost = findViewById(R.id.checkBox_ignore_lost_focus);
        boolean use_ignore_focuslost = cb_focuslost.isChecked();
        prefs.putBoolean("use_ignore_focuslost", use_ignore_focuslost, use_ignore_focuslost);

        // 電話終了後に復帰
        CheckBox cb_use_call_comeback = findViewById(R.id.checkBox_after_call_comeback);
        boolean use_call_comeback = cb_use_call_comeback.isChecked();
        prefs.putBoolean("use_call_comeback", use_call_comeback, use_call_comeback);

        // ホーム画面からの呼び出しをスリープショートカットに
        CheckBox cb_shortcut_sleep = findViewById(R.id.checkBox_shortcut_sleep);
        boolean shortcut_sleep = cb_shortcut_sleep.isChecked();
        // Like the track buttons, a true result from putBoolean for either shortcut key raises
        // needRestart.
        if(prefs.putBoolean("shortcut_sleep", shortcut_sleep, false)){
            needRestart = true;
        }
        // ホーム画面からの呼び出しを音量ショートカットに
        CheckBox cb_shortcut_volume = findViewById(R.id.checkBox_shortcut_volume);
        boolean shortcut_volume = cb_shortcut_volume.isChecked();
        if(prefs.putBoolean("shortcut_volume", shortcut_volume, false)){
            needRestart = true;
        }


        // モバイルネットワーク時に警告
        CheckBox cb_cloud_warning = findViewById(R.id.checkBox_cloud_warning);
        boolean cloud_mobile_warn = cb_cloud_warning.isChecked();
        prefs.putBoolean("use_cloud_mobile_warn", cloud_mobile_warn, cloud_mobile_warn);

        // ファイル名表示の最大行
        Spinner spinner_maxlines = findViewById(R.id.spinner_maxlines);
        // Inverse of the onCreate mapping: position 0 stores 2 and position 4 stores 6.
        int maxlines = spinner_maxlines.getSelectedItemPosition() + 2;
        prefs.putInt("filename_max_lines", maxlines);

        // 簡易設定ボタン有効化
        CheckBox cb_use_quick_setting = findViewById(R.id.checkBox_use_quick_setting_control);
        boolean use_quick = cb_use_quick_setting.isChecked();
        prefs.putBoolean("use_quick_control", use_quick, use_quick);

        // バックボタン無視
        CheckBox cb_use_ignore_browserback = findViewById(R.id.checkBox_use_ignore_browserback);
        boolean use_ignore_browserback = cb_use_ignore_browserback.isChecked();
        prefs.putBoolean("use_ignore_browserback", use_ignore_browserback, use_ignore_browserback);

        // 自動巻き戻し設定
        prefs.putInt("autorewind_pause", autorewindPause);
        // Both rewind values come from fields updated by the dialog results, not from a view.
        prefs.putInt("autorewind_stop", autorewindStop);

        // Androidウェア対応
        CheckBox cb_use_wearos_app = findViewById(R.id.checkBox_use_wearos);
        boolean use_wearos_app = cb_use_wearos_app.isChecked();
        prefs.putBoolean("use_wearos_app", use_wearos_app, use_wearos_app);


        // One save after all the puts, so a single write covers every change above.
        prefs.save();
    }




    // ダイアログの結果取得・・から戻ってきた時
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and dialogs end here; every branch below runs only on RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 自動巻き戻し設定
        if (requestCode == 2005) {
            // An "enable" of false means the rewind was switched off and is stored as 0; otherwise
            // the "num" seconds are taken, or 0 if absent.
            boolean save = data.getBooleanExtra("enable", false);
            if(save) {
                autorewindPause = data.getIntExtra("num", 0);
            }else{
                autorewindPause = 0;
            }
            updateAutorewindText(R.id.textView_autorewind_pause, autorewindPause);

        } else if (requestCode == 2006) {
            boolean save = data.getBooleanExtra("enable", false);
            if(save) {
                autorewindStop = data.getIntExtra("num", 0);
            }else{
                autorewindStop = 0;
            }
            updateAutorewindText(R.id.textView_autorewind_stop, autorewindStop);



            /************************************************
             *
             * バックアップ
             *
             ***********************************************/
        } else if (requestCode == 1005) {

            //リクエスト成功時のみIntentData取得
            Uri uri = data.getData();
            // Output is opened in one of two ways: content URIs through the ContentResolver,
            // anything else as a plain file path. If opening fails, os stays null and nothing is
            // written, with only a printed stack trace and no toast.
            OutputStream os = null;
            if (uri != null) {
                String path = uri.toString();
                if(path.startsWith("content://")){   // content://ならSAFで開く
                    uri = Uri.parse(path);
                    try {
                        androidx.documentfile.provider.DocumentFile root = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, uri);
                        os = this.getContentResolver().openOutputStream(root.getUri());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    File file = null;
                    try {
                        file = new File(path);
                        os = new FileOutputStream(file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    OutputStreamWriter osw = new OutputStreamWriter(os);
                    BufferedWriter bw = new BufferedWriter(osw);
                    // A PrintWriter over a buffered writer over an OutputStreamWriter using the
                    // platform default charset; closing the PrintWriter closes the whole chain and
                    // the stream.
                    PrintWriter printWriter = new PrintWriter(bw);

                    // データを書き込む。
                    String writeData = "";
                    try{
                        // When no shared settings instance exists, nothing is written and no toast
                        // appears, but the writer is still closed below.
                        AppSettings prefs = AppSettings.instance;
                        if(prefs != null) {

                            // The backup gathers a name and version header, history from
                            // exportHistory, settings JSON from exportJson, and favorites and the
                            // playlist from their fragments' loaders.
                            ExportStruct export = new ExportStruct();
                            export.name = backupName;
                            export.version = backupVersion;
                            export.history = prefs.exportHistory();
                            export.setting = prefs.exportJson();
                            export.favorites = BrowserFragment.loadFavorites(prefs);
                            export.playlist = PlaylistFragment.loadPlaylistData(prefs);

                            Gson gson = new Gson();
                            // Any exception while gathering, serializing or writing skips the
                            // saved toast and shows the failure toast instead.
                            writeData = gson.toJson(export);
                            printWriter.write(writeData);
                            // PrintWriter keeps write errors to itself; checkError flushes and reports them.
                            if (printWriter.checkError()) throw new IOException("backup not written");

                            showToast(R.string.toast_backup_saved);
                        }
                    }catch(Exception e){
                        showToast(R.string.toast_backup_save_failed);
                    }

                    // ファイルを閉じる。
                    printWriter.close();

                }
            } else {
                // A result without a URI gives the failure toast.
                showToast(R.string.toast_backup_save_failed);
            }


            /************************************************
             *
             * リストア
             *
             ***********************************************/
        } else if (requestCode == 1004) {

            //リクエスト成功時のみIntentData取得
            Uri uri = data.getData();
            // Input is opened the same two ways as export; a failure leaves is null and leads to
            // the load-failed toast.
            InputStream is = null;
            if (uri != null) {
                String path = uri.toString();
                if(path.startsWith("content://")){   // content://ならSAFで開く
                    uri = Uri.parse(path);
                    try {
                        androidx.documentfile.provider.DocumentFile root = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, uri);
                        is = this.getContentResolver().openInputStream(root.getUri());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    File file = null;
                    try {
                        file = new File(path);
                        is = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    // loaded becomes true only when parsing reached parsed = true. Any exception
                    // before that ends with the load-failed toast.
                    boolean loaded = false;
                    try {
                        // ImportDialogFragmentを表示
                        int bookCount = -1,hisCount = -1,setCount = -1,listCount = -1;
                        String readData = "";

                        try {
                            // Read to the end: a provider's stream may report less in available().
                            ByteArrayOutputStream read = new ByteArrayOutputStream();
                            final byte[] buffer = new byte[8192];
                            // The loop stops at end of stream (-1) and also on a read that returns
                            // 0 bytes.
                            for (int result; (result = is.read(buffer)) > 0; ) {
                                read.write(buffer, 0, result);
                            }
                            is.close();

                            // Decoded with the platform default charset.
                            readData = read.toString();

                            // try to parse as new ExportStruct object
                            Gson gson = new Gson();
                            // Gson maps the text onto ExportStruct through
                            // ExportStruct.objectType. Invalid JSON throws and empty text gives
                            // null, and either ends as a load failure.
                            ExportStruct backup = gson.fromJson(readData, ExportStruct.objectType);
                            boolean parsed = false;
                            if (backup != null) {
                                if(backup.version == 0){
                                    // version 0の変換は常に失敗し、読み込み失敗として扱われる
                                    gson.fromJson(readData, ExportStructV0.type);
                                    ExportStruct converted = new ExportStruct();
                                    converted.name = null;
                                    converted.version = 0;
                                    ExportHistory convertedHistory = new ExportHistory();
                                    converted.history = convertedHistory;
                                    converted.favorites = null;
                                    converted.playlist = null;
                                    converted.setting = null;
                                    convertedHistory.version = 6;
                                    convertedHistory.list = new ArrayList<>();
                                    throw new NullPointerException();
                                }else{

                                    // 判別
                                    boolean legacy = false;
                                    boolean supported = false;
                                    // A missing name throws here, is caught below and ends as a
                                    // load failure. The legacy name is accepted at any version,
                                    // the current name only at version 1 or backupVersion; the
                                    // current name at version 3 is unsupported.
                                    if(backup.name.equals(legacyAppName)){
                                        legacy = true;
                                        supported = true;
                                    }else if(backup.name.equals(backupName)
                                            && (backup.version == 1 || backup.version == backupVersion)){
                                        supported = true;
                                    }

                                    if(supported){

                                        // Without the shared settings instance the backup is not
                                        // kept and parsing counts as failed.
                                        if (AppSettings.instance != null) {
                                            pendingImport = backup;
                                            if (backup.history != null && backup.history.list != null) {
                                                hisCount = backup.history.list.size();
                                            }
                                            if (backup.favorites != null) {
                                                bookCount = backup.favorites.size();
                                            }
                                            // legacyの設定はインポート対象外
                                            if (backup.setting != null && !legacy) {
                                                // Settings in legacy backups are not counted, so
                                                // setCount stays -1 for them.
                                                setCount = 1;
                                            }
                                            // A backup without a playlist field may still carry
                                            // one as a "playlist" array inside its settings JSON,
                                            // and that array's length is used instead; a missing
                                            // or unreadable array leaves -1.
                                            if (backup.playlist != null) {
                                                listCount = backup.playlist.size();
                                            }else if (backup.setting != null) {
                                                try {
                                                    JSONObject js = new JSONObject(backup.setting);
                                                    listCount = js.getJSONArray("playlist").length();
                                                } catch (Exception ignored) {
                                                }
                                            }
                                            parsed = true;
                                        }
                                    }
                                }
                            }

                            if (!parsed) {
                                // Any path that did not set parsed, such as an unsupported name or
                                // version, becomes an exception so it ends with the failure toast.
                                throw new Exception("parse");
                            }

                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (loaded) {
                            // The four counts reach ImportDialogFragment in its arguments; the
                            // 1006 branch below reads its answer as the four *_checked extras.
                            ImportDialogFragment dialog = new ImportDialogFragment();
                            dialog.setTargetFragment(null, 1006);
                            android.os.Bundle args = new android.os.Bundle();
                            args.putInt("bookmark", bookCount);
                            args.putInt("history", hisCount);
                            args.putInt("setting", setCount);
                            args.putInt("playlist", listCount);
                            dialog.setArguments(args);
                            dialog.show(getSupportFragmentManager(), "import confirm");
                        } else {
                            showToast(R.string.toast_backup_load_failed);
                        }
                    } catch (Exception e) {
                        // This outer catch covers failures after parsing, such as showing the
                        // dialog itself.
                        e.printStackTrace();
                        showToast(R.string.toast_backup_load_failed);
                    }
                } else {
                    showToast(R.string.toast_backup_load_failed);
                }
            } else {
                showToast(R.string.toast_backup_load_failed);
            }

        }else if(requestCode == 1006){

            Bundle arguments = data.getExtras();
            // Each extra says whether to import one part. With none set, nothing is imported and
            // the activity stays open.
            boolean book = arguments.getBoolean("bookmark_checked", false);
            boolean hist = arguments.getBoolean("history_checked", false);
            boolean set = arguments.getBoolean("setting_checked", false);
            boolean list = arguments.getBoolean("playlist_checked", false);

            if (book || hist || set || list) {
                AppSettings prefs = AppSettings.instance;
                if(prefs == null){
                    return;
                }

                // The backup stored by the 1004 branch.
                ExportStruct importStruct = pendingImport;

                Context context = getApplicationContext();


                if (hist && importStruct.history != null) {

                    // Legacy is decided again from the backup name because the cue-list conversion
                    // below needs it.
                    boolean legacy = false;
                    if(importStruct.name.equals(legacyAppName)){
                        legacy = true;
                    }

                    // データベースを一旦クローズ
                    if(prefs.db != null) {
                        // The open history database file is moved aside under the fixed name
                        // radioplayer_.db in the same directory, replacing any older copy.
                        // DbHelper then opens a writable database that becomes prefs.db, so
                        // imported rows are not merged into the renamed file.
                        String dbPath = prefs.db.getPath();
                        prefs.db.close();
                        prefs.db = null;

                        // ファイルを名前変更
                        File dbFile = new File(dbPath);
                        File parent = dbFile.getParentFile();
                        File savedFile = new File(parent.getAbsolutePath() + "/radioplayer_" + ".db");
                        if (savedFile.exists()) {
                            savedFile.delete();
                        }
                        dbFile.renameTo(savedFile);

                        // データベースを再オープン
                        AppSettings.DbHelper helper = new AppSettings.DbHelper(context);
                        SQLiteDatabase db = helper.getWritableDatabase();
                        prefs.db = db;
                    }


                    // 履歴インポート
                    ExportHistory history = importStruct.history;
                    for (HistoryObject his : history.list) {

                        ContentValues values = new ContentValues();
                        values.put("path", his.path);
                        // Backup times are in seconds and the table stores milliseconds: a
                        // position of 12.5 becomes 12500, and the cast drops any remaining
                        // fraction.
                        values.put("position", (int) (his.position * 1000f));
                        values.put("duration", (int) (his.duration * 1000f));
                        values.put("modified_date", his.modified_date);
                        values.put("flags", his.flags);
                        String cuelist = his.cuelist;

                        // Legacy cue lists held seconds; appending "000" to each comma-separated
                        // number turns "5,90" into "5000,90000". A null list, or one with anything
                        // but digits and commas, becomes an empty cue list.
                        if(legacy){
                            // Legacy db was stored at sec order
                            try{
                                if(cuelist == null){
                                    throw new Exception();
                                }
                                Pattern pattern = Pattern.compile("^[0-9,]+$");
                                Matcher matcher = pattern.matcher(cuelist);
                                if(matcher.matches()){
                                    String[] slist = cuelist.split(",");
                                    for(int i = 0; i < slist.length; i++){
                                        slist[i] += "000";
                                    }
                                    cuelist = TextUtils.join(",", slist);
                                }else{
                                    throw new Exception();
                                }
                            }catch(Exception e){
                                cuelist = "";
                            }
                        }
                        values.put("cuelist", cuelist);

                        try {
                            // A row that fails with SQLException is skipped and the loop continues
                            // with the next one.
                            prefs.db.insert("postable", null, values);
                        } catch(SQLException e) {
                            // ignore
                        }
                    }
                }
                if (set && importStruct.setting != null) {
                    // The current settings are kept so that device-bound keys can be copied back
                    // after the imported object replaces them.
                    JSONObject current = prefs.json;
                    try {
                        // Unparsable settings give an empty object, so only the kept current
                        // keys below remain.
                        prefs.json = new JSONObject(importStruct.setting);
                    } catch (JSONException e) {
                        prefs.json = new JSONObject();
                    }
                    JSONObject withoutExcluded = new JSONObject();
                    // Excluded keys and "STORAGE:"/"token:" keys belong to this device.
                    java.util.function.Predicate<String> deviceKey = key -> Arrays.asList(prefs.excludedKeys).contains(key)
                            || key.startsWith("STORAGE:") || key.startsWith("token:");
                    Iterator<String> iterator = prefs.json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();

                        // Excluded keys and "STORAGE:"/"token:" keys are dropped from the imported
                        // settings; their current values are kept below.
                        if (!deviceKey.test(key)) {
                            try {
                                withoutExcluded.putOpt(key, prefs.json.get(key));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The second pass copies this device's own values for those keys. Current
                    // {"token:a":1,"theme":0} and imported {"token:a":2,"theme":1} give
                    // {"theme":1,"token:a":1}.
                    for (Iterator<String> own = current.keys(); own.hasNext(); ) {
                        String key = own.next();
                        if (deviceKey.test(key)) {
                            try {
                                withoutExcluded.putOpt(key, current.get(key));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    prefs.json = withoutExcluded;
                    prefs.dirty = true;
                }
                // Favorites are passed to BrowserFragment.saveFavorites only when chosen and
                // present in the backup.
                if (book && importStruct.favorites != null) {
                    BrowserFragment.saveFavorites(prefs, importStruct.favorites);
                }
                // Uses the same fallback as the count in the 1004 branch. Any failure, including a
                // backup that has no settings string, leaves the playlist untouched.
                if (list) {
                    // playlistが無い場合はsettingのJSONから取得
                    if (importStruct.playlist != null) {
                        PlaylistFragment.savePlaylistData(prefs, importStruct.playlist);
                    } else {
                        try {
                            JSONObject js = new JSONObject(importStruct.setting);
                            JSONArray array = js.getJSONArray("playlist");
                            ArrayList<String> plist = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                plist.add(array.getString(i));
                            }
                            PlaylistFragment.savePlaylistData(prefs, plist);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Writes everything imported above in one save.
                prefs.save();

                showToast(R.string.toast_backup_loaded);
                // A completed import always reports that a restart is needed.
                needRestart = true;
                // Finishes directly instead of through finishWithResult, because saveSettings
                // would write the screen's control values over the settings just imported.
                Intent intent = new Intent();
                intent.putExtra("NEED_RESTART", needRestart);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

    }


    // 秒数編集ダイアログ =============================================
    public int autorewindPause = 0;
    public int autorewindStop = 0;
    /**
     * Opens the seconds editor. The dialog result returns through onActivityResult under the given
     * request code.
     */
    public void showSkipEditDialog(int requestCode, int sec){
        SkipTimeDialog dialog = new SkipTimeDialog();
        dialog.setTargetFragment(null, requestCode);
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("num", sec);

        // The type is 1 when sec is a non-zero multiple of 60 and 2 otherwise: 120 gives 1, while
        // 90 and 0 give 2. This is the same test updateAutorewindText uses to show minutes.
        int unitType = 2;
        if(sec % 60 == 0 && sec != 0) unitType = 1;
        args.putInt("type", unitType);
        args.putBoolean("enable", true);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "edit skip");
    }

    // 自動巻き戻し設定動作 TextViewの更新 =============================================
    public void updateAutorewindText(int viewId,int sec){
        String sec_str;
        // 0 shows the none label, a multiple of 60 is shown in minutes, anything else in seconds:
        // 180 gives "3" plus the minute label and 45 gives "45" plus the second label.
        if(sec == 0){
            sec_str = getString(R.string.autorewind_none);
        }else if(sec % 60 == 0){
            sec_str = String.format(Locale.US, "%d%s", sec / 60, getString(R.string.setting_btn_act_min));
        }else{
            sec_str = String.format(Locale.US,"%d%s", sec, getString(R.string.setting_btn_act_sec));
        }

        ((TextView)findViewById(viewId)).setText(sec_str);
    }

    // トースト表示(表示中のトーストは消す)
    public final void showToast(final int message_id){
        // Cancelling first makes a new message replace the old one instead of waiting behind it.
        if(toast != null){
            toast.cancel();
        }
        toast = Toast.makeText(this, getResources().getString(message_id), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    // サブフラグメントを抜ける
    public final boolean popSubFragment(){
        FragmentManager manager = getSupportFragmentManager();
        // Any attached sub-settings fragment causes one back-stack entry to be popped and the
        // title to be reset. The loop returns on the first match, and false tells the caller to
        // finish instead.
        for( Fragment fragment : manager.getFragments()) {
            if(fragment instanceof OriginalSettingFragment || fragment instanceof VlcSettingFragment){
                manager.popBackStack();
                androidx.appcompat.app.ActionBar bar = getSupportActionBar();
                if (bar != null) {
                    bar.setTitle(getString(R.string.action_settings));
                }
                return true;
            }
        }
        return false;
    }

    // BackキーはdispatchKeyEventで処理する ===============================
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event){
        // Only the key-down of Back is handled here; returning true keeps it from reaching the
        // default handling. All other events go to super.
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case android.view.KeyEvent.KEYCODE_BACK:
                {
                    // 下に階層があるときは戻る
                    if(popSubFragment()) return true;

                    finishWithResult();
                    return true;
                }

            }
        }

        return super.dispatchKeyEvent(event);
    }



    // 設定の参照を解放
    @Override public void onDestroy(){
        super.onDestroy();
        // Drops this activity's reference to the shared settings instance once it is destroyed.
        prefs = null;
    }


}
