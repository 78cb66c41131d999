// Stand-in for com.google.ads.mediation.admob.AdMobAdapter of the Google Mobile Ads SDK
// (com.google.android.gms:play-services-ads), which is not served by the registry; ad services are not rebuilt.
// Only its class is used, as the key of the AdMob network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
