/*
 * Serves as an adapter for the Google Mobile Ads rewarded video callbacks, so a caller can
 * subclass it anonymously instead of implementing all eight methods.
 */
package com.telvino.sapphirepyramid.advertising;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Does nothing on every callback, so callers override only the ones they need.
 */
public class SimpleRewardedVideoAdListener implements RewardedVideoAdListener {

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * Ignoring a failed load here means a subclass that needs to react to one must override this
     * method.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }
}
