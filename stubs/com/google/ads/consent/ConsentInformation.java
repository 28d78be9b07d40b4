// Stand-in for Google's ads consent SDK (not served here): the status is kept in the app's preferences; the location comes from the debug geography.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static DebugGeography sDebugGeography;
    private final SharedPreferences mPrefs;

    private ConsentInformation(Context context) {
        mPrefs = context.getSharedPreferences("ads_consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void setDebugGeography(DebugGeography debugGeography) {
        sDebugGeography = debugGeography;
    }

    // The debug geography applies to every device here.
    public void addTestDevice(String deviceId) {}

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = ConsentStatus.valueOf(mPrefs.getString("status", ConsentStatus.UNKNOWN.name()));
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(status));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mPrefs.edit().putString("status", consentStatus.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return sDebugGeography != DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
    }
}
