/*
 * Robolectric tests of the daily challenge, run through one AppHost per test: each starts the game
 * as a new player with Launcher.startAsPlayer, then taps the menu, the challenge dialog and its
 * keypad. They check rewards, the saved challenge, the share intent, the scheduled
 * CreateChallengeJob and the notification it posts. The helpers cooperate in a fixed way: solve
 * reads the equations from whichever dialog is open, type and key feed characters to that dialog's
 * keypad, and runJobAfter12Hours moves fake time forward until the job has run once more.
 */
package com.telvino.sapphirepyramid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;
import com.telvino.sapphirepyramid.activities.SelectModeActivity;
import com.telvino.sapphirepyramid.job.CreateChallengeJob;
import com.telvino.sapphirepyramid.model.GameChallenge;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.view.dialog.ChallengeDialog;
import com.telvino.sapphirepyramid.view.dialog.HelpDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** J17 daily challenge, J18 new challenge job and notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChallengeTest {
    /**
     * ARGB text colours expected on the answer field: red after a wrong submit, green once solved,
     * black after clearing.
     */
    private static final int RED = 0xffd32f2f, GREEN = 0xff2e9e44, BLACK = 0xff000000;
    /**
     * JUnit builds a new instance for each test method, so each test drives its own host.
     */
    private final AppHost host = new AppHost();

    @Test
    public void challengeAnsweredOnKeypadRewardedOnceSharedAndRestarted() {
        // On a first start the menu's new-challenge alert is visible; it is expected to hide once
        // the dialog opens.
        Launcher.startAsPlayer(host);
        View alert = host.top().findViewById(R.id.textView_new_challenge_message);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // An empty answer counts as 0: play a challenge whose answer is not 0.
        while (GameChallenge.loadCurrentChallenge(host.app).getEquationToResolve().getSolution() == 0) {
            // Raising the flag and calling generateChallengeIfNeeded replaces the stored
            // challenge; the loop repeats until its solution is non-zero.
            GameChallenge.setNeedToGenerateChallenge(host.app, true);
            GameChallenge.generateChallengeIfNeeded(host.app);
        }
        // Baseline for the reward checks, so a wrong answer can be shown to leave the count
        // unchanged.
        int sapphires = SapphirePyramid.getSapphiresCount();
        // Signed in, with the account's score equal to the local points.
        long points = 2000;
        SapphirePyramid.setPoints(points);
        // The account score lives in these preferences under the leaderboard's string key; the
        // reward is expected to raise it by the same 150 as the local points.
        SharedPreferences leaderboards = host.app.getSharedPreferences("games_leaderboards", 0);
        String board = host.app.getString(R.string.leaderboard_points);
        leaderboards.edit().putLong(board, points).commit();
        // The first opening shows the help dialog; closing it and waiting 1000 ms brings up the
        // challenge dialog.
        host.tap(R.id.button_challenge);
        assertTrue(host.dialog() instanceof HelpDialog);
        assertNotNull(AppHost.findText(host.dialog().getWindow().getDecorView(), "Daily challenge"));
        host.tap(R.id.button_help_dialog_close);
        host.pass(1000);
        assertTrue(host.dialog() instanceof ChallengeDialog);
        assertEquals(View.INVISIBLE, alert.getVisibility());
        int answer = solve();

        EditText field = host.dialog().findViewById(R.id.editText_challenge_result);
        // Trace of the cursor editing: "12" with the cursor after "1", then "3" gives "132" and
        // "-" prefixes the sign to give "-132"; delete removes the "3" before the cursor, giving
        // "-12"; a second "-" removes the sign, giving "12".
        type("12");
        field.setSelection(1);
        type("3-");
        assertEquals("-132", field.getText().toString());
        key(-1);
        assertEquals("-12", field.getText().toString());
        type("-");
        assertEquals("12", field.getText().toString());
        clear(field);
        type(String.valueOf(answer + 1));
        // Key code 100 submits. A wrong answer turns the field red, clearing turns it black, and
        // an empty submit counts as 0, which is also wrong here.
        key(100);
        assertEquals(RED, field.getCurrentTextColor());
        clear(field);
        assertEquals(BLACK, field.getCurrentTextColor());
        key(100);
        assertEquals(RED, field.getCurrentTextColor());
        assertEquals(sapphires, SapphirePyramid.getSapphiresCount());

        clear(field);
        type(String.valueOf(answer));
        // Submitting the right answer twice still yields a single reward: the later check expects
        // sapphires + 1.
        key(100);
        key(100);
        // The result message only appears after this delay.
        host.pass(5000);
        assertNotNull(AppHost.findText(host.dialog().getWindow().getDecorView(),
                "You earned 1 sapphire and 150 points.\n\nCome back for the next challenge."));
        assertEquals(sapphires + 1, SapphirePyramid.getSapphiresCount());
        assertEquals(points + 150, SapphirePyramid.getPoints());
        assertEquals(points + 150, leaderboards.getLong(board, 0));
        assertTrue(GameChallenge.loadCurrentChallenge(host.app).isSolved());

        // The share intent is the last one sent outside the app: a PNG written to the cache's
        // images folder and exposed through the file-provider URI, with the shared text built from
        // the web URL string.
        host.tapText("Share");
        Intent share = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertEquals(host.app.getString(R.string.share_challenge_text_solved, host.app.getString(R.string.sapphire_pyramid_web_url)),
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.telvino.sapphirepyramid.fileprovider/images/shared_image.png"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(host.app.getCacheDir(), "images/shared_image.png").length() > 0);

        // The dialog stays open after sharing. The solved challenge locks the field in green and
        // hides the keypad.
        assertTrue(host.dialog() instanceof ChallengeDialog);
        assertEquals(String.valueOf(answer), field.getText().toString());
        assertEquals(GREEN, field.getCurrentTextColor());
        assertFalse(field.isEnabled());
        assertEquals(View.GONE, host.dialog().findViewById(R.id.keyboard_container).getVisibility());
        TextView countdown = host.dialog().findViewById(R.id.textview_countdown_time);
        // The job period is 12 h (asserted in the other test), and less than a minute of fake time
        // has passed, so the countdown reads 11:59 with any seconds.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().matches("Next challenge in\n11:59:\\d\\d"));

        // Restarting needs the yes confirmation. It clears the field and shows the keypad again,
        // but solving again keeps the sapphire count at sapphires + 1.
        host.tap(R.id.button_restart_challenge);
        host.tapText(host.app.getString(android.R.string.yes));
        assertEquals("", field.getText().toString());
        assertEquals(View.VISIBLE, host.dialog().findViewById(R.id.keyboard_container).getVisibility());
        type(String.valueOf(answer));
        key(100);
        host.pass(5000);
        assertNotNull(AppHost.findText(host.dialog().getWindow().getDecorView(),
                "Solved again! Rewards are given only the first time.\n\nCome back for the next challenge."));
        assertEquals(sapphires + 1, SapphirePyramid.getSapphiresCount());
        host.tapText(host.app.getString(android.R.string.ok));
        host.tap(R.id.button_dialog_close);
        host.pass(1000);
        assertEquals(null, host.dialog());

        // Challenge in the mode pager opens the same dialog, with no help the second time.
        host.tap(R.id.button_start);
        SelectModeActivity select = host.top();
        ((ViewPager) select.findViewById(R.id.viewpager)).setCurrentItem(2, false);
        host.pass(500);
        // findText returns the title TextView; its parent is the page item, whose preview image
        // opens the mode.
        host.tap(((View) AppHost.findText(select.getWindow().getDecorView(), "Daily challenge").getParent())
                .findViewById(R.id.imageView_game_mode_item_preview));
        host.pass(1000);
        assertTrue(host.dialog() instanceof ChallengeDialog);
        // Rotated, the new screen opens the dialog again.
        host.recreate();
        // The dialog's base context being the new top activity shows it was opened again on the
        // recreated screen, not kept on the old one.
        assertSame(host.top(), ((ContextWrapper) host.dialog().getContext()).getBaseContext());
    }

    @Test
    public void jobFlagsNewChallengeForDialogMenuAndNotification() {
        // Auto-scheduling lets the shadow AlarmManager fire alarms when the looper clock passes
        // their trigger time, which runJobAfter12Hours relies on.
        ShadowAlarmManager.setAutoSchedule(true);
        Launcher.startAsPlayer(host);
        // A single exact job is expected, starting 12 × 3600 × 1000 = 43,200,000 ms after
        // scheduling. The saved next_challenge_timestamp equals its scheduledAt plus that delay.
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(CreateChallengeJob.TAG);
        assertEquals(1, jobs.size());
        JobRequest job = jobs.iterator().next();
        assertTrue(job.isExact());
        assertEquals(12 * 3600 * 1000L, job.getStartMs());
        assertEquals(job.getScheduledAt() + 12 * 3600 * 1000L, GameSaver.withContext(host.app).loadLong("next_challenge_timestamp"));
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The open dialog: its unsolved challenge shows no countdown until the job's event.
        host.tap(R.id.button_challenge);
        host.tap(R.id.button_help_dialog_close);
        host.pass(1000);
        TextView message = host.dialog().findViewById(R.id.textview_countdown_time);
        assertEquals(View.GONE, message.getVisibility());
        String first = GameChallenge.loadCurrentChallenge(host.app).toString();
        // The dialog is still open, so the job only flags the new challenge in it and posts no
        // notification.
        runJobAfter12Hours();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("New challenge available!", message.getText().toString());
        assertEquals(0, shadowOf(notifications).size());
        // Tapping the message loads the new challenge, clears the flag, hides the message and
        // schedules a new job, which gets a different id.
        host.tap(message);
        assertNotEquals(first, GameChallenge.loadCurrentChallenge(host.app).toString());
        assertFalse(GameChallenge.needToGenerateChallenge(host.app));
        assertEquals(View.GONE, message.getVisibility());
        assertNotEquals(job.getJobId(), JobManager.instance().getAllJobRequestsForTag(CreateChallengeJob.TAG)
                .iterator().next().getJobId());
        type(String.valueOf(solve()));
        key(100);
        host.pass(5000);
        // The first sapphire of this fresh install.
        assertEquals(1, SapphirePyramid.getSapphiresCount());
        host.tapText(host.app.getString(android.R.string.ok));
        host.tap(R.id.button_dialog_close);
        host.pass(1000);

        // The menu: a new challenge is made at once and its alert shows.
        View alert = host.top().findViewById(R.id.textView_new_challenge_message);
        assertEquals(View.INVISIBLE, alert.getVisibility());
        String second = GameChallenge.loadCurrentChallenge(host.app).toString();
        // With the menu on top, the job generates the challenge at once instead of only flagging
        // it, so the stored challenge changes and the alert shows.
        runJobAfter12Hours();
        assertEquals(View.VISIBLE, alert.getVisibility());
        assertNotEquals(second, GameChallenge.loadCurrentChallenge(host.app).toString());
        assertEquals(0, shadowOf(notifications).size());

        // The game left: a notification, whose tap opens the challenge through the splash.
        host.finishAll();
        runJobAfter12Hours();
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New challenge available!", n.extras.getString(Notification.EXTRA_TITLE));
        // The saved content intent of the notification is started. The wait answers the
        // ads-consent dialog if it appears and stops once the challenge dialog shows.
        host.start(shadowOf(n.contentIntent).getSavedIntent());
        host.waitUntil(() -> {
            if (host.dialog() != null && AppHost.findText(host.dialog().getWindow().getDecorView(), "Personalized ads") != null)
                host.tapText("Personalized ads");
            return host.dialog() instanceof ChallengeDialog;
        }, 60000);
        // The screen list marks the closing of every activity with "(closed)"; the first screen
        // after it must be the splash.
        assertEquals("SplashScreenActivity", host.screens.get(host.screens.indexOf("(closed)") + 1));
        assertFalse(GameChallenge.loadCurrentChallenge(host.app).isSolved());
        type(String.valueOf(solve()));
        key(100);
        host.pass(5000);
        assertEquals(2, SapphirePyramid.getSapphiresCount());
    }

    /** Lets 12 h pass: the alarm fires, its receiver starts the job service, which runs the job. */
    private void runJobAfter12Hours() {
        // Results recorded so far, so the wait below can detect exactly one more run.
        int ran = JobManager.instance().getAllJobResults().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12));
        Intent service;
        // Other started services are skipped until the intent for PlatformAlarmServiceExact is
        // found.
        do {
            service = shadowOf(host.app).getNextStartedService();
        } while (!new ComponentName(host.app, PlatformAlarmServiceExact.class).equals(service.getComponent()));
        // The service is started by hand with flags 0 and start id 1, which makes it run the
        // pending job.
        Robolectric.buildService(PlatformAlarmServiceExact.class, service).create().startCommand(0, 1);
        host.waitUntil(() -> JobManager.instance().getAllJobResults().size() > ran, 10000);
        // Extra time for the UI to react to the job's result.
        host.pass(500);
    }

    /** Works the answer out from the equations the dialog shows; it must be the only one. */
    private int solve() {
        // Each row becomes e = {pharaoh count, key count, sapphire count, constant sum, right-hand
        // total}, with Integer.MIN_VALUE standing for "?". A sign applies only to the next term.
        // Example: pharaoh + pharaoh - 3 = 5 gives {2, 0, 0, -3, 5}.
        ViewGroup rows = host.dialog().findViewById(R.id.equations_container);
        List<int[]> eqs = new ArrayList<>();
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            int[] e = new int[5];
            int sign = 1;
            boolean total = false;
            for (int i = 0; i < row.getChildCount(); i++) {
                View v = row.getChildAt(i);
                if (v instanceof ImageView) {
                    int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
                    int u = res == R.drawable.pharaoh_head ? 0 : res == R.drawable.egyptian_key ? 1 : 2;
                    // Any image other than the head or the key must be the small sapphire.
                    if (u == 2) assertEquals(R.drawable.ic_sapphire_small, res);
                    e[u] += sign;
                    sign = 1;
                    continue;
                }
                String t = ((TextView) v).getText().toString();
                if (t.equals("+") || t.equals("-")) sign = t.equals("+") ? 1 : -1;
                else if (t.equals("=")) total = true;
                else if (total) e[4] = t.equals("?") ? Integer.MIN_VALUE : Integer.parseInt(t);
                else {
                    e[3] += sign * Integer.parseInt(t);
                    sign = 1;
                }
            }
            eqs.add(e);
        }
        // Four rows are expected: three known equations, then the question row.
        assertEquals(4, eqs.size());
        assertEquals(Integer.MIN_VALUE, eqs.get(3)[4]);
        Integer answer = null;
        // Every triple in [-40, 40]³ (531,441 combinations) that satisfies the first three rows
        // must give the same value for the fourth, or the assertion fails.
        for (int p = -40; p <= 40; p++) for (int k = -40; k <= 40; k++) for (int s = -40; s <= 40; s++) {
            boolean ok = true;
            for (int[] e : eqs.subList(0, 3)) ok &= e[0] * p + e[1] * k + e[2] * s + e[3] == e[4];
            int[] q = eqs.get(3);
            int a = q[0] * p + q[1] * k + q[2] * s + q[3];
            if (!ok) continue;
            if (answer != null) assertEquals((int) answer, a);
            answer = a;
        }
        return answer;
    }

    private void clear(EditText field) {
        // Moving the cursor to the end makes each delete remove the last character until the field
        // is empty.
        field.setSelection(field.length());
        while (field.length() > 0) key(-1);
    }

    private void type(String text) {
        // Each character's code is sent as the key code, so digits and '-' map straight to their
        // keys.
        for (char c : text.toCharArray()) key(c);
    }

    /** Taps the key with this code on the challenge keypad. */
    private void key(int code) {
        // Codes used by these tests: digit and '-' characters, -1 to delete before the cursor, and
        // 100 to submit.
        host.key(host.dialog().findViewById(R.id.keyboardview), code);
    }
}
