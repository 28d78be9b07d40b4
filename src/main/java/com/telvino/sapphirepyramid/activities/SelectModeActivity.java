/*
 * Lets the player pick a game mode from a swipeable pager and, for modes that offer difficulty
 * selection, a difficulty from a second pager, then hands the choice back to the calling screen as
 * a result intent and finishes. A mode container and a difficulty container share the screen. The
 * show methods swap which one is visible, either directly or through paired fade animations
 * tracked by an AnimationsJoiner, and a back press while difficulties are visible returns to the
 * modes instead of leaving. Tapping a locked difficulty opens a question dialog that offers to
 * spend sapphires; if accepted and affordable, the stored count is reduced, GameManager records
 * the unlock and the activity returns that mode and difficulty. System bars are hidden again on
 * post-create, resume and each regain of window focus.
 */
package com.telvino.sapphirepyramid.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.SapphirePyramid;
import com.telvino.sapphirepyramid.adapter.GameDifficultyPagerAdapter;
import com.telvino.sapphirepyramid.adapter.GameModePagerAdapter;
import com.telvino.sapphirepyramid.advertising.AdsUtils;
import com.telvino.sapphirepyramid.helper.BuysHelper;
import com.telvino.sapphirepyramid.model.GameDifficulty;
import com.telvino.sapphirepyramid.model.GameMode;
import com.telvino.sapphirepyramid.model.Unlockable;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.util.animation.AnimationsJoiner;
import com.telvino.sapphirepyramid.view.ViewPagerArrowIndicator;
import com.telvino.sapphirepyramid.view.dialog.QuestionDialog;
import com.lb.auto_fit_textview.AutoResizeTextView;
import com.nineoldandroids.animation.Animator;

import java.util.List;

