// Stand-in for libVLC's org.videolan.libvlc.util.Extensions (org.videolan.android:libvlc-all), whose
// native library cannot run on the build/test JVM. It holds the file extensions (with the leading dot,
// as MediaTypes matches them with endsWith) of audio and video files a VLC-class player opens.
package org.videolan.libvlc.util;

import java.util.Arrays;
import java.util.HashSet;

public class Extensions {
    public static final HashSet<String> VIDEO = new HashSet<>(Arrays.asList(
            ".3g2", ".3gp", ".3gp2", ".3gpp", ".asf", ".avi", ".divx", ".dv", ".f4v", ".flv", ".m1v", ".m2t",
            ".m2ts", ".m2v", ".m4v", ".mkv", ".mov", ".mp2v", ".mp4", ".mp4v", ".mpe", ".mpeg", ".mpg", ".mpv2",
            ".mts", ".mxf", ".nsv", ".ogm", ".ogv", ".ps", ".rm", ".rmvb", ".tod", ".ts", ".tts", ".vob", ".webm",
            ".wm", ".wmv", ".wtv"));

    public static final HashSet<String> AUDIO = new HashSet<>(Arrays.asList(
            ".3ga", ".aac", ".a52", ".ac3", ".adt", ".adts", ".aif", ".aifc", ".aiff", ".amr", ".ape", ".au",
            ".awb", ".caf", ".dts", ".flac", ".it", ".m4a", ".m4b", ".m4p", ".mid", ".mka", ".mlp", ".mod", ".mp1",
            ".mp2", ".mp3", ".mpc", ".mpga", ".oga", ".ogg", ".oma", ".opus", ".ra", ".ram", ".rmi", ".s3m",
            ".spx", ".tta", ".voc", ".vqf", ".w64", ".wav", ".wma", ".wv", ".xa", ".xm"));
}
