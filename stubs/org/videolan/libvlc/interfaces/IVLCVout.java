// Stand-in for libVLC's org.videolan.libvlc.interfaces.IVLCVout (org.videolan.android:libvlc-all). The real
// library is a native renderer built for Android CPUs only. This is the video output a MediaPlayer hands
// out: it takes a SurfaceView and a window size and is attached/detached; written from the callers.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {
    void setVideoView(SurfaceView videoSurfaceView);

    void setWindowSize(int width, int height);

    void attachViews();

    void detachViews();
}
