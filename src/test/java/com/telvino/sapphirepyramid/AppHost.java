/*
 * Drives activities and dialogs through Robolectric controllers, keeping its own back stack of
 * entries in place of the system's. Each step that lets time pass ends in follow, which opens
 * activities the top one started, records outside intents, tears down finishing activities,
 * delivers their results and resumes the new top; screenChanged then logs the screen. Tests call
 * launch or start first, then tap, key, pass or waitUntil.
 */
package com.telvino.sapphirepyramid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the game under Robolectric, as Android would: starts the launcher
 * activity, runs the main looper as time passes, starts each activity the app asks for, hands back
 * results, and taps what a player taps. Optionally writes a PNG of each screen it reaches.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Screens in the order reached: an activity's name, and a dialog's after a '+'. */
    public final List<String> screens = new ArrayList<>();
    /** Intents for screens outside the game (store, share, browser, game services). */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Back stack, last entry on top; each entry remembers who started it and the request code so
     * results can be routed back.
     */
    private final List<Entry> stack = new ArrayList<>();
    private File shots;
    /**
     * Starts empty so the first screen is always recorded.
     */
    private String lastScreen = "";

    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        /**
         * Negative when no result was asked for; results are only sent for 0 or more.
         */
        int requestCode;
        Intent intent;
    }

    public AppHost saveScreensTo(File dir) {
        shots = dir;
        dir.mkdirs();
        return this;
    }

    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        // No caller and no request code, as for a launch from outside the app; pass(50) then runs
        // what the activity posted and follows any activity it started.
        open(intent, null, -1);
        pass(50);
        return top();
    }

    public Activity start(Class<? extends Activity> cls) {
        return start(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).controller.get();
    }

    /** Lets ms of the game's time pass on the main looper. */
    public void pass(long ms) {
        // Steps of at most 50 ms with follow after each, so activities started midway open near
        // the right time. Example: pass(120) idles 50, 50 and 20 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            follow();
        }
        // Runs even when ms is 0 and the loop is skipped.
        follow();
    }

    /** Runs time until the condition holds, also waiting in real time for the app's timers. */
    public void waitUntil(BooleanSupplier condition, long maxMs) {
        // The deadline uses the wall clock, not looper time, so a condition that never holds still
        // ends the test with the last screen named.
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + lastScreen);
            pass(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void waitFor(Class<? extends Activity> cls) {
        waitUntil(() -> cls.isInstance(top()), 20000);
    }

    /** Rebuilds the top activity from its saved state, as a rotation does. */
    public Activity recreate() {
        // Only the top activity is rebuilt; the entry keeps its controller, so later results still
        // reach it.
        stack.get(stack.size() - 1).controller.recreate();
        pass(50);
        return top();
    }

    /** Finishes every activity, as when the player leaves the app. */
    public void finishAll() {
        // finish only marks each activity; pass lets follow pause, stop and destroy them and
        // record (closed).
        for (Entry e : stack) e.controller.get().finish();
        pass(50);
    }

    /** The dialog on top, or null. */
    public Dialog dialog() {
        List<Dialog> shown = showingDialogs();
        // Shown dialogs are listed in show order, so the last one still showing is taken as the
        // top one.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    public void tap(int id) {
        // Searches the top dialog first, then falls back to the activity, since the id may not be
        // in the dialog.
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        View v = root.findViewById(id);
        if (v == null) v = top().findViewById(id);
        if (v == null) throw new AssertionError("no view " + app.getResources().getResourceEntryName(id));
        tap(v);
    }

    public void tap(View v) {
        // performClick runs the click listener without touch events, then time passes so the
        // effects of the click are followed.
        v.performClick();
        pass(50);
    }

    /** Touches the keypad key with this code, as a finger would. */
    public void key(KeyboardView keyboard, int code) {
        for (Keyboard.Key k : keyboard.getKeyboard().getKeys()) {
            if (k.codes[0] != code) continue;
            // Key bounds are measured inside the padding, so the padding is added to hit the key's
            // center.
            float x = keyboard.getPaddingLeft() + k.x + k.width / 2f, y = keyboard.getPaddingTop() + k.y + k.height / 2f;
            long t = SystemClock.uptimeMillis();
            keyboard.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Up comes 50 ms after down in event time, as a short press.
            keyboard.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
            pass(50);
            return;
        }
        throw new AssertionError("no key " + code);
    }

    /** Taps the view on the top dialog (or screen) whose text is the given one. */
    public void tapText(String text) {
        View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on " + lastScreen);
        tap(v);
    }

    public void tapText(int stringRes) {
        tapText(app.getString(stringRes));
    }

    public static View findText(View v, String text) {
        // Depth-first in child order, so the first shown match wins; isShown requires the view and
        // all its ancestors to be visible, skipping hidden duplicates.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private List<Dialog> showingDialogs() {
        List<Dialog> shown = new ArrayList<>();
        // Dismissed dialogs stay in the shadow's list, so only those still showing are kept.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.add(d);
        return shown;
    }

    private void open(Intent intent, Entry caller, int requestCode) {
        Entry e = new Entry();
        e.caller = caller;
        e.requestCode = requestCode;
        e.intent = intent;
        // Mirrors Android's order: the caller pauses before the new activity starts and stops once
        // it is visible; a finishing caller is left for follow to destroy.
        if (caller != null && !caller.controller.get().isFinishing()) caller.controller.pause();
        e.controller = Robolectric.buildActivity(activityClass(intent), intent);
        stack.add(e);
        e.controller.setup();
        if (caller != null && !caller.controller.get().isFinishing()) caller.controller.stop();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }

    private void follow() {
        if (stack.isEmpty()) return;
        Entry top = stack.get(stack.size() - 1);
        ShadowActivity.IntentForResult started;
        // Draining in a loop, with top moved to each new activity, also opens activities started
        // during another's setup.
        while ((started = shadowOf(top.controller.get()).getNextStartedActivityForResult()) != null) {
            Intent i = started.intent;
            // Only intents naming a component in this package become activities; implicit intents
            // and other packages go to outside.
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                open(i, top, started.requestCode);
                top = stack.get(stack.size() - 1);
            } else {
                outside.add(i);
                // An outside screen asked for a result answers at once with RESULT_CANCELED, as if
                // the player backed out.
                if (started.requestCode >= 0) result(top.controller.get(), started.requestCode, Activity.RESULT_CANCELED, null);
            }
        }
        // Scans from the top down so removing an entry does not shift the ones still to be
        // checked.
        for (int n = stack.size() - 1; n >= 0; n--) {
            Entry e = stack.get(n);
            Activity a = e.controller.get();
            if (!a.isFinishing()) continue;
            stack.remove(n);
            boolean wasTop = n == stack.size();
            e.controller.pause().stop().destroy();
            // The result goes to the caller only if it is still on the stack and a result was
            // asked for.
            if (e.caller != null && stack.contains(e.caller) && e.requestCode >= 0) {
                ShadowActivity s = shadowOf(a);
                result(e.caller.controller.get(), e.requestCode, s.getResultCode(), s.getResultIntent());
            }
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                // The new top was stopped when it started the one above, so it is restarted, then
                // resumed.
                stack.get(stack.size() - 1).controller.restart().resume();
            }
        }
        screenChanged();
    }

    private static void result(Activity a, int requestCode, int resultCode, Intent data) {
        // Called by reflection because onActivityResult is protected.
        ReflectionHelpers.callInstanceMethod(a, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data));
    }

    private void screenChanged() {
        Activity a = top();
        StringBuilder name = new StringBuilder(a == null ? "(closed)" : a.getClass().getSimpleName());
        for (Dialog d : showingDialogs()) name.append('+').append(d.getClass().getSimpleName());
        if (name.toString().equals(lastScreen)) return;
        lastScreen = name.toString();
        screens.add(lastScreen);
        // Example: a third screen A+B is saved as 3-A_B.png.
        if (shots != null && a != null) savePng(screens.size() + "-" + lastScreen.replace('+', '_'));
    }

    /** Draws the top activity and the dialogs over it into target/screens-like folder. */
    public void savePng(String name) {
        View root = top().getWindow().getDecorView();
        // At least 1 px each way, since Bitmap.createBitmap rejects a zero size before layout.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : showingDialogs()) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // Centers each dialog over the activity; a full-window dialog lands at 0, 0.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(new File(shots, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
