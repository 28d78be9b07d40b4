/*
 * Manages one rewarded video ad obtained from MobileAds and gates its display with a step counter
 * that must reach four and a loaded video. preloadRewardedVideo fetches the SDK instance, installs
 * a forwarding listener and starts a load. loadingRewardedVideo blocks a second load while one is
 * in flight and is cleared by the loaded and failed callbacks. The forwarding listener passes each
 * callback on to the caller's listener when one is given. onResume, onPause and onDestroy forward
 * the Activity lifecycle to the ad once it exists.
 */
package com.telvino.sapphirepyramid.advertising;

import android.app.Activity;
import android.content.Context;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.SPLog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardedVideoManager {
    /**
     * Null until preloadRewardedVideo runs. requestNewRewardedVideo and setRewardedVideoListener
     * dereference it without a check, so a preload has to come first.
     */
    private static RewardedVideoAd mAd;

    private static int timesForRewardedVideo;
    private static final int NEEDED_TIMES_FOR_REWARDED_VIDEO = 4;

    /**
     * Set when a load starts and cleared by the loaded and failed callbacks; while it is true,
     * further load requests are skipped.
     */
    private static boolean loadingRewardedVideo;


    /**
     * Fetches the instance and reinstalls the listener on every call, so each preload replaces the
     * listener set by the one before.
     */
    private static void initializeRewardedVideoAd(Context context, RewardedVideoAdListener listener) {
        mAd = MobileAds.getRewardedVideoAdInstance(context);

        setRewardedVideoListener(listener);
    }

    /**
     * If a load is already in flight, the call only logs, so repeated preloads do not stack
     * requests. The flag stays true until a loaded or failed callback arrives.
     */
    public static void requestNewRewardedVideo(Context context) {
        SPLog.d("isRewardedVideoLoaded: " + RewardedVideoManager.isRewardedVideoLoaded() + ", loadingRewardedVideo: " + loadingRewardedVideo);
        if (!loadingRewardedVideo) {
            SPLog.d("Loading new rewarded video");
            loadingRewardedVideo = true;
            mAd.loadAd(
                    context.getString(R.string.rewarded_video_ad_unit_id),
                    AdsUtils.createAdRequest(context));
        }

    }

    /**
     * With ads disabled, nothing is loaded and the listener gets a load failure.
     */
    public static void preloadRewardedVideo(Context context, RewardedVideoAdListener listener) {
        if (AdsUtils.adsEnabled()) {
            initializeRewardedVideoAd(context, listener);
            requestNewRewardedVideo(context);
        } else {
            listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    /**
     * Replaces any earlier wrapper, so only the last listener passed here or to a preload hears
     * the callbacks.
     */
    public static void setRewardedVideoListener(final RewardedVideoAdListener listener) {
        mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // Clearing the flag lets the next requestNewRewardedVideo start a load.
                loadingRewardedVideo = false;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }

            @Override
            public void onRewardedVideoAdOpened() {
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                }
            }

            @Override
            public void onRewardedVideoStarted() {
                if (listener != null) {
                    listener.onRewardedVideoStarted();
                }
            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Closing does not start a new load; the next step or preload has to request one.
                if (listener != null) {
                    listener.onRewardedVideoAdClosed();
                }
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                if (listener != null) {
                    listener.onRewarded(rewardItem);
                }
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                if (listener != null) {
                    listener.onRewardedVideoAdLeftApplication();
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                // The flag is cleared before the listener is notified, so a new load can be
                // requested from inside this callback.
                loadingRewardedVideo = false;
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(errorCode);
                }
                SPLog.d("Error loading rewarded video :" + errorCode);
            }

            @Override
            public void onRewardedVideoCompleted() {
                if (listener != null) {
                    listener.onRewardedVideoCompleted();
                }
            }
        });
    }

    public static boolean isRewardedVideoLoaded() {
        return mAd != null && mAd.isLoaded();
    }

    public static boolean canShowRewardedVideo() {
        return AdsUtils.adsEnabled() && isRewardedVideoLoaded();
    }

    /**
     * The counter resets even when mAd is null.
     */
    public static void showRewardedVideo() {
        if (mAd != null) {
            mAd.show();
        }
        timesForRewardedVideo = 0;
    }

    /**
     * When no video can be shown, onRewardedVideoAdClosed is reported with no onRewarded call, so
     * a skipped video looks like a closed one. The listener must be non-null on that path.
     */
    public static void showRewardedVideoIfPossible(RewardedVideoAdListener listener) {
        if (canShowRewardedVideo()) {
            setRewardedVideoListener(listener);
            showRewardedVideo();
        } else {
            listener.onRewardedVideoAdClosed();
        }
    }

    /**
     * With ads enabled and a video loaded, calls one to three increment the counter and report
     * closed. Call four reaches 4, shows the video and returns, and the closed callback comes only
     * when the video closes. If nothing is loaded, each step preloads, which starts no new load
     * while one is in flight.
     */
    public static void stepForRewardedVideo(Context context, RewardedVideoAdListener listener) {
        if (AdsUtils.adsEnabled()) {
            timesForRewardedVideo++;
            if (timesForRewardedVideo >= NEEDED_TIMES_FOR_REWARDED_VIDEO && canShowRewardedVideo()) {
                setRewardedVideoListener(listener);
                showRewardedVideo();
                return;
            }

            if (!isRewardedVideoLoaded()) {
                preloadRewardedVideo(context, listener);
            }
        }

        // Every path that shows nothing ends here, including disabled ads, where the counter does
        // not advance.
        listener.onRewardedVideoAdClosed();
    }

    /**
     * Does nothing before the first preload, because mAd is still null.
     */
    public static void onResume(Activity activity) {
        if (mAd != null) {
            mAd.resume(activity);
        }
    }

    public static void onPause(Activity activity) {
        if (mAd != null) {
            mAd.pause(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        if (mAd != null) {
            mAd.destroy(activity);
        }
    }
}
