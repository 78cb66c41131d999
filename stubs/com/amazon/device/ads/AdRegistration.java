// Stand-in for Amazon Mobile Ads (com.amazon.android:mobile-ads 6.0.0), which is not served by the registry;
// ad services are not rebuilt.
// Takes the registration settings; nothing is kept or sent anywhere.
package com.amazon.device.ads;

public final class AdRegistration {
    private AdRegistration() {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void setAppKey(String key) {
        if (key == null) throw new IllegalArgumentException("Application key must not be null.");
    }
}
