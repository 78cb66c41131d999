// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not served by the
// registry; ad services are not rebuilt.
package com.google.android.gms.ads;

public class AdError {
    public AdError(int code, String message, String domain) {
    }
}
