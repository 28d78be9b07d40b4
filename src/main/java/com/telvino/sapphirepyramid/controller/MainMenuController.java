/*
 * Binds the main-menu buttons of the activity's layout and forwards each tap to a single
 * MainMenuOptionClickListener, so the menu's actions live in that listener rather than here. The
 * Facebook-page button is wired separately: it opens the page and marks it liked. showOptions and
 * hideOptions switch the menu root on or off, either at once or with a fade posted to the view. In
 * both paths the caller's Animator listener gets a start call and then an end call. showOptions
 * first re-reads whether a saved game exists, and that decides whether Continue is shown. The
 * controller also drives the new-challenge label and the sign-in button icon.
 */
package com.telvino.sapphirepyramid.controller;

import android.app.Activity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.util.GameSaver;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.util.animation.AnimationUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

public class MainMenuController extends ActivityController implements View.OnClickListener {

    /**
     * Length in milliseconds of both the fade-in and the fade-out of the menu.
     */
    private static final long MAIN_MENU_ANIMATION_DURATION = 350;

    /**
     * Receives every menu choice. It is null until setMainMenuOptionClickListener is called, and
     * taps made before then are dropped.
     */
    private MainMenuOptionClickListener mainMenuOptionClickListener;

    private View mainMenuView;
    private Button buttonContinue;
    private Button buttonSignInGameServices;
    private TextView tvNewChallengeAlert;

    public MainMenuController(Activity activity) {
        super(activity);
        initializeViews();
    }

    /**
     * The Continue and sign-in buttons are kept as fields because later methods change them; the
     * other buttons only need this controller as their click handler. The challenge label is
     * hidden without animation at the end.
     */
    private void initializeViews()
    {
        this.mainMenuView = findViewById(R.id.view_main_menu);
        this.buttonContinue = findViewById(R.id.button_continue);
        this.buttonContinue.setOnClickListener(this);
        Button buttonStart = findViewById(R.id.button_start);
        buttonStart.setOnClickListener(this);
        this.buttonSignInGameServices = findViewById(R.id.button_sign_in_game_services);
        this.buttonSignInGameServices.setOnClickListener(this);
        ImageButton buttonShareGame = findViewById(R.id.button_share_game);
        buttonShareGame.setOnClickListener(this);
        ImageButton buttonSettings = findViewById(R.id.button_settings);
        buttonSettings.setOnClickListener(this);
        ImageButton buttonAchievements = findViewById(R.id.button_achievements);
        buttonAchievements.setOnClickListener(this);
        ImageButton buttonLeaderboard = findViewById(R.id.button_leaderboard);
        buttonLeaderboard.setOnClickListener(this);
        ImageButton buttonChallenges = findViewById(R.id.button_challenge);
        buttonChallenges.setOnClickListener(this);
        setLikeButton();
        tvNewChallengeAlert = findViewById(R.id.textView_new_challenge_message);
        hideNewChallengeAlert(false);
    }

    private void setLikeButton()
    {
        // Handled apart from onClick: it opens the page through Utils and records the page as
        // liked at once, without calling the listener.
        AppCompatButton buttonFacebookLike = findViewById(R.id.button_see_facebook_page);
        buttonFacebookLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openFacebookPage(getActivity());
                SapphirePyramid.setFBPageLiked(true);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each id maps to one private handler. Clicks from any other view fall through and do
        // nothing.
        switch (view.getId())
        {
            case R.id.button_continue:
                onContinueButtonClicked();
                break;
            case R.id.button_start:
                onStartButtonClicked();
                break;
            case R.id.button_sign_in_game_services:
                onSignInGameServicesButtonClicked();
                break;
            case R.id.button_share_game:
                onShareButtonClicked();
                break;
            case R.id.button_settings:
                onSettingsButtonClicked();
                break;
            case R.id.button_achievements:
                onAchievementsButtonClicked();
                break;
            case R.id.button_leaderboard:
                onLeaderboardButtonClicked();
                break;
            case R.id.button_challenge:
                onChallengeButtonClicked();
                break;
        }
    }

    /**
     * This handler and each one below forward to the matching listener method and do nothing while
     * no listener is set.
     */
    private void onLeaderboardButtonClicked() {
        if (mainMenuOptionClickListener != null)
        {
            mainMenuOptionClickListener.onLeaderboardOptionSelected();
        }
    }

    private void onShareButtonClicked()
    {
        if (mainMenuOptionClickListener != null)
        {
            mainMenuOptionClickListener.onShareGameOptionSelected();
        }
    }

    private void onContinueButtonClicked()
    {
        if (mainMenuOptionClickListener != null)
        {
            mainMenuOptionClickListener.onContinueGameOptionSelected();
        }
    }

    private void onStartButtonClicked()
    {
        if (mainMenuOptionClickListener != null)
        {
            mainMenuOptionClickListener.onStartNewGameOptionSelected();
        }
    }

    private void onSettingsButtonClicked()
    {
        if (mainMenuOptionClickListener != null)
        {
            mainMenuOptionClickListener.onSettingsOptionSelected();
        }
    }

    private void onAchievementsButtonClicked()
    {
        if (mainMenuOptionClickListener != null)
        {
            mainMenuOptionClickListener.onAchievementsOptionSelected();
        }
    }

    private void onSignInGameServicesButtonClicked()
    {
        if (mainMenuOptionClickListener != null)
        {
            mainMenuOptionClickListener.onSignInGameServicesButtonClicked();
        }
    }

