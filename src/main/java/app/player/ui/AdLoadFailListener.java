package app.player.ui;

import android.content.Context;
import android.widget.Toast;

import jp.gr.java_conf.dbit.cndplayer.R;

/**
 * Listener for the ad load result; a failure shows a toast and re-enables the reward button.
 */
public class AdLoadFailListener extends com.google.android.gms.ads.rewarded.RewardedAdLoadCallback {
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
  public void onAdLoaded(com.google.android.gms.ads.rewarded.RewardedAd loadable) {
    final com.google.android.gms.ads.rewarded.RewardedAd loader = loadable;
    final androidx.fragment.app.FragmentActivity activity = owner.getActivity();
    // Without an activity the loaded object is dropped and never shown.
    if (activity != null) {
      loader.setFullScreenContentCallback(owner.adContentCallback);
      loader.show(activity, new DriveServiceHolder(this));
    }
  }


  public AdLoadFailListener(RewardAdDialog f) {
    owner = f;
  }

  public final RewardAdDialog owner;
}
