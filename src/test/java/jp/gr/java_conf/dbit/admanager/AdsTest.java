/*
 * Robolectric tests of MainActivity's consent and ad handling, which reads and writes the
 * "admanager" shared preferences. The GDPR key holds the consent outcome, and REWARD_EXPIRE_TIME
 * holds when the ad-free period ends. Each test gets a fresh Device, which resets process-wide
 * statics such as AdManager.sharedPreferences. A test may seed the preferences, then launches and
 * drives either the consent form's listener through reflection or the reward dialog through the
 * menu. Teardown clears the static test hooks on RewardedAd and the Amazon InterstitialAd and
 * stops the controller fragment's ticking, so no state carries over to the next test.
 */
package jp.gr.java_conf.dbit.admanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import app.player.ui.RewardAdDialog;
import jp.gr.java_conf.dbit.cndplayer.Device;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;
import jp.gr.java_conf.dbit.cndplayer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    static final long HOUR = 3600000L;
    /**
     * JUnit creates a new test instance for each test method, so every test starts from a newly
     * reset Device.
     */
    Device device = new Device();
    MainActivity activity;

    @After
    public void tearDown() {
        RewardedAd.testAdsAvailable = 0;
        RewardedAd.testReward = null;
        com.amazon.device.ads.InterstitialAd.testAdsAvailable = 0;
        // activity stays null when a test never launched.
        if (activity != null) activity.getControllerFragment().stopTicking();
    }

    SharedPreferences ads() {
        return device.app.getSharedPreferences("admanager", Context.MODE_PRIVATE);
    }

    MainActivity launch() {
        activity = device.launch();
        return activity;
    }

    AdView banner() {
        ViewGroup layout = activity.findViewById(R.id.adLayout);
        // Returns null when the ad layout is hidden or holds no visible AdView; otherwise returns
        // the first visible one.
        if (layout.getVisibility() != View.VISIBLE) return null;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof AdView && layout.getChildAt(i).getVisibility() == View.VISIBLE) return (AdView) layout.getChildAt(i);
        return null;
    }

    void closeConsentForm(ConsentStatus choice) {
        // Takes the form's private listener field by reflection and reports the form as closed
        // with the given choice and false, as a user closing it would.
        ConsentFormListener listener = ReflectionHelpers.getField(activity.consentForm, "listener");
        listener.onConsentFormClosed(choice, false);
        device.idle();
    }


    RewardAdDialog openRewardDialog() {
        activity.findViewById(R.id.imageButton_menu).performClick();
        Device.clickPopupItem(R.id.action_ad);
        device.idle();
        // The dialog is looked up by the tag "Banner ad removal ad"; the result is null if no
        // dialog was shown.
        return (RewardAdDialog) activity.getSupportFragmentManager().findFragmentByTag("Banner ad removal ad");
    }

    static RewardItem reward() {
        // A reward of 1 "coins"; setting it as RewardedAd.testReward makes the shown ad count as
        // watched.
        return new RewardItem() {
            public int getAmount() { return 1; }
            public String getType() { return "coins"; }
        };
    }

    // In the EEA with unknown consent the form is shown; choosing non-personalised ads stores 2 and starts.
    @Test
    public void consentFormAtStartup() {
        ConsentInformation.getInstance(device.app).setRequestLocationInEeaOrUnknown(true);
        launch();
        // While the form is open no banner is shown; it appears only after a choice is stored.
        assertNull(banner());
        closeConsentForm(ConsentStatus.NON_PERSONALIZED);
        assertEquals(2, ads().getInt("GDPR", 0));
        assertTrue(banner() != null);
    }

    // Rules: outside the EEA 3 is stored; personalised gives 1; closing with unknown closes the app;
    // a lookup answered after the activity is gone leaves it alone.
    @Test
    public void consentBranches() {
        launch();
        assertEquals(3, ads().getInt("GDPR", 0));
        assertTrue(banner() != null);
        // Clearing the stored 3 makes the next launch ask for consent again.
        ads().edit().clear().commit();
        ConsentInformation.getInstance(device.app).setRequestLocationInEeaOrUnknown(true);
        launch();
        closeConsentForm(ConsentStatus.PERSONALIZED);
        assertEquals(1, ads().getInt("GDPR", 0));
        ads().edit().clear().commit();
        launch();
        closeConsentForm(ConsentStatus.UNKNOWN);
        assertTrue(activity.isFinishing());
        assertEquals(0, ads().getInt("GDPR", 0));
        // The activity is created and destroyed before idle runs, so the consent lookup is
        // answered only after the activity is gone, and consentForm stays null.
        MainActivity gone = Robolectric.buildActivity(MainActivity.class).create().destroy().get();
        device.idle();
        assertNull(gone.consentForm);
    }

    // With GDPR 2 stored, the banner loads in R.id.adLayout and its request asks for non-personalised ads.
    @Test
    public void bannerNonPersonalised() {
        ads().edit().putInt("GDPR", 2).commit();
        launch();
        assertTrue(banner() != null);
        // Stored value 2 puts "npa"="1" in the AdMob extras; after value 1 the request carries no
        // extras bundle at all.
        assertEquals("1", AdAdMob.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        AdManager.preferencesSetGDPR(1);
        assertNull(AdAdMob.getAdRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    // A watched rewarded ad adds 24 h, and the banner is hidden on the next resume.
    @Test
    public void rewardRemovesBanner() {
        ads().edit().putInt("GDPR", 3).commit();
        launch();
        RewardAdDialog dialog = openRewardDialog();
        RewardedAd.testAdsAvailable = 1;
        RewardedAd.testReward = reward();
        long before = System.currentTimeMillis();
        dialog.dialogView.findViewById(R.id.button_ad_reward).performClick();
        device.idle();
        long expire = ads().getLong("REWARD_EXPIRE_TIME", 0);
        // The expiry must be 24 h after some moment between just before the click and the check,
        // which brackets when the reward was granted.
        assertTrue(expire >= before + 24 * HOUR && expire <= System.currentTimeMillis() + 24 * HOUR);
        assertEquals("24:00", ((TextView) dialog.dialogView.findViewById(R.id.textView_ad_remain)).getText().toString());
        // A pause followed by a resume makes the activity re-check the expiry and hide the banner.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.adLayout).getVisibility());
    }

    // Rules: no reward unless watched; 5th click via Amazon; live expiry extended, past one restarts.
    @Test
    public void rewardRules() {
        ads().edit().putInt("GDPR", 3).commit();
        launch();
        RewardAdDialog dialog = openRewardDialog();
        RewardedAd.testAdsAvailable = 1;
        View button = dialog.dialogView.findViewById(R.id.button_ad_reward);
        button.performClick();
        device.idle();
        // Without a test reward the ad is not counted as watched, so the expiry stays 0.
        assertEquals(0, AdManager.preferencesGetExpire());
        assertFalse(dialog.rewarded);
        // A stored load count of 4 makes the next click the fifth, which is served by the Amazon
        // interstitial and grants the reward.
        ads().edit().putInt("REWARD_LOAD_COUNT", 4).commit();
        com.amazon.device.ads.InterstitialAd.testAdsAvailable = 1;
        button.performClick();
        device.idle();
        assertTrue(dialog.rewarded);
        long now = System.currentTimeMillis();
        // Adding to an expiry still in the future extends it from its current value.
        assertEquals(AdManager.preferencesGetExpire() + 24 * HOUR, AdManager.preferencesAddExpire(24 * HOUR));
        AdManager.preferencesSetExpire(now - HOUR);
        // An expiry an hour in the past reads as 0, so the next addition counts from the current
        // time.
        assertEquals(0, AdManager.preferencesGetExpire());
        long restarted = AdManager.preferencesAddExpire(HOUR);
        assertTrue(restarted >= now + HOUR && restarted <= System.currentTimeMillis() + HOUR);
    }
}
