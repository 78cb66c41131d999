/*
 * Builds tab-separated text messages about player settings and playback state and hands each one
 * to a ReelUploadTask started on its own thread. sendSettings packs skip amounts, speed presets,
 * the on-air time flag and the music volume. sendState packs title, state, position, duration,
 * speed and the current volume. When the service is running and playing or paused, sendState uses
 * live values from RadioPlayerService and PlayerBase; otherwise it uses the position stored in
 * AppSettings and reports Stopped. Both methods are static, take a Context for resources and
 * system services, and read the shared AppSettings.instance.
 */
package jp.gr.java_conf.dbit.cndplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.wearable.WearableListenerService;

import app.player.ui.AppSettings;
import app.player.ui.FileEntry;
import app.player.ui.MediaTypes;
import app.player.ui.PlayerBase;
import app.player.ui.ReelUploadTask;

import java.util.ArrayList;

public class WatchService extends WearableListenerService {

    public String[] buttonIds = {"m4", "m3", "m2", "m1", "p1", "p2", "p3", "p4"};

    // 設定内容の反映
    public static void sendSettings(android.content.Context context) {
        AppSettings settings = AppSettings.instance;
        if (settings == null) {
            return;
        }

        // スキップ秒数設定群を圧縮して送信する
        {
            // One entry per skip key, in key order. A disabled key contributes "0", so every entry
            // keeps its index, as in "10,0,30".
            ArrayList<String> values = new ArrayList<>();
            for (int i = 0; i < MediaTypes.skipPrefKeys.length; i++) {
                String prefKey = MediaTypes.skipPrefKeys[i];

                if (settings.getBoolean(prefKey + "_ENABLE",
                        MediaTypes.skipDefaultEnabled[i])) {
                    int num = settings.getInt(prefKey + "_NUM",
                            MediaTypes.skipSeconds[i]);

                    // 時間の設定
                    settings.getInt(prefKey + "_TYPE",
                            MediaTypes.skipUnits[i]);

                    values.add(String.valueOf(num));
                } else {
                    values.add("0");
                }
            }

            String message = TextUtils.join(",", values);

            // 倍速設定群を圧縮して送信する
            values.clear();
            // Each speed preset is the stored string, or the resource label text as the default. A
            // disabled preset is sent as "0".
            for (int i = 0; i < ActivitySettingButton.speedPresetLabels.length; i++) {
                String defaultValue = context.getResources().getText(ActivitySettingButton.speedPresetLabels[i]).toString();
                String value = settings.getString(
                        ActivitySettingButton.speedPresetKeys[i], defaultValue);
                if (!settings.getBoolean(ActivitySettingButton.speedEnableKeys[i],
                        ActivitySettingButton.speedEnableDefaults[i])) {
                    value = "0";
                }
                values.add(value);
            }
            message += "\t" + TextUtils.join(",", values);

            String onPlayTime = settings.getBoolean("use_show_onair_time", false) ? "1" : "0";
            message += "\t" + onPlayTime;

            android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
            int volume = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
            // Current and maximum STREAM_MUSIC volume, sent as "volume,max".
            message += "\t" + volume + "," + maxVolume;

            // The type tag is prefixed last so that it leads the message.
            message = "setting" + "\t" + message;

            new Thread(new ReelUploadTask(context, message)).start();
        }
    }

    // 再生状態の送信
    public static void sendState(android.content.Context context) {
        // Dereferenced without a null check, so AppSettings.instance must be set before this is
        // called.
        AppSettings settings = AppSettings.instance;

        // 状態の取得
        String path = settings.getString("current_path", null);
        // The title is the FileEntry name of current_path, or empty when no path is stored.
        String title = path != null ?
                new FileEntry(path).getName() : "";

        int positionSec = 0;
        int durationSec = 0;

        String state = "Stopped";
        // The do/while(false) exists only so break can leave as soon as a case is decided. state
        // stays Stopped unless the live branch overwrites it.
        do {
            if (path == null) {
                state = "Stopped";
                break;
            }
            ActivityManager manager = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            boolean isRunning = false;
            // Finds RadioPlayerService among the running services by class name. A running service
            // whose playingOrPaused flag is false is treated as not running.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (RadioPlayerService.class.getName().equals(service.service.getClassName())) {
                    // RadioPlayerService.playingOrPaused is set while playing as well as while paused, so a
                    // live session reports its own state and position; else the stored one as Stopped.
                    isRunning = RadioPlayerService.playingOrPaused;
                    break;
                }
            }

            // 一時停止中は静的変数から直接取得
            if (isRunning) {
                // Negative static values leave 0 in place; non-negative ones are divided by 1000
                // before sending.
                long positionMicros = PlayerBase.positionMicros;
                if (positionMicros >= 0) {
                    positionSec = (int) (positionMicros / 1000);
                }
                long durationMicros = PlayerBase.durationMicros;
                if (durationMicros >= 0) {
                    durationSec = (int) (durationMicros / 1000);
                }
                state = RadioPlayerService.playerState.toString();
                break;
            }

            int[] positions = new int[2];
            // Fills positions[0] and positions[1] with the stored position and duration for this
            // path.
            settings.getPositionAndDuration(path, positions);
            positionSec = positions[0];
            durationSec = positions[1];

            state = "Stopped";
        } while(false);

        android.media.AudioManager am = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);

        // 送信内容の作成
        String message = "state";
        message += "\t" + title;
        message += "\t" + state;
        message += "\t" + positionSec;  // 絶対秒
        message += "\t" + durationSec;  // 絶対秒
        message += "\t" + settings.getString("speed", "1.00");
        message += "\t" + volume;

        new Thread(new ReelUploadTask(context, message)).start();
    }
}
