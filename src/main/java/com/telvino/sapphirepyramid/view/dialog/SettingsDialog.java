/*
 * Shows a full-screen settings dialog with a title, the app version and a switch for personalized
 * ads. Each constructor builds and wires the views at once. The content slides in after onCreate,
 * and dismiss plays exit animations before the window closes. Clicking the switch passes the new
 * state to ConsentFormHelper, which also supplies the switch's starting state.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.helper.ConsentFormHelper;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.util.Utils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

public class SettingsDialog extends Dialog implements View.OnClickListener {

    private Context         mContext;

    private ImageButton     closeButton;
    private TextView        tvTitle;
    private View            contentView;

    /**
     * Both reads and writes of the ads preference go through this one helper.
     */
    private ConsentFormHelper mConsentFormHelper = new ConsentFormHelper();

    public SettingsDialog(Context context) {
        super(context, R.style.Theme_SapphirePyramid_TranslucentDialog);
        initializeViews(context);
    }

    public SettingsDialog(Context context, int themeResId) {
        super(context, themeResId);
        initializeViews(context);
    }

    protected SettingsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initializeViews(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPLog.d("Dialog onCreate()");

        makeAppearViews();
    }

    /**
     * The content starts sliding at 0 ms and the close button at 150 ms, both delayed with
     * postDelayed.
     */
    private void makeAppearViews() {
        animateViewAppear(contentView, Techniques.SlideInDown, 600, 0);
        animateViewAppear(closeButton, Techniques.SlideInRight, 650, 150);
    }

    /**
     * Content ends at 400+400=800 ms and the close button at 150+650=800 ms. The caller's listener
     * sits on the content animation, so the window closes when the content exit ends.
     */
    private void makeDisappearViews(Animator.AnimatorListener animatorListener) {
        animateViewDisappear(contentView, Techniques.SlideOutUp, 400, 400, animatorListener);
        animateViewDisappear(closeButton, Techniques.SlideOutUp, 650, 150, null);

    }

    /**
     * The view stays hidden until its delayed animation starts, because visibility is switched on
     * only in onAnimationStart.
     */
    private void animateViewAppear(final View view, final Techniques techniques,  final long duration, long delay) {
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(techniques)
                        .duration(duration)
                        .interpolate(new AccelerateInterpolator())
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                view.setVisibility(View.VISIBLE);
                            }
                        })
                        .playOn(view);
            }
        }, delay);
    }

    /**
     * The delay here goes through YoYo itself. The view is made visible at the start and GONE at
     * the end, and both events are forwarded to the optional listener.
     */
    private void animateViewDisappear(final View view, final Techniques techniques, final long duration, final long delay, final Animator.AnimatorListener animatorListener) {
        view.post(new Runnable() {
            @Override
            public void run() {
                YoYo.with(techniques)
                        .duration(duration)
                        .delay(delay)
                        .interpolate(new AccelerateInterpolator())
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                view.setVisibility(View.VISIBLE);
                                if (animatorListener != null) {
                                    animatorListener.onAnimationStart(animation);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                                if (animatorListener != null) {
                                    animatorListener.onAnimationEnd(animation);
                                }
                            }
                        })
                        .playOn(view);
            }
        });
    }

    /**
     * Layout inflation must come before the lookups below. The content uses INVISIBLE rather than
     * GONE, so it keeps its space until the entrance animation reveals it.
     */
    private void initializeViews(Context context) {
        mContext = context;

        setContentView(R.layout.layout_settings_dialog);
        setCancelable(true);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        contentView = findViewById(R.id.layout_main_settings);
        contentView.setVisibility(View.INVISIBLE);

        initializeTitleTextView();
        initializeVersionTextView();
        initializeCloseButton();
        initializePersonalizedAdsSwitch();
    }

    private void initializeTitleTextView() {
        tvTitle = findViewById(R.id.textView_dialog_title);
        FontsManager.setFontToTextView(FontsManager.FontName.LITHOS_PRO_BLACK, tvTitle);
        tvTitle.setText(R.string.dialog_title_settings);
    }

    private void initializeCloseButton() {
        closeButton = findViewById(R.id.button_dialog_close);
        closeButton.setOnClickListener(this);
    }

    /**
     * A version name such as "1.2" is shown as "v1.2"; a null or empty name leaves the label
     * blank.
     */
    private void initializeVersionTextView() {
        TextView appVersionLabel = findViewById(R.id.textView_settings_app_version);

        String appVersion = Utils.getAppVersionName(getContext());
        appVersionLabel.setText(TextUtils.isEmpty(appVersion) ? "" : ("v" + appVersion));
    }

    /**
     * The switch is checked when personalized ads are not disabled. A click listener is used
     * rather than a checked-change listener, so this setChecked does not write back through the
     * helper.
     */
    private void initializePersonalizedAdsSwitch() {
        SwitchCompat personalizedAdsSwitch = findViewById(R.id.switch_settings_show_personalized_ads);
        personalizedAdsSwitch.setChecked(!mConsentFormHelper.arePersonalizedAdsDisabled());
        personalizedAdsSwitch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_dialog_close:
                // The framework Dialog.cancel ends in dismiss, so closing this way still plays the
                // exit animations.
                cancel();
                break;

            case R.id.switch_settings_show_personalized_ads:
                onPersonalizedAdsSwitchClicked();
                break;
        }
    }

    /**
     * The switch is looked up again because it is not kept in a field. SwitchCompat toggles before
     * the click listener runs, so isChecked already holds the user's new choice.
     */
    private void onPersonalizedAdsSwitchClicked() {
        SwitchCompat personalizedAdsSwitch = findViewById(R.id.switch_settings_show_personalized_ads);

        if (personalizedAdsSwitch.isChecked()) {
            mConsentFormHelper.enablePersonalizedAds(getContext());
        } else {
            mConsentFormHelper.disablePersonalizedAds(getContext());
        }
    }

    @Override
    public void show() {
        SPLog.d("Dialog show()");

        // Only an Activity has a window whose system UI flags can be copied; other contexts show
        // the dialog normally.
        if (mContext instanceof Activity) {
            Activity dialogActivity = (Activity) mContext;

            // Set the dialog to immersive
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Copy the activity's visibility to the dialog view
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().getDecorView().setSystemUiVisibility(dialogActivity.getWindow().getDecorView().getSystemUiVisibility());
            }

            // The window is added while still not focusable, with the activity's UI flags already
            // on its decor view. Clearing the flag afterwards lets the dialog take focus and key
            // input.
            super.show();

            // Make the dialog view focusable again
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            SPLog.d("Showed dialog from activity");
        } else {
            super.show();

            SPLog.d("Showed dialog from context");
        }
    }

    /**
     * The framework dismiss runs only once the content's exit animation reports its end.
     */
    @Override
    public void dismiss() {
        makeDisappearViews(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                SettingsDialog.super.dismiss();
            }
        });
    }
}
