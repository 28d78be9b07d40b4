/*
 * Runs the game's main screen, which holds a main menu and a game view behind an animated door,
 * and launches SelectModeActivity when a game mode must be chosen. Which view is current is kept
 * in mViewsStatus, and a few flags record pending work: challenge creation or notification
 * deferred while the challenge dialog is open, and achievements or leaderboard screens waiting for
 * Play Games sign-in. Every flag is written in onSaveInstanceState and read back in onCreate, and
 * initializeViews uses the restored status to rebuild the door and menu. Input arrives from menu
 * callbacks, game-controller callbacks and EventBus events, and each lifecycle call is passed on
 * to both controllers.
 */
package com.telvino.sapphirepyramid.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.advertising.AdsUtils;
import com.telvino.sapphirepyramid.advertising.InterstitialManager;
import com.telvino.sapphirepyramid.advertising.RewardedVideoManager;
import com.telvino.sapphirepyramid.controller.MainGameController;
import com.telvino.sapphirepyramid.controller.MainMenuController;
import com.telvino.sapphirepyramid.event.CreateChallengeEvent;
import com.telvino.sapphirepyramid.event.PointsLoadedEvent;
import com.telvino.sapphirepyramid.event.UnlockableUnlockedEvent;
import com.telvino.sapphirepyramid.helper.DialogsHelper;
import com.telvino.sapphirepyramid.helper.GameHelpsHelper;
import com.telvino.sapphirepyramid.model.GameChallenge;
import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.Unlockable;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.ImageUtils;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.view.DoorView;
import com.telvino.sapphirepyramid.view.dialog.ChallengeDialog;
import com.telvino.sapphirepyramid.view.dialog.QuestionDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.nineoldandroids.animation.Animator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseGameActivity implements
        MainMenuController.MainMenuOptionClickListener,
        MainGameController.MainGameControllerListener{

    /**
     * Request code for SelectModeActivity; onActivityResult sends only this code to
     * handleSelectGameModeResult.
     */
    private static final int REQUEST_CODE_SELECT_GAME_MODE = 1001;
    
    /**
     * Created in onCreate, and fed every activity result after the base class has seen it.
     */
    private CallbackManager callbackManager;
    
    private DoorView doorView;
    
    private MainMenuController mainMenuController;
    private MainGameController mainGameController;

    /**
     * Request codes for the Play Games achievements and leaderboard screens; their results go only
     * to the base class and the Facebook callback manager.
     */
    private final static int REQUEST_ACHIEVEMENTS = 9002;
    private final static int REQUEST_LEADERBOARD = 9003;

    /**
     * Set when the user asks for achievements or the leaderboard while signed out;
     * onSignInSucceeded opens the waiting screen and clears its flag, and onSignInFailed clears
     * both.
     */
    private boolean mInAchievementsFlow = false;
    private boolean mInLeaderboardFlow = false;

    private final static String SAVED_IN_ACHIEVEMENTS_FLOW = "saved_mInAchievementsFlow";
    private final static String SAVED_IN_LEADERBOARD_FLOW = "saved_mInLeaderboardFlow";

    /**
     * View states kept in mViewsStatus. The starting -1 matches none of them, so the first
     * showMainMenu call passes its guard and closes the door.
     */
    private final static int VIEWS_STATUS_SHOWING_MAIN_MENU = 0;
    private final static int VIEWS_STATUS_SHOWING_MAIN_GAME = 1;
    private final static int VIEWS_STATUS_SELECTING_MODE = 2;
    private int mViewsStatus = -1;

    private final static String SAVED_VIEWS_STATUS = "saved_mViewsStatus";
    private final static String SAVED_SELECTING_MODE_FROM_MAIN_GAME = "saved_mSelectingModeFromMainGame";
    private final static String SAVED_SHOWING_CURRENT_CHALLENGE = "saved_mShowingChallengeDialog";
    private final static String SAVED_NEED_TO_NOTIFY_CHALLENGE_CREATION = "saved_mNeedToNotifyChallengeCreation";
    private final static String SAVED_CREATE_CHALLENGE_WHEN_RETURN_TO_MENU = "saved_mCreateChallengeWhenReturnToMenu";

    /**
     * True when mode selection began inside a running game. A cancelled selection then returns to
     * the game instead of the menu, and after recreation the saved game is loaded again.
     */
    private boolean mSelectingModeFromMainGame = false;
    /**
     * Keeps showCurrentChallenge from opening a second dialog, and makes new challenge generation
     * wait until the dialog closes.
     */
    private boolean mShowingChallengeDialog = false;
    /**
     * Set when a challenge alert could not be shown because the menu was not visible;
     * onReturnToMainMenu shows it later.
     */
    private boolean mNeedToNotifyChallengeCreation = false;
    /**
     * Set by CreateChallengeEvent while the challenge dialog is open; onReturnToMainMenu then runs
     * the deferred creation.
     */
    private boolean mCreateChallengeWhenReturnToMenu = false;
    
    /**
     * Supplied by the game controller when it asks for a mode change. It is called only on a
     * cancelled selection and cleared after every result, so a later selection started from the
     * menu cannot fire a stale one.
     */
    private MainGameController.OnGameModeSelectionCancelationCallback modeSelectionCancelationCallback;

    public MainActivity() {
        // Set in the constructor so the requested clients are already in place when the base
        // class's onCreate runs.
        setRequestedClients(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Placed after super.onCreate and passes the base class's API client to GameManager, which
        // uses it for Play Games work such as the progress sync after sign-in.
        GameManager.getInstance(this).setGoogleApiClient(getApiClient());

        // Only a recreated activity has a bundle. A missing view status falls back to the main
        // menu, and every other flag falls back to false.
        if(savedInstanceState != null){
            mInAchievementsFlow = savedInstanceState.getBoolean(SAVED_IN_ACHIEVEMENTS_FLOW,false);
            mInLeaderboardFlow = savedInstanceState.getBoolean(SAVED_IN_LEADERBOARD_FLOW,false);
            mSelectingModeFromMainGame = savedInstanceState.getBoolean(SAVED_SELECTING_MODE_FROM_MAIN_GAME,false);
            mViewsStatus = savedInstanceState.getInt(SAVED_VIEWS_STATUS,VIEWS_STATUS_SHOWING_MAIN_MENU);
            mShowingChallengeDialog = savedInstanceState.getBoolean(SAVED_SHOWING_CURRENT_CHALLENGE,false);
            mNeedToNotifyChallengeCreation = savedInstanceState.getBoolean(SAVED_NEED_TO_NOTIFY_CHALLENGE_CREATION,false);
            mCreateChallengeWhenReturnToMenu = savedInstanceState.getBoolean(SAVED_CREATE_CHALLENGE_WHEN_RETURN_TO_MENU,false);
        }

        // Both controllers must exist before initializeViews, which calls into each of them.
        mainMenuController = new MainMenuController(this);
        mainMenuController.setMainMenuOptionClickListener(this);
        mainGameController = new MainGameController(this);
        mainGameController.setMainGameControllerListener(this);

        initializeViews();

        // Sets the menu's sign-in display from the stored flag before the base class reports any
        // sign-in result.
        onGameServicesSignStateChanged(SapphirePyramid.isSignedIn());

        // Preloaded so the exit confirmation can show an interstitial straight away.
        if(AdsUtils.adsEnabled())
            InterstitialManager.preloadInterstitial(null);

        // Registered before the challenge check below and unregistered in onDestroy.
        EventBus.getDefault().register(this);

        // Runs after initializeViews, which has already set the view status. On a fresh start
        // showMainMenu sets it to the menu at once, so a new challenge alert shows immediately
        // instead of being deferred.
        createNewChallengeIfNeeded();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Utils.hideSystemUI(this);
        // On a fresh start, a challengeClicked intent opens the challenge and the marketing dialog
        // is skipped for that launch.
        if(savedInstanceState == null){
            if(handleIntent(getIntent())) return;
            DialogsHelper.showMarketingDialogIfNeeded(this);
        }else if(mShowingChallengeDialog){
            // The challenge dialog does not survive recreation, so it is opened again.
            mShowingChallengeDialog = false;
            showCurrentChallenge();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            Utils.hideSystemUI(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a running activity respond to a later challengeClicked intent as well; the result
        // is ignored here.
        handleIntent(intent);
    }

    private void initializeViews(){
        doorView = findViewById(R.id.doorView);
        configureDoorView();

        switch (mViewsStatus){
            // The door and options of the new views are set up as on a fresh start.
            case VIEWS_STATUS_SHOWING_MAIN_MENU:
                // The restored status already equals the menu state, which would make showMainMenu
                // skip its door close and options. Resetting it to -1 forces them.
                mViewsStatus = -1;
                showMainMenu(false);
                break;
            case VIEWS_STATUS_SHOWING_MAIN_GAME:
                // Reloads the saved game and opens the door without animation, but only if the
                // controller finds a saved game.
                continueSavedGame(false);
                break;
            // SelectModeActivity is still on top and its result will come back to this activity.
            // The door is closed with the options hidden, and when the selection began in a game,
            // the game is reloaded so a cancel can return to it.
            case VIEWS_STATUS_SELECTING_MODE:
                showMainMenu(false);
                hideMainMenuOptions(false,null);
                if(mSelectingModeFromMainGame){
                    mainGameController.continueSavedGame();
                }
                break;
            // Reached on a fresh start, where mViewsStatus is still -1.
            default:
                showMainMenu(false);
        }
    }

    private void configureDoorView() {
        // Scales the menu background to the screen's width and height for the door image. The cast
        // assumes the resized drawable is a BitmapDrawable.
        Drawable resultDrawable = ImageUtils.resizeDrawable(this,
                R.drawable.main_background, DisplayUtils.getScreenSizeW(this),
                DisplayUtils.getScreenSizeH(this));
        Bitmap bitmap = ((BitmapDrawable) resultDrawable).getBitmap();
        doorView.setDoorImageBitmap(bitmap);
    }

    private void selectGameMode(boolean fromMainGame){
        // From a game, the door first closes over the game view. The options are hidden as the
        // close starts so they do not show up, and the selection screen opens only once the door
        // is shut. From the menu, the options animate away and the selection screen opens at once.
        if(fromMainGame){
            closeDoor(true, new DoorView.ClosingDoorViewListener() {
                @Override
                public void onDoorStartedClosing() {
                    hideMainMenuOptions(false, null);
                }

                @Override
                public void onDoorFinishedClosing() {
                    showModeSelection();
                }
            });
        }else{
            hideMainMenuOptions(true,null);
            showModeSelection();
        }

        // Set straight away, before any door callback, so a state save during the animation
        // already records the selection.
        mViewsStatus = VIEWS_STATUS_SELECTING_MODE;
        mSelectingModeFromMainGame = fromMainGame;
    }

    private void hideMainMenuOptions(boolean animated, Animator.AnimatorListener listener){
        mainMenuController.hideOptions(animated,listener);
    }

    private void showMainMenuOptions(boolean animated, Animator.AnimatorListener listener){
        mainMenuController.showOptions(animated,listener);
        // Each time the options come back, the deferred challenge work in onReturnToMainMenu runs.
        onReturnToMainMenu();
    }

    /**
     * Runs each time the options come back. A challenge deferred while the challenge dialog was
     * open is created now; otherwise the alert is hidden once the current challenge has been seen.
     * A pending notification of a new challenge is then shown.
     */
    private void onReturnToMainMenu(){
        if(mCreateChallengeWhenReturnToMenu){
            mCreateChallengeWhenReturnToMenu = false;
            createNewChallengeIfNeeded();
        }else{
            GameChallenge currentChallenge = GameChallenge.loadCurrentChallenge(this);
            // Hides the alert only for a challenge that exists and has been seen; an unseen
            // challenge keeps its alert.
            if(currentChallenge != null && currentChallenge.isSeen()){
                mainMenuController.hideNewChallengeAlert(false);
            }
        }
        // Called only after the options are shown, so when the status is the menu the pending
        // alert is shown now and the flag is cleared.
        if(mNeedToNotifyChallengeCreation)
            onNewChallengeCreated(GameChallenge.loadCurrentChallenge(this));
    }

    private void showMainGame(final boolean animateMenuOptions, final boolean animateDoor){
        // The options are hidden as the door starts to open, so they never show over the game.
        openDoor(animateDoor, new DoorView.OpeningDoorViewListener() {
            @Override
            public void onDoorStartedOpening() {
                hideMainMenuOptions(animateMenuOptions,null);
            }

            @Override
            public void onDoorFinishedOpening() {

            }
        });

        mViewsStatus = VIEWS_STATUS_SHOWING_MAIN_GAME;
    }

    private void showMainMenu(final boolean animated){
        // When the menu is already the current state, nothing is drawn and only the status is set.
        // Otherwise the options appear only after the door has finished closing. For example,
        // leaving a game with animated true closes the door, then animates the options in and runs
        // onReturnToMainMenu.
        if(mViewsStatus != VIEWS_STATUS_SHOWING_MAIN_MENU){
            closeDoor(animated, new DoorView.ClosingDoorViewListener() {
                @Override
                public void onDoorStartedClosing() {

                }

                @Override
                public void onDoorFinishedClosing() {
                    showMainMenuOptions(animated,null);
                }
            });
        }

        mViewsStatus = VIEWS_STATUS_SHOWING_MAIN_MENU;
    }

    private void openDoor(boolean animated, DoorView.OpeningDoorViewListener listener){
        doorView.open(animated,listener);
    }

    private void closeDoor(boolean animated, DoorView.ClosingDoorViewListener listener){
        doorView.close(animated,listener);
    }

    private void showModeSelection() {
        Intent intent = new Intent(this, SelectModeActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_GAME_MODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Only the mode-selection result is handled here. The base class and the Facebook callback
        // manager then receive every result, including sign-in and the Play Games screens.
        switch (requestCode){
            case REQUEST_CODE_SELECT_GAME_MODE:
                handleSelectGameModeResult(requestCode,responseCode,intent);
                break;
            default:
        }

        super.onActivityResult(requestCode, responseCode, intent);
        callbackManager.onActivityResult(requestCode,responseCode,intent);
    }

    private void handleSelectGameModeResult(int requestCode, int responseCode, Intent intent){
        // Default destination is the place the selection started from: the menu when it began on
        // the menu, the game when it began in a game.
        boolean showMenu = !mSelectingModeFromMainGame;
        if (responseCode == RESULT_OK) {
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.containsKey("SelectModeActivity.selectedMode")) {
                    GameMode gameMode = (GameMode) extras.getSerializable
                            ("SelectModeActivity.selectedMode");
                    // Challenge mode starts no game; it opens the challenge dialog over the menu.
                    if(gameMode == GameMode.CHALLENGE){
                        showCurrentChallenge();
                        showMenu = true;
                    }else{
                        // A new game is created only when a difficulty was also returned. Any
                        // other mode sends the user to the game view either way.
                        if(extras.containsKey("SelectModeActivity.selectedDifficulty")){
                            GameDifficulty gameDifficulty = (GameDifficulty) extras.getSerializable("SelectModeActivity.selectedDifficulty");
                            mainGameController.createNewGame(gameMode,gameDifficulty);
                        }
                        showMenu = false;
                    }
                }
            }
        }else if(responseCode == RESULT_CANCELED){
            if(modeSelectionCancelationCallback != null)
                modeSelectionCancelationCallback.onCanceled();
        }

        modeSelectionCancelationCallback = null;

        // The door is already closed on both paths into selection, so only the options are shown,
        // not showMainMenu with its door close.
        if(showMenu) {
            // Set first, so onReturnToMainMenu already sees the menu.
            mViewsStatus = VIEWS_STATUS_SHOWING_MAIN_MENU;
            showMainMenuOptions(true,null);
        } else
            showMainGame(false,true);
    }

    @Override
    public void onStartNewGameOptionSelected() {
        // A selection started from the menu has no running game to fall back to on cancel.
        modeSelectionCancelationCallback = null;
        // When a saved game exists, the user must confirm first; answering no leaves the menu as
        // it is.
        if(GameSaver.withContext(this).existsSavedGame()){
            final QuestionDialog dialog = new QuestionDialog(this,
                    getString(R.string.title_attention_dialog),
                    getString(R.string.message_confirmation_start_new_game),
                    new QuestionDialog.OnQuestionReplyListener() {
                        @Override
                        public void onQuestionReplied(boolean response) {
                            if(response){
                                selectGameMode(false);
                            }
                        }
                    });
            dialog.show();
        }else{
            selectGameMode(false);
        }
    }

    @Override
    public void onContinueGameOptionSelected() {
        continueSavedGame(true);
    }

    private void continueSavedGame(final boolean animated){
        // The door opens only if the controller reports that a saved game was loaded; otherwise
        // the menu stays.
        boolean hasSavedGame = mainGameController.continueSavedGame();
        if(hasSavedGame)
            showMainGame(animated,animated);
    }

    @Override
    public void onShareGameOptionSelected() {
        Utils.shareApp(this);
    }

    @Override
    public void onSettingsOptionSelected() {
        Utils.showSettings(this);
    }

    @Override
    public void onAchievementsOptionSelected() {
        // While signed out, the request is recorded and a sign-in is started; onSignInSucceeded
        // then opens the achievements.
        if (isSignedIn()) {
            showGameServicesAchievements();
        } else {
            mInAchievementsFlow = true;
            beginUserInitiatedSignIn();
        }
    }

    @Override
    public void onLeaderboardOptionSelected() {
        if (isSignedIn()) {
            showGameServicesLeaderboard();
        } else {
            mInLeaderboardFlow = true;
            beginUserInitiatedSignIn();
        }
    }

    private void showGameServicesAchievements(){
        startActivityForResult(Games.Achievements.
                getAchievementsIntent(getApiClient()), REQUEST_ACHIEVEMENTS);
    }

    private void showGameServicesLeaderboard(){
        // The leaderboard id comes from the leaderboard_points string resource.
        startActivityForResult(Games.Leaderboards.
                getLeaderboardIntent(getApiClient(),getString(R.string.leaderboard_points)), REQUEST_LEADERBOARD);
    }

    @Override
    public void onSignInGameServicesButtonClicked() {
        // Acts as a toggle: signed in asks whether to sign out, signed out starts a user-initiated
        // sign-in.
        if (isSignedIn()) {
            showLogoutGameServicesQuestion();
        } else {
            beginUserInitiatedSignIn();
        }
    }

    @Override
    public void onChallengeButtonClicked() {
        showCurrentChallenge();
    }

    private void showLogoutGameServicesQuestion(){
        final QuestionDialog dialog = new QuestionDialog(this, null,
                getString(R.string.game_services_logout_question_message), new QuestionDialog.OnQuestionReplyListener() {
            @Override
            public void onQuestionReplied(boolean response) {
                if(response){
                    // The menu and stored flag are updated before signOut, so the screen changes
                    // at once.
                    onGameServicesSignStateChanged(false);
                    signOut();
                }
            }
        });
        dialog.show();
    }

    private void onGameServicesSignStateChanged(boolean isSignedIn){
        // Stores the state in SapphirePyramid as well as on the menu; onStart reads it back to
        // decide whether to connect on start.
        SapphirePyramid.setSignedIn(isSignedIn);
        mainMenuController.onGameServicesSignStateChanged(isSignedIn);
    }

    private void onExitAppButtonClicked(){
        final QuestionDialog dialog = new QuestionDialog(this,
                getString(R.string.message_exit_app_confirmation), null, new QuestionDialog.OnQuestionReplyListener() {
            @Override
            public void onQuestionReplied(boolean response) {
                if(response){
                    // The activity finishes from the ad listener, either when the interstitial
                    // closes or when it fails to load.
                    InterstitialManager.showInterstitialIfPossible(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            finish();
                        }

                        @Override
                        public void onAdClosed() {
                            finish();
                        }
                    });
                }
            }
        });
        dialog.show();
    }

    private void showCurrentChallenge(){
        // The first time, the challenge-mode help is shown instead. Its dismissal calls this
        // method again, so the challenge dialog follows the help.
        boolean helpShown = GameHelpsHelper.showModeHelpIfNotSeen(this, GameMode.CHALLENGE, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showCurrentChallenge();
            }
        });

        if(!helpShown){
            // Guards against a second dialog, for instance when a new intent arrives while one is
            // open.
            if(!mShowingChallengeDialog){
                mShowingChallengeDialog = true;

                // Opening the dialog counts as answering the alert, so it is hidden at once.
                mainMenuController.hideNewChallengeAlert(false);

                ChallengeDialog challengeDialog = new ChallengeDialog(this);
                challengeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // On dismissal, the flag is cleared before onReturnToMainMenu runs, so any
                        // deferred challenge creation is no longer blocked.
                        mShowingChallengeDialog = false;
                        onReturnToMainMenu();
                    }
                });
                challengeDialog.show();
            }
        }
    }

    private void createNewChallengeIfNeeded(){
        // A new challenge is generated only while the dialog is closed; otherwise creation waits
        // for CreateChallengeEvent or onReturnToMainMenu. In both branches an existing unseen
        // challenge gets its alert raised again.
        if(!mShowingChallengeDialog){
            if(GameChallenge.generateChallengeIfNeeded(this)){
                onNewChallengeCreated(GameChallenge.loadCurrentChallenge(this));
            }else{
                GameChallenge currentChallenge = GameChallenge.loadCurrentChallenge(this);
                if(currentChallenge != null && !currentChallenge.isSeen())
                    onNewChallengeCreated(currentChallenge);
            }
        }else{
            GameChallenge currentChallenge = GameChallenge.loadCurrentChallenge(this);
            if(currentChallenge != null && !currentChallenge.isSeen())
                onNewChallengeCreated(currentChallenge);
        }
    }

    /**
     * The alert is shown only on the main menu. In any other state the notify flag stays set, and
     * onReturnToMainMenu shows the alert then.
     */
    private void onNewChallengeCreated(GameChallenge gameChallenge){
        mNeedToNotifyChallengeCreation = true;
        SPLog.d("Nuevo desafio creado!!!!!");
        if(mViewsStatus == VIEWS_STATUS_SHOWING_MAIN_MENU){
            mNeedToNotifyChallengeCreation = false;
            mainMenuController.showNewChallengeAlert(true);
        }
    }

    /**
     * Returns true only when it opened the challenge, which tells onPostCreate to skip the
     * marketing dialog.
     */
    private boolean handleIntent(Intent intent){
        boolean challengeClicked = intent.getBooleanExtra("challengeClicked", false);
        if(challengeClicked){
            showCurrentChallenge();
            return true;
        }
        return false;
    }

    @Override
    public void onExitGameRequested() {
        // The door closes over the game, and then the options return.
        showMainMenu(true);
    }

    @Override
    public void onChangeModeRequested(MainGameController.OnGameModeSelectionCancelationCallback onGameModeSelectionCancelationCallback) {
        // Kept until the selection result arrives, where it is called on cancel and then cleared.
        this.modeSelectionCancelationCallback = onGameModeSelectionCancelationCallback;
        selectGameMode(true);
    }

    @Override
    public void onBackPressed() {
        // Whichever controller is showing gets the press first. If the menu controller does not
        // use it, a recorded game state goes back to the menu and any other state asks to exit; if
        // the game controller does not use it, the exit question is shown.
        if(mainMenuController.isShowing()){
            if(!mainMenuController.onBackPressed()){
                if(mViewsStatus == VIEWS_STATUS_SHOWING_MAIN_GAME){
                    showMainMenu(true);
                }else{
                    onExitAppButtonClicked();
                }
            }
        }else{
            if(!mainGameController.onBackPressed()){
                onExitAppButtonClicked();
            }
        }
    }

    @Override
    public void onSignInFailed() {
        // Both pending flows are dropped, so a later successful sign-in does not open a screen
        // nobody asked for.
        mInAchievementsFlow = false;
        mInLeaderboardFlow = false;
        onGameServicesSignStateChanged(false);
    }

    @Override
    public void onSignInSucceeded() {
        onGameServicesSignStateChanged(true);
        // Progress is synced with Google Play on every successful sign-in. If both flows were
        // pending, achievements take priority and the leaderboard flag stays set.
        GameManager.getInstance(this).synchronizeProgressWithGooglePlay();

        if (mInAchievementsFlow) {
            mInAchievementsFlow = false;
            showGameServicesAchievements();
        } else if(mInLeaderboardFlow){
            mInLeaderboardFlow = false;
            this.showGameServicesLeaderboard();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Each value written here is read back in onCreate under the same key, so the keys on both
        // sides must match.
        bundle.putBoolean(SAVED_IN_ACHIEVEMENTS_FLOW, mInAchievementsFlow);
        bundle.putBoolean(SAVED_IN_LEADERBOARD_FLOW, mInLeaderboardFlow);
        bundle.putBoolean(SAVED_SELECTING_MODE_FROM_MAIN_GAME,mSelectingModeFromMainGame);
        bundle.putInt(SAVED_VIEWS_STATUS,mViewsStatus);
        bundle.putBoolean(SAVED_SHOWING_CURRENT_CHALLENGE,mShowingChallengeDialog);
        bundle.putBoolean(SAVED_NEED_TO_NOTIFY_CHALLENGE_CREATION,mNeedToNotifyChallengeCreation);
        bundle.putBoolean(SAVED_CREATE_CHALLENGE_WHEN_RETURN_TO_MENU,mCreateChallengeWhenReturnToMenu);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onDestroy() {
        // The null checks let teardown and lifecycle forwarding run even if a controller was never
        // created.
        if(mainGameController != null)
            mainGameController.onDestroy();
        if(mainMenuController != null)
            mainMenuController.onDestroy();
        EventBus.getDefault().unregister(this);
        RewardedVideoManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.hideSystemUI(this);
        RewardedVideoManager.onResume(this);
        if(mainGameController != null)
            mainGameController.onResume();
        if(mainMenuController != null)
            mainMenuController.onResume();
    }

    @Override
    protected void onPause() {
        if(mainGameController != null)
            mainGameController.onPause();
        if(mainMenuController != null)
            mainMenuController.onPause();
        RewardedVideoManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Utils.hideSystemUI(this);
        super.onRestart();
    }

    @Override
    protected void onStart() {
        // Set before super.onStart so the base class's start-up uses it: it connects automatically
        // only when the stored state is signed in.
        getGameHelper().setConnectOnStart(SapphirePyramid.isSignedIn());
        super.onStart();
        if(mainGameController != null)
            mainGameController.onStart();
        if(mainMenuController != null)
            mainMenuController.onStart();
    }

    @Override
    protected void onStop() {
        if(mainGameController != null)
            mainGameController.onStop();
        if(mainMenuController != null)
            mainMenuController.onStop();
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PointsLoadedEvent event){
        // The subscription is already delivered on the main thread, so runOnUiThread runs the
        // refresh right away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(MainActivity.this.mainGameController != null)
                    MainActivity.this.mainGameController.refreshViews();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UnlockableUnlockedEvent event){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameMode gameMode = null;
                GameDifficulty gameDifficulty = null;
                for(Unlockable unlockable : event.getUnlockables()){
                    switch (unlockable){
                        case MEDIUM_CLASSIC_MODE:
                            gameDifficulty = GameDifficulty.MEDIUM;
                            gameMode = GameMode.CLASSIC;
                            break;
                        case HARD_CLASSIC_MODE:
                            gameDifficulty = GameDifficulty.HARD;
                            gameMode = GameMode.CLASSIC;
                            break;
                        case MEDIUM_DISORDERED_MODE:
                            gameDifficulty = GameDifficulty.MEDIUM;
                            gameMode = GameMode.DISORDERED;
                            break;
                        case HARD_DISORDERED_MODE:
                            gameDifficulty = GameDifficulty.HARD;
                            gameMode = GameMode.DISORDERED;
                            break;
                    }
                }

                // A single toast is shown for each event, however many unlockables it contains.
                Utils.toast(MainActivity.this, getString(R.string.message_new_content_unlocked));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CreateChallengeEvent event){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the challenge dialog is open, creation is deferred; dismissing the dialog
                // runs onReturnToMainMenu, which then creates the challenge.
                if(!mShowingChallengeDialog)
                    createNewChallengeIfNeeded();
                else
                    mCreateChallengeWhenReturnToMenu = true;
            }
        });
    }
}
