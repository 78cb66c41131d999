package app.player.ui;

import android.content.Context;
import android.widget.Toast;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Load callback for the rewarded ad: a loaded ad is shown, and a failure shows a toast and re-enables the
 * reward button.
 */
public class RewardedAdLoadListener extends com.google.android.gms.ads.rewarded.RewardedAdLoadCallback {
  @Override
  public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
    // With no context nothing is shown and the reward button is left as it was.
    Context context = owner.getContext();
    if (context == null) {
      // context is not available
      return;
    }

    Toast.makeText(context, owner.getResources().getString(R.string.string_text_ad_load_failed), Toast.LENGTH_SHORT).show();

    owner.setRewardButtonEnabled(true);
  }

  @Override
  public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd rewardedAd) {
    final androidx.fragment.app.FragmentActivity activity = owner.getActivity();
    // Without an activity the loaded object is dropped and never shown.
    if (activity != null) {
      rewardedAd.setFullScreenContentCallback(owner.adContentCallback);
      rewardedAd.show(activity, new DriveServiceHolder(this));
    }
  }


  public RewardedAdLoadListener(RewardAdDialog dialog) {
    owner = dialog;
  }

  public final RewardAdDialog owner;
}
