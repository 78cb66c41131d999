// Stand-in for libVLC's org.videolan.libvlc.MediaPlayer (org.videolan.android:libvlc-all). The real library
// is a native renderer built for Android CPUs only, so it cannot run on the build/test JVM. This plain
// player renders nothing: it keeps its media, state, rate and equalizer, advances its time by the
// clock while playing (time = start time + elapsed * rate) and sends the events VlcPlayer listens for on
// the main Looper (Opening, Buffering, LengthChanged, Playing/Paused, TimeChanged every 250 ms while playing,
// Stopped, EndReached once the time passes the media length). Written from the callers.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Renders and decodes nothing, unlike libVLC: the playback time is worked out from the uptime
 * clock as the start time plus the elapsed time times the rate, capped at the media length. The
 * events that libVLC raises from its decoder are posted here to the main Looper from play, pause,
 * stop, setTime and a 250 ms ticker.
 */
public class MediaPlayer {
    private static final int STOPPED = 0, PLAYING = 1, PAUSED = 2, ENDED = 3;
    private static final int TICK_MS = 250;

    private final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput videoOutput = new VideoOutput();
    private Media media;
    private EventListener listener;
    private Equalizer equalizer;
    private int state = STOPPED;
    private boolean started;
    private boolean released;
    private long baseTime;
    private long baseClock;
    private float rate = 1.0f;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (state != PLAYING || media == null) {
                return;
            }
            long time = getTime();
            long length = media.getDuration();
            if (length > 0 && time >= length) {
                baseTime = length;
                state = ENDED;
                send(new Event(Event.TimeChanged, length, 0f));
                send(new Event(Event.EndReached, 0L, 0f));
                return;
            }
            send(new Event(Event.TimeChanged, time, 0f));
            handler.postDelayed(this, TICK_MS);
        }
    };

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setMedia(Media media) {
        handler.removeCallbacks(ticker);
        this.media = media;
        state = STOPPED;
        started = false;
        baseTime = 0L;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return videoOutput;
    }

    public void play() {
        if (released || media == null || state == PLAYING) {
            return;
        }
        if (state == STOPPED || state == ENDED) {
            baseTime = 0L;
            send(new Event(Event.Opening, 0L, 0f));
            long length = media.getDuration();
            if (length > 0) {
                send(new Event(Event.LengthChanged, length, 0f));
            }
            send(new Event(Event.Buffering, 0L, 100f));
            // "--start-paused": a newly set media opens paused; the next play() starts it.
            if (!started && libVLC.hasOption("--start-paused")) {
                started = true;
                state = PAUSED;
                send(new Event(Event.Paused, 0L, 0f));
                return;
            }
        }
        started = true;
        state = PLAYING;
        baseClock = SystemClock.uptimeMillis();
        send(new Event(Event.Playing, 0L, 0f));
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, TICK_MS);
    }

    public void pause() {
        if (state != PLAYING) {
            return;
        }
        baseTime = getTime();
        state = PAUSED;
        handler.removeCallbacks(ticker);
        send(new Event(Event.Paused, 0L, 0f));
    }

    public void stop() {
        if (state == STOPPED) {
            return;
        }
        handler.removeCallbacks(ticker);
        state = STOPPED;
        baseTime = 0L;
        send(new Event(Event.Stopped, 0L, 0f));
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    /** Current time in milliseconds. */
    public long getTime() {
        if (state != PLAYING) {
            return baseTime;
        }
        long time = baseTime + (long) ((SystemClock.uptimeMillis() - baseClock) * rate);
        long length = media != null ? media.getDuration() : 0L;
        return length > 0 && time > length ? length : time;
    }

    /** Seeks while playing or paused; the seek completes with a 100 % Buffering event. */
    public void setTime(long time) {
        if (media == null || (state != PLAYING && state != PAUSED)) {
            return;
        }
        baseTime = Math.max(0L, time);
        baseClock = SystemClock.uptimeMillis();
        send(new Event(Event.TimeChanged, baseTime, 0f));
        send(new Event(Event.Buffering, 0L, 100f));
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        if (state == PLAYING) {
            baseTime = getTime();
            baseClock = SystemClock.uptimeMillis();
        }
        this.rate = rate;
    }

    /**
     * The volume is ignored and 0 is always returned, whereas libVLC applies it to the audio
     * output.
     */
    public int setVolume(int volume) {
        return 0;
    }

    /** 1 when the media has a video track and LibVLC was not created with "--no-video". */
    public int getVideoTracksCount() {
        return media != null && !libVLC.hasOption("--no-video") && media.hasVideo() ? 1 : 0;
    }

    /** Keeps a copy of the equalizer settings; null removes the equalizer. */
    public boolean setEqualizer(Equalizer equalizer) {
        // The copy is only stored and no audio passes through it, whereas libVLC applies the
        // equalizer to its output.
        this.equalizer = equalizer != null ? equalizer.copy() : null;
        return true;
    }

    public void release() {
        released = true;
        state = STOPPED;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void send(final Event event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = listener;
                if (l != null && !released) {
                    l.onEvent(event);
                }
            }
        });
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;

        public final int type;
        private final long arg1;
        private final float argf1;

        public Event(int type, long arg1, float argf1) {
            this.type = type;
            this.arg1 = arg1;
            this.argf1 = argf1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }

        public float getBuffering() {
            return argf1;
        }
    }

    /** A 10-band equalizer; amplitudes in dB, limited to -20..20. */
    public static class Equalizer {
        private static final float[] BAND_FREQUENCIES = {
                60f, 170f, 310f, 600f, 1000f, 3000f, 6000f, 12000f, 14000f, 16000f};
        /**
         * Ten presets where libVLC has eighteen, so a preset index above 4 names a different
         * preset here than in libVLC.
         */
        private static final String[] PRESET_NAMES = {
                "Flat", "Classical", "Club", "Dance", "Full bass", "Full treble", "Live", "Pop", "Rock", "Soft"};
        private static final float[][] PRESET_AMPS = {
                {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f},
                {0f, 0f, 0f, 0f, 0f, 0f, -5f, -5f, -5f, -7f},
                {0f, 0f, 5f, 4f, 4f, 4f, 2f, 0f, 0f, 0f},
                {7f, 5f, 2f, 0f, 0f, -4f, -5f, -5f, 0f, 0f},
                {7f, 7f, 7f, 4f, 1f, -4f, -7f, -9f, -9f, -9f},
                {-8f, -8f, -8f, -3f, 2f, 8f, 11f, 11f, 11f, 12f},
                {-4f, 0f, 3f, 4f, 4f, 4f, 3f, 2f, 2f, 2f},
                {-1f, 3f, 5f, 5f, 3f, 0f, -1f, -1f, -1f, -1f},
                {6f, 4f, -4f, -6f, -2f, 3f, 7f, 8f, 8f, 8f},
                {3f, 1f, 0f, -2f, 0f, 3f, 6f, 7f, 8f, 9f},
        };

        private final float[] amps = new float[BAND_FREQUENCIES.length];

        private Equalizer() {
        }

        public static Equalizer create() {
            return new Equalizer();
        }

        /** null for an unknown preset index. */
        public static Equalizer createFromPreset(int index) {
            if (index < 0 || index >= PRESET_NAMES.length) {
                return null;
            }
            Equalizer equalizer = new Equalizer();
            System.arraycopy(PRESET_AMPS[index], 0, equalizer.amps, 0, equalizer.amps.length);
            return equalizer;
        }

        public static int getPresetCount() {
            return PRESET_NAMES.length;
        }

        public static String getPresetName(int index) {
            return index >= 0 && index < PRESET_NAMES.length ? PRESET_NAMES[index] : null;
        }

        public static int getBandCount() {
            return BAND_FREQUENCIES.length;
        }

        /** Band frequency in Hz, -1 for an unknown band. */
        public static float getBandFrequency(int index) {
            return index >= 0 && index < BAND_FREQUENCIES.length ? BAND_FREQUENCIES[index] : -1f;
        }

        public float getAmp(int index) {
            return index >= 0 && index < amps.length ? amps[index] : 0f;
        }

        public boolean setAmp(int index, float amp) {
            if (index < 0 || index >= amps.length) {
                return false;
            }
            amps[index] = clamp(amp);
            return true;
        }

        Equalizer copy() {
            Equalizer equalizer = new Equalizer();
            System.arraycopy(amps, 0, equalizer.amps, 0, amps.length);
            return equalizer;
        }

        private static float clamp(float value) {
            return Math.max(-20f, Math.min(20f, value));
        }
    }

    /**
     * Every method is empty, so nothing is drawn to the SurfaceView, unlike libVLC's output, which
     * renders video into the attached surface.
     */
    private static class VideoOutput implements IVLCVout {
        @Override
        public void setVideoView(SurfaceView view) {
        }

        @Override
        public void setWindowSize(int width, int height) {
        }

        @Override
        public void attachViews() {
        }

        @Override
        public void detachViews() {
        }
    }
}
