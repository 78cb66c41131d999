/*
 * Plays media through LibVLC, storing positions and lengths in AppSettings. The outer class serves
 * PlayerBase commands, and SessionState holds the native objects for one open and receives the
 * player's events. prepareAt releases the previous session and builds LibVLC with options. It
 * opens a Media from a content descriptor, a Uri or a file, creates the MediaPlayer, attaches the
 * surface, restores the equalizer and speed, and calls play(). Because of --start-paused, the
 * first Paused or Playing event with seekPending seeks to the stored position and calls
 * onPrepared. Equalizer data moves through comma-separated strings under the EFFECT_EQ_* keys.
 */
package app.player.ui;

import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceView;


import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Player backed by LibVLC. SessionState owns the native player, media and LibVLC objects for one
 * opened item.
 */
public class VlcPlayer extends PlayerBase {
    /**
     * Replaced with a fresh instance on every prepareAt, so state never carries from one open to
     * the next.
     */
    public SessionState session;
    /**
     * Name of the last lifecycle event ("Opening", "Playing", "Paused", "Stopped", "EndReached",
     * "Error"), empty before any event. The Buffering case compares against "Playing".
     */
    public String playState;

    public VlcPlayer() {
        this.session = new SessionState();
        this.playState = "";
    }

    /**
     * Writes the preset's band amplitudes to EFFECT_EQ_VALUE_LIST, each cast to int and joined by
     * commas. Example: amplitudes 3.2 and -1.7 give "3,-1", because the cast truncates toward
     * zero. A LibVLC instance is created before the Equalizer calls and released after the
     * settings write.
     */
    public static void saveEqualizerPreset(final int presetIndex) {
        final LibVLC libVLC = new LibVLC(AppSettings.appContext, null);
        final AppSettings instance = AppSettings.instance;
        final MediaPlayer.Equalizer fromPreset = MediaPlayer.Equalizer.createFromPreset(presetIndex);
        Object value = "";
        for (int i = 0; i < MediaPlayer.Equalizer.getBandCount(); ++i) {
            final float ampAt = fromPreset.getAmp(i);
            // A comma is added only once the string holds an entry, so the list has no leading or
            // trailing separator.
            if (!((String) value).isEmpty()) {
                value = (String)value + ",";
            }
            final StringBuilder builder = new StringBuilder((String)value);
            builder.append(String.valueOf((int)ampAt));
            value = builder.toString();
        }
        instance.putString("EFFECT_EQ_VALUE_LIST", (String)value);
        libVLC.release();
    }

    /**
     * After the base release, releasePlayer frees the player, media and descriptor, then the
     * LibVLC instance goes. Nulling vlc makes a second call skip the native release.
     */
    @Override
    public void release() {
        super.release();
        final SessionState session = this.session;
        session.releasePlayer();
        final LibVLC vlc = session.vlc;
        if (vlc != null) {
            vlc.release();
            session.vlc = null;
        }
    }

    @Override
    public void stopPlayback() {
        // The wake lock is dropped even when no path is set.
        this.setWakeLock(false);
        if (this.hasPath()) {
            int playingTime;
            // The time is captured before stop(). If the player was playing, the second save below
            // writes it last, so it overrides the save made right after stopping. When not
            // playing, playingTime is -1 and only the first save can run.
            if (this.session.isPlaying()) {
                playingTime = (int)this.time;
            }
            else {
                playingTime = -1;
            }
            final SessionState session = this.session;
            final MediaPlayer player = session.player;
            if (player != null) {
                player.stop();
                session.paused = false;
                AppSettings.instance.setPositionAndDuration(this.path, (int)this.time, (int)this.length);
            }
            if (playingTime >= 0) {
                AppSettings.instance.setPositionAndDuration(this.path, playingTime, (int)this.length);
            }
        }
    }

    @Override
    public void seekTo(final long time) {
        // Does nothing when no player exists, because SessionState.seekTo returns early.
        this.session.seekTo(time);
    }

    /**
     * Acts only while playing. waitingSeek makes the next SessionState.seekTo set ended, and once
     * buffering reaches 100% the Buffering case calls play() again.
     */
    @Override
    public void pauseForSeek() {
        final SessionState session = this.session;
        if (session.player != null && session.player.isPlaying()) {
            session.waitingSeek = true;
            session.player.pause();
        }
    }

