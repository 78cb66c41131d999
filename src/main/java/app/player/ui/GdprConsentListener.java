/*
 * Drives the consent form on the main activity. Once the form is loaded it is shown, and an error
 * finishes the activity. On close, the chosen status is stored as a GDPR preference before startup
 * continues. Every callback first returns if activity.active is false.
 */
package app.player.ui;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import jp.gr.java_conf.dbit.admanager.AdManager;
import jp.gr.java_conf.dbit.cndplayer.MainActivity;

public class GdprConsentListener extends ConsentFormListener {
    public final MainActivity activity;

    public GdprConsentListener(MainActivity activity) { this.activity = activity; }

    @Override
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        if (!activity.active) return;
        if (AppSettings.instance == null) return;
        // Switches on the enum's declaration index. Index 1 stores preference 2 and index 2 stores
        // 1, and both resume startup; index 0 and any other index finish the activity.
        switch (consentStatus.ordinal()) {
            case 0:
                activity.finish();
                return;
            case 1:
                AdManager.preferencesSetGDPR(2);
                activity.continueStartup();
                return;
            case 2:
                AdManager.preferencesSetGDPR(1);
                activity.continueStartup();
                return;
            default:
                activity.finish();
                return;
        }
    }

    @Override
    public void onConsentFormError(String reason) {
        if (!activity.active) return;
        activity.finish();
    }

    @Override
    public void onConsentFormLoaded() {
        if (!activity.active) return;
        activity.consentForm.show();
    }

    @Override
    public void onConsentFormOpened() {
    }
}
