package app.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import c.c.a.a.f.a.jj;
import c.c.a.a.f.a.sj;
import c.c.a.a.f.a.vj;
import c.c.a.a.f.a.xs2;

import com.amazon.device.ads.AdActivity;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import jp.gr.java_conf.dbit.admanager.AdAdMob;
import jp.gr.java_conf.dbit.admanager.AdAmazon;
import jp.gr.java_conf.dbit.admanager.AdManager;
import jp.gr.java_conf.dbit.admanager.AdParams;
import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Dialog offering an ad in exchange for 24 more hours of expiry time, up to 72 hours ahead. The
 * reward button is hidden once the expiry lies beyond that cap.
 */
public class RewardAdDialog extends b.m.a.c_2 {

    public View dialogView;
    /**
     * Set only by grantReward. The OK button sends RESULT_OK only when this is true.
     */
    public boolean rewarded = false;

    public c.a.a.a.v3 interstitial;
    public c.c.a.a.a.l adContentCallback = new c.c.a.a.a.l() {
        @Override
        public void a() {
            RewardAdDialog.this.setRewardButtonEnabled(true);
        }

        @Override
        public void c() {}
    };

    public class AdLoadCallback extends c.a.a.a.o2{
        public AdLoadCallback() {
            super(c.a.a.a.o2.b);
        }

        @Override
        public void onAdLoaded(c.a.a.a.e_2 ad, c.a.a.a.w0 info)
        {
            showInterstitialAd();
        }

        // Failed to load ad.
        @Override
        public void onAdFailedToLoad(c.a.a.a.e_2 ad, c.a.a.a.w error)
        {
            handleAdLoadFailure(true);
        }
    }

