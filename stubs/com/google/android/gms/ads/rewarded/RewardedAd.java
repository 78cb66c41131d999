// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not served by the
// registry; ad services are not rebuilt.
// There is no ad inventory here: a load fails with "no fill" unless a test made an ad available through
// testAdsAvailable, and a shown ad grants a reward only if a test set testReward (the user watched it through).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    /** Test hooks: number of ads a test made available, and the reward a shown ad grants (null: none). */
    public static int testAdsAvailable;
    public static RewardItem testReward;

    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, final RewardedAdLoadCallback loadCallback) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        if (adUnitId == null) throw new IllegalArgumentException("AdUnitId cannot be null.");
        if (adRequest == null) throw new IllegalArgumentException("AdRequest cannot be null.");
        if (loadCallback == null) throw new IllegalArgumentException("LoadCallback cannot be null.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (testAdsAvailable > 0) {
                    testAdsAvailable--;
                    loadCallback.onAdLoaded(new RewardedAd());
                } else {
                    loadCallback.onAdFailedToLoad(new LoadAdError(3, "No ad config.", "com.google.android.gms.ads"));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(
                    new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            return;
        }
        shown = true;
        final RewardItem reward = testReward;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onAdShowedFullScreenContent();
                if (reward != null && listener != null) listener.onUserEarnedReward(reward);
                if (callback != null) callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