    @Override
    public void setVolume(final float volume, final float rightVolume) {
        final MediaPlayer player = this.session.player;
        if (player != null) {
            // LibVLC takes an integer percentage, so 0.8 becomes 80. Only the first argument is
            // used.
            player.setVolume((int)(volume * 100.0f));
        }
    }

    @Override
    public void setSpeed(final float rate) {
        this.session.setRate(rate);
    }

    /**
     * Stores the current rate rounded to two decimals (1.234 becomes 1.23), then switches to 4x.
     * rateOverridden must be set after setRate(4.0f). Set earlier, setRate would only record 4.0
     * into savedRate and overwrite the rate to restore. Nothing happens when not playing.
     */
    @Override
    public void startAutoSkip() {
        final SessionState session = this.session;
        if (session.isPlaying()) {
            final MediaPlayer player = session.player;
            session.savedRate = ((player != null) ? (Math.round(player.getRate() * 100.0f) / 100.0f) : 0.0f);
            session.setRate(4.0f);
            session.rateOverridden = true;
        }
    }

    @Override
    public void stopAutoSkip() {
        final SessionState session = this.session;
        // The flag is cleared before setRate so the restored rate reaches the player instead of
        // only being recorded.
        session.rateOverridden = false;
        session.setRate(session.savedRate);
    }

    @Override
    public void skip(final int seconds) {
        final SessionState session = this.session;
        final MediaPlayer player = session.player;
        if (player == null) {
            return;
        }
        long target;
        // Works from the player's own time. A negative result clamps to 0, for example time 3000
        // with skip(-10) gives -7000, so 0.
        if ((target = player.getTime() + seconds * 1000) < 0L) {
            target = 0L;
        }
        session.player.setTime(target);
        // The time event comes later; the cached time follows now, so a pause saves the rewound position.
        this.time = target;
    }

    @Override
    public void startPlayback() {
        // The surface is refreshed before play() so video renders into the current view.
        this.setWakeLock(true);
        final SessionState session = this.session;
        session.paused = false;
        if (session.player != null) {
            session.updateVideoView();
            session.player.play();
        }
    }

    @Override
    public void refreshVideoView() {
        if (!this.hasPath()) {
            return;
        }
        final SessionState session = this.session;
        // Runs only for a playing player or one paused through pausePlayback or the initial
        // prepare. After stopPlayback, paused is false and no update happens.
        if (!session.isPlaying() && !session.paused) {
            return;
        }
        session.updateVideoView();
    }

