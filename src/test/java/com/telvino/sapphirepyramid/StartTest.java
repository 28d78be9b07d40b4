/*
 * Drives the app under Robolectric on a 360x640 dp screen through an AppHost and a Launcher,
 * checking the first-start flow, the initial help screen and the main menu buttons. Each test gets
 * its own AppHost from the field below. host.screens records shown screens in order, with a dialog
 * over an activity recorded as "Activity+AlertDialog". host.outside collects intents sent out of
 * the app. host.pass is given milliseconds to wait, and the assertions depend on those waits.
 */
package com.telvino.sapphirepyramid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telvino.sapphirepyramid.activities.InitialHelpActivity;
import com.telvino.sapphirepyramid.activities.MainActivity;
import com.telvino.sapphirepyramid.activities.SelectModeActivity;
import com.telvino.sapphirepyramid.view.dialog.SettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** J1 start, J3 initial help, J5 main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {
    private final AppHost host = new AppHost();

    @Test
    public void firstStartShowsHelpThenMenuBehindClosedDoor() {
        Launcher.startAsPlayer(host);
        // A first start shows the help and then goes back through the splash before the menu, so
        // SplashScreenActivity is expected twice.
        assertEquals(Arrays.asList("SplashScreenActivity", "InitialHelpActivity", "SplashScreenActivity", "MainActivity"),
                host.screens);
        Activity main = host.top();
        assertEquals(View.VISIBLE, main.findViewById(R.id.doorView).getVisibility());
        assertTrue(main.findViewById(R.id.view_main_menu).isShown());
        assertTrue(main.findViewById(R.id.button_start).isShown());
        // On this start only the start button may show and continue must stay hidden, while the
        // door view is still visible over the menu.
        assertFalse(main.findViewById(R.id.button_continue).isShown());

        // A second start skips the help and asks for ads consent once.
        host.finishAll();
        // The list is cleared so the next assertion sees only the second start.
        host.screens.clear();
        Launcher.startAsPlayer(host);
        assertEquals(Arrays.asList("SplashScreenActivity", "SplashScreenActivity+AlertDialog", "MainActivity"), host.screens);
        host.finishAll();
        host.screens.clear();
        Launcher.startAsPlayer(host);
        // Only the absence of the dialog is checked here, not the full order of screens.
        assertFalse(host.screens.contains("SplashScreenActivity+AlertDialog"));
    }

    @Test
    public void initialHelpTypesMessagesAndAdvancesOnTaps() {
        String[] messages = host.app.getResources().getStringArray(R.array.initial_help_messages);
        InitialHelpActivity help = (InitialHelpActivity) host.start(InitialHelpActivity.class);
        TextView text = help.findViewById(R.id.help_activity_message_text);
        host.pass(100);
        // After 100 ms the first message is still incomplete, and one tap completes it at once.
        assertNotEquals(messages[0], text.getText().toString());
        host.tap(R.id.help_activity_main_view);
        assertEquals(messages[0], text.getText().toString());
        for (int i = 1; i < messages.length; i++) {
            host.tap(R.id.help_activity_main_view);
            // Each tap moves on to the next message, and 60000 ms is waited before checking that
            // it shows in full.
            host.pass(60000);
            assertEquals(messages[i], text.getText().toString());
        }
        host.tap(R.id.help_activity_main_view);
        // A tap after the last message finishes the activity.
        assertTrue(help.isFinishing());

        InitialHelpActivity again = (InitialHelpActivity) host.start(InitialHelpActivity.class);
        // Skip finishes a fresh instance without going through the messages.
        host.tap(R.id.help_activity_button_skip);
        assertTrue(again.isFinishing());
    }

    @Test
    public void menuButtonsReachTheirJobs() {
        Activity main = host.start(MainActivity.class);
        host.pass(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_new_challenge_message).getVisibility());

        host.tap(R.id.button_share_game);
        assertEquals(Intent.ACTION_SEND, host.outside.get(host.outside.size() - 1).getAction());

        host.tap(R.id.button_settings);
        assertTrue(host.dialog() instanceof SettingsDialog);
        host.dialog().dismiss();
        host.pass(1000);

        host.tap(R.id.button_sign_in_game_services);
        host.pass(500);
        assertTrue(SapphirePyramid.isSignedIn());

        host.tap(R.id.button_achievements);
        host.tap(R.id.button_leaderboard);
        // The share intent is already in host.outside, so the achievements and leaderboard taps
        // must add one intent each: 3 - 1 = 2.
        assertEquals(2, host.outside.size() - 1);

        host.tap(R.id.button_start);
        host.pass(1000);
        // The start button is expected to open SelectModeActivity within 1000 ms.
        assertTrue(host.top() instanceof SelectModeActivity);
    }
}
