/*
 * Shows full-screen help as a swipeable list of pages, with a button that steps through them and
 * closes the dialog once the last page has been selected. Each constructor builds and wires the
 * views straight away, so setTitle and setHelpPages work before show. The content, pet head image
 * and button start hidden, and the staggered slide-in animations started from onCreate reveal
 * them. show copies the host activity's system UI flags onto the dialog window. dismiss plays
 * slide-out animations first and only closes the window when the last of them ends.
 */
package com.telvino.sapphirepyramid.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.adapter.HelpPageAdapter;
import com.telvino.sapphirepyramid.model.help.SimpleHelpPage;
import com.telvino.sapphirepyramid.util.DisplayUtils;
import com.telvino.sapphirepyramid.util.FontsManager;
import com.telvino.sapphirepyramid.util.ImageUtils;
import com.telvino.sapphirepyramid.util.SPLog;
import com.telvino.sapphirepyramid.view.ViewPagerArrowIndicator;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import java.util.ArrayList;
import java.util.List;

public class HelpDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept for string lookups and for the Activity check in show.
     */
    private Context mContext;
    /**
     * One list instance that the adapter is built over; setHelpPages replaces its contents and
     * notifies the adapter.
     */
    private List<SimpleHelpPage> helpPages = new ArrayList<>();

    private ImageButton closeButton;
    private Button gotItButton;
    private TextView tvTitle;
    private ViewPager viewPager;
    private ImageView petHeadImageView;
    private View helpContentView;

    private String title;
    /**
     * Set when the pager selects the last page and never reset, so swiping back afterwards still
     * leaves the button in dismiss mode.
     */
    private boolean lastPageReached = false;

    /**
     * Uses the translucent dialog theme; the other constructors let callers pick the theme or
     * cancel behaviour.
     */
    public HelpDialog(Context context) {
        super(context, R.style.Theme_SapphirePyramid_TranslucentDialog);
        initializeViews(context);
    }

    public HelpDialog(Context context, int themeResId) {
        super(context, themeResId);
        initializeViews(context);
    }

    protected HelpDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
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
     * Entrance delays are applied with postDelayed: content at 0 ms, close button at 150, pet head
     * at 320 and the button at 400. The button's 500 ms slide therefore finishes at 900 ms.
     */
    private void makeAppearViews() {
        animateViewAppear(helpContentView, Techniques.SlideInDown, 600, 0);
        animateViewAppear(gotItButton, Techniques.SlideInDown, 500, 400);
        animateViewAppear(petHeadImageView, Techniques.SlideInLeft, 600, 320);
        animateViewAppear(closeButton, Techniques.SlideInRight, 650, 150);
    }

    /**
     * Exit end times are delay plus duration: content 400+400=800 ms, button 100+550=650, close
     * 150+650=800 and pet head 300+600=900. The pet head finishes last, so the caller's listener
     * goes on it, and the window closes only after every view has left.
     */
    private void makeDisappearViews(Animator.AnimatorListener animatorListener) {
        animateViewDisappear(helpContentView, Techniques.SlideOutUp, 400, 400, null);
        animateViewDisappear(gotItButton, Techniques.SlideOutDown, 550, 100, null);
        animateViewDisappear(petHeadImageView, Techniques.SlideOutRight, 600, 300, animatorListener);
        animateViewDisappear(closeButton, Techniques.SlideOutUp, 650, 150, null);

    }

    /**
     * The view stays hidden until the delayed runnable starts its animation, because visibility is
     * switched on in onAnimationStart rather than before posting.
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
     * Unlike the entrance, the delay here goes through YoYo's own delay. The view is made visible
     * when the exit starts and GONE when it ends, and both events are forwarded to the optional
     * listener.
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
     * Content comes before any findViewById, because the lookups need the inflated layout. The
     * content and the pet head use INVISIBLE rather than GONE, so they keep their layout space
     * while waiting for their entrance animations.
     */
    private void initializeViews(Context context) {
        mContext = context;

        setContentView(R.layout.layout_help_dialog);
        setCancelable(true);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        helpContentView = findViewById(R.id.layout_main_help);
        helpContentView.setVisibility(View.INVISIBLE);

        petHeadImageView = findViewById(R.id.imageView_pet_head);
        petHeadImageView.setVisibility(View.INVISIBLE);

        initializeTitleTextView();
        initializeGotItButton();
        initializeCloseButton();
        initializeHelpPager();
    }

    /**
     * The title stays GONE until setTitle supplies non-empty text.
     */
    private void initializeTitleTextView() {
        tvTitle = findViewById(R.id.textView_help_dialog_title);
        FontsManager.setFontToTextView(FontsManager.FontName.LITHOS_PRO_BLACK, tvTitle);
        tvTitle.setVisibility(View.GONE);
    }

    /**
     * A null or empty title clears the text and collapses the view; any other value shows it.
     */
    private void refreshTitleTextView() {
        if (TextUtils.isEmpty(title)) {
            tvTitle.setText("");
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener only ever moves the button forward into its final state. With three pages,
     * selecting index 2 switches it to "got it" with a tick icon, and earlier positions leave it
     * unchanged.
     */
    private void initializeHelpPager() {
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new HelpPageAdapter(mContext, helpPages));

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Last page reached?
                if (position == helpPages.size() - 1) {
                    gotItButton.setText(mContext.getString(R.string.help_view_button_got_it_text));
                    setRightDrawableToGotItButton(R.drawable.tick_gray);
                    lastPageReached = true;
                }
            }
        });

        // The arrow indicator is bound to the same pager, so its arrows track the pager's pages.
        ViewPagerArrowIndicator arrowIndicator = findViewById(R.id.viewPagerArrowIndicator);
        arrowIndicator.setArrowsTintColor(R.color.blue_sapphire_dark);
        arrowIndicator.bind(viewPager);
    }

    /**
     * The button starts in "next" mode with a right arrow and stays invisible until its entrance
     * animation starts.
     */
    private void initializeGotItButton() {
        gotItButton = findViewById(R.id.button_help_confirm);
        gotItButton.setText(mContext.getString(R.string.help_view_button_next_text));
        setRightDrawableToGotItButton(R.drawable.arrow_right);

        gotItButton.setOnClickListener(this);
        gotItButton.setVisibility(View.INVISIBLE);
    }

    /**
     * A resource id below 1 clears all compound drawables. Any other id is loaded, tinted white
     * and given explicit 15 dp square bounds, which setCompoundDrawables needs because it does not
     * apply intrinsic bounds.
     */
    private void setRightDrawableToGotItButton(@DrawableRes int newDrawableRes) {
        if (newDrawableRes < 1) {
            gotItButton.setCompoundDrawables(null, null, null, null);
        } else {
            Drawable rightDrawable = ContextCompat.getDrawable(getContext(), newDrawableRes);
            ImageUtils.tintDrawable(rightDrawable, ContextCompat.getColor(getContext(), R.color.white));

            int drawableSize = DisplayUtils.dpToPx(15);
            rightDrawable.setBounds(0, 0, drawableSize, drawableSize);
            gotItButton.setCompoundDrawables(null, null, rightDrawable, null);
        }
    }

    private void initializeCloseButton() {
        closeButton = findViewById(R.id.button_help_dialog_close);
        closeButton.setOnClickListener(this);
    }

    /**
     * Returns the field itself, so changes made through it bypass the adapter notification that
     * setHelpPages sends.
     */
    public List<SimpleHelpPage> getHelpPages() {
        return helpPages;
    }

    /**
     * Copies into the existing list instead of swapping the reference, then refreshes the pager; a
     * null argument makes addAll throw.
     */
    public void setHelpPages(List<SimpleHelpPage> helpPages) {
        this.helpPages.clear();
        this.helpPages.addAll(helpPages);
        viewPager.getAdapter().notifyDataSetChanged();
    }

    public String getTitle() {
        return title;
    }

    /**
     * This overloads Dialog.setTitle with a String parameter, so only calls whose argument is
     * typed String reach the custom title view.
     */
    public void setTitle(String newTitle) {
        this.title = newTitle;
        refreshTitleTextView();
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this dialog as their click listener, and the view id tells them
        // apart.
        switch (v.getId()) {
            case R.id.button_help_dialog_close:
                // The framework Dialog.cancel ends by calling dismiss, so the overridden exit
                // animation plays here too.
                cancel();
                break;

            case R.id.button_help_confirm:
                // Before the last page has been selected the button only advances the pager; after
                // that it closes the dialog.
                if (lastPageReached) {
                    onButtonGotItClicked();
                } else {
                    onButtonNextClicked();
                }

                break;
        }
    }

    private void onButtonGotItClicked() {
        dismiss();
    }

    /**
     * Stops at the last index; with no pages, size minus one is -1, so nothing moves.
     */
    private void onButtonNextClicked() {
        int currentPage = viewPager.getCurrentItem();
        if (currentPage < helpPages.size() - 1) {
            viewPager.setCurrentItem(++currentPage);
        }
    }

    @Override
    public void show() {
        SPLog.d("Dialog show()");

        if (mContext instanceof Activity) {
            Activity dialogActivity = (Activity) mContext;

            // Set the dialog to immersive
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Copy the activity's visibility to the dialog view
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().getDecorView().setSystemUiVisibility(dialogActivity.getWindow().getDecorView().getSystemUiVisibility());
            }

            // The window is added while still flagged not focusable, with the activity's UI flags
            // already copied onto its decor view. Clearing the flag afterwards lets the dialog
            // take focus and key input again.
            super.show();

            // Make the dialog view focusable again
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            SPLog.d("Showed dialog from activity");
        } else {
            // Without an Activity there are no UI flags to copy, so the dialog is shown normally.
            super.show();

            SPLog.d("Showed dialog from context");
        }
    }

    /**
     * Overridden so that every close path runs the exit animations. The framework dismiss runs
     * only from the pet head's end callback.
     */
    @Override
    public void dismiss() {
        makeDisappearViews(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                HelpDialog.super.dismiss();
            }
        });
    }
}
