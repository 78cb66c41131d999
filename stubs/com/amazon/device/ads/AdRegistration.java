// Stand-in for Amazon Mobile Ads (com.amazon.android:mobile-ads 6.0.0), which is not served by the registry;
// ad services are not rebuilt.
// Keeps the registration settings; nothing is sent anywhere.
package com.amazon.device.ads;

public final class AdRegistration {
    static boolean testingEnabled;
    static boolean loggingEnabled;
    static String appKey;

    private AdRegistration() {
    }

    public static void enableTesting(boolean enable) {
        testingEnabled = enable;
    }

    public static void enableLogging(boolean enable) {
        loggingEnabled = enable;
    }

    public static void setAppKey(String key) {
        if (key == null) throw new IllegalArgumentException("Application key must not be null.");
        appKey = key;
    }
}
