/*
 * Shows Amazon banners in a LinearLayout ad area and rotates through at most two loaded ads before
 * reporting completion. The static initialize runs once, checks the device country and sets the
 * app key. init adds an AdLayout with this object as listener. onAdLoaded counts the ad and arms a
 * 45 s AdBase timer. timerExpire then either reloads with a 60 s fallback timer or calls
 * sendComplete. Load failures end the slot at once because the retry limit is zero, and a
 * REQUEST_ERROR also turns Amazon banners off in the shared flag.
 */
package jp.gr.java_conf.dbit.admanager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

import java.util.Locale;

public class AdAmazon extends AdBase implements AdListener {
    private static final String TAG = "[AdAmazon]";

    /**
     * Retry limit of zero means onAdFailedToLoad never reaches the retry branch.
     */
    private static final int AMAD_RETRY_MAX = 0;
    /**
     * Number of successful loads shown before the slot completes.
     */
    private static final int AMAD_COUNT_MAX = 2;
    /**
     * Seconds each loaded ad stays; a reload waits this plus 15 for its callback.
     */
    private static final int AMAD_VIEW_SECOND = 45;

    /**
     * Static flags shared with AdAdMob; the banner flag starts false, and checkRegion or a
     * REQUEST_ERROR can clear either flag.
     */
    public static boolean useAmazonBanner;
    public static boolean useAmazonInterstitial = true;
    private AdLayout adViewAmazon;
    private int ad_count;
    private int ad_retry;
    private static boolean initializeDone = false;

    /**
     * initializeDone is set before any check, so only the first call has effect even when both
     * flags later end up false. The flags are tested again after checkRegion because it may clear
     * them, and in that case the app key is never set.
     */
    public static void initialize(Context context, boolean testMode) {
        if ( initializeDone ) return;
        initializeDone = true;

        if ( !useAmazonBanner && !useAmazonInterstitial ) return;

        checkRegion(context);

        if ( !useAmazonBanner && !useAmazonInterstitial ) return;

        if ( testMode ) {
            // enable test mode and debug logging
            AdRegistration.enableTesting(true);
            AdRegistration.enableLogging(true);
        }

        AdRegistration.setAppKey(AdParams.AMAZON_APP_KEY);
    }

    @Override
    public void init(Activity activity, View adArea) {
        super.init(activity, adArea);

        layout = (LinearLayout) adArea;

        try {
            // Counters reset for each init so a reused instance starts a fresh rotation.
            ad_retry = 0;
            ad_count = 0;

            adViewAmazon = new AdLayout(activity);
            LinearLayout.LayoutParams adViewLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            layout.addView(adViewAmazon, adViewLayoutParams);

            adViewAmazon.setListener(this);
            adViewAmazon.loadAd( new AdTargetingOptions() );

        } catch (Exception e) {
            e.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendComplete();
                }
            }, 10);
        }
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
    }

    /**
     * Schedules the next timerExpire through AdBase; a later call replaces the pending timer.
     */
    private void refreshAd(int time)
    {
        setTargetTime(time);
    }

    @Override
    public void uninit() {
        super.uninit();
        if (adViewAmazon != null) {
            try { adViewAmazon.destroy(); } catch ( Exception e ) {}
            try { layout.removeView(adViewAmazon); } catch ( Exception e ) {}
            adViewAmazon = null;
        }
    }

    /**
     * Trace: first load sets count 1 and a 45 s timer. On expiry a 60 s fallback is armed and a
     * reload starts. The second load sets count 2 and replaces the fallback with 45 s. The next
     * expiry finds count 2 and sends completion.
     */
    @Override
    public void timerExpire() {
        super.timerExpire();

        if (adViewAmazon == null) {
            sendComplete();
            return;
        }

        // Armed before reloading so the slot still advances if neither load callback arrives.
        refreshAd(AMAD_VIEW_SECOND + 15);

        if ( ad_count < AMAD_COUNT_MAX ) {
            try {
                adViewAmazon.setListener(this);
                adViewAmazon.loadAd(new AdTargetingOptions());
            } catch (Exception e) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendComplete();
                    }
                }, 10);
            }
        } else {
            sendComplete();
        }
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        ad_count++;

        refreshAd(AMAD_VIEW_SECOND);
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        AdError.ErrorCode errorCode = error.getCode();

        // Clearing the shared flag affects AdAdMob too, which stops arming its own timer on later
        // inits.
        if (errorCode == AdError.ErrorCode.REQUEST_ERROR) {
            useAmazonBanner = false;
            ad_retry = 0;
        }

        if ( ad_retry < AMAD_RETRY_MAX ) {
            int retryDelay = 0;
            switch (errorCode.ordinal()) {
                case 0:
                    retryDelay = 30;
                    break;
                case 1:
                    retryDelay = 10;
                    break;
                case 3:
                    retryDelay = 30;
                    break;
                default:
                    retryDelay = 0;
                    break;
            }
            if (retryDelay != 0) {
                refreshAd(retryDelay);
                ad_retry++;
                return;
            }
        }

        sendComplete();
    }

    @Override
    public void onAdExpanded(Ad ad) {

    }

    @Override
    public void onAdCollapsed(Ad ad) {

    }

    @Override
    public void onAdDismissed(Ad ad) {

    }

    /**
     * Country comes from the resource configuration locale. Any country other than US, Germany,
     * France, Spain, Italy or Japan clears both Amazon flags.
     */
    private static void checkRegion(Context context)
    {
        if ( !useAmazonBanner && !useAmazonInterstitial ) return;

        String country = context.getResources().getConfiguration().locale.getCountry();
        if ( Locale.US.getCountry().equals(country) )
            return;
        if ( Locale.GERMANY.getCountry().equals(country) )
            return;
        if ( Locale.FRANCE.getCountry().equals(country) )
            return;
        if ( "ES".equals(country) )
            return;
        if ( Locale.ITALY.getCountry().equals(country) )
            return;
        if ( Locale.JAPAN.getCountry().equals(country) )
            return;

        useAmazonBanner = false;
        useAmazonInterstitial = false;
    }

    private static class ErrorCodeSwitchMap {
        public static final int[] $SwitchMap$com$amazon$device$ads$AdError$ErrorCode;

        static {
            AdError.ErrorCode.values();
            $SwitchMap$com$amazon$device$ads$AdError$ErrorCode = new int[5];
            try {
                $SwitchMap$com$amazon$device$ads$AdError$ErrorCode[0] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                $SwitchMap$com$amazon$device$ads$AdError$ErrorCode[3] = 2;
            } catch (NoSuchFieldError e2) {
            }
            try {
                $SwitchMap$com$amazon$device$ads$AdError$ErrorCode[1] = 3;
            } catch (NoSuchFieldError e3) {
            }
            try {
                $SwitchMap$com$amazon$device$ads$AdError$ErrorCode[2] = 4;
            } catch (NoSuchFieldError e4) {
            }
        }
    }
}
