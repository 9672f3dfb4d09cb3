// Stand-in for the IronSource (LevelPlay) ads SDK.
package com.ironsource.mediationsdk.model;

/**
 * A rewarded-video placement and the reward it gives.
 */
public final class Placement {
    private final int mPlacementId;
    private final String mPlacementName;
    private final boolean mIsDefault;
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(int placementId, String placementName, boolean isDefault, String rewardName, int rewardAmount) {
        this.mPlacementId = placementId;
        this.mPlacementName = placementName;
        this.mIsDefault = isDefault;
        this.mRewardName = rewardName;
        this.mRewardAmount = rewardAmount;
    }
}
