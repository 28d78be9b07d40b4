/*
 * Robolectric tests that drive the game through an AppHost helper: starting activities, tapping
 * views or text, and letting clock time pass. They check that sapphires pay for locked
 * difficulties, hints and corrections, that clearing the board resets both the live and the saved
 * game, and that banners and interstitials appear only while ads are enabled. Most tests enter
 * play through startGame, which chains chooseMode, tapDifficulty and closeHelp. Moves are made
 * with type and key on the on-screen keyboard view, and the results are read back from the
 * PyramidView's game. Sapphire balances are set on SapphiresManager before each scenario so that
 * every purchase hits a known edge.
 */
package com.telvino.sapphirepyramid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.telvino.sapphirepyramid.activities.MainActivity;
import com.telvino.sapphirepyramid.activities.SelectModeActivity;
import com.telvino.sapphirepyramid.advertising.InterstitialManager;
import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.PyramidCell;
import com.telvino.sapphirepyramid.model.PyramidGame;
import com.telvino.sapphirepyramid.model.SapphiresManager;
import com.telvino.sapphirepyramid.model.Unlockable;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.ProgressManager;
import com.telvino.sapphirepyramid.util.UnlockablesManager;
import com.telvino.sapphirepyramid.view.dialog.ChallengeDialog;
import com.telvino.sapphirepyramid.view.dialog.HelpDialog;
import com.telvino.sapphirepyramid.view.dialog.SimpleLoadingView;
import com.telvino.sapphirepyramid.view.pyramid.PyramidView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** J7 unlock, J10 hint, J11 correction, J12 clear, J23 ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SapphiresTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own AppHost
     * and the activities and dialogs it tracks.
     */
    private final AppHost host = new AppHost();

    /** Frames wait for time to pass, so the endless twister of Disordered mode does not hold the looper. */
    @Before
    public void framesAsTimePasses() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void unlockSpendsSapphiresAndStartsTheGame() {
        // 29 is one short of the 30-sapphire Medium price, so the first purchase must be refused
        // and leave the balance untouched.
        SapphiresManager.setSapphires(29);
        host.start(MainActivity.class);
        host.tap(R.id.button_start);
        host.pass(1000);
        chooseMode("Classic");

        // Hard needs Medium first and shows its own price; Cancel only dismisses the dialog so
        // Medium can be tried next.
        tapDifficulty("Hard");
        assertTrue(shows("Win 20 games in Medium of Classic mode to unlock this level, or unlock it now for 60 sapphires."));
        host.tapText("Cancel");
        tapDifficulty("Medium");
        assertTrue(shows("Win 10 games in Easy of Classic mode to unlock this level, or unlock it now for 30 sapphires."));
        host.tapText("Use 30 sapphires");
        // The refusal leaves the player on SelectModeActivity with all 29 sapphires.
        assertTrue(shows("You don't have enough sapphires to unlock this level."));
        host.tapText("OK");
        assertEquals(29, SapphiresManager.getSapphires());
        assertTrue(host.top() instanceof SelectModeActivity);

        // One more sapphire makes exactly 30, so the purchase drains the balance to 0 and launches
        // the game.
        SapphiresManager.addSapphires(1);
        tapDifficulty("Medium");
        host.tapText("Use 30 sapphires");
        host.pass(1000);
        assertEquals(0, SapphiresManager.getSapphires());
        GameManager manager = GameManager.getInstance(host.app);
        assertTrue(manager.isModeDifficultyUnlocked(GameMode.CLASSIC, GameDifficulty.MEDIUM));
        // Unlocks are per mode: Classic Medium opens while Disordered Medium stays locked.
        assertFalse(manager.isModeDifficultyUnlocked(GameMode.DISORDERED, GameDifficulty.MEDIUM));
        assertTrue(host.top() instanceof MainActivity);
        assertEquals(GameDifficulty.MEDIUM, game().getGameDifficulty());
        assertEquals(GameMode.CLASSIC, game().getGameMode());
    }

    @Test
    public void hintSpendsASapphireOrAVideo() {
        // A single sapphire pays for exactly one hint, so the second paid attempt below must fail.
        SapphiresManager.setSapphires(1);
        startGame("Classic", "Easy");
        ProgressManager progress = ProgressManager.getInstance(host.app);

        host.tap(R.id.button_show_hint);
        // The hint dialog pauses the game, and any choice resumes it.
        assertEquals(PyramidGame.GameStatus.PAUSED, game().getCurrentStatus());
        host.tapText("Use 1 sapphire");
        assertEquals(0, SapphiresManager.getSapphires());
        assertEquals(1, progress.getTimesUsedHints());
        // In Classic a hint suggests exactly one cell, and solvable confirms it is empty and can
        // be worked out from filled neighbours.
        List<PyramidCell> hint = pyramid().getSuggestedCells();
        assertEquals(1, hint.size());
        assertTrue(solvable(hint.get(0)));
        assertTrue(pyramid().getCellView(hint.get(0)).isSuggested());
        assertEquals(PyramidGame.GameStatus.IN_PROGRESS, game().getCurrentStatus());

        // At 0 sapphires the refusal dialog keeps the game paused until OK, and the hint counter
        // stays at 1.
        host.tap(R.id.button_show_hint);
        host.tapText("Use 1 sapphire");
        assertTrue(shows("You don't have enough sapphires for a hint."));
        assertEquals(PyramidGame.GameStatus.PAUSED, game().getCurrentStatus());
        host.tapText("OK");
        assertEquals(PyramidGame.GameStatus.IN_PROGRESS, game().getCurrentStatus());
        assertEquals(1, progress.getTimesUsedHints());

        host.tap(R.id.button_show_hint);
        // press clicks without letting time pass, so the SimpleLoadingView can be seen before the
        // video flow ends 500 ms later with a granted hint.
        press("Watch a video");
        assertTrue(host.dialog() instanceof SimpleLoadingView);
        host.pass(500);
        assertNull(host.dialog());
        assertEquals(2, progress.getTimesUsedHints());
        assertEquals(1, pyramid().getSuggestedCells().size());
        assertEquals(PyramidGame.GameStatus.IN_PROGRESS, game().getCurrentStatus());
        // Keeps the private tvCellContent of the suggested cell's view, so the test can later
        // check that its background stops changing once that board is replaced.
        View blinking = ReflectionHelpers.getField(pyramid().getCellView(pyramid().getSuggestedCells().get(0)), "tvCellContent");

        // Disordered: a cell and the misplaced number that belongs there.
        SapphiresManager.setSapphires(1);
        // Refills one sapphire first so that a Disordered hint can be bought after the mode
        // change.
        changeMode("Disordered", "Easy");
        closeHelp();
        // The old board's suggested cell stopped blinking with it.
        Drawable stopped = blinking.getBackground();
        // 2.5 s pass and the same Drawable object is still set, so nothing is still swapping the
        // old cell's background.
        host.pass(2500);
        assertSame(stopped, blinking.getBackground());
        host.tap(R.id.button_show_hint);
        host.tapText("Use 1 sapphire");
        hint = pyramid().getSuggestedCells();
        // A Disordered hint pairs two cells: the first cell's correction equals the value now
        // sitting in the second cell, and that second cell is neither static nor correct.
        assertEquals(2, hint.size());
        assertEquals(hint.get(0).getCorrection(), hint.get(1).getValue());
        assertFalse(hint.get(1).isStatic() || hint.get(1).isCorrect());
    }

    @Test
    public void correctionMarksWrongAndRightCellsUntilEdited() {
        // Two sapphires are one short of the 3-sapphire correction price.
        SapphiresManager.setSapphires(2);
        startGame("Classic", "Easy");
        List<PyramidCell> open = openCells();
        // The first two open cells, in items() order, get their correction and correction + 1, so
        // one is right and one is surely wrong.
        PyramidCell right = open.get(0), wrong = open.get(1);
        type(right, right.getCorrection());
        type(wrong, wrong.getCorrection() + 1);
        key(100);

        host.tap(R.id.button_correct);
        // The refusal names the price, spends nothing and leaves the game running.
        assertTrue(shows("Showing the wrong cells costs 3 sapphires."));
        host.tapText("OK");
        assertEquals(2, SapphiresManager.getSapphires());
        assertEquals(PyramidGame.GameStatus.IN_PROGRESS, game().getCurrentStatus());

        // The third sapphire makes exactly 3, which the correction spends down to 0.
        SapphiresManager.addSapphires(1);
        host.tap(R.id.button_correct);
        assertEquals(PyramidGame.GameStatus.PAUSED, game().getCurrentStatus());
        host.tapText("Use 3 sapphires");
        assertEquals(0, SapphiresManager.getSapphires());
        assertEquals(1, ProgressManager.getInstance(host.app).getTimesUsedCorrection());
        // Marks are red for the wrong cell and green for the right one, while an open cell that
        // was never typed in keeps the default blue_sapphire_light.
        assertEquals(host.app.getColor(R.color.red), color(wrong));
        assertEquals(host.app.getColor(R.color.green), color(right));
        assertEquals(host.app.getColor(R.color.blue_sapphire_light), color(open.get(2)));

        // Fixing the wrong cell clears only its own mark; the right cell stays green, so a mark
        // lasts until that cell is edited.
        type(wrong, wrong.getCorrection());
        key(100);
        assertEquals(host.app.getColor(R.color.blue_sapphire_light), color(wrong));
        assertEquals(host.app.getColor(R.color.green), color(right));
    }

    @Test
    public void clearEmptiesTheBoardAndOneShortOnHardIsCrazy() {
        startGame("Classic", "Easy");
        List<PyramidCell> open = openCells();
        type(open.get(0), open.get(0).getCorrection());
        type(open.get(1), 1);
        key(100);
        host.tap(R.id.button_clear_game);
        // Declining the clear prompt keeps the entered values.
        host.tapText(android.R.string.no);
        assertEquals(Integer.valueOf(1), open.get(1).getValue());
        host.tap(R.id.button_clear_game);
        host.tapText(android.R.string.yes);
        // After the clear, only static cells hold values, in the running game and in the game
        // GameSaver loads back.
        for (PyramidCell c : game().getCellsPyramid().items()) assertEquals(c.isStatic(), c.getValue() != null);
        for (PyramidCell c : GameSaver.withContext(host.app).loadGame().getCellsPyramid().items())
            assertEquals(c.isStatic(), c.getValue() != null);
        UnlockablesManager unlockables = UnlockablesManager.getInstance(host.app);
        // Clearing an Easy board with two cells filled does not earn the achievement.
        assertFalse(unlockables.isUnlockableUnlocked(Unlockable.ACHIEVEMENT_ARE_YOU_CRAZY));

        // Hard is unlocked directly through GameManager rather than paid for.
        GameManager.getInstance(host.app).unlockDifficultyForMode(GameMode.CLASSIC, GameDifficulty.HARD);
        changeMode("Classic", "Hard");
        host.pass(2000);
        open = openCells();
        // Every open cell except the first gets its correct value, one short of a full board, and
        // clearing that board unlocks ACHIEVEMENT_ARE_YOU_CRAZY.
        for (PyramidCell c : open.subList(1, open.size())) type(c, c.getCorrection());
        key(100);
        host.tap(R.id.button_clear_game);
        host.tapText(android.R.string.yes);
        assertTrue(unlockables.isUnlockableUnlocked(Unlockable.ACHIEVEMENT_ARE_YOU_CRAZY));

        changeMode("Disordered", "Easy");
        closeHelp();
        // Disordered mode hides the clear button entirely.
        assertEquals(View.GONE, host.top().findViewById(R.id.button_clear_game).getVisibility());
    }

    @Test
    public void adsShowWhileEnabled() {
        playWithAds(true);
    }

    @Test
    public void noAdsWithTheFlagSetAndFlowsGoOn() {
        // The flag is set before any screen starts, so every banner and interstitial request in
        // playWithAds runs with ads disabled.
        SapphirePyramid.setAdsDisabled(true);
        playWithAds(false);
    }

    /** New game and exit wait for the interstitial to close only while ads are enabled. */
    private void playWithAds(boolean ads) {
        startGame("Classic", "Easy");
        assertBanner(host.top().findViewById(R.id.linear_layout_banner_container), ads);
        host.tap(R.id.button_pause);
        host.tapText("New game");
        PyramidGame game = game();
        press(host.app.getString(android.R.string.yes));
        // Checked with no time passed: with ads the new game waits paused for the interstitial,
        // and without ads it runs at once; 500 ms later both runs are in progress.
        assertEquals(ads ? PyramidGame.GameStatus.PAUSED : PyramidGame.GameStatus.IN_PROGRESS, game.getCurrentStatus());
        host.pass(500);
        assertEquals(PyramidGame.GameStatus.IN_PROGRESS, game.getCurrentStatus());
        if (!ads) {
            // With ads disabled, the video option answers that no video is available, and the game
            // resumes after OK.
            host.tap(R.id.button_show_hint);
            host.tapText("Watch a video");
            assertTrue(shows("Video not available"));
            host.tapText("OK");
            assertEquals(PyramidGame.GameStatus.IN_PROGRESS, game.getCurrentStatus());
        }

        host.tap(R.id.button_pause);
        host.tapText("Change mode");
        host.pass(2000);
        // The mode selection screen is checked for a banner the same way the game screen was.
        assertBanner(host.top().findViewById(R.id.linear_layout_banner_container), ads);
        host.top().onBackPressed();
        host.pass(2000);
        host.tap(R.id.button_pause);
        press("Exit game");
        assertFalse(InterstitialManager.isInterstitialLoaded());
        // Read right after Exit, before time passes, the private mViewsStatus is 1 with ads and 0
        // without; after 3 s both runs reach the menu.
        assertEquals(ads ? 1 : 0, (int) ReflectionHelpers.getField(host.top(), "mViewsStatus"));
        host.pass(3000);
        assertTrue(host.top().findViewById(R.id.button_start).isShown());

        host.tap(R.id.button_challenge);
        closeHelp();
        // The challenge button leads to ChallengeDialog, whose own banner container is checked
        // too.
        assertTrue(host.dialog() instanceof ChallengeDialog);
        assertBanner(host.dialog().findViewById(R.id.linear_layout_banner_container), ads);
    }

    private void assertBanner(ViewGroup container, boolean shown) {
        host.pass(1000);
        // Waits 1 s, then counts a banner as shown only if the container holds exactly one child
        // and that child is a PublisherAdView; visibility is checked only when a banner is
        // expected.
        assertEquals(shown, container.getChildCount() == 1 && container.getChildAt(0) instanceof PublisherAdView);
        if (shown) assertEquals(View.VISIBLE, container.getVisibility());
    }

    private void startGame(String mode, String difficulty) {
        host.start(MainActivity.class);
        host.tap(R.id.button_start);
        host.pass(1000);
        chooseMode(mode);
        tapDifficulty(difficulty);
        closeHelp();
    }

    /** From a game: pause, Change mode, then the mode and the difficulty. */
    private void changeMode(String mode, String difficulty) {
        host.tap(R.id.button_pause);
        host.tapText("Change mode");
        host.pass(2000);
        chooseMode(mode);
        tapDifficulty(difficulty);
    }

    private void chooseMode(String mode) {
        ViewPager modes = host.top().findViewById(R.id.viewpager);
        // Classic is page 0 and any other mode page 1, set without smooth scrolling; the page is
        // then found by its title, so the tapped preview belongs to that mode.
        modes.setCurrentItem(mode.equals("Classic") ? 0 : 1, false);
        host.pass(100);
        host.tap(page(modes, R.id.textView_game_mode_item_title, mode).findViewById(R.id.imageView_game_mode_item_preview));
        host.pass(2000);
    }

    private void tapDifficulty(String difficulty) {
        host.tap(page(host.top().findViewById(R.id.viewpager_difficulties), R.id.textView_game_difficulty_item_title, difficulty)
                .findViewById(R.id.button_game_difficulty_page_action));
    }

    /**
     * Searches only the pager's attached child views, comparing titles with contentEquals so
     * styled text still matches; an AssertionError is thrown when no attached page has the title.
     */
    private static View page(ViewGroup pager, int titleId, String title) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (title.contentEquals(((TextView) pager.getChildAt(i).findViewById(titleId)).getText())) return pager.getChildAt(i);
        throw new AssertionError("no page " + title);
    }

    private void closeHelp() {
        // The help dialog may or may not appear, so it is closed only when it is the current
        // dialog; the 2 s wait lets the game screen settle either way.
        host.pass(1000);
        if (host.dialog() instanceof HelpDialog) host.tap(R.id.button_help_dialog_close);
        host.pass(2000);
    }

    private PyramidView pyramid() {
        return host.top().findViewById(R.id.main_pyramid_view);
    }

    private PyramidGame game() {
        return pyramid().getGame();
    }

    private List<PyramidCell> openCells() {
        List<PyramidCell> open = new java.util.ArrayList<>();
        for (PyramidCell c : game().getCellsPyramid().items()) if (!c.isStatic()) open.add(c);
        return open;
    }

    /**
     * A cell counts as known when it is static or already holds a value.
     */
    private boolean known(int r, int c) {
        PyramidCell cell = game().getCellsPyramid().item(r, c);
        return cell.isStatic() || cell.getValue() != null;
    }

    private boolean solvable(PyramidCell cell) {
        int r = cell.getRow(), c = cell.getColumn();
        // Three ways to reach cell (r, c): both cells under it in row r + 1; the cell above at (r
        // - 1, c) with its right neighbour (r, c + 1); or the cell above at (r - 1, c - 1) with
        // its left neighbour (r, c - 1). The c < r guard treats r as the last column of row r.
        // Example: for (2, 1) the right case needs (1, 1) and (2, 2), and the left case needs (1,
        // 0) and (2, 0).
        boolean below = r + 1 < game().getRowsCount() && known(r + 1, c) && known(r + 1, c + 1);
        boolean right = r > 0 && c < r && known(r - 1, c) && known(r, c + 1);
        boolean left = r > 0 && c > 0 && known(r - 1, c - 1) && known(r, c - 1);
        return !known(r, c) && (below || right || left);
    }

    private void type(PyramidCell cell, int value) {
        // Selects the cell, sends key -1 until its value is null, then sends each decimal digit as
        // its char code, so 12 goes out as '1' then '2'.
        host.tap(pyramid().getCellView(cell));
        while (cell.getValue() != null) key(-1);
        for (char d : String.valueOf(value).toCharArray()) key(d);
    }

    private void key(int code) {
        host.key(host.top().findViewById(R.id.keyboardview), code);
    }

    private int color(PyramidCell cell) {
        // Reads the text colour of the first child of the cell view's content, the same view the
        // correction colours.
        return ((TextView) ((ViewGroup) pyramid().getCellView(cell).getContentView()).getChildAt(0)).getCurrentTextColor();
    }

    /** Taps an option without letting time pass. */
    private void press(String text) {
        // Clicks the matching view found in the current dialog's decor view directly, so no clock
        // time passes between the click and the next assertion.
        AppHost.findText(host.dialog().getWindow().getDecorView(), text).performClick();
    }

    private boolean shows(String text) {
        return AppHost.findText(host.dialog().getWindow().getDecorView(), text) != null;
    }
}