    @Override
    public boolean prepareAt(final String path, final Uri uri, final long size, final StreamFrameCache framesCache) {
        // The previous open is stopped (saving its position) and released before the fresh session replaces it.
        this.release();
        this.setWakeLock(true);
        final AppSettings instance = AppSettings.instance;
        MediaPlayer.Equalizer equalizer = null;
        this.session = new SessionState();
        // The stored volume is a percentage, so 100 becomes 1.0 and later 100 again in setVolume.
        final float volume = instance.getInt("app_volume", 100) / 100.0f;
        final SessionState session = this.session;
        session.releasePlayer();
        this.path = path;
        // The session was just created, so this branch builds a new LibVLC for every open.
        if (session.vlc == null) {
            final AppSettings settings = AppSettings.instance;
            final ArrayList<String> list = new ArrayList<String>();
            list.add("--audio-time-stretch");
            // With --start-paused, the play() call below ends in a pause, which the Paused case
            // uses to run the initial seek and onPrepared.
            list.add("--start-paused");
            if (!settings.getBoolean("use_video_decorder", true)) {
                list.add("--no-video");
            }
            // Raw audio has no container header, so the demuxer and a 44100 Hz sample rate are
            // given explicitly.
            if (MediaTypes.getMediaType(this.path) == MediaTypes.MediaType.RAWAUDIO) {
                list.add("--demux");
                list.add("rawaud");
                list.add("--rawaud-samplerate");
                list.add("44100");
            }
            session.vlc = new LibVLC(AppSettings.appContext, list);
        }
        // lastSecond -1 makes the first TimeChanged always post message 300, even at second 0.
        // seekPending routes the first Paused or Playing event into the initial seek.
        session.lastSecond = -1;
        session.seekPending = true;
        session.waitingSeek = false;
        session.ended = false;

        boolean mediaCreated;
        try {
            // Source order: a content path opens a descriptor through its FileEntry Uri, an
            // explicit uri opens a descriptor, a cloud path wraps uri, and anything else is a
            // local file. The descriptor is kept in the session so releasePlayer closes it. Any
            // exception leaves mediaCreated false.
            if (FileEntry.isContentUri(path)) {
                final FileEntry fileEntry = new FileEntry(path);
                final ParcelFileDescriptor descriptor = AppSettings.appContext.getContentResolver().openFileDescriptor(fileEntry.getUri(), "r");
                session.descriptor = descriptor;
                session.media = new Media(session.vlc, descriptor.getFileDescriptor());
            } else {
                if (size == 0L) {
                    new File(path).length();
                }
                if (uri != null) {
                    final ParcelFileDescriptor descriptor = AppSettings.appContext.getContentResolver().openFileDescriptor(uri, "r");
                    session.descriptor = descriptor;
                    session.media = new Media(session.vlc, descriptor.getFileDescriptor());
                } else if (FileEntry.isCloudUri(path)) {
                    session.media = new Media(session.vlc, uri);
                } else {
                    session.media = new Media(session.vlc, Uri.fromFile(new File(path)));
                }
            }
            // Hardware decoding is on when vlc_hardware is 1, which is also the default.
            session.media.setHWDecoderEnabled(AppSettings.instance.getInt("vlc_hardware", 1) == 1, false);
            mediaCreated = true;
        } catch (Exception ex) {
            mediaCreated = false;
        }
        boolean opened = mediaCreated;
        if (mediaCreated) {
            try {
                session.player = new MediaPlayer(session.vlc);
                session.player.setMedia(session.media);
                session.player.getVLCVout();
                // The session receives all player events from here on, so it must be set before
                // play().
                session.player.setEventListener(session);
                // The surface is attached only when it is ready. Otherwise startPlayback's
                // updateVideoView attaches it later. videoView records the attached view so
                // updateVideoView can tell a resize from a reattach.
                if (AppSettings.surfaceReady && AppSettings.surfaceView != null) {
                    final IVLCVout vlcVout = session.player.getVLCVout();
                    vlcVout.setVideoView(AppSettings.surfaceView);
                    final Rect rect = new Rect();
                    AppSettings.surfaceView.getDrawingRect(rect);
                    vlcVout.setWindowSize(rect.width(), rect.height());
                    vlcVout.attachViews();
                    session.videoView = AppSettings.surfaceView;
                    AppSettings.playing = false;
                }
                final AppSettings settings = AppSettings.instance;
                // A named preset is looked up by name, and a flat equalizer from create() is used
                // if no name matches. applyEqualizer then writes its amplitudes to
                // EFFECT_EQ_VALUE_LIST. With no name, loadEqualizer reads the stored amplitudes
                // instead.
                final String presetName = settings.getString("EFFECT_EQ_PRESET", "");
                if (!presetName.isEmpty()) {
                    final int presetCount = MediaPlayer.Equalizer.getPresetCount();
                    for (int preset = 0; preset < presetCount; preset++) {
                        if (MediaPlayer.Equalizer.getPresetName(preset).equals(presetName)) {
                            session.equalizer = MediaPlayer.Equalizer.createFromPreset(preset);
                            session.player.setEqualizer(session.equalizer);
                            break;
                        }
                    }
                    if (session.equalizer == null) {
                        session.equalizer = MediaPlayer.Equalizer.create();
                    }
                    session.applyEqualizer();
                }
                else {
                    session.loadEqualizer();
                }
                final MediaPlayer player = session.player;
                // EFFECT_EQ_ENABLE decides last: when it is off, null is passed and overrides any
                // equalizer set during the preset lookup.
                if (settings.getBoolean("EFFECT_EQ_ENABLE", false)) {
                    equalizer = session.equalizer;
                }
                player.setEqualizer(equalizer);
                // The stored volume goes to the player now that it exists.
                this.setVolume(volume, volume);
                // The stored speed goes through setRate, which clamps it to 0.25–4.0.
                session.setRate(AppSettings.instance.getFloat("speed", 1.0f));
                session.player.play();
            }
            catch (Exception ex2) {
                opened = false;
            }
        }
        if (opened) {
            final AppSettings settings = AppSettings.instance;
            final int[] stored = new int[2];
            int storedPosition;
            // A negative result means no stored record. A row with position 0 is inserted and
            // playback starts from the beginning.
            if ((storedPosition = settings.getPositionAndDuration(path, stored)) < 0) {
                settings.insertIfAbsent(path, 0);
                storedPosition = 0;
            }
            int storedLength;
            if ((storedLength = stored[1]) < 0) {
                storedLength = 0;
            }
            // The stored length goes into `length`. A stored length of 180 gives durationMicros
            // 180000.
            VlcPlayer.durationMicros = (this.length = storedLength) * 1000L;
            final long startTime = storedPosition;
            // The Paused or Playing case seeks here only when the target is above 0.
            session.seekTarget = startTime;
            this.time = startTime;
            // The static fields hold microseconds, so a 5000 ms start gives 5000000.
            VlcPlayer.positionMicros = startTime * 1000L;
            VlcPlayer.currentPath = path;
            settings.putString("current_path", this.path);
            settings.save();
        }
        if (opened) {
            this.path = path;
            instance.putString("current_path", path);
            instance.save();
            return true;
        }
        // Any failure in media or player creation ends here.
        this.scheduleMessage(100, 0, 0, 0L);
        return false;
    }