    private void onChallengeButtonClicked() {
        if (mainMenuOptionClickListener != null)
        {
            mainMenuOptionClickListener.onChallengeButtonClicked();
        }
    }

    public void hideOptions(boolean animate, final Animator.AnimatorListener animatorListener) {
        if (!animate) {
            // Without animation the listener still gets start and then end, with a null Animator,
            // so callers can rely on both calls in either path.
            if (animatorListener != null) animatorListener.onAnimationStart(null);
            mainMenuView.setVisibility(View.GONE);
            if (animatorListener != null) animatorListener.onAnimationEnd(null);
        } else {
            // Posting defers the fade to a later pass of the UI loop. The menu is therefore not
            // hidden when this method returns, and isShowing stays true until the end callback.
            mainMenuView.post(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.FadeOut).duration(MAIN_MENU_ANIMATION_DURATION).interpolate(new AccelerateInterpolator()).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Forced visible so that the fade can be seen even if the view had
                            // already been hidden.
                            mainMenuView.setVisibility(View.VISIBLE);
                            if (animatorListener != null) animatorListener.onAnimationStart(animation);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The fade only lowers alpha. GONE then takes the menu out of layout
                            // and touch handling once the fade ends.
                            mainMenuView.setVisibility(View.GONE);
                            if (animatorListener != null) animatorListener.onAnimationEnd(animation);
                        }
                    }).playOn(mainMenuView);
                }
            });
        }
    }

    public void showOptions(boolean animate, final Animator.AnimatorListener animatorListener) {
        // Runs first so that the Continue button matches the saved-game state before the menu
        // appears.
        refreshMainMenu();
        if (!animate) {
            if (animatorListener != null) animatorListener.onAnimationStart(null);
            mainMenuView.setVisibility(View.VISIBLE);
            if (animatorListener != null) animatorListener.onAnimationEnd(null);
        } else {
            mainMenuView.post(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.FadeIn).duration(MAIN_MENU_ANIMATION_DURATION).interpolate(new AccelerateInterpolator()).withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            mainMenuView.setVisibility(View.VISIBLE);
                            if (animatorListener != null) animatorListener.onAnimationStart(animation);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Visibility stays as set in the start callback.
                            if (animatorListener != null) animatorListener.onAnimationEnd(animation);
                        }
                    }).playOn(mainMenuView);
                }
            });
        }
    }

    public boolean isShowing()
    {
        // Only VISIBLE counts; INVISIBLE and GONE both return false.
        return this.mainMenuView.getVisibility() == View.VISIBLE;
    }

    public void refreshMainMenu()
    {
        GameSaver gameSaver = GameSaver.withContext(getActivity());
        // Continue appears only when GameSaver reports a saved game. Otherwise it is GONE rather
        // than INVISIBLE, so it takes no space.
        if (gameSaver.existsSavedGame())
        {
            buttonContinue.setVisibility(View.VISIBLE);
        } else {
            buttonContinue.setVisibility(View.GONE);
        }
    }

    public void showNewChallengeAlert(boolean animate)
    {
        if (animate)
        {
            // The animated path ends with the label tilted to -8 degrees. The plain path only
            // makes it visible and leaves its current rotation as it is.
            AnimationUtils.animateViewAppear(tvNewChallengeAlert, Techniques.Tada, 1000, 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    tvNewChallengeAlert.animate().rotation(-8);
                }
            });
        } else tvNewChallengeAlert.setVisibility(View.VISIBLE);
    }

    public void hideNewChallengeAlert(boolean animate)
    {
        // Acts only while the label is VISIBLE, so a second call, or a call on a hidden label,
        // does nothing.
        if (tvNewChallengeAlert.getVisibility() == View.VISIBLE)
        {
            // The plain path uses INVISIBLE, which keeps the label's layout space.
            if (animate)
            {
                AnimationUtils.animateViewDisappear(tvNewChallengeAlert, Techniques.FlipOutX, 600, 0, null);
            } else tvNewChallengeAlert.setVisibility(View.INVISIBLE);
        }
    }

    public MainMenuOptionClickListener getMainMenuOptionClickListener() {
        return mainMenuOptionClickListener;
    }

    public void setMainMenuOptionClickListener(MainMenuOptionClickListener mainMenuOptionClickListener) {
        this.mainMenuOptionClickListener = mainMenuOptionClickListener;
    }

    public void onGameServicesSignStateChanged(boolean isGameServicesConnected) {
        int iconImageResource = isGameServicesConnected ?
                                R.drawable.play_services_icon_enabled :
                                R.drawable.play_services_icon_disabled;
        // Only the button's background changes, to the enabled or disabled icon drawable.
        ViewCompat.setBackground(buttonSignInGameServices, ContextCompat.getDrawable(getActivity(), iconImageResource));
    }

    @Override
    public boolean onBackPressed() {
        // Every back press returns false; the menu takes no back action of its own.
        return false;
    }

    /**
     * One method per button wired in onClick. The Facebook button has no method here.
     */
    public interface MainMenuOptionClickListener
    {
        void onContinueGameOptionSelected();
        void onStartNewGameOptionSelected();
        void onAchievementsOptionSelected();
        void onChallengeButtonClicked();
        void onLeaderboardOptionSelected();
        void onSettingsOptionSelected();
        void onSignInGameServicesButtonClicked();
        void onShareGameOptionSelected();
    }

}
