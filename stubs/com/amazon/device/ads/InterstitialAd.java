// Stand-in for Amazon Mobile Ads (com.amazon.android:mobile-ads 6.0.0), which is not served by the registry;
// ad services are not rebuilt.
// There is no ad inventory here: loadAd() reports NO_FILL unless a test made an ad available through
// testAdsAvailable. showAd() of a loaded ad opens AdActivity, which reports the dismissal when it closes.
package com.amazon.device.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    /** Test hook: number of interstitial ads a test made available. */
    public static int testAdsAvailable;
    static InterstitialAd showing;

    private final Context context;
    private AdListener listener = new DefaultAdListener();
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setListener(AdListener listener) {
        this.listener = listener != null ? listener : new DefaultAdListener();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isShowing() {
        return showing == this;
    }

    public boolean loadAd() {
        if (loading || isShowing()) return false;
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (testAdsAvailable > 0) {
                    testAdsAvailable--;
                    loaded = true;
                    listener.onAdLoaded(InterstitialAd.this, new AdProperties());
                } else {
                    listener.onAdFailedToLoad(InterstitialAd.this, new AdError(AdError.ErrorCode.NO_FILL, "No ad available."));
                }
            }
        });
        return true;
    }

    public boolean showAd() {
        if (!loaded || showing != null) return false;
        loaded = false;
        showing = this;
        Intent intent = new Intent(context.getApplicationContext(), AdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
        return true;
    }

    static void dismissed() {
        InterstitialAd ad = showing;
        showing = null;
        if (ad != null) ad.listener.onAdDismissed(ad);
    }
}