    /**
     * Without a player, nothing changes. When enabling with no equalizer yet, preset 0 is used.
     */
    @Override
    public void setEqualizerEnabled(final boolean enabled) {
        final SessionState session = this.session;
        final MediaPlayer player = session.player;
        if (player != null) {
            if (enabled) {
                if (session.equalizer == null) {
                    session.equalizer = MediaPlayer.Equalizer.createFromPreset(0);
                }
                session.player.setEqualizer(session.equalizer);
            }
            else {
                player.setEqualizer(null);
            }
        }
    }

    @Override
    public void applyEqualizerLevels() {
        // Re-reads EFFECT_EQ_VALUE_LIST into the session equalizer, then posts message 301 with
        // the current time.
        this.session.loadEqualizer();
        this.setPositionAndDurationNotification((int) this.time, 0);
    }

    @Override
    public void setEqualizerPreset(final int presetIndex) {
        final SessionState session = this.session;
        final MediaPlayer player = session.player;
        if (player == null) {
            final LibVLC libVLC = new LibVLC(AppSettings.appContext, null);
            final MediaPlayer.Equalizer fromPreset = MediaPlayer.Equalizer.createFromPreset(presetIndex);
            Object value = "";
            for (int i = 0; i < MediaPlayer.Equalizer.getBandCount(); ++i) {
                final int amp = (int)fromPreset.getAmp(i);
                if (!((String) value).isEmpty()) {
                    value = (String)value + ",";
                }
                final StringBuilder builder = new StringBuilder((String)value);
                builder.append(String.valueOf(amp));
                value = builder.toString();
            }
            AppSettings.instance.putString("EFFECT_EQ_VALUE_LIST", (String)value);
            libVLC.release();
        }
        else {
            session.equalizer = MediaPlayer.Equalizer.createFromPreset(presetIndex);
            if (AppSettings.instance.getBoolean("EFFECT_EQ_ENABLE", false)) {
                session.player.setEqualizer(session.equalizer);
            }
            session.applyEqualizer();
        }
        this.setPositionAndDurationNotification((int) this.time, 0);
    }

