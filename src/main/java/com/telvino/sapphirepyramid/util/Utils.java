/*
 * Stateless static helpers that activities and dialogs call directly, keeping nothing between
 * calls. The dialog helpers build the game's OptionsDialog, QuestionDialog or SettingsDialog and
 * show it at once, and the intent helpers hand an Intent straight to the given Context's
 * startActivity.
 */
package com.telvino.sapphirepyramid.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.view.dialog.OptionsDialog;
import com.telvino.sapphirepyramid.view.dialog.QuestionDialog;
import com.telvino.sapphirepyramid.view.dialog.SettingsDialog;

import java.util.List;
import java.util.Locale;

/**
 * General helpers: system UI, messages, time format, view positions, app info and the intents to
 * the store, Facebook and sharing.
 */
public class Utils {

    /**
     * Callback for the single button of alert; it takes no argument because there is only one
     * choice.
     */
    public interface OnAlertMessageClickListener {
        void onAlertMessageClosed();
    }

    /**
     * Immersive sticky full screen: status and navigation bars hidden until swiped in.
     */
    public static void hideSystemUI(Activity activity) {
        // The three LAYOUT flags keep the content laid out full size, so it does not jump when the
        // bars are swiped in; IMMERSIVE_STICKY lets the bars hide again by themselves.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * One-button alert. The button calls listener, a cancel calls cancelListener; both may be null.
     */
    public static void alert(Context context, String title, String message, String buttonText,
                             final OnAlertMessageClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // alert returns nothing, so the caller holds no reference to the dialog it shows.
        new OptionsDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .addOption(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onAlertMessageClosed();
                        }
                    }
                })
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * mm:ss, or h:mm:ss when there are hours. For example, 3725000 ms gives "1:02:05".
     */
    public static String formatTime(long millis) {
        // Integer division drops the leftover milliseconds, so 59999 ms shows as 00:59.
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps Western digits whatever the device language; minutes wrap at 60 only
            // here, since below an hour they never reach it.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Example: 65000 ms is 65 s, giving 01:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Top of view in the coordinates of ancestor, summing the tops of the views in between.
     */
    public static int getRelativeTopToView(View view, View ancestor) {
        // view.getTop() is relative to its parent, so each level adds its own offset until the
        // parent is ancestor. Example: a view at 10 in a row at 30 inside ancestor gives 40.
        // Scroll offsets and translations are not included.
        View parent = (View) view.getParent();
        return parent == ancestor ? view.getTop() : view.getTop() + getRelativeTopToView(parent, ancestor);
    }

    /**
     * Same walk as getRelativeTopToView, summing getLeft() instead.
     */
    public static int getRelativeLeftToView(View view, View ancestor) {
        View parent = (View) view.getParent();
        return parent == ancestor ? view.getLeft() : view.getLeft() + getRelativeLeftToView(parent, ancestor);
    }

    /**
     * Sends a Back key press and release, as the hardware key would.
     */
    public static void dispatchBackKey(Activity activity) {
        // The Activity starts tracking Back on the down event and acts on the up, so both must be
        // sent in this order.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    public static boolean isAppDebuggable(Context context) {
        // FLAG_DEBUGGABLE reflects the android:debuggable attribute of the installed manifest.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * null when the package info cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens this app's store page, in the web store when no store app handles market links.
     */
    public static void launchMarket(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static void openFacebookPage(Context context) {
        // Opens the facebook_page_url string in whatever handles that URL, app or browser.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.facebook_page_url))));
    }

    public static void shareApp(Context context) {
        // ACTION_SEND with text/plain lets any text-sharing app take it; the subject is for apps
        // that use one, and the body is the sapphire_pyramid_web_url string.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sapphire_pyramid_web_url));
        context.startActivity(shareIntent);
    }

    public static void showShareAppQuestion(final Activity activity) {
        // Asks first and shares only on a yes reply; a no does nothing. activity is final so the
        // anonymous listener can use it.
        new QuestionDialog(activity, activity.getString(R.string.share_app_dialog_title),
                activity.getString(R.string.share_app_dialog_message), new QuestionDialog.OnQuestionReplyListener() {
            @Override
            public void onQuestionReplied(boolean isYesResponse) {
                if (isYesResponse) {
                    shareApp(activity);
                }
            }
        }).show();
    }

    public static void showSettings(Context context) {
        new SettingsDialog(context).show();
    }

    /**
     * True when this app's process is running in the foreground.
     */
    public static boolean appIsRunning(Context context) {
        // Matches a process name equal to the package name, so the app's other named processes are
        // not counted, and only IMPORTANCE_FOREGROUND counts, so lower importance levels return
        // false.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; that case, like no match, falls through to
        // false.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())
                        && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }
}
