/*
 * Shows the current game challenge in a full-screen dialog: a stack of solved equations built from
 * numbers and picture symbols, then one equation whose result the player types on a custom numeric
 * keyboard. Construction loads the saved challenge (marking it seen), builds every view and draws
 * the equations; onCreate registers with EventBus and animates the views in, and onStop cancels
 * the countdown and unregisters. A correct OK press saves the challenge as solved, reports it for
 * a reward unless it was a replay, plays a sapphire animation and then opens a result dialog.
 * While solved, a countdown to the scheduled challenge-creation job runs, and once it ends (or a
 * creation event arrives) tapping it loads the next challenge. Dismissal waits for the exit
 * animation.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.advertising.AdsUtils;
import com.telvino.sapphirepyramid.event.CreateChallengeEvent;
import com.telvino.sapphirepyramid.job.CreateChallengeJob;
import com.telvino.sapphirepyramid.model.GameChallenge;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.GameManager;
import com.telvino.sapphirepyramid.util.ImageUtils;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.util.Utils;
import com.telvino.sapphirepyramid.util.animation.AnimationUtils;
import com.telvino.sapphirepyramid.view.SPEditText;
import com.telvino.sapphirepyramid.view.SapphireWonView;
import com.telvino.sapphirepyramid.view.keyboard.NumbersNegativeKeyboardView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * One onClick handler serves the close, restart, share and countdown views, routing on the clicked
 * view's id.
 */
public class ChallengeDialog extends Dialog implements View.OnClickListener {

    /**
     * Text sizes go through TextView.setTextSize(float), so they are in sp; the red "?" of the
     * unsolved equation is drawn larger than the other symbols and numbers.
     */
    private static final int RESULT_SYMBOL_TEXT_SIZE = 60;
    private static final int SYMBOLS_TEXT_SIZE = 40;
    private SPEditText tvResult;
    private View mBottomView;
    private View challengeContentView;
    private ImageButton closeButton;
    private ImageButton restartButton;
    private ImageButton shareButton;
    private TextView mCountDownTextView;
    /**
     * Reward data returned by GameManager.onChallengeFinished; it is only assigned on a first-time
     * solve, and showGameFinishedView reads its "sapphires" and "points" keys only in that case.
     */
    private JSONObject mFinishedChallengeResult;
    private GameChallenge mChallenge;
    /**
     * At most one timer is held; cancelCountDownTimer stops it and nulls the field before any
     * replacement is started.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * The constructor's context, kept so show, onWindowFocusChanged and onEvent can check whether
     * it is an Activity.
     */
    private Context mContext;
    /**
     * Shake duration in milliseconds for a wrong answer.
     */
    private static final long WRONG_SOLUTION_ANIMATION_DURATION = 1000L;

    public ChallengeDialog(Context context) {
        super(context, R.style.Theme_SapphirePyramid_TranslucentDialog);
        setup(context);
    }

    public ChallengeDialog(Context context, int themeResId) {
        super(context, themeResId);
        setup(context);
    }