    // Publishes the equalizer presets, band frequencies, range and amplitudes to the settings.
    @Override
    public void saveEffectSettings() {
        MediaPlayer.Equalizer equalizer = null;
        final LibVLC libVLC = new LibVLC(AppSettings.appContext, null);
        final AppSettings instance = AppSettings.instance;
        Object value = "";
        for (int i = 0; i < MediaPlayer.Equalizer.getPresetCount(); ++i) {
            final String presetName = MediaPlayer.Equalizer.getPresetName(i);
            if (!((String) value).isEmpty()) {
                value = (String)value + ",";
            }
            value = (String)value + presetName;
        }
        instance.putString("EFFECT_EQ_PRESET_LIST", (String)value);
        final int bandCount = MediaPlayer.Equalizer.getBandCount();
        Object value2 = "";
        for (int j = 0; j < bandCount; ++j) {
            final float curBandFreq = MediaPlayer.Equalizer.getBandFrequency(j);
            if (!((String) value2).isEmpty()) {
                value2 = (String)value2 + ",";
            }
            final String label;
            // Label examples: 60 gives "60.0Hz", 1000 gives "1.0kHz", 3500 gives "3.5kHz".
            // Locale.US keeps a dot as the decimal mark so the comma-separated list still splits
            // correctly.
            if (curBandFreq < 1000.0f) {
                label = String.valueOf(curBandFreq) + "Hz";
            }
            else if (curBandFreq % 1000.0f == 0.0f) {
                label = String.valueOf(curBandFreq / 1000.0f) + "kHz";
            }
            else {
                label = String.format(Locale.US, "%.1fkHz", curBandFreq / 1000.0f);
            }
            final StringBuilder builder = new StringBuilder((String)value2);
            builder.append(label);
            value2 = builder.toString();
        }
        instance.putString("EFFECT_EQ_FREQ_LIST", (String)value2);
        instance.putInt("EFFECT_EQ_RANGE", 20);
        // The equalizer whose amplitudes are saved: no preset key gives a flat one. A non-empty
        // name gives that preset, or flat if no name matches. An empty name gives flat only when
        // the stored list is empty or has the wrong band count, and otherwise none, so a valid
        // stored list is left untouched.
        final String preset = instance.getString("EFFECT_EQ_PRESET", null);
        if (preset != null) {
            if (!preset.isEmpty()) {
                equalizer = MediaPlayer.Equalizer.create();
                for (int i = 0; i < MediaPlayer.Equalizer.getPresetCount(); ++i) {
                    if (MediaPlayer.Equalizer.getPresetName(i).equals(preset)) {
                        equalizer = MediaPlayer.Equalizer.createFromPreset(i);
                        break;
                    }
                }
            }
            else {
                final String valueList = instance.getString("EFFECT_EQ_VALUE_LIST", "");
                if (valueList.isEmpty() || valueList.split(",").length != MediaPlayer.Equalizer.getBandCount()) {
                    equalizer = MediaPlayer.Equalizer.create();
                }
            }
        }
        else {
            equalizer = MediaPlayer.Equalizer.create();
        }
        if (equalizer != null) {
            String amps = "";
            for (int k = 0; k < bandCount; ++k) {
                final float ampAt2 = equalizer.getAmp(k);
                if (!amps.isEmpty()) {
                    amps = amps + ",";
                }
                final StringBuilder builder = new StringBuilder(amps);
                builder.append(String.valueOf((int)ampAt2));
                amps = builder.toString();
            }
            instance.putString("EFFECT_EQ_VALUE_LIST", amps);
        }
        libVLC.release();
    }

    // True when video decoding is enabled and the current media has video tracks.
    @Override
    public boolean hasVideo() {
        final SessionState session = this.session;
        session.isPlaying();
        final MediaPlayer player = session.player;
        boolean hasVideo = false;
        // Always false without a player, for example before prepareAt or after release.
        if (player != null) {
            player.getVideoTracksCount();
            if (AppSettings.instance.getBoolean("use_video_decorder", true) && session.player.getVideoTracksCount() > 0) {
                hasVideo = true;
            }
        }
        return hasVideo;
    }

    @Override
    public void createHandler() {
        super.createHandler();
        // Applies the stored speed after the base handler exists. Without a player, setRate only
        // records the value if the rate is overridden.
        this.session.setRate(AppSettings.instance.getFloat("speed", 1.0f));
    }

    @Override
    public boolean isPlaying() {
        return this.session.isPlaying();
    }

    @Override
    public void pausePlayback() {
        this.setWakeLock(false);
        if (!this.hasPath()) {
            return;
        }
        // Unlike stopPlayback(), this pauses rather than stops and sets paused. That lets
        // refreshVideoView keep updating the surface.
        if (this.session.isPlaying()) {
            final int pausedTime = (int)this.time;
            final SessionState session = this.session;
            session.paused = true;
            final MediaPlayer player = session.player;
            if (player != null) {
                player.pause();
                AppSettings.instance.setPositionAndDuration(this.path, (int)this.time, (int)this.length);
            }
            AppSettings.instance.setPositionAndDuration(this.path, pausedTime, (int)this.length);
        }
    }

    public boolean hasPath() {
        // path is set by prepareAt and is not cleared in this class.
        return this.path != null;
    }

    public void setPositionAndDurationNotification(final int position, final int extra) {
        // Posts message 301 immediately, with position as the first argument and extra as the
        // second.
        this.scheduleMessage(301, position, extra, 0L);
    }

    @Override
    public boolean prepareFile(final String path) {
        // Size 0 and no frame cache are passed, and no uri, so the path chooses the source.
        return this.prepareAt(path, null, 0L, null);
    }

    @Override
    public boolean prepareUri(final String path, final Uri uri) {
        return this.prepareAt(path, uri, 0L, null);
    }

