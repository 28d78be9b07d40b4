/*
 * Robolectric tests of the main game flows, run through one AppHost per test: picking mode and
 * difficulty, playing and solving classic and disordered pyramids, zoom limits, the pause menu,
 * saving and restoring, help dialogs, and leaving the game. The helpers read the running
 * PyramidGame by reflection from the top activity, tap cells and keypad keys, and pair most taps
 * with a fixed amount of fake time so that animations and delayed checks finish before the next
 * assertion. Solutions come from each cell's correction value rather than from solving the
 * pyramid.
 */
package com.telvino.sapphirepyramid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;
import static com.telvino.sapphirepyramid.model.PyramidGame.GameStatus.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.telvino.sapphirepyramid.activities.MainActivity;
import com.telvino.sapphirepyramid.activities.SelectModeActivity;
import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.PyramidCell;
import com.telvino.sapphirepyramid.model.PyramidGame;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.ProgressManager;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.view.DoorView;
import com.telvino.sapphirepyramid.view.dialog.HelpDialog;
import com.telvino.sapphirepyramid.view.pyramid.PyramidView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Issue 7: choosing, playing, pausing, saving and leaving games from the main menu (J6, J8, J9, J13-J16, J22). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayTest {
    /**
     * A new host for each test method, since JUnit creates a new instance per test.
     */
    private final AppHost host = new AppHost();

    /** The game keeps its stores in singletons; a new test is a new install. */
    @Test
    public void j6_modeAndDifficultyPickersStartAGame() {
        Launcher.startAsPlayer(host);
        // The mode activity needs this delay to show its pager.
        tap(R.id.button_start, 1000);
        assertTrue(host.top() instanceof SelectModeActivity);
        // The pager shows the three modes in this order; each arrow tap moves one page right.
        for (String mode : new String[]{"Classic", "Disordered", "Daily challenge"}) {
            assertEquals(mode, text(shownPage(), R.id.textView_game_mode_item_title));
            assertEquals(View.VISIBLE, shownPage().findViewById(R.id.button_show_help).getVisibility());
            arrow(1);
        }
        // Two left arrows return to Classic, the first page.
        arrow(0);
        arrow(0);
        openShownMode();
        ViewGroup pages = view(R.id.viewpager_difficulties);
        // Per page: title, sapphire reward, points reward, action button, and whether a best time
        // shows. On a fresh install only Easy is playable and has no best time.
        String[] want = {"Easy 1 100 Play true", "Medium 2 250 Unlock false", "Hard 5 500 Unlock false"};
        for (int i = 0; i < 3; i++) {
            View p = pages.getChildAt(i);
            assertEquals(want[i], text(p, R.id.textView_game_difficulty_item_title) + " " + text(p, R.id.textView_game_difficulty_item_sapphires_count)
                    + " " + text(p, R.id.textView_game_difficulty_item_points_count) + " " + text(p, R.id.button_game_difficulty_page_action)
                    + " " + p.findViewById(R.id.layout_best_time).isShown());
            assertEquals(i > 0, p.findViewById(R.id.imageView_easy_status).isShown());
        }
        // No game has been finished yet, so Easy's best time is the placeholder.
        assertEquals("--:--", text(pages.getChildAt(0), R.id.textView_best_time));
        // Back from the difficulties returns to the mode views inside the same activity.
        host.top().onBackPressed();
        host.pass(1000);
        assertTrue(view(R.id.linearLayout_mode_selection_activity_mode_views).isShown());
        assertFalse(view(R.id.linearLayout_mode_selection_activity_difficulty_views).isShown());
        tap(R.id.button_select_mode_topbar_back, 1000);
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(view(R.id.button_start).isShown());
        // Rotated now, the menu comes back as on a fresh start.
        host.recreate();
        assertTrue(view(R.id.button_start).isShown());
        // No game has been saved, so Continue stays hidden.
        assertFalse(view(R.id.button_continue).isShown());

        host.tap(R.id.button_start);
        choose(0);
        // A first game of a mode opens its help; closeHelp only taps close if that dialog is on
        // top.
        closeHelp();
        assertTrue(((DoorView) view(R.id.doorView)).isOpen());
        assertEquals(GameMode.CLASSIC, game().getGameMode());
        assertEquals(GameDifficulty.EASY, game().getGameDifficulty());
        assertEquals("Classic mode", text(host.top().getWindow().getDecorView(), R.id.textView_main_game_mode_name));
        PyramidGame g = game();
        // Change mode and its back button return to the very same game object, still in progress.
        host.tap(R.id.button_pause);
        tapText("Change mode", 1000);
        assertTrue(host.top() instanceof SelectModeActivity);
        tap(R.id.button_select_mode_topbar_back, 1000);
        status(IN_PROGRESS);
        assertTrue(g == game());
    }

    @Test
    public void j8_classicGameIsPlayedSolvedAndRewarded() {
        // Nine finished Easy classic games are seeded. This win makes ten, and afterwards Medium
        // is expected to be unlocked with "New content unlocked!" shown.
        host.app.getSharedPreferences("GameSaverPreferences", 0).edit().putInt("easyClassicModeFinishedGames", 9).commit();
        Launcher.startAsPlayer(host);
        host.tap(R.id.button_start);
        choose(0);
        closeHelp();
        PyramidGame g = game();
        // Both a digit and OK with no selected cell only show a toast.
        key('1');
        assertEquals("Select a cell first.", getTextOfLatestToast());
        key(100);
        assertEquals("Select a cell first.", getTextOfLatestToast());
        List<PyramidCell> free = new ArrayList<>();
        // Two toasts are already counted here, so only the first static cell gets tapped before
        // the count reaches 3.
        for (PyramidCell c : g.getCellsPyramid().items()) {
            if (!c.isStatic()) free.add(c);
            else if (ShadowToast.shownToastCount() < 3) {
                tapCell(c);
                assertEquals("This cell can't be changed.", getTextOfLatestToast());
            }
        }
        PyramidCell first = free.get(0);
        tapCell(first);
        // OK on an empty selected cell leaves its value null.
        key(100);
        assertNull(first.getValue());
        tapCell(first);
        // Nine nines fit (999999999); the tenth is refused with a toast, and delete then drops the
        // last digit.
        for (int i = 0; i < 10; i++) key('9');
        assertEquals("That number is too big.", getTextOfLatestToast());
        assertEquals(999999999, (int) first.getValue());
        key(-1);
        assertEquals(99999999, (int) first.getValue());
        key(100);
        // Every free cell receives its correction except the first, which is one too high.
        for (PyramidCell c : free) type(c, c == first ? c.getCorrection() + 1 : c.getCorrection());
        // The game checks the board after a delay. A wrong value only toasts and leaves the game
        // running.
        host.pass(3500);
        assertEquals("There is a wrong number.", getTextOfLatestToast());
        status(IN_PROGRESS);
        type(first, first.getCorrection());
        // After fixing the first cell the check has not run by 2900 ms but has by 3200 ms.
        host.pass(2900);
        status(IN_PROGRESS);
        host.pass(300);
        status(FINISHED);
        // Finishing deletes the saved game and adds Easy's rewards, 1 sapphire and 100 points, to
        // the fresh install's zero.
        assertFalse(GameSaver.withContext(host.app).existsSavedGame());
        assertEquals(1, SapphirePyramid.getSapphiresCount());
        assertEquals(100, SapphirePyramid.getPoints());
        ProgressManager progress = ProgressManager.getInstance(host.app);
        assertEquals(10, progress.getFinishedGamesCount(GameMode.CLASSIC, GameDifficulty.EASY));
        assertEquals(g.getElapsedTime(), progress.getBestTime(GameMode.CLASSIC, GameDifficulty.EASY));
        assertTrue(ShadowToast.showedToast("New content unlocked!"));
        assertTrue(GameManager.getInstance(host.app).isModeDifficultyUnlocked(GameMode.CLASSIC, GameDifficulty.MEDIUM));
        // The formatted time is taken now, before more fake time passes, so it can be matched
        // against the dialog and the best-time label.
        String time = Utils.formatTime(g.getElapsedTime());
        host.pass(3000);
        assertTrue(onDialog("Pyramid solved!"));
        assertTrue(onDialog("New record!\n" + time + "\n\nYou earned 1 sapphire and 100 points."));
        // Change mode from the result dialog shows the new best time on Easy and Play on Medium.
        tapText("Change mode", 1000);
        openShownMode();
        ViewGroup pages = view(R.id.viewpager_difficulties);
        assertEquals(time, text(pages.getChildAt(0), R.id.textView_best_time));
        assertEquals("Play", text(pages.getChildAt(1), R.id.button_game_difficulty_page_action));
        host.top().onBackPressed();
        host.pass(500);
        tap(R.id.button_select_mode_topbar_back, 1000);
        // Returning from the mode selector starts a new game, so its elapsed time is under a
        // second.
        status(IN_PROGRESS);
        assertTrue(game().getElapsedTime() < 1000);
    }

    /** Issue 23: the auto OK lands under the Pause menu; Continue finishes the game, its time counted once. */
    @Test
    public void j8_winningStepUnderPauseMenuFinishesOnContinue() {
        Launcher.startAsPlayer(host);
        host.tap(R.id.button_start);
        choose(0);
        closeHelp();
        PyramidGame g = game();
        // All corrections are typed without pressing OK, so the win is found by the delayed
        // automatic check.
        for (PyramidCell c : g.getCellsPyramid().items()) if (!c.isStatic()) type(c, c.getCorrection());
        host.pass(1000);
        host.tap(R.id.button_pause);
        // Elapsed time is taken at pause. The finish has to wait for Continue and must count this
        // time only once, within 100 ms.
        long elapsed = g.getElapsedTime();
        host.pass(5000);
        status(PAUSED);
        host.tapText("Continue");
        status(FINISHED);
        assertEquals(elapsed, g.getElapsedTime(), 100);
        host.pass(3000);
        assertTrue(onDialog("Pyramid solved!"));
        assertEquals(1, SapphirePyramid.getSapphiresCount());
    }

    @Test
    public void j9_disorderedCellsSwapUntilSolved() {
        Launcher.startAsPlayer(host);
        host.tap(R.id.button_start);
        choose(1);
        assertTrue(host.dialog() instanceof HelpDialog);
        closeHelp();
        // Disordered mode hides the keypad; cells are changed by swapping.
        assertFalse(view(R.id.main_game_keyboard_container).isShown());
        PyramidView pv = view(R.id.main_pyramid_view);
        List<PyramidCell> free = new ArrayList<>();
        for (PyramidCell c : game().getCellsPyramid().items()) if (!c.isStatic()) free.add(c);
        // Tapping a selected cell again deselects it.
        tapCell(free.get(0));
        assertEquals(1, pv.getSelectedCells().size());
        tapCell(free.get(0));
        assertEquals(0, pv.getSelectedCells().size());
        for (PyramidCell c : free) {
            for (PyramidCell d : free) {
                // Values are read again on every pass, since swaps change them. A pair is swapped
                // only when both cells are wrong and d holds c's correction, which puts c right;
                // the FINISHED check relies on these swaps placing every value.
                if (c.getValue().equals(c.getCorrection()) || d.getValue().equals(d.getCorrection()) || !d.getValue().equals(c.getCorrection())) continue;
                Integer a = c.getValue(), b = d.getValue();
                tapCell(c);
                tapCell(d);
                // After the swap animation both values are exchanged and the selection is cleared.
                host.pass(1000);
                assertEquals(b, c.getValue());
                assertEquals(a, d.getValue());
                assertEquals(0, pv.getSelectedCells().size());
            }
        }
        status(FINISHED);
        host.pass(3000);
        assertTrue(onDialog("Pyramid solved!"));
        assertEquals(1, SapphirePyramid.getSapphiresCount());
        assertEquals(1, ProgressManager.getInstance(host.app).getFinishedGamesCount(GameMode.DISORDERED, GameDifficulty.EASY));
    }

    @Test
    public void j13_zoomStepsBetweenLimits() {
        Launcher.startAsPlayer(host);
        host.tap(R.id.button_start);
        choose(0);
        closeHelp();
        PyramidView pv = view(R.id.main_pyramid_view);
        // The first cell's layout width is the reference for measuring zoom.
        View cell = pv.getCellView(game().getCellsPyramid().item(0, 0));
        int width = cell.getLayoutParams().width;
        // Each zoom-in adds 0.25 up to 2; the fifth tap stays at 2. Zooming out goes down to 0.75
        // and then stays there.
        for (float z : new float[]{1.25f, 1.5f, 1.75f, 2f, 2f}) {
            host.tap(R.id.imageButton_main_game_zoom_in);
            assertEquals(z, pv.getZoom(), 0.001);
        }
        // Cell width scales with zoom, with a 2 px tolerance for rounding.
        assertEquals(width * 2, cell.getLayoutParams().width, 2);
        for (float z : new float[]{1.75f, 1.5f, 1.25f, 1f, 0.75f, 0.75f}) {
            host.tap(R.id.imageButton_main_game_zoom_out);
            assertEquals(z, pv.getZoom(), 0.001);
        }
        assertEquals(width * 0.75, cell.getLayoutParams().width, 2);
    }

    @Test
    public void j14_j15_pauseMenuSavesAndContinueRestoresAfterRestart() {
        Launcher.startAsPlayer(host);
        host.tap(R.id.button_start);
        choose(0);
        closeHelp();
        PyramidGame g = game();
        host.tap(R.id.button_pause);
        // The pause button and Back both open the same menu and pause the game.
        assertPausedMenu();
        host.tapText("Continue");
        status(IN_PROGRESS);
        host.top().onBackPressed();
        assertPausedMenu();
        host.tapText("Continue");
        // Pausing and resuming the activity with the game running also brings up the pause menu.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.top());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(host.top());
        assertPausedMenu();
        host.tapText("New game");
        // Cancel on the new-game prompt keeps the current game running.
        host.tapText("Cancel");
        status(IN_PROGRESS);
        host.pass(4000);
        host.tap(R.id.button_pause);
        host.tapText("New game");
        tapText("OK", 500);
        status(IN_PROGRESS);
        // After 4000 ms of play, confirming New game resets the elapsed time to under a second.
        assertTrue(g.getElapsedTime() < 1000);

        // Only the first free cell gets a value, so there is a board to compare after saving.
        for (PyramidCell c : g.getCellsPyramid().items()) if (!c.isStatic()) { type(c, 3); key(100); break; }
        host.pass(2000);
        host.tap(R.id.button_pause);
        // Exit game stops the game and returns to the menu, where Continue now shows.
        tapText("Exit game", 2000);
        assertTrue(view(R.id.button_continue).isShown());
        status(STOPPED);
        String cells = cells(g);
        long elapsed = g.getElapsedTime();
        assertTrue(elapsed >= 2000);

        // Continue resumes with the chronometer showing exactly the saved time.
        tap(R.id.button_continue, 1500);
        status(IN_PROGRESS);
        assertEquals(Utils.formatTime(elapsed), ((TextView) view(R.id.main_chronometer)).getText().toString());
        // Back opens the pause menu; exiting again saves once more, so the snapshot is retaken.
        host.top().onBackPressed();
        tapText("Exit game", 2000);
        cells = cells(g);
        elapsed = g.getElapsedTime();

        // After all activities finish and the game is launched again, Continue loads a new game
        // object equal in cells, mode, difficulty and elapsed time, with no dialog shown.
        host.finishAll();
        Launcher.startAsPlayer(host);
        tap(R.id.button_continue, 1500);
        assertNotSame(g, game());
        assertEquals(cells, cells(game()));
        assertEquals(GameMode.CLASSIC, game().getGameMode());
        assertEquals(GameDifficulty.EASY, game().getGameDifficulty());
        assertEquals(elapsed, game().getElapsedTime());
        status(IN_PROGRESS);
        assertNull(host.dialog());
    }

    @Test
    public void j16_modeHelpFirstGamePauseMenuAndModePager() {
        Launcher.startAsPlayer(host);
        host.tap(R.id.button_start);
        choose(0);
        // While the first game's help is shown, the game stays paused.
        assertTrue(host.dialog() instanceof HelpDialog);
        status(PAUSED);
        tapText("Next", 500);
        tapText("Got it", 1500);
        assertNull(host.dialog());
        status(IN_PROGRESS);
        host.tap(R.id.button_pause);
        // Help from the pause menu also keeps the game paused until it is closed.
        tapText("Help", 1000);
        assertTrue(host.dialog() instanceof HelpDialog);
        status(PAUSED);
        tap(R.id.button_help_dialog_close, 1500);
        status(IN_PROGRESS);
        host.tap(R.id.button_pause);
        host.tapText("New game");
        tapText("OK", 1500);
        // A new game of an already seen mode opens no help.
        assertNull(host.dialog());
        status(IN_PROGRESS);
        host.tap(R.id.button_pause);
        tapText("Exit game", 2000);
        host.tap(R.id.button_start);
        // An OK prompt follows Start here and is accepted before the pager is used.
        tapText("OK", 1000);
        arrow(1);
        host.tap(shownPage().findViewById(R.id.button_show_help));
        // The help button on the Disordered page shows that mode's help, and closing it stays in
        // the mode selector.
        assertEquals("Disordered mode", text(host.dialog().getWindow().getDecorView(), R.id.textView_help_dialog_title));
        tap(R.id.button_help_dialog_close, 1500);
        assertNull(host.dialog());
        assertTrue(host.top() instanceof SelectModeActivity);
    }

    @Test
    public void j22_backOnMenuAsksThenLeaves() {
        Launcher.startAsPlayer(host);
        Activity main = host.top();
        // Back on the menu asks before leaving. Cancel keeps the activity; OK finishes it and
        // leaves no top activity.
        main.onBackPressed();
        assertTrue(onDialog("Do you want to exit the game?"));
        host.tapText("Cancel");
        assertFalse(main.isFinishing());
        main.onBackPressed();
        tapText("OK", 500);
        assertTrue(main.isFinishing());
        assertNull(host.top());
    }

    private void assertPausedMenu() {
        status(PAUSED);
        // Every pause-menu entry, including its title, must be shown while the game is paused.
        for (String o : new String[]{"Pause", "Continue", "New game", "Change mode", "Help", "Exit game"}) assertTrue(o, onDialog(o));
    }

    /**
     * From the mode pager: the mode at the given page, then Easy; Disordered's endless twister is
     * made to end, as Robolectric runs a view animation without letting time pass.
     */
    private void choose(int page) {
        // Gives the pager time to settle before the arrows are tapped.
        host.pass(1000);
        for (int i = 0; i < page; i++) arrow(1);
        openShownMode();
        host.tapText("Play");
        Animation twister = view(R.id.gifView_twister).getAnimation();
        if (twister != null) twister.setAnimationListener(null);
        // Lets the game screen open and the door animation finish.
        host.pass(1500);
    }

    private void openShownMode() {
        host.tap(shownPage().findViewById(R.id.imageView_game_mode_item_preview));
        // The difficulty views need this delay to appear.
        host.pass(1000);
    }

    private void arrow(int right) {
        // Child 0 of the arrow indicator moves left and child 1 moves right.
        host.tap(((ViewGroup) view(R.id.viewPagerArrowIndicator)).getChildAt(right));
        host.pass(1000);
    }

    private void closeHelp() {
        if (host.dialog() instanceof HelpDialog) tap(R.id.button_help_dialog_close, 1500);
    }

    private View shownPage() {
        // Pager children are not indexed by page position, so the shown page is found by matching
        // its title.
        ViewPager pager = view(R.id.viewpager);
        CharSequence title = pager.getAdapter().getPageTitle(pager.getCurrentItem());
        for (int i = 0; i < pager.getChildCount(); i++) if (title.equals(text(pager.getChildAt(i), R.id.textView_game_mode_item_title))) return pager.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    private PyramidGame game() {
        // Reads the private fields mainGameController and then game of the top activity, so it
        // only works while the game screen is on top.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(host.top(), "mainGameController"), "game");
    }

    private void tapCell(PyramidCell c) {
        host.tap(((PyramidView) view(R.id.main_pyramid_view)).getCellView(c));
    }

    private void key(int code) {
        host.key(view(R.id.keyboardview), code);
    }

    private void type(PyramidCell c, int value) {
        tapCell(c);
        while (c.getValue() != null) key(-1);
        for (char ch : String.valueOf(value).toCharArray()) key(ch);
    }

    private static String cells(PyramidGame g) {
        StringBuilder b = new StringBuilder();
        // Gives each cell's value followed by "s," for static cells or "," otherwise, for example
        // "5s,null," for a static 5 and an empty free cell.
        for (PyramidCell c : g.getCellsPyramid().items()) b.append(c.getValue()).append(c.isStatic() ? "s," : ",");
        return b.toString();
    }

    private void status(PyramidGame.GameStatus want) {
        assertEquals(want, game().getCurrentStatus());
    }

    private void tap(int id, long ms) {
        host.tap(id);
        host.pass(ms);
    }

    private void tapText(String text, long ms) {
        host.tapText(text);
        host.pass(ms);
    }

    private <T extends View> T view(int id) {
        return host.top().findViewById(id);
    }

    private boolean onDialog(String text) {
        return AppHost.findText(host.dialog().getWindow().getDecorView(), text) != null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
