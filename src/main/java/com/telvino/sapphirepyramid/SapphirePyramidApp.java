/*
 * Application entry point that sets up process-wide services once at startup: logging, the stored
 * game state, interstitial ads, the Facebook SDK, a notification channel and the job manager with
 * its job creator. It then registers activity lifecycle callbacks that keep two static values. One
 * counts activities between resume and pause. The other flags MainActivity between create and
 * destroy. inForeground and isMainActivityRunning let other code query these without holding an
 * activity reference.
 */
package com.telvino.sapphirepyramid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.evernote.android.job.JobManager;
import com.facebook.FacebookSdk;
import com.telvino.sapphirepyramid.activities.MainActivity;
import com.telvino.sapphirepyramid.advertising.InterstitialManager;
import com.telvino.sapphirepyramid.job.SPJobCreator;
import com.telvino.sapphirepyramid.notification.NotificationsHelper;
import com.telvino.sapphirepyramid.util.SPLog;

public class SapphirePyramidApp extends MultiDexApplication {

    /**
     * Incremented on every resume and decremented on every pause. When activity A opens B, A
     * pauses (1 to 0) before B resumes (0 to 1), so the count is briefly 0.
     */
    private static int numRunningActivitiesInForeground = 0;
    private static boolean mainRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SPLog.init("SapphirePyramid_LOG");
        // Application.onCreate runs before any activity is created, so the static Context in
        // SapphirePyramid is set before activities read game state.
        SapphirePyramid.init(getApplicationContext());
        InterstitialManager.init(getApplicationContext());
        FacebookSdk.sdkInitialize(getApplicationContext());
        NotificationsHelper.createNotificationChannel(getApplicationContext());
        // Creates the job manager for this application and registers SPJobCreator with it.
        JobManager.create(this).addJobCreator(new SPJobCreator());
        addActivitiesLifecycleObserver();
    }

    private void addActivitiesLifecycleObserver() {
        // Only create, destroy, pause and resume are tracked; the other callbacks are left empty.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                if (activity instanceof MainActivity) {
                    mainRunning = true;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity instanceof MainActivity) {
                    mainRunning = false;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                numRunningActivitiesInForeground--;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                numRunningActivitiesInForeground++;
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }
        });
    }

    /**
     * True while at least one activity sits between onResume and onPause.
     */
    public static boolean inForeground(){
        return numRunningActivitiesInForeground > 0;
    }

    public static boolean isMainActivityRunning(){
        return mainRunning;
    }
}