    @Override
    public int getTime() {
        // The cached millisecond time, truncated to int.
        return (int) this.time;
    }

    @Override
    public int getLength() {
        // Returns 0 before any prepareAt. Otherwise it returns the last length from events or
        // settings, in milliseconds.
        if (!this.hasPath()) {
            return 0;
        }
        return (int) this.length;
    }

    /**
     * Holds the native objects and seek, rate and pause flags for one open, and updates the outer
     * player's cached time and length from LibVLC events.
     */
    public class SessionState implements MediaPlayer.EventListener
    {
        /**
         * Set by seekTo after pauseForSeek. While set, TimeChanged is ignored, and the Buffering
         * case clears it and calls play().
         */
        public boolean ended;
        public MediaPlayer.Equalizer equalizer;
        /**
         * Last whole second reported by message 300, used to post at most one per second.
         */
        public int lastSecond;
        public Media media;
        /** The descriptor the media reads from, closed with the media. */
        public ParcelFileDescriptor descriptor;
        public MediaPlayer player;
        /**
         * Stored start position in ms for the initial seek, reset to 0 once used.
         */
        public long seekTarget;
        /**
         * True from prepareAt until the first Paused or Playing event handles the initial seek.
         */
        public boolean seekPending;
        /**
         * Rate to restore when auto-skip ends, clamped by setRate.
         */
        public float savedRate;
        public boolean rateOverridden;
        /**
         * Set by pausePlayback and the initial seek, and cleared by startPlayback and
         * stopPlayback. refreshVideoView reads it.
         */
        public boolean paused;
        public boolean waitingSeek;
        /**
         * Set by seekTo and cleared when buffering reaches 100%. TimeChanged events are ignored
         * meanwhile.
         */
        public boolean seeking;
        /**
         * The surface currently attached to the player's video output.
         */
        public SurfaceView videoView;
        public LibVLC vlc;

