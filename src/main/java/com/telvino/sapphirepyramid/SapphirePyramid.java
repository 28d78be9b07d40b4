/*
 * Keeps the player's sapphire count, points, points still to synchronize, sign-in flag, two ad
 * flags and a page-liked flag in static fields that mirror values stored through GameSaver. init
 * must run first: it stores the Context that every later GameSaver.withContext call uses, and it
 * preloads all values except points to synchronize. Every setter writes through, updating the
 * field and then saving it at once. The numeric getters treat -1 as "not loaded yet" and read from
 * storage on demand. The boolean getters only return the field, so they show false until init has
 * run.
 */
package com.telvino.sapphirepyramid;

import android.content.Context;

import com.telvino.sapphirepyramid.util.GameSaver;

public class SapphirePyramid {
    /**
     * -1 marks "not loaded"; if storage itself held -1, each get would read storage again.
     */
    private static int sSapphiresCount = -1;
    private static long sPoints = -1;
    private static long sPointsToSynchronize = -1;
    private static boolean sSignedIn = false;
    private static Context sContext;
    private static boolean sAdsDisabled = false;
    private static boolean sPersonalizedAdsDisabled = false;
    private static boolean sFacebookPageLiked = false;

    public static void init(Context context) {
        sContext = context;
        GameSaver gameSaver = GameSaver.withContext(sContext);

        sSapphiresCount = gameSaver.loadSapphiresCount();
        sPoints = gameSaver.loadPoints();
        sSignedIn = gameSaver.loadSignedIn();
        sAdsDisabled = gameSaver.loadAdsDisabled();
        sPersonalizedAdsDisabled = gameSaver.loadPersonalizedAdsDisabled();
        // Stored under a plain string key; setFBPageLiked saves with the same key, so both must
        // change together.
        sFacebookPageLiked = gameSaver.loadBoolean("sFacebookPageLiked");
    }

    public static int getSapphiresCount() {
        // Lazy load for a call that comes before init or after a -1 was set.
        if (sSapphiresCount == -1) {
            sSapphiresCount = GameSaver.withContext(sContext).loadSapphiresCount();
        }
        return SapphirePyramid.sSapphiresCount;
    }

    public static void setSapphiresCount(int sapphiresCount) {
        SapphirePyramid.sSapphiresCount = sapphiresCount;
        GameSaver.withContext(sContext).saveSapphiresCount(SapphirePyramid.sSapphiresCount);
    }

    public static long getPoints() {
        if (sPoints == -1) {
            sPoints = GameSaver.withContext(sContext).loadPoints();
        }
        return SapphirePyramid.sPoints;
    }

    public static void setPoints(long points) {
        SapphirePyramid.sPoints = points;
        GameSaver.withContext(sContext).savePoints(points);
    }

    public static long getPointsToSynchronize() {
        // init never loads this value, so the first call here always reads storage.
        if (sPointsToSynchronize == -1) {
            sPointsToSynchronize = GameSaver.withContext(sContext).loadPointsToSynchronize();
        }
        return SapphirePyramid.sPointsToSynchronize;
    }

    public static void setPointsToSynchronize(long pointsToSynchronize) {
        SapphirePyramid.sPointsToSynchronize = pointsToSynchronize;
        GameSaver.withContext(sContext).savePointsToSynchronize(pointsToSynchronize);
    }

    public static boolean isSignedIn() {
        // No lazy load here, unlike the numeric getters; the value comes only from init or
        // setSignedIn.
        return sSignedIn;
    }

    public static void setSignedIn(boolean signedIn) {
        SapphirePyramid.sSignedIn = signedIn;
        GameSaver.withContext(sContext).saveSignedIn(SapphirePyramid.sSignedIn);
    }

    public static boolean areAdsDisabled() {
        return sAdsDisabled;
    }

    public static void setAdsDisabled(boolean adsDisabled) {
        SapphirePyramid.sAdsDisabled = adsDisabled;
        GameSaver.withContext(sContext).saveAdsDisabled(SapphirePyramid.sAdsDisabled);
    }

    public static boolean arePersonalizedAdsDisabled() {
        return sPersonalizedAdsDisabled;
    }

    public static void setPersonalizedAdsDisabled(boolean personalizedAdsDisabled) {
        SapphirePyramid.sPersonalizedAdsDisabled = personalizedAdsDisabled;
        GameSaver.withContext(sContext).savePersonalizedAdsDisabled(SapphirePyramid.sPersonalizedAdsDisabled);
    }

    public static boolean isFBPageLiked() {
        return sFacebookPageLiked;
    }

    public static void setFBPageLiked(boolean facebookPageLiked) {
        SapphirePyramid.sFacebookPageLiked = facebookPageLiked;
        GameSaver.withContext(sContext).save("sFacebookPageLiked", facebookPageLiked);
    }

}