    @Override
    public Dialog F0(Bundle savedInstanceState) {
        AdManager.initialize(f(), false, null);
        if(AdAmazon.useAmazonInterstitial){
            AdAmazon.initialize(m(), false);
        }

        dialogView = View.inflate(f(), R.layout.dialog_reward_ad,  null);
        String explan = F(R.string.reward_explan);
        // These numbers must match the 24-hour extension in grantReward and the 72-hour cap used
        // for hiding the button.
        explan = explan.replace("%hour%", "24");
        explan = explan.replace("%limit%", "72");
        ((TextView)dialogView.findViewById(R.id.textView_reward_explan)).setText(explan);

        updateRemainingTime();

        Button buttonAdReward = dialogView.findViewById(R.id.button_ad_reward);
        buttonAdReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = m();
                if (context == null) {return;}
                // A load count leaving remainder 4 (4, 9, 14, ...) takes the Amazon interstitial
                // path when it is enabled. Every other click goes through the AdMob rewarded path.
                if((AdManager.preferencesGetRewardLoadCount() % 5 == 4) && AdAmazon.useAmazonInterstitial){
                    Context ctx2 = m();
                    if(ctx2 == null){
                        return;
                    }
                    // Created once and reused across clicks until V() drops it.
                    if(interstitial == null) {
                        interstitial = new c.a.a.a.v3(ctx2);
                        // register the load listener
                        interstitial.f = interstitial.e.a(new AdLoadCallback());
                    }

                    // A click while the ad is already showing does nothing and leaves the button
                    // state as it is.
                    if(!interstitial.b().D.equals(c.a.a.a.f1.SHOWING)){
                        if(interstitial.e()){
                            showInterstitialAd();
                        }
                        else{
                            // A false return is handled as a failure at once, so the button is not
                            // left waiting for a callback.
                            boolean bRet = interstitial.g(null);
                            if (bRet) {
                                Toast.makeText(ctx2, A().getString(R.string.string_text_ad_loading), Toast.LENGTH_SHORT).show();
                            }
                            else{
                                handleAdLoadFailure(true);
                            }
                        }
                    }
                }
                else{
                    String adUnetID = AdParams.ADMOB_UNIT_ID_REWARD;
                    c.c.a.a.a.f_2 adRequest = AdAdMob.getAdRequest();
                    AdLoadFailListener AdLoadListener = new AdLoadFailListener(RewardAdDialog.this);
                    // Each required argument is passed with the message to report when it is null.
                    c.c.a.a.c.p.o.h(context, "Context cannot be null.");
                    c.c.a.a.c.p.o.h(adUnetID, "AdUnitId cannot be null.");
                    c.c.a.a.c.p.o.h(adRequest, "AdRequest cannot be null.");
                    c.c.a.a.c.p.o.h(AdLoadListener, "LoadCallback cannot be null.");
                    sj rewardedAd = new sj(context, adUnetID);
                    c.c.a.a.f.a.k1 requestParcel = adRequest.a;
                    try {
                        jj adManager = rewardedAd.a;
                        if (adManager != null) {
                            adManager.D0(xs2.a.a(rewardedAd.b, requestParcel), new vj(AdLoadListener, rewardedAd));
                        }
                    }
                    catch (RemoteException e) {
                        c.c.a.a.c.l.U2("#007 Could not call remote method.", e);
                    }
                    Toast.makeText(context, A().getString(R.string.string_text_ad_loading), Toast.LENGTH_SHORT).show();
                    // Disabled so repeated taps cannot stack requests. A load callback or
                    // adContentCallback re-enables it.
                    setRewardButtonEnabled(false);
                }
            }
        });
        // 259200000 ms = 72 h × 3600 s × 1000. Further rewards are hidden once the expiry is
        // already past that.
        long now = new Date().getTime();
        // 72 hours
        if(AdManager.preferencesGetExpire() > now + 259200000L){
            buttonAdReward.setVisibility(View.INVISIBLE);
        }

        Z = false;
        if (c0 != null) {
            c0.setCancelable(false);
        }


        return new AlertDialog.Builder(f())
                .setView(dialogView)
                .setPositiveButton(F(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deliver the result to the target fragment or activity
                        if(rewarded) {
                            Intent intent = new Intent();
                            // The dialog's arguments are copied into the result intent so the
                            // receiver gets them back.
                            Bundle args = g;
                            if (args != null) {
                                intent.putExtras(args);
                            }
                            if (G() != null) {
                                G().M(j, Activity.RESULT_OK, intent);
                            } else {
                                Activity act = f();
                                if (act != null) {
                                    // FLAG_ONE_SHOT lets this pending result be sent only once.
                                    PendingIntent pi = act.createPendingResult(j, intent, PendingIntent.FLAG_ONE_SHOT);
                                    try {
                                        pi.send(Activity.RESULT_OK);
                                    } catch (PendingIntent.CanceledException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Without a reward no result is delivered, whether to a fragment or an
                            // activity.
                            E0(false, false);
                        }
                    }
                })
                .create();
    }

    /**
     * Tries to display the loaded interstitial. Success grants the reward as soon as the ad
     * activity is started, not when it is closed. The button is re-enabled in every case.
     */
    public final void showInterstitialAd() {
        c.a.a.a.v3 ad = this.interstitial;
        c.a.a.a.s4.a_2 warn = c.a.a.a.s4.a_2.WARN;
        // show the interstitial ad and record whether it was displayed
        boolean result;
        if (ad.a()) {
            ad.k.i("The ad could not be shown because it previously failed to show. Please load a new ad.", null);
            result = false;
        } else if (!ad.o.get()) {
            long nanoTime = System.nanoTime();
            if (ad.b().D.equals(c.a.a.a.f1.RENDERED)) {
                if (ad.b().p()) {
                    ad.k.j(warn, "This interstitial ad has expired. Please load another ad.", null);
                    result = false;
                } else if (c.a.a.a.v3.q.getAndSet(true)) {
                    ad.k.j(warn, "Another interstitial ad is currently showing. Please wait for the InterstitialAdListener.onAdDismissed callback of the other ad.", null);
                    result = false;
                } else if (ad.b().C()) {
                    ad.b_4 = true;
                    ad.c().g(c.a.a.a.p4.a_2.AD_LOADED_TO_AD_SHOW_TIME, nanoTime);
                    ad.c().e(c.a.a.a.p4.a_2.AD_SHOW_DURATION, nanoTime);
                    c.a.a.a.u.a = ad.b();
                    ad.c().d(c.a.a.a.p4.a_2.AD_SHOW_LATENCY);
                    TreeMap<String, String> extras = new TreeMap<>();
                    Context applicationContext = ad.c_4.getApplicationContext();
                    extras.put("adapter", c.a.a.a.w3.class.getName());
                    try {
                        Intent intent = new Intent(applicationContext, AdActivity.class);
                        for (Map.Entry<String, String> entry : extras.entrySet()) {
                            intent.putExtra(entry.getKey(), entry.getValue());
                        }
                        // If the application context is null, the intent is built but never
                        // started, and the show counts as failed.
                        if (applicationContext != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            applicationContext.startActivity(intent);
                            result = true;
                        } else {
                            result = false;
                        }
                    } catch (ActivityNotFoundException e) {
                        result = false;
                    }
                    // Undo every piece of state claimed above, including the shared flag, so a
                    // later ad is not blocked.
                    if (!result) {
                        ad.k.i("Failed to show the interstitial ad because AdActivity could not be found.", null);
                        c.a.a.a.u.a = null;
                        ad.b().x();
                        c.a.a.a.v3.q.set(false);
                        ad.b_4 = false;
                        ad.c().f(c.a.a.a.p4.a_2.AD_LATENCY_RENDER_FAILED);
                    }
                } else {
                    ad.k.j(warn, "Interstitial ad could not be shown.", null);
                    result = false;
                }
            } else {
                String message;
                if (ad.f()) {
                    message = "The interstitial ad cannot be shown because it has not loaded successfully. Please call loadAd(AdTargetingOptions) to load an ad first.";
                } else if (ad.e()) {
                    message = "The interstitial ad cannot be shown because it is still loading. Please wait for the AdListener.onAdLoaded() callback before showing the ad.";
                } else if (ad.b().D.equals(c.a.a.a.f1.SHOWING)) {
                    message = "The interstitial ad cannot be shown because it is already displayed on the screen. Please wait for the InterstitialAdListener.onAdDismissed() callback and then load a new ad.";
                } else {
                    message = "An interstitial ad is not ready to show.";
                }
                ad.k.j(warn, message, null);
                result = false;
            }
        } else {
            ad.k.j(warn, "This interstitial ad has expired. Please load another ad.", null);
            result = false;
        }
        if (result) {
            //Reward
            grantReward();
        }
        // The failure toast appears only when nothing was shown. The button is re-enabled either
        // way.
        handleAdLoadFailure(!result);
    }

    @Override
    public void V() {
        if(interstitial != null){
            // Cleared so the next Amazon click builds a fresh instance with its own listener.
            interstitial = null;
        }
        super.V();
    }

    public final void handleAdLoadFailure(boolean showFailMessage) {
        //set unclickable flag release
        if (showFailMessage) {
            Context m = m();
            if (m == null) {return;}
            Toast.makeText(m, A().getString(R.string.string_text_ad_load_failed), Toast.LENGTH_SHORT).show();
        }
        setRewardButtonEnabled(true);
    }

    public final void setRewardButtonEnabled(boolean enable)
    {
        // Errors are swallowed, including when dialogView is still null before F0 has run.
        try {
            Button buttonAdReward = dialogView.findViewById(R.id.button_ad_reward);
            buttonAdReward.setEnabled(enable);
        }
        catch (Exception e){

        }
    }

    public final void updateRemainingTime()
    {
        try {
            TextView textView_remain = dialogView.findViewById(R.id.textView_ad_remain);
            String remainTimeString = "0:00";
            long now = new Date().getTime();
            long remain_ms = AdManager.preferencesGetExpire() - now;
            // A past or current expiry shows 0:00. Hours are not wrapped, so 72 h shows as 72:00.
            if(remain_ms > 0){
                //Convert time to [Hour]:[Minute]
                remain_ms += 60000 - 1000;//add 59 second(round up)
                long remain_H = remain_ms/(60*60*1000);
                long remain_M = (remain_ms%(60*60*1000))/(60*1000);
                remainTimeString = String.format(Locale.US,"%d:%02d",remain_H,remain_M);
            }
            textView_remain.setText(remainTimeString);
        }
        catch (Exception e){

        }
    }

    /**
     * Adds 86400000 ms (24 h) and uses the returned expiry for the 72-hour check.
     */
    public final void grantReward(){
        long now = new Date().getTime();
        // extend by 24 hours
        long new_expire = AdManager.preferencesAddExpire(86400000L);
        // 72 hours
        if(new_expire > now + 259200000L){
            dialogView.findViewById(R.id.button_ad_reward).setVisibility(View.INVISIBLE);
        }
        updateRemainingTime();
        rewarded = true;
    }
}
