// Stand-in for libVLC's org.videolan.libvlc.Media (org.videolan.android:libvlc-all). The real library is a
// native renderer built for Android CPUs only. This stand-in keeps the source it was given (file descriptor
// or Uri) and takes the length from android.media.MediaMetadataRetriever; written from the callers.
package org.videolan.libvlc;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.FileDescriptor;
import java.util.HashMap;

/**
 * Takes the length and video presence from MediaMetadataRetriever on the first getDuration or
 * hasVideo call, giving 0 and false when the source cannot be read; unlike libVLC,
 * setHWDecoderEnabled and release do nothing here.
 */
public class Media {
    final LibVLC libVLC;
    final FileDescriptor fd;
    final Uri uri;
    private boolean parsed;
    private long duration;
    private boolean hasVideo;

    public Media(LibVLC libVLC, FileDescriptor fd) {
        this.libVLC = libVLC;
        this.fd = fd;
        this.uri = null;
    }

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.fd = null;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** Length in milliseconds, 0 if unknown. */
    public long getDuration() {
        parse();
        return duration;
    }

    boolean hasVideo() {
        parse();
        return hasVideo;
    }

    private void parse() {
        if (parsed) {
            return;
        }
        parsed = true;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fd != null) {
                retriever.setDataSource(fd);
            } else if (uri == null) {
                return;
            } else if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
                retriever.setDataSource(uri.getPath());
            } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                retriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                retriever.setDataSource(libVLC.context, uri);
            }
            String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = length != null ? Long.parseLong(length) : 0L;
            hasVideo = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
        } catch (Exception e) {
            duration = 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public void release() {
    }
}
