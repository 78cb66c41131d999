package app.player.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

/**
 * The "api" engine: plays through android.media.MediaPlayer with the platform audio effects
 * (Equalizer, Virtualizer, BassBoost, PresetReverb). As in VlcPlayer, `time` holds the current
 * playback time and `length` the media length, both in ms; the static positionMicros and
 * durationMicros hold them times 1000. With use_silent_search on, a local file is decoded in the
 * background to find its silent stretches, and playback jumps over them.
 */
public class AudioPlayer extends PlayerBase {
    /** PresetReverb presets in the order of PresetReverb.PRESET_NONE .. PRESET_PLATE. */
    public static final String[] REVERB_PRESETS = {
            "None", "Small room", "Medium room", "Large room", "Medium hall", "Large hall", "Plate"};

    public MediaPlayer mediaPlayer = null;
    public boolean prepared = false;
    /** Set by pauseForSeek: the next completed seek resumes playback. */
    public boolean waitingSeek = false;
    /** Position (ms) to seek to once the media is prepared. */
    public long startPosition = 0;
    public float rate = 1.0f;
    /** While auto-skip runs the rate is forced to 4.0 and requests are kept in savedRate. */
    public boolean rateOverridden = false;
    public float savedRate = 1.0f;
    public float leftVolume = 1.0f;
    public float rightVolume = 1.0f;
    public Equalizer equalizer = null;
    public Virtualizer virtualizer = null;
    public BassBoost bassBoost = null;
    public PresetReverb presetReverb = null;
    public StreamDataSource streamSource = null;
    public SilenceScan silenceScan = null;
    /** Set while the seek over a silent stretch runs. */
    public boolean skippingSilence = false;

