/*
 * Turns the ads library's user-earned-reward callback into a grantReward call on the owner of the
 * held listener.
 */
package app.player.ui;

/**
 * Holds one RewardedAdLoadListener, fixed at construction.
 */
public final class DriveServiceHolder implements com.google.android.gms.ads.OnUserEarnedRewardListener {

    public final RewardedAdLoadListener service;

    public DriveServiceHolder(RewardedAdLoadListener service) {
        this.service = service;
    }

    @Override
    public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
        service.owner.grantReward();
    }
}
