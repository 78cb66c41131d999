/*
 * Classifies paths into media kinds by a lowercase file-extension suffix, and holds parallel
 * tables that describe the eight skip buttons. getMediaType tests the audio, video, playlist, cue
 * and raw extension lists in that order and returns the first match. The audio and video lists are
 * static fields with no initializer here, so they must be assigned before any lookup runs. The
 * skip arrays are read together: index i gives a preference key, a sign, default seconds, a unit,
 * a default-enabled flag and a button id.
 */
package app.player.ui;

import jp.gr.java_conf.dbit.cndplayer.R;

public class MediaTypes {

    public static MediaTypes instance;

    /**
     * The first object constructed becomes the shared instance; later constructions leave instance
     * unchanged.
     */
    public MediaTypes() {
        if (instance != null) {
            return;
        }
        instance = this;
    }

    public enum MediaType {
        AUDIO,
        VIDEO,
        PLAYLIST,
        CUEFILE,
        RAWAUDIO,
        OTHER,
        UNINITIALIZE,
    }

    /**
     * Only AUDIO and VIDEO count as playable; playlists, cue sheets and raw audio do not.
     */
    public static boolean isPlayable(MediaType mediaType) {
        if (mediaType == MediaType.AUDIO || mediaType == MediaType.VIDEO) {
            return true;
        }
        return false;
    }

    /**
     * The entries run from the longest backward skip to the longest forward skip. Index 0 pairs
     * with skipSigns -1 and skipSeconds 600, so its default is a 600-second step back.
     */
    public static final String[] skipPrefKeys = {
            "SKIP_DEFAULT_M4",
            "SKIP_DEFAULT_M3",
            "SKIP_DEFAULT_M2",
            "SKIP_DEFAULT_M1",
            "SKIP_DEFAULT_P1",
            "SKIP_DEFAULT_P2",
            "SKIP_DEFAULT_P3",
            "SKIP_DEFAULT_P4"
    };

    public static final int[] skipSigns = {-1, -1, -1, -1, 1, 1, 1, 1};
    public static final int[] skipSeconds = {600, 300, 60, 15, 15, 60, 300, 600};
    public static final int[] skipUnits = {1, 1, 1, 2, 2, 1, 1, 1};
    public static final boolean[] skipDefaultEnabled = {false, true, true, true, true, true, true, false};
    public static final int[] skipButtonIds = {
            R.id.button_default_1,
            R.id.button_default_2,
            R.id.button_default_3,
            R.id.button_default_4,
            R.id.button_default_5,
            R.id.button_default_6,
            R.id.button_default_7,
            R.id.button_default_8
    };

    public static final String[] playlistExtensions = {".m3u8", ".m3u", ".pls"};
    public static final String[] cueExtensions = {".cue"};
    public static final String[] rawExtensions = {".bin", ".img", ".raw"};
    public static String[] audioExtensions;
    public static String[] videoExtensions;

    public static MediaType getMediaType(
            String path) {
        if (path == null) {
            return MediaType.OTHER;
        }
        // The path is lowercased so that an upper-case name such as LIST.M3U still matches the
        // lowercase .m3u entry.
        path = path.toLowerCase();

        // Audio is checked first, so a suffix that appears in both the audio and video lists is
        // classified as AUDIO.
        for (int i = 0; i < audioExtensions.length; i++) {
            if (path.endsWith(audioExtensions[i])) {
                return MediaType.AUDIO;
            }
        }
        for (int i = 0; i < videoExtensions.length; i++) {
            if (path.endsWith(videoExtensions[i])) {
                return MediaType.VIDEO;
            }
        }
        for (int i = 0; i < playlistExtensions.length; i++) {
            if (path.endsWith(playlistExtensions[i])) {
                return MediaType.PLAYLIST;
            }
        }

        for (int i = 0; i < cueExtensions.length; i++) {
            if (path.endsWith(cueExtensions[i])) {
                return MediaType.CUEFILE;
            }
        }

        for (int i = 0; i < rawExtensions.length; i++) {
            if (path.endsWith(rawExtensions[i])) {
                return MediaType.RAWAUDIO;
            }
        }

        // An unknown extension gives OTHER, as does a null path; this method never returns
        // UNINITIALIZE.
        return MediaType.OTHER;
    }
}