public class SelectModeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Extra keys of the result intent: the mode extra is always put, the difficulty extra only
     * when a difficulty was chosen, so a caller must treat a missing difficulty extra as none.
     */
    public static final String RESULT_OBJECT_SELECTED_MODE = "SelectModeActivity.selectedMode";
    public static final String RESULT_OBJECT_SELECTED_DIFFICULTY = "SelectModeActivity.selectedDifficulty";

    /**
     * Mode pager adapter; its page-click listener looks the mode up again through this field and
     * the pager's current item.
     */
    private GameModePagerAdapter adapter;

    private ViewPager viewPager;
    /**
     * Root of the difficulty group; isShowingDifficultySelection reads its visibility, so its
     * visibility doubles as the screen state.
     */
    private View difficultyViews;
    private View modeViews;

    private ImageView ivDifficultiesModePreview;
    private TextView tvDifficultiesTitle;

    /**
     * Starts as CLASSIC and EASY in initializeViews. The unlock dialog, the difficulty adapter and
     * the result intent all read selectedGameMode.
     */
    private GameMode selectedGameMode;
    private GameDifficulty selectedDifficulty;

    /**
     * Created with the activity, so it posts to the thread that built it; used to run transitions
     * and delayed slide-outs on a later pass of that thread's loop.
     */
    private Handler animationsHandler = new Handler();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_mode);
		initializeViews();
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Hidden again on resume, on post-create and on focus gain, since showing a dialog or
        // returning to the app can bring the bars back.
        Utils.hideSystemUI(SelectModeActivity.this);
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Utils.hideSystemUI(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Only on gaining focus; losing focus, for example to the unlock dialog, leaves the UI as
		// is.
		if (hasFocus) {
			Utils.hideSystemUI(this);
		}
	}

	/**
	 * Order matters: the containers must be looked up before showModeSelection(false) sets their
	 * visibility, and the counter views must exist before refreshCountersViews writes into them.
	 */
	private void initializeViews() {
        addAdView();
        setupSapphiresAndPointsViews();
        difficultyViews = findViewById(R.id.linearLayout_mode_selection_activity_difficulty_views);
        modeViews = findViewById(R.id.linearLayout_mode_selection_activity_mode_views);
        findViewById(R.id.linearLayout_mode_selection_activity_difficulty_views_selected_mode).setOnClickListener(this);

        ivDifficultiesModePreview = findViewById(R.id.textView_difficulty_selection_mode_preview);
        tvDifficultiesTitle = findViewById(R.id.textView_difficulty_selection_mode_name_title);
        FontsManager.setFontToTextView(FontsManager.FontName.LITHOS_PRO_BOLD, tvDifficultiesTitle);

        ImageButton backButton = findViewById(R.id.button_select_mode_topbar_back);
        backButton.setOnClickListener(this);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setPageTransformer(false, new GameModePagerAdapter.ModePagerPageTransformer(viewPager));
        adapter = new GameModePagerAdapter(this);
        adapter.setOnModePageClickListener(new GameModePagerAdapter.OnModePageClickListener() {
            @Override
            public void onModePageClicked(int position) {
                // The mode comes from the pager's current item; the position passed to the
                // callback is not read.
                GameMode modeForPosition = adapter.getItem(viewPager.getCurrentItem());
                onModeSelected(modeForPosition);
            }
        });
        viewPager.setAdapter(adapter);
        LinearLayout indicatorsContainer = findViewById(R.id.linearLayout_viewPager_page_indicators_container);

        ViewPagerArrowIndicator arrowIndicator = findViewById(R.id.viewPagerArrowIndicator);
        // The arrow indicator follows this pager and draws its page markers inside the given
        // container.
        arrowIndicator.bind(viewPager);
        arrowIndicator.bindIndicatorsContainer(indicatorsContainer);
        arrowIndicator.setArrowsTintColor(R.color.blue_sapphire_dark);

        // Defaults used until the player picks; they also keep selectedGameMode non-null for the
        // difficulty pager.
        selectedGameMode = GameMode.CLASSIC;
        selectedDifficulty = GameDifficulty.EASY;

        // Without animation, so the first frame already shows the mode group and its title.
        showModeSelection(false);
        refreshCountersViews();
	}

    private void setupSapphiresAndPointsViews() {
        AutoResizeTextView sapphiresCountView = findViewById(R.id.textView_mode_selection_sapphires_count);
        AutoResizeTextView pointsView = findViewById(R.id.textView_mode_selection_points);
        FontsManager.setFontToTextView(FontsManager.FontName.PIRULEN_REGULAR, sapphiresCountView);
        FontsManager.setFontToTextView(FontsManager.FontName.PIRULEN_REGULAR, pointsView);

        // 8sp converted to pixels sets the floor below which the auto-resizing counters will not
        // shrink their text.
        sapphiresCountView.setMinTextSize(DisplayUtils.spToPx(8));
        pointsView.setMinTextSize(DisplayUtils.spToPx(8));
    }

    /**
     * Modes with difficulty selection fill the difficulty header and preview, then slide to the
     * difficulty group. Any other mode ends the activity at once with a null difficulty, so no
     * difficulty extra is sent.
     */
    private void onModeSelected(GameMode mode) {
        selectedGameMode = mode;

        if (selectedGameMode.hasDifficultySelection()) {
            updateDifficultiesTitle();
            updateDifficultiesPreview();
            showDifficultySelection(true);
        } else {
            onGameModeSelected(mode, null);
        }
    }

    private void addAdView() {
		if (AdsUtils.adsEnabled()) {
            LinearLayout bannerLayout = findViewById(R.id.linear_layout_banner_container);
            AdsUtils.setupAdView(this, bannerLayout);
		}
	}

    /**
     * Font, padding and size are applied again on every call; the size of 24 is in sp, the unit of
     * the one-argument setTextSize.
     */
    private void setTopBarTitle(String text) {
        TextView tvTopbarTitle = findViewById(R.id.textView_mode_selection_view_title);
        FontsManager.setFontToTextView(FontsManager.FontName.UPC_BOLD, tvTopbarTitle);
        tvTopbarTitle.setIncludeFontPadding(false);
        tvTopbarTitle.setTextSize(24);
        tvTopbarTitle.setText(text);
    }

    /**
     * Both counters show the values currently stored in SapphirePyramid; only the sapphire count
     * is refreshed again, after a purchase.
     */
    private void refreshCountersViews() {
        updateSapphiresCountViews();
        updatePointsViews();
    }

    private void updateSapphiresCountViews() {
        AutoResizeTextView sapphiresCountView = findViewById(R.id.textView_mode_selection_sapphires_count);
        sapphiresCountView.setText(String.valueOf(SapphirePyramid.getSapphiresCount()));
    }

    private void updatePointsViews() {
        AutoResizeTextView pointsView = findViewById(R.id.textView_mode_selection_points);
        pointsView.setText(String.valueOf(SapphirePyramid.getPoints()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_select_mode_topbar_back:
                Utils.dispatchBackKey(SelectModeActivity.this);
                break;
            // The selected-mode header inside the difficulty group leads back to the mode group,
            // with animation.
            case R.id.linearLayout_mode_selection_activity_difficulty_views_selected_mode:
                showModeSelection(true);
                break;
        }
    }

    /**
     * The dialog callback uses this final parameter, not the selectedDifficulty field. No dialog
     * appears for a difficulty whose previous() is null.
     */
    private void onUnlockDifficultySelected(final GameDifficulty difficulty) {
        // Builds the locked-difficulty message from the unlock's total steps, the previous
        // difficulty's name, the mode's name and the sapphire cost, then parses it as HTML, using
        // the flagged overload from API 24 and the older one-argument form below it.
        GameDifficulty previousDifficulty = difficulty.previous();
        if (previousDifficulty != null) {
            Unlockable unlockable = Unlockable.forModeAndDifficulty(selectedGameMode, difficulty);
            int totalSteps = unlockable.getTotalSteps();
            int sapphiresToUnlock = BuysHelper.getNeededSapphiresCountToUnlockMode(selectedGameMode, difficulty);

            String previousDifficultyName = getString(previousDifficulty.getTitleResId());
            String gameModeName = getString(selectedGameMode.getTitleResId());

            String explanationMsg = getString(R.string.mode_selection_level_locked_message, totalSteps, previousDifficultyName, gameModeName, sapphiresToUnlock);
            Spanned msg;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                msg = Html.fromHtml(explanationMsg, Html.FROM_HTML_MODE_LEGACY);
            } else {
                msg = Html.fromHtml(explanationMsg);
            }

            // The cost serves both to choose the plural form of the accept label and as its format
            // argument, so a cost of 1 and of 20 get different wording.
            new QuestionDialog(this, getString(R.string.mode_selection_level_locked_title), msg, getResources().getQuantityString(R.plurals.option_use_x_sapphires, sapphiresToUnlock, sapphiresToUnlock), getString(android.R.string.cancel), new QuestionDialog.OnQuestionReplyListener() {
                @Override
                public void onQuestionReplied(boolean accepted) {
                    if (accepted) {
                        // selectedGameMode is read when the player replies, not when the dialog
                        // was built.
                        unlockDifficultyForModeIfPossible(selectedGameMode, difficulty);
                    }
                }
            }).show();
        }
    }

    /**
     * An exact amount suffices: with 50 sapphires and a cost of 50 the count becomes 0 and the
     * difficulty unlocks; with 30 the alert is shown and nothing changes.
     */
    private void unlockDifficultyForModeIfPossible(final GameMode mode, final GameDifficulty difficulty) {
        int sapphiresCount = SapphirePyramid.getSapphiresCount();
        int sapphiresNeededToUnlock = BuysHelper.getNeededSapphiresCountToUnlockMode(mode, difficulty);

        if (sapphiresCount >= sapphiresNeededToUnlock) {
            // The sapphires are deducted and the counter refreshed before the unlock, which ends
            // the activity.
            SapphirePyramid.setSapphiresCount(sapphiresCount - sapphiresNeededToUnlock);
            updateSapphiresCountViews();
            unlockDifficultyForMode(mode, difficulty);
        } else {
            showNotEnoughSapphiresToUnlockModeMessage(mode, difficulty);
        }
    }

    /**
     * Shows a fixed message with a single OK button and no title.
     */
    private void showNotEnoughSapphiresToUnlockModeMessage(GameMode mode, GameDifficulty difficulty) {
        String msg = getString(R.string.mode_selection_not_enough_sapphires_message);
        Utils.alert(SelectModeActivity.this, null, msg, getString(android.R.string.ok), null, null);
    }

    /**
     * The unlock is saved through the GameManager singleton, then setSelectedDifficulty returns
     * the mode and difficulty and finishes.
     */
    private void unlockDifficultyForMode(GameMode mode, GameDifficulty difficulty) {
        GameManager gameManager = GameManager.getInstance(this);
        gameManager.unlockDifficultyForMode(mode, difficulty);

        setSelectedDifficulty(difficulty);
    }

    private void setSelectedDifficulty(GameDifficulty difficulty) {
        selectedDifficulty = difficulty;
        onGameModeSelected(selectedGameMode, selectedDifficulty);
    }

    private void updateDifficultiesTitle() {
        tvDifficultiesTitle.setText(getText(selectedGameMode.getTitleResId()));
    }

    private void updateDifficultiesPreview() {
        ivDifficultiesModePreview.setImageResource(selectedGameMode.getPreviewResId());
    }

    /**
     * Builds the RESULT_OK intent and finishes; overridePendingTransition(0, 0) right after finish
     * turns off the exit animation.
     */
    private void onGameModeSelected(GameMode mode, GameDifficulty difficulty) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_OBJECT_SELECTED_MODE, mode);
        if (difficulty != null) {
            intent.putExtra(RESULT_OBJECT_SELECTED_DIFFICULTY, difficulty);
        }

        setResult(RESULT_OK, intent);
        finish();

        overridePendingTransition(0, 0);
    }

    private void showDifficultySelection(boolean animated) {
        // 40dp side padding plus disabled clipping keeps each difficulty page narrower than the
        // pager, so neighbouring pages show at the edges.
        int sidePadding = DisplayUtils.dpToPx(40);
        // This local pager is the difficulty pager, not the mode pager field.
        ViewPager difficultyViewPager = findViewById(R.id.viewpager_difficulties);
        difficultyViewPager.setClipToPadding(false);
        difficultyViewPager.setClipChildren(false);
        difficultyViewPager.setPadding(sidePadding, 0, sidePadding, 0);

        // A new adapter for the current mode is built each time, so the pages match the mode just
        // picked.
        GameDifficultyPagerAdapter pagerAdapter = new GameDifficultyPagerAdapter(this, selectedGameMode);
        pagerAdapter.setOnPageActionClickListener(new GameDifficultyPagerAdapter.OnPageActionClickListener() {
            @Override
            public void onStartGameClicked(int difficultyOrdinal) {
                // The adapter reports ordinals; each must be a valid index into
                // GameDifficulty.values() or this lookup throws.
                selectedDifficulty = GameDifficulty.values()[difficultyOrdinal];
                onGameModeSelected(selectedGameMode, selectedDifficulty);
            }

            @Override
            public void onUnlockDifficultyClicked(int difficultyOrdinal) {
                GameDifficulty difficulty = GameDifficulty.values()[difficultyOrdinal];
                onUnlockDifficultySelected(difficulty);
            }
        });
        // The offscreen limit equals the page count, so every difficulty page stays created while
        // swiping.
        difficultyViewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        difficultyViewPager.setAdapter(pagerAdapter);

        // Animated path: the difficulty group is made visible when the joiner reports a start, and
        // the title changes in its finished callback, after the joiner's animations are cleared.
        if(animated) {
            final AnimationsJoiner animationsJoiner = new AnimationsJoiner();
            animationsJoiner.setAnimationsJoinerListener(new AnimationsJoiner.AnimationsJoinerListener() {
                @Override
                public void onAnimationsStarted(List<Animation> animations) {
                    difficultyViews.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationsFinished(List<Animation> animations) {
                    animationsJoiner.clearAnimations();
                    setTopBarTitle(getString(R.string.select_difficulty_view_title));
                }
            });
            // Posted so both fades begin on a later loop pass, after the new adapter has been
            // attached.
            animationsHandler.post(new Runnable() {
                @Override
                public void run() {
                    performFadeOutAnimation(modeViews, R.anim.fadeout_top, animationsJoiner);
                    performFadeInAnimation(difficultyViews, R.anim.fadein_bottom, animationsJoiner);
                }
            });
        } else {
            difficultyViews.setVisibility(View.VISIBLE);
            modeViews.setVisibility(View.GONE);
            setTopBarTitle(getString(R.string.select_difficulty_view_title));
        }
    }

    /**
     * Reverse of showDifficultySelection; here the joiner is created inside the posted runnable,
     * and the title switches back in its finished callback.
     */
    private void showModeSelection(boolean animated) {
        if (animated) {
            animationsHandler.post(new Runnable() {
                @Override
                public void run() {
                    final AnimationsJoiner animationsJoiner = new AnimationsJoiner();
                    animationsJoiner.setAnimationsJoinerListener(new AnimationsJoiner.AnimationsJoinerListener() {
                        @Override
                        public void onAnimationsStarted(List<Animation> animations) {
                        }

                        @Override
                        public void onAnimationsFinished(List<Animation> animations) {
                            setTopBarTitle(getString(R.string.select_mode_view_title));
                            animationsJoiner.clearAnimations();
                        }
                    });

                    performFadeInAnimation(modeViews, R.anim.fadein_top, animationsJoiner);
                    performFadeOutAnimation(difficultyViews, R.anim.fadeout_bottom, animationsJoiner);
                }
            });
        } else {
            modeViews.setVisibility(View.VISIBLE);
            difficultyViews.setVisibility(View.GONE);
            setTopBarTitle(getString(R.string.select_mode_view_title));
        }
    }

    /**
     * The view is forced visible when the fade starts so it can be seen fading, set GONE when it
     * ends, and only then reported finished to the joiner and its animation cleared.
     */
    private void performFadeOutAnimation(final View view, int animationResource, final AnimationsJoiner animationsJoiner) {
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, animationResource);

        animationsJoiner.registerAnimation(fadeOutAnimation);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
                animationsJoiner.animationStarted(fadeOutAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
                animationsJoiner.animationFinished(fadeOutAnimation);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.setAnimation(fadeOutAnimation);
        view.startAnimation(fadeOutAnimation);
    }

    /**
     * Unlike the fade-out, the view is made visible before the animation starts and stays visible
     * at the end.
     */
    private void performFadeInAnimation(final View view, int animationResource, final AnimationsJoiner animationsJoiner) {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(this, animationResource);

        animationsJoiner.registerAnimation(fadeInAnimation);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animationsJoiner.animationStarted(fadeInAnimation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
                animationsJoiner.animationFinished(fadeInAnimation);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.setAnimation(fadeInAnimation);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fadeInAnimation);
    }

    /**
     * After delayMillis, slides the view out to the left or right over duration milliseconds with
     * an accelerating curve. When the slide ends the view becomes INVISIBLE, keeping its layout
     * space, and each of the four callbacks is passed on to customListener when it is not null.
     */
    private void animateDifficultyButtonDisappear(final View viewToAnimate, final int duration, int delayMillis, final boolean left, final Animator.AnimatorListener customListener) {
        animationsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        if (customListener != null) {
                            customListener.onAnimationStart(animator);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        viewToAnimate.setVisibility(View.INVISIBLE);
                        if (customListener != null) {
                            customListener.onAnimationEnd(animator);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        if (customListener != null) {
                            customListener.onAnimationCancel(animator);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                        if (customListener != null) {
                            customListener.onAnimationRepeat(animator);
                        }
                    }
                };
                YoYo.with(left ? Techniques.SlideOutLeft : Techniques.SlideOutRight)
                        .duration(duration)
                        .interpolate(new AccelerateInterpolator())
                        .withListener(listener)
                        .playOn(viewToAnimate);
            }
        }, delayMillis);
    }

	/**
	 * Because a fading-out difficulty group stays VISIBLE until its animation ends, this also
	 * reports true in the middle of the return to the modes.
	 */
	private boolean isShowingDifficultySelection() {
		return this.difficultyViews.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void onBackPressed() {
		// From the difficulty group, back returns to the mode group. Otherwise the default
		// handling finishes the activity without setting a result, which the caller receives as
		// cancelled.
		if (isShowingDifficultySelection()) {
			showModeSelection(true);
		} else {
			super.onBackPressed();
		}
	}

}
