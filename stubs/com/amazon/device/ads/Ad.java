// Stand-in for Amazon Mobile Ads (com.amazon.android:mobile-ads 6.0.0), which is not served by the registry;
// ad services are not rebuilt.
package com.amazon.device.ads;

public interface Ad {
}
