/*
 * Decides whether ads may be personalized by asking the consent SDK for the user's status and,
 * where needed, showing its consent form. checkUserConsent requests a status update; a known
 * status sets the app-wide personalization flag held by SapphirePyramid and notifies the listener,
 * while an unresolved status in the EEA or an unknown location either opens the form through
 * requestConsent or falls back to non-personalized ads, as the adapter decides. Closing the form
 * calls checkUserConsent again, so the user's choice is read back through the same path. Errors
 * from the form or the update go to the listener's error callback.
 */
package com.telvino.sapphirepyramid.helper;

import android.content.Context;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.util.Utils;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentFormHelper {

    /**
     * Replaced on each requestConsent call; the load callback reads this field to show the form
     * once it has loaded.
     */
    private ConsentForm form = null;
    private ConsentFormHelperListener mListener;
    /**
     * Defaults to an adapter that always asks for consent; replace it via setAdapter to skip the
     * form and fall back to non-personalized ads.
     */
    private ConsentFormHelperAdapter mAdapter = new ConsentFormHelperAdapter();

    /**
     * Receives the outcome of checkUserConsent; both callbacks are skipped while no listener is
     * set.
     */
    public interface ConsentFormHelperListener {
        void onConsentUpdated(ConsentStatus status, Boolean userPrefersAdFree);

        void onConsentFormError(String errorDescription);
    }

    /**
     * Subclasses override shouldRequestConsent to decide whether an unresolved status in the EEA
     * opens the form or falls back to non-personalized ads.
     */
    public static class ConsentFormHelperAdapter {
        public boolean shouldRequestConsent(){
            return true;
        }
    }

    public void setListener(ConsentFormHelperListener listener) {
        mListener = listener;
    }

    public void setAdapter(ConsentFormHelperAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Builds a form offering personalized and non-personalized options and starts loading it; the
     * form is shown only after it loads, and its result is applied by checkUserConsent when it
     * closes.
     */
    public void requestConsent(final Context context) {

        URL privacyUrl = null;
        // On a malformed URL the stack trace is printed and privacyUrl stays null when passed to
        // the builder.
        try {
            privacyUrl = new URL("http://www.privacy-policy.example/pp.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        form = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {

                        //Consent form loaded successfully.
                        SPLog.d("Consent form loaded");
                        if (form != null) {
                            form.show();
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {

                        //Consent form was displayed.
                        SPLog.d("Consent form opened");
                    }

                    // The status handed to this callback is not used; checkUserConsent fetches it
                    // again and applies it, which also notifies the listener.
                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                        //Consent form was closed.
                        checkUserConsent(context);
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {

                        //Consent form error.
                        SPLog.e("Consent form Error:" + errorDescription);

                        notifyConsentFormError(errorDescription);
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // Showing waits for onConsentFormLoaded, which runs once loading finishes.
        form.load();
    }


    /**
     * Asks the consent SDK for the current status for the app's publisher id and applies it in the
     * callback below.
     */
    public void checkUserConsent(final Context context) {
        final ConsentInformation consentInformation = ConsentInformation.getInstance(context);

        // Debug builds force the EEA geography and register the test devices listed in resources,
        // so the consent path can be exercised outside the EEA.
        if (Utils.isAppDebuggable(context)) {
            consentInformation.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

            String devices[] = context.getResources().getStringArray(R.array.test_devices);

            if (devices != null){
                for (String device : devices){
                    consentInformation.addTestDevice(device);
                }
            }
        }

        String[] publisherIds = {context.getString(R.string.ad_publisher_id)};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
                // Saves the received status back into ConsentInformation so later reads of the
                // status see it.
                ConsentInformation.getInstance(context).setConsentStatus(consentStatus);

                SPLog.d("Consent updated" + consentStatus);

                // Never set to true in this method, so the listener always receives false from
                // here.
                boolean userPrefersAdFree = false;

                // In the EEA or an unknown location a missing choice must be resolved: for example
                // UNKNOWN lands in the default branch and opens the form when the adapter allows
                // it.
                if (isEuropeanOrUnknown(context)) {
                    switch (consentStatus) {
                        case NON_PERSONALIZED:
                            chooseNonPersonalizedAds();
                            notifyConsentUpdated(consentStatus, userPrefersAdFree);
                            break;
                        case PERSONALIZED:
                            choosePersonalizedAds();
                            notifyConsentUpdated(consentStatus, userPrefersAdFree);
                            break;
                        default:
                            if (mAdapter.shouldRequestConsent()) {
                                // The listener is not notified here; notification follows once the
                                // form closes and checkUserConsent runs again, or an error is
                                // reported instead.
                                requestConsent(context);
                            } else {
                                //Consent not requested, use non personalized ads
                                chooseNonPersonalizedAds();
                                notifyConsentUpdated(consentStatus, userPrefersAdFree);
                            }
                            break;
                    }
                } else {
                    // Outside the EEA an UNKNOWN status leaves the current personalization flag
                    // unchanged, but the listener is still notified.
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        chooseNonPersonalizedAds();
                    } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                        choosePersonalizedAds();
                    }

                    notifyConsentUpdated(consentStatus, userPrefersAdFree);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(final String errorDescription) {
                SPLog.d("onFailedToUpdateConsentInfo " + errorDescription);

                notifyConsentFormError(errorDescription);

            }
        });

    }

    /**
     * Sets the status directly without showing the form; unlike checkUserConsent, the listener is
     * not notified.
     */
    public void disablePersonalizedAds(Context context) {
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        chooseNonPersonalizedAds();
    }

    /**
     * Same as disablePersonalizedAds but records PERSONALIZED; the listener is not notified
     * either.
     */
    public void enablePersonalizedAds(Context context) {
        ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);

        choosePersonalizedAds();
    }

    /**
     * The choice is stored app-wide in SapphirePyramid, which arePersonalizedAdsDisabled reads
     * back.
     */
    private void chooseNonPersonalizedAds() {
        SapphirePyramid.setPersonalizedAdsDisabled(true);
    }

    private void choosePersonalizedAds() {
        SapphirePyramid.setPersonalizedAdsDisabled(false);
    }

    public boolean arePersonalizedAdsDisabled() {
        return SapphirePyramid.arePersonalizedAdsDisabled();
    }

    /**
     * Selects the branch checkUserConsent takes; debug builds force the EEA geography before the
     * update request.
     */
    public boolean isEuropeanOrUnknown(Context context) {
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
    }

    private void notifyConsentUpdated(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        if (mListener != null) {
            mListener.onConsentUpdated(consentStatus, userPrefersAdFree);
        }

    }

    private void notifyConsentFormError(String errorDescription) {

        if (mListener != null) {
            mListener.onConsentFormError(errorDescription);
        }
    }
}
