/*
 * Non-cancelable dialog that lets the user watch an ad to push forward an expiry time kept by
 * AdManager. It shows the time left and, when OK is pressed after a reward, reports a result to
 * the target fragment or the activity. A click on the reward button shows an Amazon interstitial
 * when Amazon interstitials are enabled and the reward load count modulo 5 is 4. Otherwise it
 * loads an AdMob rewarded ad through RewardedAdLoadListener. A displayed interstitial leads to
 * grantReward, which adds 24 hours, refreshes the remaining time and sets rewarded.
 */
package app.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.Date;
import java.util.Locale;

import jp.gr.java_conf.dbit.admanager.AdAdMob;
import jp.gr.java_conf.dbit.admanager.AdAmazon;
import jp.gr.java_conf.dbit.admanager.AdManager;
import jp.gr.java_conf.dbit.admanager.AdParams;
import jp.gr.java_conf.dbit.cndplayer.R;

public class RewardAdDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Null until onCreateDialog runs. The helper methods catch errors so they can be called before
     * then.
     */
    public View dialogView;
    /**
     * Set only by grantReward. It decides whether OK sends a result or just dismisses the dialog.
     */
    public boolean rewarded = false;

    /**
     * Created on the first interstitial click, reused on later ones, and dropped in onDestroy.
     */
    public InterstitialAd interstitial;
    /**
     * Re-enables the reward button once a full-screen AdMob ad is dismissed.
     */
    public com.google.android.gms.ads.FullScreenContentCallback adContentCallback = new com.google.android.gms.ads.FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            RewardAdDialog.this.setRewardButtonEnabled(true);
        }

        @Override
        public void onAdShowedFullScreenContent() {}
    };

    /**
     * Shows the interstitial as soon as it loads. On failure it shows the failure toast and
     * re-enables the button.
     */
    public class InterstitialLoadListener extends com.amazon.device.ads.DefaultAdListener{
        public InterstitialLoadListener() {
            super();
        }

        @Override
        public void onAdLoaded(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdProperties info)
        {
            showInterstitialAd();
        }

        // Failed to load ad.
        @Override
        public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdError error)
        {
            handleAdLoadFailure(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AdManager.initialize(getActivity(), false, null);
        if(AdAmazon.useAmazonInterstitial){
            AdAmazon.initialize(getContext(), false);
        }

        dialogView = View.inflate(getActivity(), R.layout.dialog_reward_ad,  null);
        String explan = getString(R.string.reward_explan);
        // The placeholders are filled with 24 and 72, which match the 24-hour extension in
        // grantReward and the 72-hour cap checks.
        explan = explan.replace("%hour%", "24");
        explan = explan.replace("%limit%", "72");
        ((TextView)dialogView.findViewById(R.id.textView_reward_explan)).setText(explan);

        // The remaining time is set once here, and only grantReward updates it again.
        updateRemainingTime();

        Button buttonAdReward = dialogView.findViewById(R.id.button_ad_reward);
        buttonAdReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if (context == null) {return;}
                // With Amazon enabled, a load count of 4 or 9 takes the interstitial path, and
                // counts 0 to 3 take the AdMob path.
                if((AdManager.preferencesGetRewardLoadCount() % 5 == 4) && AdAmazon.useAmazonInterstitial){
                    Context ctx = getContext();
                    if(ctx == null){
                        return;
                    }
                    // Created once and reused across clicks until onDestroy() drops it.
                    if(interstitial == null) {
                        interstitial = new InterstitialAd(ctx);
                        // register the load listener
                        interstitial.setListener(new InterstitialLoadListener());
                    }

                    // A click while the interstitial is showing does nothing. If a load is in
                    // progress, showInterstitialAd is called at once. Otherwise a new load starts,
                    // and the listener shows the ad once it arrives.
                    if(!interstitial.isShowing()){
                        if(interstitial.isLoading()){
                            showInterstitialAd();
                        }
                        else{
                            boolean loading = interstitial.loadAd();
                            if (loading) {
                                Toast.makeText(ctx, getResources().getString(R.string.string_text_ad_loading), Toast.LENGTH_SHORT).show();
                            }
                            else{
                                handleAdLoadFailure(true);
                            }
                        }
                    }
                }
                else{
                    String adUnitId = AdParams.ADMOB_UNIT_ID_REWARD;
                    com.google.android.gms.ads.AdRequest adRequest = AdAdMob.getAdRequest();
                    RewardedAdLoadListener loadListener = new RewardedAdLoadListener(RewardAdDialog.this);
                    RewardedAd.load(context, adUnitId, adRequest, loadListener);
                    Toast.makeText(context, getResources().getString(R.string.string_text_ad_loading), Toast.LENGTH_SHORT).show();
                    // The button stays disabled while the rewarded ad loads, and callers of
                    // setRewardButtonEnabled(true), such as adContentCallback, turn it back on.
                    setRewardButtonEnabled(false);
                }
            }
        });
        long now = new Date().getTime();
        // 72 hours
        if(AdManager.preferencesGetExpire() > now + 259200000L){
            buttonAdReward.setVisibility(View.INVISIBLE);
        }

        // Back and outside touches do not close the dialog, so the positive button is the only way
        // out.
        setCancelable(false);


        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton(getString(R.string.text_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deliver the result to the target fragment or activity
                        if(rewarded) {
                            Intent intent = new Intent();
                            Bundle args = getArguments();
                            if (args != null) {
                                intent.putExtras(args);
                            }
                            if (getTargetFragment() != null) {
                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            } else {
                                Activity act = getActivity();
                                if (act != null) {
                                    PendingIntent pi = act.createPendingResult(getTargetRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT);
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
                            dismiss();
                        }
                    }
                })
                .create();
    }

    public final void showInterstitialAd() {
        // show the interstitial ad and record whether it was displayed
        boolean result = interstitial.showAd();
        if (result) {
            //Reward
            grantReward();
        }
        // The button is re-enabled either way, and the failure toast appears only when the ad was
        // not shown.
        handleAdLoadFailure(!result);
    }

    @Override
    public void onDestroy() {
        if(interstitial != null){
            interstitial = null;
        }
        super.onDestroy();
    }

    /**
     * With no context, this returns before the button is re-enabled.
     */
    public final void handleAdLoadFailure(boolean showFailMessage) {
        if (showFailMessage) {
            Context context = getContext();
            if (context == null) {return;}
            Toast.makeText(context, getResources().getString(R.string.string_text_ad_load_failed), Toast.LENGTH_SHORT).show();
        }
        setRewardButtonEnabled(true);
    }

    public final void setRewardButtonEnabled(boolean enable)
    {
        // Errors are swallowed, including when dialogView is still null before onCreateDialog has run.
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
            // A non-positive remaining time shows "0:00".
            if(remain_ms > 0){
                //Convert time to [Hour]:[Minute]
                remain_ms += 60000 - 1000;//add 59 second(round up)
                // For 3,661,000 ms (1 h 1 min 1 s), adding 59,000 gives 3,720,000, which is 1 hour
                // and 2 minutes, so the text reads "1:02". A leftover of under one second is not
                // rounded up.
                long remain_H = remain_ms/(60*60*1000);
                long remain_M = (remain_ms%(60*60*1000))/(60*1000);
                remainTimeString = String.format(Locale.US,"%d:%02d",remain_H,remain_M);
            }
            textView_remain.setText(remainTimeString);
        }
        catch (Exception e){

        }
    }

    public final void grantReward(){
        long now = new Date().getTime();
        // extend by 24 hours
        long new_expire = AdManager.preferencesAddExpire(86400000L);
        // 72 hours
        if(new_expire > now + 259200000L){
            dialogView.findViewById(R.id.button_ad_reward).setVisibility(View.INVISIBLE);
        }
        updateRemainingTime();
        // rewarded is set after the UI updates, and the OK handler checks it later.
        rewarded = true;
    }
}
