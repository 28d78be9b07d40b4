package com.telvino.sapphirepyramid;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.nineoldandroids.animation.ValueAnimator;
import com.telvino.sapphirepyramid.advertising.InterstitialManager;
import com.telvino.sapphirepyramid.advertising.RewardedVideoManager;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.ProgressManager;
import com.telvino.sapphirepyramid.util.UnlockablesManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric uses this in place of SapphirePyramidApp. Tests share one class loader, so the
 * process-wide state a new process would start without is cleared before the app starts.
 */
public class TestSapphirePyramidApp extends SapphirePyramidApp {
    @Override
    public void onCreate() {
        for (Class<?> c : new Class<?>[]{GameSaver.class, GameManager.class, ProgressManager.class, UnlockablesManager.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(SapphirePyramid.class, "sPointsToSynchronize", -1L);
        ReflectionHelpers.setStaticField(SapphirePyramidApp.class, "numRunningActivitiesInForeground", 0);
        ReflectionHelpers.setStaticField(SapphirePyramidApp.class, "mainRunning", false);
        ReflectionHelpers.setStaticField(InterstitialManager.class, "mInterstitialAd", null);
        ReflectionHelpers.setStaticField(RewardedVideoManager.class, "mAd", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        for (JobApi api : JobApi.values()) api.invalidateCachedProxy();
        // Animations left running by an earlier test lost their frames with its looper.
        ValueAnimator.clearAllAnimations();
        super.onCreate();
    }
}
