// Stand-in for libVLC's org.videolan.libvlc.LibVLC (org.videolan.android:libvlc-all). The real library is a
// native renderer built for Android CPUs only, so it cannot run on the build/test JVM. This plain Java
// stand-in holds the app context and the option list that VlcPlayer passes; written from the callers.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options != null ? new ArrayList<>(options) : new ArrayList<String>();
    }

    boolean hasOption(String option) {
        return options.contains(option);
    }

    public void release() {
    }
}
