/*
 * Manages an AdMob banner inside a LinearLayout ad area and sizes it to the screen. The static
 * initialize starts the Mobile Ads SDK once, registers test devices and then fires a one-shot
 * listener. init picks a size with getAdSize, adds the AdView and loads a request from
 * getAdRequest. When Amazon banners are in use, the AdBase timer ends the slot after
 * ADMOB_DURATION_SECOND seconds. Without them, no timer is armed and the banner stays until
 * uninit. Failures during init report completion 10 ms later on the main thread.
 */
package jp.gr.java_conf.dbit.admanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Arrays;
import java.util.List;

public class AdAdMob extends AdBase {
    /**
     * Seconds the AdMob banner stays before timerExpire reports completion; armed only when Amazon
     * banners share the rotation.
     */
    private int ADMOB_DURATION_SECOND = 600;
    /**
     * Device IDs applied as test devices once SDK initialization completes.
     */
    private static final String[] admobTestDeviceList = {
            "A1636E75EAE32B7E1C16FB5AF8F63D67",
            "86753D747684C8332BB5AC96EA11D2F0",
            "4E4EAA45176C91922C3E37B2CF1D6389",
            "DDB6BA0DAA35012A199F55F3106742EF",
            "1D73B14A2CB2E9F7D22B2CA5904D43AC",
            "74038AF5A1E6AD30C944BBC668C3DE72",
            "2BE3A40AE676999DBBE7F8074FBA45BF",
            "099B37B6D0FAD40F5B0C1F9E5092C763",
            "C9F984039B49DB9B7A29F44B5FC11361",
            "C28CC7E4B3966C66ABD439A0FE9B6566",
            "ADD44A8F69931C15DF63EC05BF7103CD",
            "31C97B39D4471DD06F07DF0311CE3006",
            "67F3BF53189E99A5C6435E0A6C7D5DF4",
            "AFD87A25F71917AD53AFFFD7A4475147",
            "787B570F8F9E4C092C6E96929C3424DC",
            "102B35701883234B1F54D201328E8C86",
    };

    /**
     * A stored GDPR preference of 2 adds the AdMob adapter extra "npa"="1", asking for
     * non-personalized ads; any other value sends a plain request.
     */
    public static AdRequest getAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        if ( AdManager.preferencesGetGDPR() == 2 ) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    /**
     * Width comes from getBannerWidth converted to dp by display density, so a 1080 px portrait
     * screen at density 3 gives adWidth 360. Height follows width bands: above 655 it scales
     * 728x90, 633–655 is fixed at 81, 527–632 scales 468x60, 433–526 is fixed at 68, and below
     * that it scales 320x50. The result is capped at 15% of screen height (at most 90) and floored
     * at 50. Example: 360 dp wide on a 640 dp screen gives round(56.25)=56, under the cap of 90,
     * so the size is 360x56.
     */
    public static AdSize getAdSize(Activity activity) {
        float density = getDensity(activity);
        int width = getBannerWidth(activity);
        int adWidth = (int) (width / density);
        AdSize adSize = AdSize.BANNER;

        int screenHeight = -1;

        DisplayMetrics dm = null;
        Resources resources = null;
        Configuration config = null;
        // screenHeight stays -1 if resources, metrics or configuration are unavailable, which
        // selects the fixed AdSize.INVALID instead.
        if ((activity != null) && ((resources =((activity.getApplicationContext() != null)
                ? activity.getApplicationContext() : activity).getResources()) != null)
                && ((dm = resources.getDisplayMetrics()) != null) && ((config = resources.getConfiguration()) != null)) {
            screenHeight = Math.round(dm.heightPixels / dm.density);
        }
        if ( screenHeight == -1 ) {
            adSize = AdSize.INVALID;
        } else {
            // The 50 floor is applied after this cap, so a 300 dp tall screen (cap 45) still gets
            // height 50.
            int maxAdHeight = Math.min(90, Math.round(screenHeight * 0.15F));

            int adHeight;
            if ( adWidth > 655 ) {
                adHeight = Math.round((adWidth / 728.0F) * 90.0F);
            } else if ( adWidth > 632 ) {
                adHeight = 81;
            } else if ( adWidth > 526 ) {
                adHeight = Math.round((adWidth / 468.0F) * 60.0F);
            } else if ( adWidth > 432 ) {
                adHeight = 68;
            } else {
                adHeight = Math.round((adWidth / 320.0F) * 50.0F);
            }
            adHeight = Math.min(adHeight, maxAdHeight);
            adHeight = Math.max(adHeight, 50);
            adSize = new AdSize(adWidth, adHeight);
        }

        return adSize;
    }

