// Stand-in for Google's ads consent SDK (not served here): a plain dialog offering personalized or non-personalized ads.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * In this stub, load() always reports success on the main looper and the form is a plain
 * AlertDialog, unlike the SDK, which fetches its form over the network and can call
 * onConsentFormError.
 */
public class ConsentForm {
    private final Builder mBuilder;

    private ConsentForm(Builder builder) {
        mBuilder = builder;
    }

    public static class Builder {
        private final Context mContext;
        private final URL mPrivacyUrl;
        private ConsentFormListener mListener;
        private boolean mPersonalized;
        private boolean mNonPersonalized;

        public Builder(Context context, URL privacyUrl) {
            mContext = context;
            mPrivacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            mListener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            mPersonalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            mNonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> mBuilder.mListener.onConsentFormLoaded());
    }

    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mBuilder.mContext)
                .setTitle("Ads")
                .setMessage("How should ads be chosen for you? Privacy policy: " + mBuilder.mPrivacyUrl)
                .setCancelable(false);
        if (mBuilder.mPersonalized) {
            dialog.setPositiveButton("Personalized ads", (d, which) -> close(ConsentStatus.PERSONALIZED));
        }
        if (mBuilder.mNonPersonalized) {
            dialog.setNegativeButton("Non-personalized ads", (d, which) -> close(ConsentStatus.NON_PERSONALIZED));
        }
        dialog.show();
        mBuilder.mListener.onConsentFormOpened();
    }

    private void close(ConsentStatus status) {
        ConsentInformation.getInstance(mBuilder.mContext).setConsentStatus(status);
        // This stub always reports false for an ad-free preference.
        mBuilder.mListener.onConsentFormClosed(status, false);
    }
}
