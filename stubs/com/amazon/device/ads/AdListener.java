// Stand-in for Amazon Mobile Ads (com.amazon.android:mobile-ads 6.0.0), which is not served by the registry;
// ad services are not rebuilt.
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
