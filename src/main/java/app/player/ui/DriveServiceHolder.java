package app.player.ui;

/**
 * Holds one AdLoadFailListener, fixed at construction.
 */
public final class DriveServiceHolder implements com.google.android.gms.ads.OnUserEarnedRewardListener {

    public final AdLoadFailListener service;

    public DriveServiceHolder(AdLoadFailListener service) {
        this.service = service;
    }

    @Override
    public void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
        service.owner.grantReward();
    }
}
