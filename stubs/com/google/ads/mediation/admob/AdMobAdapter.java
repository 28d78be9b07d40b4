// Stand-in for Google Mobile Ads' AdMob adapter (not served here): names the adapter whose extras a request carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
