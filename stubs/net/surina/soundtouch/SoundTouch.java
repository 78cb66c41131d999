// Stand-in for the SoundTouch time-stretch library (net.surina.soundtouch, a JNI library that has no Maven
// artifact). The app only probes it with getVersionString(); this stand-in holds no native code.
package net.surina.soundtouch;

public final class SoundTouch {
    /** Version of this stand-in (the native library would report its own release). */
    public static final String VERSION = "stand-in 1.0";

    public static String getVersionString() {
        return VERSION;
    }
}