        @Override
        public void onEvent(final MediaPlayer.Event event) {
            // Each case updates playState or the stored time and length.
            switch (event.type) {
                case MediaPlayer.Event.LengthChanged: {
                    final AppSettings instance = AppSettings.instance;
                    // Values are in ms. Example: 180000 ms gives durationMicros 180000000. Nothing
                    // is written when the length is unchanged.
                    final long length = event.getLengthChanged();
                    if (VlcPlayer.this.length != length) {
                        VlcPlayer.this.length = length;
                        VlcPlayer.durationMicros = 1000L * length;
                        instance.setPositionAndDuration(VlcPlayer.this.path, (int)VlcPlayer.this.time, (int)length);
                        instance.putInt("current_duration", (int)VlcPlayer.this.length);
                    }
                    break;
                }
                case MediaPlayer.Event.TimeChanged: {
                    // Skipped while a seek is buffering or a resumed seek is pending, so the time
                    // set by seekTo is not overwritten.
                    if (this.seeking || this.ended) {
                        break;
                    }
                    final long mediaDuration = media.getDuration();
                    VlcPlayer.durationMicros = mediaDuration * 1000L;
                    if (VlcPlayer.this.length != mediaDuration) {
                        VlcPlayer.this.length = mediaDuration;
                        final AppSettings instance = AppSettings.instance;
                        instance.setPositionAndDuration(VlcPlayer.this.path, (int)VlcPlayer.this.time, (int)mediaDuration);
                        instance.putInt("current_duration", (int)VlcPlayer.this.length);
                    }
                    final long time = VlcPlayer.this.time = event.getTimeChanged();
                    VlcPlayer.positionMicros = time * 1000L;
                    // Throttles message 300 to once per whole second. Times 1200 and 1800 are both
                    // second 1, so only the first posts.
                    final int second = (int)(time / 1000L);
                    if (this.lastSecond == second) {
                        break;
                    }
                    this.lastSecond = second;
                    VlcPlayer.this.scheduleMessage(300, (int)time, (int)mediaDuration, 0L);
                    break;
                }
                case MediaPlayer.Event.EncounteredError: {
                    VlcPlayer.this.playState = "Error";
                    // Message 100 with first argument 1, delayed 1 ms. The failed-open path in
                    // prepareAt uses 0.
                    VlcPlayer.this.scheduleMessage(100, 1, 0, 1L);
                    break;
                }
                case MediaPlayer.Event.EndReached: {
                    VlcPlayer.this.playState = "EndReached";
                    // The stored position is reset to 0 so the next open starts from the
                    // beginning. Command 2 is posted after 100 ms.
                    AppSettings.instance.setPositionAndDuration(VlcPlayer.this.path, 0, (int)VlcPlayer.this.length);
                    VlcPlayer.this.time = 0L;
                    VlcPlayer.positionMicros = 0L;
                    VlcPlayer.this.postCommand(2, 100L);
                    break;
                }
                case MediaPlayer.Event.Stopped: {
                    VlcPlayer.this.playState = "Stopped";
                    break;
                }
                case MediaPlayer.Event.Paused: {
                    VlcPlayer.this.playState = "Paused";
                    // Only the first pause after prepareAt, caused by --start-paused, enters here.
                    // It seeks to a positive stored target and calls onPrepared either way. Later
                    // pauses only update playState.
                    if (this.seekPending) {
                        this.seekPending = false;
                        this.paused = true;
                        if (this.seekTarget > 0L) {
                            this.seekTo(this.seekTarget);
                            this.seekTarget = 0L;
                            VlcPlayer.this.onPrepared();
                            break;
                        }
                        VlcPlayer.this.onPrepared();
                        break;
                    }
                    break;
                }
                case MediaPlayer.Event.Playing: {
                    VlcPlayer.this.playState = "Playing";
                    final long mediaDuration = media.getDuration();
                    final long micros = VlcPlayer.durationMicros = mediaDuration * 1000L;
                    if (VlcPlayer.this.length != mediaDuration) {
                        VlcPlayer.this.length = mediaDuration;
                        VlcPlayer.durationMicros = micros;
                        final AppSettings instance = AppSettings.instance;
                        instance.setPositionAndDuration(VlcPlayer.this.path, (int)VlcPlayer.this.time, (int)mediaDuration);
                        instance.putInt("current_duration", (int)VlcPlayer.this.length);
                    }
                    // Same initial seek as the Paused case, but it also moves the cached time to
                    // the target. Later Playing events post message 301 instead.
                    if (this.seekPending) {
                        this.seekPending = false;
                        this.paused = true;
                        if (this.seekTarget > 0L) {
                            this.seekTo(this.seekTarget);
                            final long time = VlcPlayer.this.time = this.seekTarget;
                            VlcPlayer.positionMicros = time * 1000L;
                            this.seekTarget = 0L;
                            VlcPlayer.this.onPrepared();
                            break;
                        }
                        VlcPlayer.this.onPrepared();
                        break;
                    }
                    else {
                        VlcPlayer.this.setPositionAndDurationNotification((int)VlcPlayer.this.time, 0);
                        break;
                    }
                }
                case MediaPlayer.Event.Buffering: {
                    // Acts only at 100%: it ends a seek, resumes play after a pauseForSeek seek,
                    // or else posts message 301 while playing.
                    if (event.getBuffering() == 100.0f) {
                        if (this.seeking) {
                            this.seeking = false;
                        }
                        if (this.ended) {
                            this.ended = false;
                            this.player.play();
                            break;
                        }
                        if (VlcPlayer.this.playState.equals("Playing")) {
                            VlcPlayer.this.setPositionAndDurationNotification((int)VlcPlayer.this.time, 0);
                            break;
                        }
                    }
                    break;
                }
                case MediaPlayer.Event.Opening: {
                    VlcPlayer.this.playState = "Opening";
                    break;
                }
            }
        }

        /**
         * Native objects stay null until prepareAt fills them. lastSecond and savedRate start at
         * 0.
         */
        public SessionState() {
            this.waitingSeek = false;
            this.seeking = false;
            this.ended = false;
            this.rateOverridden = false;
            this.paused = false;
            this.seekTarget = 0L;
            this.seekPending = false;
        }

        public final boolean isPlaying() {
            final MediaPlayer player = this.player;
            return player != null && player.isPlaying();
        }

        /**
         * Needs both a player and an equalizer. It only writes the amplitudes to
         * EFFECT_EQ_VALUE_LIST and does not apply them to the player.
         */
        public final void applyEqualizer() {
            if (this.player == null) {
                return;
            }
            if (this.equalizer == null) {
                return;
            }
            Object value = "";
            for (int i = 0; i < MediaPlayer.Equalizer.getBandCount(); ++i) {
                final int amp = (int)this.equalizer.getAmp(i);
                if (!((String) value).isEmpty()) {
                    value = (String)value + ",";
                }
                final StringBuilder builder = new StringBuilder((String)value);
                builder.append(String.valueOf(amp));
                value = builder.toString();
            }
            AppSettings.instance.putString("EFFECT_EQ_VALUE_LIST", (String)value);
        }