    /** Reports the position once a second while playing (message 300). */
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !prepared || !mediaPlayer.isPlaying())
                return;
            updateTime();
            scheduleMessage(300, (int) time, (int) length, 0L);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Checks the position ten times a second while playing: inside a silent stretch that the scan
     * found, it reports an automatic skip (message 301) and seeks to the stretch's end.
     */
    public final Runnable silenceWatch = new Runnable() {
        @Override
        public void run() {
            if (silenceScan == null || !isPlaying())
                return;
            long end = silenceScan.endOfSilence(mediaPlayer.getCurrentPosition());
            if (end > 0 && !skippingSilence && !waitingSeek) {
                skippingSilence = true;
                scheduleMessage(301, (int) end, 1, 0L);
                seekTo(end);
            }
            handler.postDelayed(this, 100);
        }
    };

    public AudioPlayer() {
    }

    /**
     * Stores the band levels of the given platform preset as the comma-joined level list (dB),
     * for use when no player is running.
     */
    public static void applyEqualizerPreset(int preset) {
        Equalizer eq = openEqualizer(0);
        if (eq == null)
            return;
        try {
            if (preset >= 0 && preset < eq.getNumberOfPresets()) {
                eq.usePreset((short) preset);
                AppSettings.instance.putString("EFFECT_EQ_VALUE_LIST", levelList(eq));
                AppSettings.instance.save();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            eq.release();
        }
    }

    /** An equalizer on the given session, or on a new session when 0; null if unavailable. */
    public static Equalizer openEqualizer(int sessionId) {
        try {
            if (sessionId == 0 && Build.VERSION.SDK_INT >= 21) {
                AudioManager am = (AudioManager) AppSettings.appContext.getSystemService(Context.AUDIO_SERVICE);
                sessionId = am.generateAudioSessionId();
            }
            return new Equalizer(0, sessionId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Band levels of eq in whole dB, comma-joined. */
    public static String levelList(Equalizer eq) {
        StringBuilder sb = new StringBuilder();
        for (short band = 0; band < eq.getNumberOfBands(); band++) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(eq.getBandLevel(band) / 100);
        }
        return sb.toString();
    }

    @Override
    public boolean prepareFile(String path) throws IOException {
        return prepareAt(path, null, 0L, null);
    }

    @Override
    public boolean prepareUri(String path, Uri uri) throws IOException {
        return prepareAt(path, uri, 0L, null);
    }

    @Override
    public boolean prepareAt(String path, Uri uri, long size, StreamFrameCache framesCache) throws IOException {
        releaseMediaPlayer();
        this.path = path;
        final AppSettings settings = AppSettings.instance;
        boolean opened;
        try {
            MediaPlayer mp = new MediaPlayer();
            mediaPlayer = mp;
            if (Build.VERSION.SDK_INT >= 21) {
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            } else {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            // ADTS streams are read from the frame cache that StreamDownloadTask fills; other
            // remote files stream from their URL with the request headers.
            String scheme = uri == null ? null : uri.getScheme();
            boolean remote = framesCache != null || (scheme != null && scheme.startsWith("http"));
            if (framesCache != null && Build.VERSION.SDK_INT >= 23) {
                streamSource = new StreamDataSource(framesCache, size);
                mp.setDataSource(streamSource);
            } else if (uri != null) {
                mp.setDataSource(AppSettings.appContext, uri, remote ? RadioPlayerService.requestHeaders : null);
            } else if (FileEntry.isContentUri(path)) {
                mp.setDataSource(AppSettings.appContext, Uri.parse(path));
            } else {
                mp.setDataSource(path);
            }
            if (AppSettings.surfaceReady && AppSettings.surface != null)
                mp.setSurface(AppSettings.surface);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    mediaPrepared(player);
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    mediaCompleted();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    prepared = false;
                    handler.removeCallbacks(ticker);
                    scheduleMessage(100, 1, 0, 1L);
                    return true;
                }
            });
            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer player) {
                    // After a silence skip the state goes back to Playing, or stays an auto skip
                    // while the fast-forward runs.
                    if (skippingSilence) {
                        skippingSilence = false;
                        if (isPlaying())
                            scheduleMessage(301, (int) time, rateOverridden ? 1 : 0, 0L);
                    }
                    if (waitingSeek) {
                        waitingSeek = false;
                        startPlayback();
                    }
                }
            });
            createEffects(mp.getAudioSessionId());
            mp.prepareAsync();
            opened = true;
            // Remote files are not scanned, as that would download them twice.
            if (!remote && settings.getBoolean("use_silent_search", true)) {
                silenceScan = new SilenceScan(path, uri, settings.getFloat("silent_threshold", 1.0f),
                        settings.getFloat("silent_duration", 1.2f));
                silenceScan.start();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            opened = false;
        }
        if (!opened) {
            releaseMediaPlayer();
            scheduleMessage(100, 0, 0, 0L);
            return false;
        }
        // A path without a stored row starts from 0; otherwise from the stored position.
        int[] stored = new int[2];
        int storedPosition = settings.getPositionAndDuration(path, stored);
        if (storedPosition < 0) {
            settings.insertIfAbsent(path, 0);
            storedPosition = 0;
        }
        length = Math.max(stored[1], 0);
        durationMicros = length * 1000L;
        startPosition = storedPosition;
        time = storedPosition;
        positionMicros = time * 1000L;
        currentPath = path;
        settings.putString("current_path", path);
        settings.save();
        return true;
    }

    public void mediaPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer)
            return;
        prepared = true;
        int length = mp.getDuration();
        if (length > 0 && length != this.length) {
            this.length = length;
            durationMicros = length * 1000L;
            AppSettings.instance.setPositionAndDuration(path, (int) time, length);
            AppSettings.instance.putInt("current_duration", length);
        }
        if (startPosition > 0 && (this.length <= 0 || startPosition < this.length))
            mp.seekTo((int) startPosition);
        startPosition = 0;
        applyStoredEffects();
        setVolume(leftVolume, rightVolume);
        rateOverridden = false;
        setSpeed(AppSettings.instance.getFloat("speed", 1.0f));
        onPrepared();
    }

    public void mediaCompleted() {
        handler.removeCallbacks(ticker);
        // The stored position goes back to 0 so the next open starts from the beginning.
        AppSettings.instance.setPositionAndDuration(path, 0, (int) length);
        time = 0;
        positionMicros = 0;
        postCommand(2, 100L);
    }

    /** Reads the current time from the player into time and positionMicros. */
    public void updateTime() {
        if (mediaPlayer != null && prepared) {
            time = mediaPlayer.getCurrentPosition();
            positionMicros = time * 1000L;
        }
    }

    public void savePosition() {
        if (path != null)
            AppSettings.instance.setPositionAndDuration(path, (int) time, (int) length);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void startPlayback() {
        if (mediaPlayer == null || !prepared)
            return;
        setWakeLock(true);
        waitingSeek = false;
        mediaPlayer.start();
        applyRate();
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        handler.removeCallbacks(silenceWatch);
        handler.post(silenceWatch);
    }

    @Override
    public void pausePlayback() {
        setWakeLock(false);
        handler.removeCallbacks(ticker);
        if (isPlaying()) {
            mediaPlayer.pause();
            updateTime();
            savePosition();
        }
    }

    @Override
    public void stopPlayback() {
        setWakeLock(false);
        handler.removeCallbacks(ticker);
        if (mediaPlayer != null && prepared) {
            updateTime();
            savePosition();
            mediaPlayer.stop();
            prepared = false;
        }
    }

    @Override
    public void release() {
        super.release();
        releaseMediaPlayer();
    }

    public void releaseMediaPlayer() {
        if (handler != null) {
            handler.removeCallbacks(ticker);
            handler.removeCallbacks(silenceWatch);
        }
        if (silenceScan != null) {
            silenceScan.stopped = true;
            silenceScan = null;
        }
        skippingSilence = false;
        releaseEffects();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (streamSource != null) {
            streamSource.close();
            streamSource = null;
        }
        prepared = false;
        waitingSeek = false;
    }

    @Override
    public void seekTo(long positionMillis) {
        if (positionMillis < 0)
            positionMillis = 0;
        time = positionMillis;
        PlayerBase.positionMicros = positionMillis * 1000L;
        if (mediaPlayer == null || !prepared) {
            startPosition = positionMillis;
            return;
        }
        mediaPlayer.seekTo((int) positionMillis);
    }

    @Override
    public void skip(int seconds) {
        updateTime();
        long target = time + seconds * 1000L;
        if (length > 0 && target > length - 1)
            target = length - 1;
        seekTo(target);
    }

    @Override
    public void pauseForSeek() {
        if (isPlaying()) {
            waitingSeek = true;
            mediaPlayer.pause();
            handler.removeCallbacks(ticker);
        }
    }

    @Override
    public void setSpeed(float rate) {
        // Clamped to 0.25-4.0 as in VlcPlayer.
        rate = Math.max(0.25f, Math.min(4.0f, rate));
        if (rateOverridden) {
            savedRate = rate;
            return;
        }
        this.rate = rate;
        applyRate();
    }

    /** Applies the rate to a playing player (setting it on a paused one would start it). */
    public void applyRate() {
        if (Build.VERSION.SDK_INT >= 23 && isPlaying()) {
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                mediaPlayer.setPlaybackParams(params.setSpeed(rate));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startAutoSkip() {
        if (isPlaying()) {
            savedRate = rate;
            rate = 4.0f;
            applyRate();
            rateOverridden = true;
        }
    }

    @Override
    public void stopAutoSkip() {
        // A silence skip also reports an auto skip, without overriding the rate.
        if (!rateOverridden)
            return;
        rateOverridden = false;
        setSpeed(savedRate);
    }

    /**
     * With use_monauralization on, only the channel chosen by mono_output_channel (1 left, 2 right)
     * sounds; 0 keeps both.
     */
    @Override
    public void setVolume(float leftGain, float rightGain) {
        leftVolume = leftGain;
        rightVolume = rightGain;
        if (mediaPlayer == null)
            return;
        AppSettings settings = AppSettings.instance;
        if (settings.getBoolean("use_monauralization", false)) {
            int channel = settings.getInt("mono_output_channel", 0);
            if (channel == 1)
                rightGain = 0f;
            else if (channel == 2)
                leftGain = 0f;
        }
        mediaPlayer.setVolume(leftGain, rightGain);
    }

    @Override
    public boolean hasVideo() {
        return mediaPlayer != null && prepared && mediaPlayer.getVideoWidth() > 0
                && AppSettings.instance.getBoolean("use_video_decorder", true);
    }

    @Override
    public void refreshVideoView() {
        if (mediaPlayer != null && AppSettings.surfaceReady)
            mediaPlayer.setSurface(AppSettings.surface);
    }

    @Override
    public int getTime() {
        if (isPlaying())
            updateTime();
        return (int) time;
    }

    @Override
    public int getLength() {
        return path == null ? 0 : (int) length;
    }

    // ---- effects ----

    @Override
    public boolean supportsVirtualizer() {
        return true;
    }

    @Override
    public boolean supportsBassBoost() {
        return true;
    }

    @Override
    public boolean supportsPresetReverb() {
        return true;
    }

    public void createEffects(int sessionId) {
        equalizer = openEqualizer(sessionId);
        try {
            virtualizer = new Virtualizer(0, sessionId);
        } catch (RuntimeException e) {
            virtualizer = null;
        }
        try {
            bassBoost = new BassBoost(0, sessionId);
        } catch (RuntimeException e) {
            bassBoost = null;
        }
        // PresetReverb is an auxiliary effect on the output mix; the player feeds it by send level.
        try {
            presetReverb = new PresetReverb(0, 0);
            mediaPlayer.attachAuxEffect(presetReverb.getId());
            mediaPlayer.setAuxEffectSendLevel(1.0f);
        } catch (RuntimeException e) {
            presetReverb = null;
        }
    }

    public void releaseEffects() {
        if (equalizer != null)
            equalizer.release();
        if (virtualizer != null)
            virtualizer.release();
        if (bassBoost != null)
            bassBoost.release();
        if (presetReverb != null)
            presetReverb.release();
        equalizer = null;
        virtualizer = null;
        bassBoost = null;
        presetReverb = null;
    }

    public void applyStoredEffects() {
        AppSettings settings = AppSettings.instance;
        String preset = settings.getString("EFFECT_EQ_PRESET", "");
        int index = equalizer == null || preset.isEmpty() ? -1 : eqPresetIndex(equalizer, preset);
        if (index >= 0)
            usePreset(index);
        else
            applyEqualizerLevels();
        setEqualizerEnabled(settings.getBoolean("EFFECT_EQ_ENABLE", false));
        applyVirtualizerLevel();
        setVirtualizerEnabled(settings.getBoolean("EFFECT_VT_ENABLE", false));
        applyBassBoostLevel();
        setBassBoostEnabled(settings.getBoolean("EFFECT_BB_ENABLE", false));
        String reverb = settings.getString("EFFECT_PR_PRESET", REVERB_PRESETS[0]);
        for (int i = 0; i < REVERB_PRESETS.length; i++) {
            if (REVERB_PRESETS[i].equals(reverb))
                setReverbPreset(i);
        }
        setReverbEnabled(settings.getBoolean("EFFECT_PR_ENABLE", false));
    }

    public static int eqPresetIndex(Equalizer eq, String name) {
        for (short i = 0; i < eq.getNumberOfPresets(); i++) {
            if (eq.getPresetName(i).equals(name))
                return i;
        }
        return -1;
    }

    /** Applies a platform preset and stores its band levels as the level list. */
    public void usePreset(int preset) {
        if (equalizer == null || preset < 0 || preset >= equalizer.getNumberOfPresets())
            return;
        try {
            equalizer.usePreset((short) preset);
            AppSettings.instance.putString("EFFECT_EQ_VALUE_LIST", levelList(equalizer));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setEqualizerEnabled(boolean enabled) {
        if (equalizer != null)
            equalizer.setEnabled(enabled);
    }

    @Override
    public void setEqualizerPreset(int preset) {
        if (equalizer == null) {
            applyEqualizerPreset(preset);
        } else {
            usePreset(preset);
            AppSettings.instance.save();
        }
        // The screens are told, so the equalizer tab redraws its bands.
        postCommand(101, 0L);
    }

    /** Applies the stored level list (whole dB per band) when it has one value per band. */
    @Override
    public void applyEqualizerLevels() {
        if (equalizer == null)
            return;
        String list = AppSettings.instance.getString("EFFECT_EQ_VALUE_LIST", "");
        String[] levels = list.split(",");
        if (list.isEmpty() || levels.length != equalizer.getNumberOfBands())
            return;
        try {
            short[] range = equalizer.getBandLevelRange();
            for (short band = 0; band < levels.length; band++) {
                int level = Integer.parseInt(levels[band].trim()) * 100;
                level = Math.max(range[0], Math.min(range[1], level));
                equalizer.setBandLevel(band, (short) level);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVirtualizerEnabled(boolean enabled) {
        if (virtualizer != null)
            virtualizer.setEnabled(enabled);
    }

    /** EFFECT_VT_VALUE 0..10 maps to strength 0..1000. */
    @Override
    public void applyVirtualizerLevel() {
        if (virtualizer != null && virtualizer.getStrengthSupported()) {
            int value = AppSettings.instance.getInt("EFFECT_VT_VALUE", 0);
            virtualizer.setStrength((short) (Math.max(0, Math.min(10, value)) * 100));
        }
    }

    @Override
    public void setBassBoostEnabled(boolean enabled) {
        if (bassBoost != null)
            bassBoost.setEnabled(enabled);
    }

    /** EFFECT_BB_VALUE 0..10 maps to strength 0..1000. */
    @Override
    public void applyBassBoostLevel() {
        if (bassBoost != null && bassBoost.getStrengthSupported()) {
            int value = AppSettings.instance.getInt("EFFECT_BB_VALUE", 0);
            bassBoost.setStrength((short) (Math.max(0, Math.min(10, value)) * 100));
        }
    }

    @Override
    public void setReverbEnabled(boolean enabled) {
        if (presetReverb != null)
            presetReverb.setEnabled(enabled);
    }

    /** preset is an index into REVERB_PRESETS (the spinner filled from EFFECT_PR_PRESET_LIST). */
    @Override
    public void setReverbPreset(int preset) {
        if (presetReverb != null && preset >= 0 && preset < REVERB_PRESETS.length)
            presetReverb.setPreset((short) preset);
    }

    /**
     * Publishes the equalizer presets, band labels, range and levels, and the reverb presets. The
     * level list follows the stored preset: a named preset gives its levels, a custom list of the
     * right length is kept, anything else becomes flat.
     */
    @Override
    public void saveEffectSettings() {
        AppSettings settings = AppSettings.instance;
        settings.putString("EFFECT_PR_PRESET_LIST", android.text.TextUtils.join(",", REVERB_PRESETS));
        Equalizer eq = openEqualizer(0);
        if (eq == null) {
            settings.save();
            return;
        }
        try {
            StringBuilder names = new StringBuilder();
            for (short i = 0; i < eq.getNumberOfPresets(); i++) {
                if (names.length() > 0)
                    names.append(",");
                names.append(eq.getPresetName(i));
            }
            settings.putString("EFFECT_EQ_PRESET_LIST", names.toString());
            short bands = eq.getNumberOfBands();
            StringBuilder freqs = new StringBuilder();
            for (short band = 0; band < bands; band++) {
                float hz = eq.getCenterFreq(band) / 1000.0f;
                if (freqs.length() > 0)
                    freqs.append(",");
                if (hz < 1000.0f)
                    freqs.append((int) hz).append("Hz");
                else
                    freqs.append(String.format(Locale.US, "%.1fkHz", hz / 1000.0f));
            }
            settings.putString("EFFECT_EQ_FREQ_LIST", freqs.toString());
            short[] range = eq.getBandLevelRange();
            settings.putInt("EFFECT_EQ_RANGE", Math.max(Math.abs(range[0]), Math.abs(range[1])) / 100);
            String preset = settings.getString("EFFECT_EQ_PRESET", null);
            String levels = settings.getString("EFFECT_EQ_VALUE_LIST", "");
            int index = preset == null ? -1 : eqPresetIndex(eq, preset);
            if (index >= 0) {
                eq.usePreset((short) index);
                settings.putString("EFFECT_EQ_VALUE_LIST", levelList(eq));
            } else if (preset == null || !preset.isEmpty() || levels.isEmpty() || levels.split(",").length != bands) {
                for (short band = 0; band < bands; band++)
                    eq.setBandLevel(band, (short) 0);
                settings.putString("EFFECT_EQ_VALUE_LIST", levelList(eq));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            eq.release();
        }
        settings.save();
    }

    /**
     * Decodes the audio track and records its silent stretches as {start, end} in ms: runs of frames
     * whose samples all stay within threshold percent of full scale, lasting at least seconds.
     */
    public static class SilenceScan extends Thread {
        public final String path;
        public final Uri uri;
        public final float threshold;
        public final float seconds;
        public final List<long[]> ranges = new ArrayList<>();
        public volatile boolean stopped = false;

        public SilenceScan(String path, Uri uri, float threshold, float seconds) {
            this.path = path;
            this.uri = uri;
            this.threshold = threshold;
            this.seconds = seconds;
        }

        /** The end of the silent stretch that holds ms, or 0 when none does or less than 0.1 s is left. */
        public long endOfSilence(long ms) {
            synchronized (ranges) {
                for (long[] range : ranges) {
                    if (range[0] <= ms && ms + 100 < range[1])
                        return range[1];
                }
            }
            return 0;
        }

        @Override
        public void run() {
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec codec = null;
            try {
                if (uri != null)
                    extractor.setDataSource(AppSettings.appContext, uri, null);
                else if (FileEntry.isContentUri(path))
                    extractor.setDataSource(AppSettings.appContext, Uri.parse(path), null);
                else
                    extractor.setDataSource(path);
                MediaFormat format = null;
                for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
                    MediaFormat track = extractor.getTrackFormat(i);
                    String mime = track.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        format = track;
                        extractor.selectTrack(i);
                    }
                }
                if (format == null)
                    return;
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                int limit = (int) (32767 * threshold / 100);
                long frame = 0;
                long quietFrom = 0;
                boolean inputDone = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!stopped) {
                    if (!inputDone) {
                        int in = codec.dequeueInputBuffer(10000);
                        if (in >= 0) {
                            int n = extractor.readSampleData(codec.getInputBuffer(in), 0);
                            inputDone = n < 0;
                            codec.queueInputBuffer(in, 0, Math.max(n, 0), extractor.getSampleTime(),
                                    inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                            extractor.advance();
                        }
                    }
                    int out = codec.dequeueOutputBuffer(info, 10000);
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat output = codec.getOutputFormat();
                        rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                    if (out < 0)
                        continue;
                    ByteBuffer data = codec.getOutputBuffer(out);
                    data.limit(info.offset + info.size);
                    data.position(info.offset);
                    ShortBuffer pcm = data.order(ByteOrder.nativeOrder()).asShortBuffer();
                    for (int i = 0; i + channels <= pcm.limit(); i += channels, frame++) {
                        boolean quiet = true;
                        for (int c = 0; c < channels; c++)
                            quiet &= Math.abs(pcm.get(i + c)) <= limit;
                        if (!quiet) {
                            addRange(quietFrom, frame, rate);
                            quietFrom = frame + 1;
                        }
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        addRange(quietFrom, frame, rate);
                        break;
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                if (codec != null)
                    codec.release();
                extractor.release();
            }
        }

        /** Records frames from..to as a silent stretch when it lasts long enough. */
        public void addRange(long from, long to, int rate) {
            if (to - from >= seconds * rate) {
                synchronized (ranges) {
                    ranges.add(new long[] {from * 1000 / rate, to * 1000 / rate});
                }
            }
        }
    }

    /**
     * Serves an ADTS stream to MediaPlayer from the frame cache. A read of a range that is not
     * cached yet moves the cache's read head there (so the download fetches it) and waits for it.
     */
    public static class StreamDataSource extends MediaDataSource {
        public final StreamFrameCache cache;
        public final long length;
        public long expected = -1;
        public volatile boolean closed = false;

        public StreamDataSource(StreamFrameCache cache, long length) {
            this.cache = cache;
            this.length = length;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            if (size <= 0)
                return 0;
            if (length > 0 && position >= length)
                return -1;
            long deadline = SystemClock.uptimeMillis() + 30000;
            while (!closed) {
                synchronized (cache.lock) {
                    if (position != expected) {
                        cache.seek((int) position);
                        expected = position;
                    }
                    for (AacFrameBuffer frame : cache.frames) {
                        if (position >= frame.startPosition && position < frame.startPosition + frame.size) {
                            int n = (int) Math.min(size, frame.startPosition + frame.size - position);
                            System.arraycopy(frame.buffer, (int) (position - frame.startPosition), buffer, offset, n);
                            cache.advance((int) position);
                            expected = position + n;
                            return n;
                        }
                    }
                }
                if (SystemClock.uptimeMillis() > deadline)
                    break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return -1;
        }

        @Override
        public long getSize() {
            return length > 0 ? length : -1;
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
