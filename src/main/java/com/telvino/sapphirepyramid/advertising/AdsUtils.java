/*
 * Builds Google Mobile Ads requests and banner views for the app and exposes the app-wide ads
 * on/off switch. Both request builders apply the same two settings: test device IDs from a
 * string-array resource when the app is debuggable, and an AdMob network extras bundle when
 * personalized ads are turned off in SapphirePyramid. setupAdView ties the pieces together: it
 * hides the container, adds a banner sized by getBestAdSize, reveals the container with an
 * animation once an ad loads, and collapses it when the ad closes. The on/off state lives in
 * SapphirePyramid, and setAdsDisabled writes it and broadcasts an AdsEvent on the default
 * EventBus.
 */
package com.telvino.sapphirepyramid.advertising;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.event.AdsEvent;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.util.animation.AnimationUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.greenrobot.eventbus.EventBus;

public class AdsUtils {

    /**
     * Used for PublisherAdView banners and interstitials; its content matches createAdRequest, but
     * it is built as the doubleclick Publisher request type.
     */
    public static PublisherAdRequest createPublisherAdRequest(Context context) {
        PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

        // Adds test devices only if the app is in debug mode
        if (Utils.isAppDebuggable(context)) {
            // Get the test devices declared in the resources
            String[] testDevices = context.getResources().getStringArray(R.array.test_devices);

            // For every device, add a test device
            if (testDevices != null) {
                for (String testDevice : testDevices) {
                    adRequestBuilder.addTestDevice(testDevice);
                }
            }
        }

        // The extras bundle is keyed by AdMobAdapter.class, so it applies to the AdMob adapter of
        // this request.
        if (SapphirePyramid.arePersonalizedAdsDisabled()) {
            // Request non personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adRequestBuilder.build();
    }

    /**
     * Plain AdRequest counterpart of createPublisherAdRequest, used where the SDK takes an
     * AdRequest, such as when loading a rewarded video.
     */
    public static AdRequest createAdRequest(Context context) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Adds test devices only if the app is in debug mode
        if (Utils.isAppDebuggable(context)) {
            // Get the test devices declared in the resources
            String[] testDevices = context.getResources().getStringArray(R.array.test_devices);

            // For every device, add a test device
            if (testDevices != null) {
                for (String testDevice : testDevices) {
                    adRequestBuilder.addTestDevice(testDevice);
                }
            }
        }

        if (SapphirePyramid.arePersonalizedAdsDisabled()) {
            // Request non personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return adRequestBuilder.build();
    }

    public static boolean adsDisabled() {
        return SapphirePyramid.areAdsDisabled();
    }

    public static boolean adsEnabled() {
        return !adsDisabled();
    }

    /**
     * The stored flag is updated before the event is posted, and the event carries the same
     * disabled value that was just stored.
     */
    public static void setAdsDisabled(boolean disabled) {
        SapphirePyramid.setAdsDisabled(disabled);
        EventBus.getDefault().post(new AdsEvent(disabled));
    }

    /**
     * Compares the width from DisplayUtils.getScreenSizeW with DisplayUtils.dpToPx(320). If the
     * threshold comes out as 960, a width of 1080 gets BANNER and a width of 900 gets
     * SMART_BANNER. Both branches assign a size, so the result is never null.
     */
    public static AdSize getBestAdSize(Context context) {
        AdSize adSize = null;

        int screenWidth = DisplayUtils.getScreenSizeW(context);
        int screenHeight = DisplayUtils.getScreenSizeH(context);

        // if the screen is too small (320dp)
        if (screenWidth < DisplayUtils.dpToPx(320)) {
            // Then use a small ad
            adSize = AdSize.SMART_BANNER;
        } else {
            adSize = AdSize.BANNER;
        }

        return adSize;
    }

    public static PublisherAdView createAdaptedBanner(Context context) {
        return createAdaptedBanner(context, null);
    }

    /**
     * A null adSize means the size is picked from the screen width. The banner takes its ad unit
     * ID from the banner_ad_unit_id string resource, and no ad is requested here, so the caller
     * still has to call loadAd.
     */
    public static PublisherAdView createAdaptedBanner(Context context, AdSize adSize) {
        if (adSize == null) {
            adSize = getBestAdSize(context);
        }

        if (adSize != null) {
            PublisherAdView bannerAdView = new PublisherAdView(context);

            bannerAdView.setAdSizes(adSize);

            bannerAdView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));

            return bannerAdView;
        } else {
            return null;
        }
    }

    /**
     * The container starts hidden so that no empty space shows before an ad arrives. The listener
     * is attached before loadAd so that the onAdLoaded callback for this request reaches it.
     */
    public static void setupAdView(Context context, final ViewGroup adViewContainer) {
        adViewContainer.setVisibility(View.GONE);

        PublisherAdView bannerAdView = AdsUtils.createAdaptedBanner(context);

        adViewContainer.addView(bannerAdView);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container expands only while it is hidden, so a later onAdLoaded on a
                // container that is already shown does not replay the expand animation.
                if (adViewContainer.getVisibility() == View.GONE) {
                    AnimationUtils.expand(adViewContainer);
                }
            }

            @Override
            public void onAdClosed() {
                AnimationUtils.collapse(adViewContainer);
            }
        });

        PublisherAdRequest adRequest = AdsUtils.createPublisherAdRequest(context);
        bannerAdView.loadAd(adRequest);
    }
}
