/*
 * A full-screen dialog that cannot be cancelled, showing a progress bar and an optional title,
 * with each constructor inflating the same layout through initializeViews. setTitle stores the
 * text, and refreshTitleTextView shows the title view only when that text is non-empty. show()
 * copies the host Activity's system UI flags into the dialog window while the window is briefly
 * non-focusable, then gives it focus back. dismiss() goes through makeDisappearViews, whose
 * listener ends at once, so the dialog closes within the same call.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.SPLog;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

public class SimpleLoadingView extends Dialog implements View.OnClickListener {

    private ProgressBar mProgressBar;

    /**
     * Last text given to setTitle; null and "" both hide the title view.
     */
    private String title;
    private TextView tvTitle;

    /**
     * Kept so show() can check whether the dialog belongs to an Activity whose window flags it
     * should copy.
     */
    private Context mContext;


    @Override
    public void onClick(View v) {

    }

    public SimpleLoadingView(Context context, int themeResId) {
        super(context, themeResId);
        initializeViews(context);
    }

    protected SimpleLoadingView(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initializeViews(context);
    }

    /**
     * Uses the app's translucent dialog theme when the caller gives no theme.
     */
    public SimpleLoadingView(Context context) {
        super(context, R.style.Theme_SapphirePyramid_TranslucentDialog);
        initializeViews(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPLog.d("Dialog onCreate()");
        makeAppearViews();
    }

    private void makeAppearViews() {

    }

    /**
     * Plays no exit animation. It ends at once and passes null as the Animator, so
     * listeners given here must not use that argument.
     */
    private void makeDisappearViews(Animator.AnimatorListener animatorListener) {
        animatorListener.onAnimationEnd(null);
    }

    /**
     * The delay comes from postDelayed, not from YoYo, and the view becomes visible only when the
     * animation starts. A view hidden beforehand therefore stays hidden for the whole delay.
     */
    private void animateViewAppear(final View view, final Techniques techniques, final long duration, long delay) {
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
     * Unlike the appear helper, the delay here is handed to YoYo. The view is made visible at
     * start and GONE at end. Each step is then forwarded to the optional listener, so a caller can
     * act once the view is gone.
     */
    private void animateViewDisappear(final View view, final Techniques techniques,
                                      final long duration, final long delay, final Animator.AnimatorListener animatorListener) {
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
                                if (animatorListener != null)
                                    animatorListener.onAnimationStart(animation);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.setVisibility(View.GONE);
                                if (animatorListener != null)
                                    animatorListener.onAnimationEnd(animation);
                            }
                        })
                        .playOn(view);
            }
        });
    }

    /**
     * setContentView must run before the findViewById calls, or they return null. Turning off
     * cancel keeps Back from closing the loader, and the window is stretched to fill the screen.
     */
    private void initializeViews(Context context) {
        mContext = context;
        setContentView(R.layout.layout_simple_loading_dialog);
        setCancelable(false);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        mProgressBar = findViewById(R.id.progressBar_loading_dialog);

        initializeTitleTextView();
    }

    private void initializeTitleTextView() {
        tvTitle = findViewById(R.id.textView_loading_dialog_title);
        FontsManager.setFontToTextView(FontsManager.FontName.LITHOS_PRO_BLACK, tvTitle);
        // Starts hidden until setTitle receives non-empty text.
        tvTitle.setVisibility(View.GONE);
    }

    private void refreshTitleTextView() {
        // TextUtils.isEmpty treats null and "" the same way, so both clear and hide the title.
        if (TextUtils.isEmpty(title)) {
            tvTitle.setText("");
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Sets only the title view inside the layout. It does not call the Dialog's window-title
     * setter.
     */
    public void setTitle(String title) {
        this.title = title;
        refreshTitleTextView();
    }

    @Override
    public void show() {
        SPLog.d("Dialog show()");
        if (mContext instanceof Activity) {
            Activity parentActivity = (Activity) mContext;

            // Set the dialog to not focusable.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // When the dialog is up, keep the app in full screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // setSystemUiVisibility exists from Honeycomb on, hence the version check. The
                // parent's current flags are copied so the dialog uses the same full-screen state.
                getWindow().getDecorView().setSystemUiVisibility(
                        parentActivity.getWindow().getDecorView().getSystemUiVisibility());
            }

            // Showing happens between setting and clearing the non-focusable flag, so the window
            // appears with the copied flags already applied before it can take focus.
            super.show();

            // Set the dialog to focusable again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            SPLog.d("Showed dialog from activity");
        } else {
            super.show();
            SPLog.d("Showed dialog from context");
        }
    }

    @Override
    public void dismiss() {
        // The qualified SimpleLoadingView.super is needed inside the anonymous class. A plain
        // dismiss() call there would re-enter this override and loop.
        makeDisappearViews(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                SimpleLoadingView.super.dismiss();
            }
        });
    }
}