    protected ChallengeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        setup(context);
    }

    /**
     * Order matters: the challenge must be loaded first because initializeViews ends with
     * showChallenge, which reads mChallenge.
     */
    private void setup(Context context) {
        loadSavedChallenge();
        initializeViews(context);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPLog.d("Dialog onCreate()");
        // Registration here is paired with unregistration in onStop, so each create/stop cycle
        // registers exactly once.
        EventBus.getDefault().register(this);
        makeAppearViews();
    }

    private void makeAppearViews() {
        AnimationUtils.animateViewAppear(challengeContentView, Techniques.SlideInDown, 600, 0, null);
        AnimationUtils.animateViewAppear(mBottomView, Techniques.SlideInUp, 500, 100, null);
        AnimationUtils.animateViewAppear(closeButton, Techniques.SlideInRight, 650, 150, null);
        AnimationUtils.animateViewAppear(shareButton, Techniques.SlideInDown, 620, 100, null);
        // prepareViewsForSolvedChallenge made the restart button visible only where it belongs.
        if (restartButton.getVisibility() == View.VISIBLE) {
            AnimationUtils.animateViewAppear(restartButton, Techniques.SlideInDown, 500, 150, null);
        }
    }

    /**
     * Only the content view's animation carries the listener, so the real dismissal happens when
     * that animation ends, not when the others do.
     */
    private void makeDisappearViews(Animator.AnimatorListener animatorListener) {
        AnimationUtils.animateViewDisappear(challengeContentView, Techniques.SlideOutUp, 400, 400, animatorListener);
        AnimationUtils.animateViewDisappear(mBottomView, Techniques.SlideOutDown, 500, 100, null);
        AnimationUtils.animateViewDisappear(closeButton, Techniques.SlideOutUp, 650, 150, null);
        AnimationUtils.animateViewDisappear(shareButton, Techniques.SlideOutRight, 620, 100, null);
        // Only a visible restart button is animated out, matching makeAppearViews.
        if (restartButton.getVisibility() == View.VISIBLE) {
            AnimationUtils.animateViewDisappear(restartButton, Techniques.SlideOutUp, 500, 150, null);
        }
    }

    /**
     * setContentView must run before any findViewById below. The window is stretched to full
     * screen and the content view starts invisible until makeAppearViews runs in onCreate; the
     * buttons, keyboard area and countdown start GONE.
     */
    private void initializeViews(Context context) {
        mContext = context;
        setContentView(R.layout.layout_challenge_dialog);
        setCancelable(true);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        challengeContentView = findViewById(R.id.layout_main_challenge_dialog);
        challengeContentView.setVisibility(View.INVISIBLE);
        initializeResultViews();
        initializeKeyboard();
        addAdView();
        initializeCloseButton();
        initializeShareButton();
        initializeRestartButton();
        initializeCountDownView();

        showChallenge();
    }

    /**
     * Used at construction and again when a new challenge is loaded; it redraws the equations and
     * resets the answer field, restart button and countdown for the current mChallenge.
     */
    private void showChallenge() {
        LinearLayout equationsContainerView = findViewById(R.id.equations_container);
        addChallengeViewsToView(mChallenge, equationsContainerView);
        prepareViewsForSolvedChallenge(false);
    }

    /**
     * Each operand is a one-character sign followed by a literal, e.g. operands ["+S", "-3", "+K"]
     * render as S − 3 + K = …; the first operand's sign is drawn only when it is "-". Literals S,
     * K and P become images, anything else is shown as text. The row ends with "=" and either the
     * known solution or a red "?".
     */
    private LinearLayout createEquationView(GameChallenge.Equation equation, boolean displaySolution) {
        LinearLayout equationView = new LinearLayout(getContext());
        equationView.setOrientation(LinearLayout.HORIZONTAL);
        equationView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = DisplayUtils.dpToPx(20);
        equationView.setLayoutParams(layoutParams);

        int index = 0;
        for (String member : equation.getOperands()) {
            boolean addSymbolView;
            // Operands must be at least one character long, otherwise substring(0, 1) throws
            // StringIndexOutOfBoundsException.
            String symbol = member.substring(0, 1);
            String literal = member.substring(1);

            if (index == 0) {
                addSymbolView = symbol.equals("-");
            } else {
                addSymbolView = true;
            }

            if (addSymbolView) {
                equationView.addView(createSymbolView(symbol));
            }

            if (literal.equals("S") || literal.equals("K") || literal.equals("P")) {
                equationView.addView(createUnknownQuantityView(literal));
            } else {
                equationView.addView(createNumberView(literal));
            }
            index++;
        }
        equationView.addView(createSymbolView("="));

        if (displaySolution) {
            equationView.addView(createNumberView(String.valueOf(equation.getSolution())));
        } else {
            equationView.addView(createNeededResultView("?"));
        }

        return equationView;
    }

    /**
     * Operator and "=" glyphs: bold, light sapphire blue, with 5dp side margins like the other
     * equation cells.
     */
    private TextView createSymbolView(String symbol) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DisplayUtils.dpToPx(5), 0, DisplayUtils.dpToPx(5), 0);

        TextView symbolView = new TextView(getContext());
        symbolView.setLayoutParams(layoutParams);
        symbolView.setText(symbol);
        symbolView.setTypeface(null, Typeface.BOLD);
        symbolView.setTextColor(getContext().getResources().getColor(R.color.blue_sapphire_light));
        symbolView.setTextSize(SYMBOLS_TEXT_SIZE);

        return symbolView;
    }

    private TextView createNeededResultView(String result) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DisplayUtils.dpToPx(5), 0, DisplayUtils.dpToPx(5), 0);

        TextView resultView = new TextView(getContext());
        resultView.setLayoutParams(layoutParams);
        resultView.setText(result);
        resultView.setTypeface(null, Typeface.BOLD);
        resultView.setTextColor(getContext().getResources().getColor(R.color.red));
        resultView.setTextSize(RESULT_SYMBOL_TEXT_SIZE);

        return resultView;
    }

    private TextView createNumberView(String number) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DisplayUtils.dpToPx(5), 0, DisplayUtils.dpToPx(5), 0);

        TextView numberView = new TextView(getContext());
        numberView.setLayoutParams(layoutParams);
        numberView.setText(number);
        numberView.setTypeface(null, Typeface.BOLD);
        numberView.setTextColor(getContext().getResources().getColor(R.color.black));
        numberView.setTextSize(SYMBOLS_TEXT_SIZE);

        return numberView;
    }

    /**
     * Height is fixed at 45dp and adjustViewBounds lets the width follow the image's aspect ratio;
     * only the letters P, K and S get a drawable.
     */
    private ImageView createUnknownQuantityView(String quantitySymbol) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                DisplayUtils.dpToPx(45));
        layoutParams.setMargins(DisplayUtils.dpToPx(5), 0, DisplayUtils.dpToPx(5), 0);

        ImageView quantityView = new ImageView(getContext());
        quantityView.setLayoutParams(layoutParams);
        quantityView.setAdjustViewBounds(true);

        if (quantitySymbol.equals("P")) {
            quantityView.setImageResource(R.drawable.pharaoh_head);
        } else if (quantitySymbol.equals("K")) {
            quantityView.setImageResource(R.drawable.egyptian_key);
        } else if (quantitySymbol.equals("S")) {
            quantityView.setImageResource(R.drawable.ic_sapphire_small);
        }

        return quantityView;
    }

    private void initializeCloseButton() {
        closeButton = findViewById(R.id.button_dialog_close);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(this);
    }

    private void initializeShareButton() {
        shareButton = findViewById(R.id.button_share_challenge);
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(this);
    }

    private void initializeRestartButton() {
        restartButton = findViewById(R.id.button_restart_challenge);
        restartButton.setVisibility(View.GONE);
        restartButton.setOnClickListener(this);
    }

    private void initializeCountDownView() {
        mCountDownTextView = findViewById(R.id.textview_countdown_time);
        mCountDownTextView.setVisibility(View.GONE);
        mCountDownTextView.setOnClickListener(this);
    }

    /**
     * The answer field is edited only through this keyboard's callbacks, which splice characters
     * at the cursor and keep it in place.
     */
    private void initializeKeyboard() {
        mBottomView = findViewById(R.id.bottom_view);
        mBottomView.setVisibility(View.GONE);

        NumbersNegativeKeyboardView keyboardView = findViewById(R.id.keyboardview);
        keyboardView.setNumbersKeyboardActionListener(new NumbersNegativeKeyboardView.NumbersKeyboardActionListener() {
            @Override
            public void onNumberClicked(char number) {
                String enteredValue = tvResult.getText().toString();
                final int maxAllowedLength = 8;
                // The check runs before inserting, so a field of 8 characters still accepts one
                // more: the longest value is 9 characters, e.g. "-12345678".
                if (enteredValue.length() > maxAllowedLength) {
                    return;
                }
                int position = tvResult.getSelectionStart();
                // The digit goes in at the cursor, e.g. "42" with the cursor at 1 and digit 7
                // becomes "472" with the cursor moved to 2.
                tvResult.setText(enteredValue.substring(0, position) + number + enteredValue.substring(position));
                // Any edit clears the red colour left by a wrong answer.
                resetFieldTextColor();
                tvResult.setSelection(position + 1);
            }

            @Override
            public void onOkButtonClicked() {
                onButtonOkClicked();
            }

            @Override
            public void onDeleteButtonClicked() {
                // Removes the character before the cursor; with the cursor at 0 nothing changes.
                // Example: "-42" with the cursor at 3 becomes "-4" with the cursor at 2.
                int position = tvResult.getSelectionStart();
                if (position > 0) {
                    String enteredValue = tvResult.getText().toString();
                    if (!TextUtils.isEmpty(enteredValue)) {
                        enteredValue = enteredValue.substring(0, position - 1) + enteredValue.substring(position);
                        // When the field becomes empty no selection is set, since the text is
                        // cleared outright.
                        if (TextUtils.isEmpty(enteredValue)) {
                            tvResult.setText("");
                        } else {
                            tvResult.setText(enteredValue);
                            tvResult.setSelection(position - 1);
                        }
                    }
                    resetFieldTextColor();
                }
            }

            @Override
            public void onMinusButtonClicked() {
                // Toggles a leading minus sign and shifts the cursor by one so it stays beside the
                // same digit, e.g. "42" with the cursor at 2 becomes "-42" with the cursor at 3.
                int position = tvResult.getSelectionStart();
                String resultValue = tvResult.getText().toString();
                if (resultValue.startsWith("-")) {
                    tvResult.setText(resultValue.substring(1));
                    tvResult.setSelection(position - 1);
                } else {
                    tvResult.setText("-" + resultValue);
                    tvResult.setSelection(position + 1);
                }
                resetFieldTextColor();
            }
        });
    }

    private void resetFieldTextColor() {
        tvResult.setTextColor(getContext().getResources().getColor(R.color.black));
    }

    /**
     * Two separate choices: a solved challenge that is not being replayed shows its answer in
     * green with the keyboard hidden and the restart button shown, otherwise input is open again;
     * the countdown depends on the solved flag alone, so a replayed solved challenge keeps its
     * countdown running.
     */
    private void prepareViewsForSolvedChallenge(boolean animate) {
        if (mChallenge.isSolved() && !mChallenge.isRestarted()) {
            findViewById(R.id.keyboard_container).setVisibility(View.GONE);
            tvResult.setText(String.valueOf(mChallenge.getEquationToResolve().getSolution()));
            tvResult.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
            tvResult.setEnabled(false);
            restartButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.keyboard_container).setVisibility(View.VISIBLE);
            tvResult.setText("");
            tvResult.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            tvResult.setEnabled(true);
            restartButton.setVisibility(View.GONE);
        }

        if (mChallenge.isSolved()) {
            startCountDownTimer();
        } else {
            hideCountDownTimer();
        }
    }

    private void addAdView() {
        if (AdsUtils.adsEnabled()) {
            LinearLayout bannerContainer = findViewById(R.id.linear_layout_banner_container);
            AdsUtils.setupAdView(getContext(), bannerContainer);
        }
    }

    /**
     * Styles the fixed "?" and "=" labels and the answer field beside them.
     */
    private void initializeResultViews() {
        TextView resultInterrogationView = findViewById(R.id.textView_interrogation);
        resultInterrogationView.setTypeface(null, Typeface.BOLD);
        resultInterrogationView.setTextSize(24);
        resultInterrogationView.setTextColor(getContext().getResources().getColor(R.color.red));
        resultInterrogationView.setText("?");

        TextView resultEqualsView = findViewById(R.id.textView_equals);
        resultEqualsView.setTypeface(null, Typeface.BOLD);
        resultEqualsView.setTextSize(22);
        resultEqualsView.setTextColor(getContext().getResources().getColor(R.color.blue_sapphire_light));
        resultEqualsView.setText("=");

        tvResult = findViewById(R.id.editText_challenge_result);
        tvResult.setTypeface(null, Typeface.BOLD);
        tvResult.setTextColor(getContext().getResources().getColor(R.color.black));
        tvResult.setTextSize(20);
        tvResult.setOnSelectionChangeListener(new SPEditText.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(int selectionStart, int selectionEnd) {
                String fieldValue = tvResult.getText().toString();
                // For a negative value the cursor and selection are held at index 1 or later, so
                // digits can't be typed in front of the minus sign, e.g. a tap at index 0 of "-5"
                // moves the cursor to 1.
                if (fieldValue.startsWith("-")) {
                    int minimumPositionStart = 1; // 1 char after the - sign
                    selectionStart = Math.max(selectionStart, minimumPositionStart);
                    selectionEnd = Math.max(selectionEnd, minimumPositionStart);
                    tvResult.setSelection(selectionStart, selectionEnd);
                }
            }
        });
        // Request focus once the field has been laid out
        tvResult.post(new Runnable() {
            @Override
            public void run() {
                tvResult.requestFocus();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_dialog_close:
                cancel();
                break;
            case R.id.button_restart_challenge:
                onRestartChallengeClicked();
                break;
            case R.id.button_share_challenge:
                onShareChallengeClicked();
                break;
            case R.id.textview_countdown_time:
                onShowNewChallengeClicked();
                break;
        }
    }

    @Override
    public void show() {
        SPLog.d("Dialog show()");
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Copy the activity's system UI visibility to the dialog window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().getDecorView().setSystemUiVisibility(
                        activity.getWindow().getDecorView().getSystemUiVisibility());
            }

            super.show();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            SPLog.d("Showed dialog from activity");
        } else {
            super.show();
            SPLog.d("Showed dialog from context");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            getWindow().getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());
        }
    }

    /**
     * Reads the field and compares it with the solution; an empty field, "-" or "-0" all count as
     * 0.
     */
    private void onButtonOkClicked() {
        String value = tvResult.getText().toString();
        if (value.equals("") || value.equals("-") || value.equals("-0")) {
            value = "0";
        }

        // A solved challenge that is not restarted takes no answer, e.g. a second OK before the
        // win animation ends.
        if (mChallenge.isSolved() && !mChallenge.isRestarted()) {
            return;
        }

        try {
            // Text that does not parse as an int lands in the NumberFormatException branch below
            // and only shows a toast.
            if (Integer.valueOf(value).equals(mChallenge.getEquationToResolve().getSolution())) {
                // The replay flag is captured before setRestarted(false) clears it, because it
                // still decides below whether a reward is granted and which message follows the
                // animation.
                boolean challengeRestarted = mChallenge.isRestarted();
                mChallenge.setSolved(true);
                mChallenge.setRestarted(false);
                // The solved state is saved before the reward is requested and before the
                // animation starts.
                GameChallenge.saveChallenge(getContext(), mChallenge);

                if (!challengeRestarted) {
                    // Only a first-time solve is reported for a reward; a replayed solve leaves
                    // mFinishedChallengeResult untouched.
                    mFinishedChallengeResult = GameManager.getInstance(getContext()).onChallengeFinished(mChallenge);
                }
                startGameWonAnimation(challengeRestarted);
            } else {
                // A wrong answer turns the field red and shakes it; the next keyboard edit resets
                // the colour.
                tvResult.setTextColor(getContext().getResources().getColor(R.color.red));
                YoYo.with(Techniques.Shake).duration(WRONG_SOLUTION_ANIMATION_DURATION)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .playOn(tvResult);
            }
        } catch (NumberFormatException e) {
            Utils.toast(getContext(), getContext().getString(R.string.main_game_entered_big_number));
        }
    }

    /**
     * Adds a 200dp square SapphireWonView centred in the main content layout and plays it; when it
     * finishes the view is removed and the finished dialog follows.
     */
    private void startGameWonAnimation(final boolean challengeRestarted) {
        int sapphireWonSize = DisplayUtils.dpToPx(200);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                sapphireWonSize, sapphireWonSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        final RelativeLayout mainContentLayout = findViewById(R.id.relativeLayout_challenge_main_content);
        final SapphireWonView sapphireWonView = new SapphireWonView(getContext());
        sapphireWonView.setVisibility(View.GONE);
        sapphireWonView.setLayoutParams(layoutParams);
        sapphireWonView.setSapphireWonAnimationListener(new SapphireWonView.SapphireWonAnimationListener() {
            @Override
            public void onSapphireWonAnimationFinished() {
                // Removal is posted so it runs after this callback returns rather than while the
                // view is still dispatching it.
                mainContentLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mainContentLayout.removeView(sapphireWonView);
                    }
                });
                onGameWonAnimationFinished(challengeRestarted);
            }

            @Override
            public void onSapphireWonAnimationStart() {
            }
        });

        mainContentLayout.addView(sapphireWonView);
        sapphireWonView.animateSapphireWon();
    }

    private void onGameWonAnimationFinished(boolean challengeRestarted) {
        showGameFinishedView(challengeRestarted);
    }

    /**
     * Builds the result message: a first solve uses the plural string keyed on the sapphire count,
     * with defaults of 1 sapphire and 0 points when the keys are missing, e.g.
     * {"sapphires":3,"points":50} gives quantity 3 with arguments 3 and 50; a replay gets a fixed
     * message. The sub-message is appended after a blank line.
     */
    private void showGameFinishedView(boolean challengeRestarted) {
        String dialogMessage;
        if (!challengeRestarted) {
            int rewardSapphires = mFinishedChallengeResult.optInt("sapphires", 1);
            int rewardPoints = mFinishedChallengeResult.optInt("points", 0);

            dialogMessage = getContext().getResources().getQuantityString(R.plurals.challenge_finished_dialog_message,
                            rewardSapphires, rewardSapphires, rewardPoints);
        } else {
            dialogMessage = getContext().getResources().getString(R.string.challenge_finished_restarted_dialog_message);
        }

        String dialogSubMessage = getContext().getResources().getString(R.string.challenge_finished_dialog_submessage);
        dialogMessage += "\n\n" + dialogSubMessage;

        // The field is locked and the countdown started before the options dialog opens, so both
        // are in place behind it.
        prepareViewsForSolvedChallenge(true);

        // The options dialog can't be cancelled, so the player must choose Share or OK; OK only
        // closes it.
        new OptionsDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.challenge_finished_dialog_title))
                .setMessage(dialogMessage)
                .addOption(getContext().getResources().getString(R.string.share_tag), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onShareChallengeClicked();
                    }
                })
                .addOption(getContext().getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .build()
                .show();
    }

    @Override
    public void dismiss() {
        makeDisappearViews(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ChallengeDialog.super.dismiss();
            }
        });
    }

    /**
     * Renders the equations into a separately inflated layout, draws it into a 400x550 bitmap,
     * saves it to get a Uri and sends it as a PNG through ACTION_SEND; the share text differs for
     * solved and unsolved challenges, and the read-URI grant lets the receiving app open the
     * image.
     */
    private void onShareChallengeClicked() {
        LinearLayout shareChallengeView = (LinearLayout) LayoutInflater.from(mContext)
                .inflate(R.layout.layout_challenge_content, null, false);

        LinearLayout equationsContainerView = shareChallengeView.findViewById(R.id.equations_container);
        addChallengeViewsToView(mChallenge, equationsContainerView);

        Bitmap imageBitmap = ImageUtils.createBitmapFromView(shareChallengeView, 400, 550);

        Uri imageUri = ImageUtils.saveImage(getContext(), imageBitmap);

        String sapphirePyramidURL = getContext().getResources().getString(R.string.sapphire_pyramid_web_url);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources().getString(R.string.share_subject));
        if (mChallenge.isSolved()) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getString(R.string.share_challenge_text_solved, sapphirePyramidURL));
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getString(R.string.share_challenge_text_not_solved, sapphirePyramidURL));
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/png");
        getContext().startActivity(shareIntent);
    }

    /**
     * Clearing first makes repeated calls replace rather than append rows; the known equations
     * show their solutions and the last one shows "?".
     */
    private void addChallengeViewsToView(GameChallenge challenge, LinearLayout equationsContainerView) {
        equationsContainerView.removeAllViews();
        for (GameChallenge.Equation equation : challenge.getEquations()) {
            equationsContainerView.addView(createEquationView(equation, true));
        }

        GameChallenge.Equation equationToResolve = challenge.getEquationToResolve();
        equationsContainerView.addView(createEquationView(equationToResolve, false));
    }

    /**
     * Offered only for a solved challenge; after confirmation it is marked as replayed and saved,
     * and prepareViewsForSolvedChallenge reopens the keyboard, clears the field and hides the
     * restart button while the countdown keeps running.
     */
    private void onRestartChallengeClicked() {
        if (mChallenge.isSolved()) {
            new QuestionDialog(getContext(),
                    getContext().getResources().getString(R.string.dialog_title_restart_challenge_dialog),
                    getContext().getResources().getString(R.string.dialog_message_restart_challenge_dialog),
                    new QuestionDialog.OnQuestionReplyListener() {
                        @Override
                        public void onQuestionReplied(boolean positiveReply) {
                            if (positiveReply) {
                                mChallenge.setRestarted(true);
                                GameChallenge.saveChallenge(getContext(), mChallenge);
                                prepareViewsForSolvedChallenge(true);
                            }
                        }
                    }).show();
        }
    }

    private void startCountDownTimer() {
        // Any running timer is stopped first so only one ever ticks.
        cancelCountDownTimer();

        // The next challenge is due when the scheduled challenge creation job starts
        Set<JobRequest> jobRequests = JobManager.instance().getAllJobRequestsForTag(CreateChallengeJob.TAG);
        long scheduledInTimestamp = 0;
        if (jobRequests != null && jobRequests.size() >= 1) {
            // With several requests the one used depends on the set's iteration order; with none
            // the target stays 0, the difference clamps to 0 and the new-challenge message shows
            // at once.
            JobRequest jobRequest = new ArrayList<>(jobRequests).get(0);
            // The job's due time is its scheduling time plus its start delay, e.g. scheduled at
            // 1,000,000 ms with a 3,600,000 ms delay and now 2,000,000 ms leaves 2,600,000 ms,
            // shown counting down from about 43 min 20 s.
            scheduledInTimestamp = jobRequest.getScheduledAt() + jobRequest.getStartMs();
        }
        long timeDifference = Math.max(scheduledInTimestamp - (new Date()).getTime(), 0);

        if (timeDifference > 0) {
            mCountDownTextView.setVisibility(View.VISIBLE);
            // Ticks once a second, replacing the text with the label and the formatted remaining
            // time.
            mCountDownTimer = new CountDownTimer(timeDifference, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    mCountDownTextView.setText(getContext().getResources().getString(R.string.next_challenge) + "\n" +
                            Utils.formatTime(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    showNewChallengeAvailableMessage();
                }
            };
            mCountDownTimer.start();
        } else {
            showNewChallengeAvailableMessage();
        }
    }

    /**
     * Stops any timer and hides the countdown, used while the challenge is unsolved.
     */
    private void hideCountDownTimer() {
        cancelCountDownTimer();
        mCountDownTextView.setVisibility(View.GONE);
    }

    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Switches the countdown view to a tappable notice; a tap reaches onShowNewChallengeClicked
     * through onClick.
     */
    private void showNewChallengeAvailableMessage() {
        mCountDownTextView.setVisibility(View.VISIBLE);
        mCountDownTextView.setOnClickListener(this);
        mCountDownTextView.setText(getContext().getResources().getString(R.string.new_challenge_available));
    }

    /**
     * The view only changes when generateChallengeIfNeeded reports a new challenge; it is then
     * loaded (and marked seen) and showChallenge rebuilds the equations, answer field and
     * countdown.
     */
    private void onShowNewChallengeClicked() {
        if (GameChallenge.generateChallengeIfNeeded(getContext())) {
            loadSavedChallenge();
            showChallenge();
        }
    }

    /**
     * The seen flag is written back only the first time, so reopening an already seen challenge
     * does not save it again.
     */
    private void loadSavedChallenge() {
        mChallenge = GameChallenge.loadCurrentChallenge(getContext());

        if (!mChallenge.isSeen()) {
            mChallenge.setSeen(true);
            GameChallenge.saveChallenge(getContext(), mChallenge);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        cancelCountDownTimer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Announces the new challenge through the activity's runOnUiThread; nothing happens when the
     * dialog was built from a non-Activity context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CreateChallengeEvent createChallengeEvent) {
        if (mContext instanceof Activity) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showNewChallengeAvailableMessage();
                }
            });
        }
    }
}