        public final void updateVideoView() {
            final MediaPlayer player = this.player;
            if (player == null) {
                return;
            }
            if (!AppSettings.surfaceReady || AppSettings.surfaceView == null) {
                return;
            }
            // If the same surface is attached and AppSettings.playing is false, only the window
            // size is updated. Otherwise the old views are detached, the current surface is
            // attached at its drawing size, and videoView and AppSettings.playing are updated.
            if (!AppSettings.playing && AppSettings.surfaceView == this.videoView) {
                final IVLCVout vlcVout = player.getVLCVout();
                final Rect rect = new Rect();
                AppSettings.surfaceView.getDrawingRect(rect);
                vlcVout.setWindowSize(rect.width(), rect.height());
            }
            else {
                AppSettings.playing = false;
                this.videoView = AppSettings.surfaceView;
                final IVLCVout vlcVout = this.player.getVLCVout();
                vlcVout.detachViews();
                vlcVout.setVideoView(AppSettings.surfaceView);
                final Rect rect = new Rect();
                AppSettings.surfaceView.getDrawingRect(rect);
                vlcVout.setWindowSize(rect.width(), rect.height());
                vlcVout.attachViews();
            }
        }

        /**
         * Order: stop, detach views, release the player, then the media, then close the descriptor
         * the media read from. Each field is nulled, so repeated calls do nothing. An IOException
         * on close is ignored.
         */
        public final void releasePlayer() {
            final MediaPlayer player = this.player;
            if (player != null) {
                player.stop();
                this.player.getVLCVout().detachViews();
                this.player.release();
                this.player = null;
            }
            final Media media = this.media;
            if (media != null) {
                media.release();
                this.media = null;
            }
            if (this.descriptor != null) {
                try { this.descriptor.close(); } catch (java.io.IOException ignored) { }
                this.descriptor = null;
            }
        }

        /**
         * Creates a flat equalizer if none exists, then copies the stored amplitudes into it. An
         * empty list or a band count mismatch returns early and leaves amplitudes unchanged. A
         * non-numeric entry makes Float.valueOf throw NumberFormatException, which is not caught
         * here. The player gets the equalizer only if EFFECT_EQ_ENABLE is set.
         */
        public final void loadEqualizer() {
            if (this.player == null) {
                return;
            }
            if (this.equalizer == null) {
                this.equalizer = MediaPlayer.Equalizer.create();
            }
            final AppSettings instance = AppSettings.instance;
            final String valueList = instance.getString("EFFECT_EQ_VALUE_LIST", "");
            if (valueList.isEmpty()) {
                return;
            }
            final String[] values = valueList.split(",");
            if (values.length != MediaPlayer.Equalizer.getBandCount()) {
                return;
            }
            for (int i = 0; i < values.length; ++i) {
                final float floatValue = Float.valueOf(values[i]);
                this.equalizer.setAmp(i, floatValue);
            }
            if (instance.getBoolean("EFFECT_EQ_ENABLE", false)) {
                this.player.setEqualizer(this.equalizer);
            }
        }

        public final void setRate(final float rate) {
            // Clamps to 0.25–4.0: 6.0 becomes 4.0 and 0.1 becomes 0.25.
            float clamped = rate;
            if (rate < 0.25f) {
                clamped = 0.25f;
            }
            float savedRate = clamped;
            if (clamped > 4.0f) {
                savedRate = 4.0f;
            }
            // While overridden, only the clamped value is remembered. stopAutoSkip applies it
            // later.
            if (this.rateOverridden) {
                this.savedRate = savedRate;
                return;
            }
            final MediaPlayer player = this.player;
            if (player != null) {
                player.setRate(savedRate);
            }
        }

        public final void seekTo(final long time) {
            final MediaPlayer player = this.player;
            if (player == null) {
                return;
            }
            player.setTime(time);
            // seeking makes TimeChanged ignore events until buffering reaches 100%.
            this.seeking = true;
            // Set by pauseForSeek. It marks the session ended so completed buffering resumes
            // play, and moves the cached time to the target.
            if (this.waitingSeek) {
                this.waitingSeek = false;
                this.ended = true;
                VlcPlayer.this.time = time;
                VlcPlayer.positionMicros = time * 1000L;
            }
        }
    }
}
