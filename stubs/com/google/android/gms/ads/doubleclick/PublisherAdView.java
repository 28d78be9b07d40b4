// Stand-in for Google Mobile Ads (not served here): a plain banner view sized from its AdSize; a load succeeds on the main looper.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * In this stub, loadAd always reports onAdLoaded without a request, and the ad unit id is ignored,
 * unlike the SDK, which fetches an ad and may report a failure.
 */
public class PublisherAdView extends View {
    private AdSize mAdSize;
    private AdListener mAdListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSize = adSizes[0];
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAdListener != null) mAdListener.onAdLoaded();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = 0, h = 0;
        if (mAdSize != null) {
            w = mAdSize.getWidth() < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (mAdSize.getWidth() * density);
            h = (int) ((mAdSize.getHeight() < 0 ? 50 : mAdSize.getHeight()) * density);
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }
}
