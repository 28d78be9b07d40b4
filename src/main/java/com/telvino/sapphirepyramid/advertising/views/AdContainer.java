/*
 * A RelativeLayout that hosts one PublisherAdView in a white vertical wrapper, with a small
 * centred progress spinner behind it. The constructors build the spinner and the nested layouts
 * and create one shared AdListener. setAdView swaps the ad view and moves that listener onto the
 * new one. loadAd shows the container and the spinner, then starts a request built by AdsUtils.
 * The listener callbacks run on the UI thread, hide the spinner, and set the container to GONE
 * when a load fails before any ad has loaded since the last setAdView, which is what showedAnAd
 * tracks.
 */
package com.telvino.sapphirepyramid.advertising.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.telvino.sapphirepyramid.advertising.AdsUtils;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class AdContainer extends RelativeLayout {

    /**
     * Holds at most the one current ad view, because setAdView removes the previous view before
     * adding the next.
     */
    private LinearLayout adWrapper;
    private LinearLayout topLayer;
    private PublisherAdView adView;
    private ProgressBar progressBar;
    /**
     * True once the current ad view has loaded an ad. setAdView resets it, so it always refers to
     * the view now attached.
     */
    private boolean showedAnAd = false;
    private AdListener adListener;

    public AdContainer(Context context) {
        super(context);
        initViews();
    }

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The listener and both child views must exist before they are added here and before any later
     * setAdView call. The top layer is added after the spinner, so it is drawn above it.
     */
    private void initViews() {
        createAdListener();
        initializeProgressBar();
        initializeTopLayer();
        addView(progressBar);
        addView(topLayer);
    }

    private void createAdListener()
    {
        adListener = new AdListener(){

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(INVISIBLE);
                        showedAnAd = true;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(INVISIBLE);
                        // A failure collapses the container only if nothing has loaded since the
                        // last setAdView. A failed reload after a success leaves it visible.
                        if (!showedAnAd) setVisibility(GONE);
                    }
                });
            }
        };
    }

    private void initializeProgressBar()
    {
        int progressBarSize = DisplayUtils.dpToPx(20);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(progressBarSize,
                                                                                        progressBarSize);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(progressBarParams);
        // Hidden until loadAd starts a request.
        progressBar.setVisibility(INVISIBLE);
    }

    private void initializeTopLayer()
    {
        RelativeLayout.LayoutParams topLayerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        topLayerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        topLayer = new LinearLayout(getContext());
        topLayer.setOrientation(LinearLayout.VERTICAL);
        topLayer.setLayoutParams(topLayerParams);
        topLayer.setGravity(RelativeLayout.CENTER_HORIZONTAL);
        initializeAdWrapper();
        topLayer.addView(adWrapper);
    }

    private void initializeAdWrapper()
    {
        RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapperParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adWrapper = new LinearLayout(getContext());
        adWrapper.setOrientation(LinearLayout.VERTICAL);
        adWrapper.setLayoutParams(wrapperParams);
        adWrapper.setGravity(RelativeLayout.CENTER_HORIZONTAL);
        adWrapper.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    public void setAdView(PublisherAdView adView) {
        // Cleared so that a failure of the new view collapses the container even if the old view
        // had shown an ad.
        this.showedAnAd = false;
        if (this.adView != null) {
            this.adWrapper.removeView(this.adView);
            // The old view no longer drives the spinner and collapse logic.
            this.adView.setAdListener(null);
        }
        this.adView = adView;
        // A null view leaves the wrapper empty and the whole container GONE.
        if (this.adView != null)
        {
            int margin = DisplayUtils.dpToPx(8);
            LinearLayout.LayoutParams adViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The margin from DisplayUtils.dpToPx(8) goes above and below the ad, with none on the
            // sides.
            adViewParams.setMargins(0, margin, 0, margin);
            this.adView.setAdListener(adListener);
            this.adView.setLayoutParams(adViewParams);
            this.adWrapper.addView(this.adView);
        } else setVisibility(GONE);
    }

    public void loadAd() {
        // Does nothing until an ad view is set. Otherwise it re-shows a container that an earlier
        // failure collapsed and shows the spinner, which the listener hides again on load or
        // failure.
        if (adView != null) {
            setVisibility(VISIBLE);
            progressBar.setVisibility(VISIBLE);
            adView.loadAd(AdsUtils.createPublisherAdRequest(getContext()));
        }
    }
}
