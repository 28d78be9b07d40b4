/*
 * Keeps a single interstitial ad in static state and decides when to show it. init has to be
 * called first to store the Context, which is read when the ad is created, when its ad unit ID is
 * set, and for each request. Callers preload through preloadInterstitial. They then either show
 * the ad on demand with showInterstitialIfPossible, or call stepForInterstitial on each step,
 * which shows the ad only once four steps have been counted and an ad is loaded. The wrapper
 * listener from setInterstitialListener forwards each callback to the caller's listener and starts
 * the next load when an ad closes.
 */
package com.telvino.sapphirepyramid.advertising;

import android.content.Context;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.SPLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

public class InterstitialManager {
    /**
     * Held in a static field until init is called again, and used for every ad creation and
     * request.
     */
    private static Context context;

    private static PublisherInterstitialAd mInterstitialAd;
    /**
     * Counts steps since the last show; showInterstitial resets it to 0.
     */
    private static int timesForInterstitial;
    private static final int NEEDED_TIMES_FOR_INTERSTITIAL = 4;
    private static boolean loadingInterstitial;

    public static void init(Context context) {
        InterstitialManager.context = context;
    }

    /**
     * The ad is created only once; later calls reuse it and only swap the listener.
     */
    private static void initializeInterstitialAd(final AdListener listener) {
        if (mInterstitialAd == null) {
            mInterstitialAd = new PublisherInterstitialAd(context);
            mInterstitialAd.setAdUnitId(context.getString(R.string.interstitial_principal_ad_unit_id));
        }

        setInterstitialListener(listener);
    }

    /**
     * Does nothing until initializeInterstitialAd has created the ad.
     */
    public static void requestNewInterstitial() {
        if (mInterstitialAd != null) {
            SPLog.d("Loading new interstitial");
            // Create the PublisherAdRequest
            PublisherAdRequest adRequest = AdsUtils.createPublisherAdRequest(context);

            // Start the AdRequest
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * When ads are disabled, nothing is loaded and a non-null listener gets a failure with
     * ERROR_CODE_INTERNAL_ERROR, so callers handle both cases through the same callback.
     */
    public static void preloadInterstitial(AdListener listener) {
        if (AdsUtils.adsEnabled()) {
            initializeInterstitialAd(listener);
            requestNewInterstitial();
        } else {
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Each call replaces the previous wrapper, so only the most recent listener receives
     * callbacks.
     */
    public static void setInterstitialListener(final AdListener listener) {
        if (mInterstitialAd != null) {
            // Set an AdListener to know when to show the interstitial and to reload it as soon as it closes
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Starts loading the next interstitial as soon as this one closes, before the
                    // caller is told.
                    InterstitialManager.requestNewInterstitial();
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    loadingInterstitial = false;
                    if (listener != null) {
                        listener.onAdFailedToLoad(errorCode);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    if (listener != null) {
                        listener.onAdLeftApplication();
                    }
                }

                @Override
                public void onAdOpened() {
                    if (listener != null) {
                        listener.onAdOpened();
                    }
                }

                @Override
                public void onAdLoaded() {
                    loadingInterstitial = false;
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }
            });
        }
    }

    public static boolean isInterstitialLoaded() {
        return mInterstitialAd != null && mInterstitialAd.isLoaded();
    }

    public static boolean canShowInterstitial() {
        return AdsUtils.adsEnabled() && isInterstitialLoaded();
    }

    /**
     * The counter resets even when there is no ad to show.
     */
    public static void showInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show();
        }
        timesForInterstitial = 0;
    }

    /**
     * With ads disabled or no ad loaded, onAdClosed is called at once, so the caller goes on as if
     * an ad had been shown and closed. Because this path calls the listener directly, the listener
     * must be non-null here.
     */
    public static void showInterstitialIfPossible(AdListener listener) {
        if (canShowInterstitial()) {
            setInterstitialListener(listener);
            showInterstitial();
        } else {
            listener.onAdClosed();
        }
    }

    /**
     * With the threshold of 4, the first three calls only report onAdClosed, preloading first if
     * nothing is loaded. The fourth call shows the ad if one is loaded; otherwise the counter
     * keeps growing and each later call tries again. With ads disabled the counter is left alone.
     */
    public static void stepForInterstitial(AdListener listener) {
        if (AdsUtils.adsEnabled()) {
            timesForInterstitial++;
            if (timesForInterstitial >= NEEDED_TIMES_FOR_INTERSTITIAL && canShowInterstitial()) {
                setInterstitialListener(listener);
                showInterstitial();
                return;
            }

            if (!isInterstitialLoaded()) {
                preloadInterstitial(listener);
            }
        }

        // Each step that shows nothing ends here with onAdClosed. When an ad is shown, onAdClosed
        // comes later through the wrapper instead.
        listener.onAdClosed();
    }
}