    public static int getAdHeight(Activity activity) {
        // Converts the dp height chosen by getAdSize into pixels for layout use.
        return getAdSize(activity).getHeightInPixels(activity);
    }
    

    /**
     * Density from the default display's metrics, used to turn pixel width into dp.
     */
    private static float getDensity(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.density;
    }

    /**
     * Returns raw pixel width of the default display.
     */
    private static int getBannerWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;

        // 画面が横の場合、横幅を半分に
        Configuration config = activity.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            width /= 2;

        return width;
    }

    private static final String TAG = "[AdAdMob]";

    private AdView adViewAdMob;

    /**
     * Set only in the SDK completion callback; once true, later initialize calls answer the
     * listener at once.
     */
    public static boolean initialize_complete = false;

    public static interface OnInitializeCompletionListener {
        public void onInitializeCompletion();
    }

    /**
     * Single shared slot: each initialize call replaces it, so if two calls arrive before the SDK
     * finishes only the later listener is notified. It is cleared after firing, so each listener
     * runs at most once.
     */
    private static OnInitializeCompletionListener mOnInitializeCompletionListener;
    public static void initialize(Context context, OnInitializeCompletionListener listener) {
        mOnInitializeCompletionListener = listener;

        if ( initialize_complete ) {
            if ( mOnInitializeCompletionListener != null ) {
                mOnInitializeCompletionListener.onInitializeCompletion();
                mOnInitializeCompletionListener = null;
            }
            return;
        }

        OnInitializationCompleteListener initializationCompleteCallback = new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                initialize_complete = true;

                // Test devices are applied here, after initialization, so any request made before
                // this point lacks them.
                List devices = Arrays.asList(admobTestDeviceList);
                RequestConfiguration newRequestConfiguration =
                        MobileAds.getRequestConfiguration().toBuilder().setTestDeviceIds(devices).build();
                MobileAds.setRequestConfiguration(newRequestConfiguration);

                if ( mOnInitializeCompletionListener != null ) {
                    mOnInitializeCompletionListener.onInitializeCompletion();
                    mOnInitializeCompletionListener = null;
                }
            }
        };

        MobileAds.initialize(context, initializationCompleteCallback);
    }


    @Override
    public void init(Activity activity, View adArea) {
        super.init(activity, adArea);

        // adArea must be a LinearLayout; the cast sits outside the try, so a different view type
        // throws to the caller.
        layout = (LinearLayout) adArea;

        try {
            String adUnitId = AdParams.ADMOB_UNIT_ID_BANNER;


            AdSize adSize = getAdSize(activity);
            adViewAdMob = new AdView(activity);
            adViewAdMob.setAdUnitId(adUnitId);
            adViewAdMob.setAdSize(adSize);
            layout.addView(adViewAdMob);

            AdRequest adRequest = getAdRequest();

            adViewAdMob.loadAd(adRequest);

            // Without this timer nothing in this class calls sendComplete after a successful load.
            if ( AdAmazon.useAmazonBanner ) {
                setTargetTime(ADMOB_DURATION_SECOND);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Completion is posted rather than sent directly so init returns before the listener
            // runs.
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
        // Base pause cancels the timer and records the pause start before the view pauses.
        super.pause();

        if (adViewAdMob != null) {
            adViewAdMob.pause();
        }
    }

    @Override
    public void resume() {
        if (adViewAdMob != null) {
            adViewAdMob.resume();
        }
        // The view resumes first, then the base class restarts the timer with the paused time
        // added to the deadline.
        super.resume();
    }

    @Override
    public void uninit() {
        // Cancels the pending timer first so timerExpire cannot fire on a destroyed view.
        super.uninit();
        if (adViewAdMob != null) {
            // Each teardown step swallows its own exception so removal and nulling still happen.
            try {
                adViewAdMob.destroy();
            } catch ( Exception e ) {}
            try { layout.removeView(adViewAdMob); } catch ( Exception e ) {}
            adViewAdMob = null;
        }
    }

    @Override
    public void timerExpire() {
        super.timerExpire();
        sendComplete();
    }
}
