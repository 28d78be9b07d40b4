/*
 * Robolectric tests for the launch path and the outside services: the version check read from a
 * JSON file named by a system property, the ads consent choice, Play Games sign-in with syncing of
 * points and achievements, the settings dialog, and the share, rate and like prompts. Each test
 * gets a fresh AppHost in setUp. launch runs the splash until it shows a dialog or is gone, toMenu
 * plays through help and the consent form to MainActivity, and restart finishes everything as if
 * the player left. host.outside records the intents that leave the app, so counting it shows which
 * flows opened the store, a share sheet or a web page. tearDown resets process-wide state so that
 * tests do not leak into each other.
 */
package com.telvino.sapphirepyramid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.telvino.sapphirepyramid.activities.InitialHelpActivity;
import com.telvino.sapphirepyramid.activities.MainActivity;
import com.telvino.sapphirepyramid.activities.SplashScreenActivity;
import com.telvino.sapphirepyramid.model.Unlockable;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.UnlockablesManager;
import com.telvino.sapphirepyramid.view.dialog.SettingsDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ServicesTest {
    /**
     * Holds the version files; JUnit deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The version-server property and the consent debug geography belong to the whole process,
        // so they are reset here or the next test would inherit them.
        host.finishAll();
        System.clearProperty("sapphirepyramid.versionServer");
        ConsentInformation.getInstance(host.app).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
    }

    private void versions(int min, int current) throws Exception {
        versions("android", min, current);
    }

    private void versions(String platform, int min, int current) throws Exception {
        File f = tmp.newFile();
        // Writes, for example, versions(1, 11) as
        // {"versions":{"android":{"minVersion":1,"currentVersion":11}}} and points the app at that
        // file through the property.
        Files.write(f.toPath(), ("{\"versions\":{\"" + platform + "\":{\"minVersion\":" + min + ",\"currentVersion\":" + current + "}}}").getBytes("UTF-8"));
        System.setProperty("sapphirepyramid.versionServer", f.getPath());
    }

    /** Starts from the launcher until a dialog shows on the splash or the splash is gone. */
    private void launch() {
        host.launch();
        // Polls the condition for up to 20000 of host time, tapping through the initial help
        // screen when it appears.
        host.waitUntil(() -> {
            if (host.top() instanceof InitialHelpActivity) host.tap(R.id.help_activity_main_view);
            return !(host.top() instanceof SplashScreenActivity) || host.dialog() != null;
        }, 20000);
    }

    /** Plays along (help, consent form: personalized) until the menu. */
    private void toMenu() {
        // Taps through help and picks Personalized ads whenever an AlertDialog, the consent form,
        // is showing, then waits 1 s more on the menu.
        host.waitUntil(() -> {
            if (host.top() instanceof InitialHelpActivity) host.tap(R.id.help_activity_main_view);
            else if (host.dialog() instanceof android.app.AlertDialog) host.tapText("Personalized ads");
            return host.top() instanceof MainActivity;
        }, 20000);
        host.pass(1000);
    }

    /** The player leaves the app; what it showed goes with it. */
    private void restart() {
        host.finishAll();
        // Clears Robolectric's record of shown dialogs, so host.dialog() cannot return one left
        // over from before the restart.
        ShadowDialog.reset();
    }

    private Intent lastOutside() {
        // Returns the newest intent that left the app.
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void versionCheck() throws Exception {
        int installed = 10;
        // The test treats 10 as the installed version; min 1 and current 11 make an optional
        // update, which Later skips.
        versions(1, installed + 1);
        launch();
        host.tapText("Later");
        toMenu();
        restart();

        launch();
        // The second launch offers the update again; Update now opens the store page and closes
        // the app.
        host.tapText("Update now");
        assertEquals("market://details?id=com.telvino.sapphirepyramid", lastOutside().getDataString());
        assertNull(host.top());

        // Min 11 is above the installed 10, so the update is forced and titled update needed; both
        // Update now and cancelling the dialog close the app, and cancelling sends no second store
        // intent.
        versions(installed + 1, installed + 1);
        launch();
        assertNotNull(AppHost.findText(host.dialog().getWindow().getDecorView(), host.app.getString(R.string.dialog_title_update_needed)));
        host.tapText("Update now");
        assertEquals(2, host.outside.size());
        assertNull(host.top());
        launch();
        host.dialog().cancel();
        host.pass(100);
        assertNull(host.top());
        assertEquals(2, host.outside.size());

        // Equal versions, no server, no network: straight on.
        versions(installed, installed);
        // Screens are cleared so the check below sees only this launch, with no OptionsDialog over
        // the splash.
        host.screens.clear();
        launch();
        toMenu();
        assertFalse(host.screens.toString().contains("SplashScreenActivity+OptionsDialog"));
        restart();
        // No Android entry on the server: on as with a server error.
        versions("ios", 1, 99);
        // A file with only an ios entry, no file at all, and no active network each lead straight
        // to MainActivity; the count of 2 shows no store intent was sent.
        launch();
        assertTrue(host.top() instanceof MainActivity);
        restart();
        System.clearProperty("sapphirepyramid.versionServer");
        launch();
        assertTrue(host.top() instanceof MainActivity);
        restart();
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(2, host.outside.size());
    }

    @Test
    public void adsConsent() {
        // First run: help shown, so no form and non-personalized ads.
        launch();
        toMenu();
        // No AlertDialog was recorded, so the form stayed away on the first run and personalized
        // ads stay off.
        assertFalse(host.screens.toString().contains("AlertDialog"));
        assertTrue(SapphirePyramid.arePersonalizedAdsDisabled());
        restart();

        launch();
        // The second launch shows the form, and the stored Personalized choice lets the third
        // launch go straight to the menu with the flag still clear.
        host.tapText("Personalized ads");
        toMenu();
        assertFalse(SapphirePyramid.arePersonalizedAdsDisabled());
        restart();
        launch();
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(SapphirePyramid.arePersonalizedAdsDisabled());
        restart();

        // Clearing the ads_consent preferences brings the form back, and Non-personalized sets the
        // flag again.
        host.app.getSharedPreferences("ads_consent", 0).edit().clear().commit();
        launch();
        host.tapText("Non-personalized ads");
        toMenu();
        assertTrue(SapphirePyramid.arePersonalizedAdsDisabled());
        restart();

        // Outside the EEA with an unknown status the flag is kept.
        host.app.getSharedPreferences("ads_consent", 0).edit().clear().commit();
        // Outside the EEA with no stored status the form is skipped, and the flag cleared
        // beforehand stays false.
        ConsentInformation.getInstance(host.app).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        SapphirePyramid.setPersonalizedAdsDisabled(false);
        launch();
        assertTrue(host.top() instanceof MainActivity);
        assertFalse(SapphirePyramid.arePersonalizedAdsDisabled());
    }

    private int icon() {
        // Gives the drawable resource the sign-in button's background came from; the enabled and
        // disabled icons show whether the player is signed in.
        return shadowOf(host.top().findViewById(R.id.button_sign_in_game_services).getBackground()).getCreatedFromResId();
    }

    @Test
    public void playGames() {
        // Nothing stored reads as signed in: the first start signs in.
        Launcher.startAsPlayer(host);
        assertEquals(R.drawable.play_services_icon_enabled, icon());
        host.tap(R.id.button_sign_in_game_services);
        host.tapText(host.app.getString(android.R.string.yes));
        assertEquals(R.drawable.play_services_icon_disabled, icon());
        // These two preference files act as the service's records, keyed by the string resource
        // ids: s: for steps, t: for total steps, u: for unlocked, and a long score per
        // leaderboard.
        SharedPreferences achievements = host.app.getSharedPreferences("games_achievements", 0);
        SharedPreferences leaderboards = host.app.getSharedPreferences("games_leaderboards", 0);
        String points = host.app.getString(R.string.leaderboard_points);
        String beginner = host.app.getString(R.string.achievement_beginner);
        String advanced = host.app.getString(R.string.achievement_advanced);
        String crazy = host.app.getString(R.string.achievement_are_you_crazy);
        String organizer = host.app.getString(R.string.achievement_organizer);
        // The service's side: a score, achievements as defined there (totals) and as recorded.
        leaderboards.edit().putLong(points, 5000).commit();
        achievements.edit().putInt("s:" + beginner, 8).putInt("t:" + beginner, Unlockable.ACHIEVEMENT_BEGINNER.getTotalSteps())
                .putInt("s:" + advanced, 25).putInt("t:" + advanced, 25).putBoolean("u:" + advanced, true)
                .putBoolean("u:" + crazy, false).putInt("t:" + organizer, 20).commit();

        // Signed out: points, steps and an unlock wait.
        GameManager gm = GameManager.getInstance(host.app);
        UnlockablesManager um = UnlockablesManager.getInstance(host.app);
        // 900 local points with 250 pending become 5250 after sync, the service's 5000 plus the
        // 250, so the local 900 is replaced rather than added to.
        SapphirePyramid.setPoints(900);
        SapphirePyramid.setPointsToSynchronize(250);
        // While signed out, each finished game only adds a pending step, giving Beginner 2 pending
        // steps and leaving the unlock unsynchronized.
        gm.incrementEasyClassicModeFinishedGames();
        gm.incrementMediumClassicModeFinishedGames();
        gm.unlockUnlockable(Unlockable.ACHIEVEMENT_ARE_YOU_CRAZY);
        assertEquals(2, um.getPendingProgressForUnlockable(Unlockable.ACHIEVEMENT_BEGINNER));
        assertFalse(um.isUnlockableSynchronized(Unlockable.ACHIEVEMENT_ARE_YOU_CRAZY));

        // Achievements signs in first, then syncs: Beginner moves from 8 to 10 steps and is
        // unlocked, Advanced takes the service's unlock, and the pending unlock is recorded with
        // the service.
        host.tap(R.id.button_achievements);
        host.pass(200);
        assertEquals(R.drawable.play_services_icon_enabled, icon());
        assertEquals("com.google.android.gms.games.ACHIEVEMENTS", lastOutside().getAction());
        assertEquals(5250, SapphirePyramid.getPoints());
        assertEquals(0, SapphirePyramid.getPointsToSynchronize());
        assertEquals(5250, leaderboards.getLong(points, 0));
        assertTrue(um.isUnlockableUnlocked(Unlockable.ACHIEVEMENT_BEGINNER));
        assertTrue(um.isUnlockableUnlocked(Unlockable.ACHIEVEMENT_ADVANCED));
        assertEquals(10, achievements.getInt("s:" + beginner, 0));
        assertEquals(0, um.getPendingProgressForUnlockable(Unlockable.ACHIEVEMENT_BEGINNER));
        assertTrue(achievements.getBoolean("u:" + crazy, false));
        assertTrue(um.isUnlockableSynchronized(Unlockable.ACHIEVEMENT_ARE_YOU_CRAZY));

        host.tap(R.id.button_sign_in_game_services);
        host.tapText(host.app.getString(android.R.string.yes));
        assertEquals(R.drawable.play_services_icon_disabled, icon());
        assertFalse(SapphirePyramid.isSignedIn());
        // Signed out, the leaderboard button signs in first.

        host.tap(R.id.button_leaderboard);
        host.pass(200);
        assertEquals(R.drawable.play_services_icon_enabled, icon());
        assertEquals(points, lastOutside().getStringExtra("leaderboardId"));
        host.tap(R.id.button_sign_in_game_services);
        // Answering no on the sign-out prompt keeps the player signed in; the three intents are
        // achievements, leaderboard and achievements.
        host.tapText(host.app.getString(android.R.string.no));
        assertTrue(SapphirePyramid.isSignedIn());
        host.tap(R.id.button_achievements);
        assertEquals("com.google.android.gms.games.ACHIEVEMENTS", lastOutside().getAction());
        assertEquals(3, host.outside.size());
        // Signed in, a finished game's step goes straight to the service.
        gm.incrementEasyDisorderedModeFinishedGames();
        assertEquals(1, achievements.getInt("s:" + organizer, 0));
        assertEquals(0, um.getPendingProgressForUnlockable(Unlockable.ACHIEVEMENT_ORGANIZER));
        // Signed out while a sync is under way: the score the service did not take stays pending.
        SapphirePyramid.setPointsToSynchronize(100);
        // The sign-out prompt is still open while the sync runs, and answering yes signs out
        // before the service takes the 100 points.
        host.tap(R.id.button_sign_in_game_services);
        gm.synchronizeProgressWithGooglePlay();
        host.tapText(host.app.getString(android.R.string.yes));
        assertEquals(100, SapphirePyramid.getPointsToSynchronize());
    }

    @Test
    public void settings() {
        Launcher.startAsPlayer(host);
        host.tap(R.id.button_settings);
        SettingsDialog d = (SettingsDialog) host.dialog();
        // Shows the version text as v1.0.
        assertEquals("v1.0", ((TextView) d.findViewById(R.id.textView_settings_app_version)).getText().toString());
        SwitchCompat sw = d.findViewById(R.id.switch_settings_show_personalized_ads);
        // First run: no consent form, non-personalized ads.
        assertFalse(sw.isChecked());
        // The switch drives the flag both ways: checking it clears the flag, and unchecking sets
        // it again.
        host.tap(sw);
        assertFalse(SapphirePyramid.arePersonalizedAdsDisabled());
        host.tap(sw);
        assertFalse(sw.isChecked());
        assertTrue(SapphirePyramid.arePersonalizedAdsDisabled());
        host.tap(R.id.button_dialog_close);
        // Close animates: the dialog is still showing right after the tap, gone 900 ms later, and
        // its main layout is GONE.
        assertTrue(d.isShowing());
        host.pass(900);
        assertFalse(d.isShowing());
        assertEquals(View.GONE, d.findViewById(R.id.layout_main_settings).getVisibility());
    }

    /** Fresh starts of the menu, the last one showing the marketing dialog with this title. */
    private void startsShow(int starts, int title) {
        // Each pass first asserts that no dialog is showing, so the prompt may appear only on the
        // last start; for example startsShow(2, ...) after the launcher's start ends on the third
        // start.
        for (int i = 0; i < starts; i++) {
            assertNull(host.dialog());
            restart();
            host.start(MainActivity.class);
            host.pass(500);
        }
        assertNotNull(AppHost.findText(host.dialog().getWindow().getDecorView(), host.app.getString(title)));
    }

    @Test
    public void shareRateLike() {
        Launcher.startAsPlayer(host);
        // The share button sends an ACTION_SEND intent.
        host.tap(R.id.button_share_game);
        assertEquals(Intent.ACTION_SEND, lastOutside().getAction());

        // Every third start of the menu (the launcher's was the first): rate, like, share in turn.
        startsShow(2, R.string.rate_app_dialog_title);
        host.tapText("Later");
        startsShow(3, R.string.fb_like_dialog_title);
        // Opening the page from the like prompt records the page as liked.
        host.tapText(R.string.option_see_facebook_page);
        assertEquals(host.app.getString(R.string.facebook_page_url), lastOutside().getDataString());
        assertTrue(SapphirePyramid.isFBPageLiked());
        startsShow(3, R.string.share_app_dialog_title);
        host.tapText(host.app.getString(android.R.string.yes));
        assertEquals(Intent.ACTION_SEND, lastOutside().getAction());
        startsShow(3, R.string.rate_app_dialog_title);
        // Rate opens the store page, the fourth outside intent after two shares and the Facebook
        // page.
        host.tapText("Rate");
        assertEquals("market://details?id=com.telvino.sapphirepyramid", lastOutside().getDataString());
        // Rate declined for good and the page liked: share only.
        startsShow(3, R.string.share_app_dialog_title);
        host.tapText(host.app.getString(android.R.string.no));
        // With rate and like settled, share comes up on two cycles in a row; No and the unanswered
        // dialog add no intents, so the count stays 4.
        startsShow(3, R.string.share_app_dialog_title);
        assertEquals(4, host.outside.size());

        // The menu's own Facebook button opens the same page URL.
        host.tap(R.id.button_see_facebook_page);
        assertEquals(host.app.getString(R.string.facebook_page_url), lastOutside().getDataString());
    }
}
