/*
 * Shows a small sapphire and plays a two-step animation on request: animateSapphireWon starts the
 * appear animation through AnimationUtils, and that animation's end starts the disappear one. The
 * optional listener hears when the first step starts and when the second ends.
 */
package com.telvino.sapphirepyramid.view;

import android.content.Context;
import android.widget.ImageView;

import com.daimajia.androidanimations.library.Techniques;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.animation.AnimationUtils;

/**
 * A sapphire that bounces in, waits and zooms out upwards, ending GONE.
 */
public class SapphireWonView extends ImageView {

    public interface SapphireWonAnimationListener {
        void onSapphireWonAnimationStart();

        void onSapphireWonAnimationFinished();
    }

    private SapphireWonAnimationListener mSapphireWonAnimationListener;

    public SapphireWonView(Context context) {
        super(context);
        // FIT_CENTER scales the drawable to the view's size while keeping its aspect ratio.
        setImageResource(R.drawable.ic_sapphire_small);
        setScaleType(ScaleType.FIT_CENTER);
    }

    public void setSapphireWonAnimationListener(SapphireWonAnimationListener listener) {
        mSapphireWonAnimationListener = listener;
    }

    public void animateSapphireWon() {
        AnimationUtils.animateViewAppear(this, Techniques.BounceIn, 1000, 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The listener field is read when each callback fires, so one set after the call
                // still receives it, and a null one is skipped.
                if (mSapphireWonAnimationListener != null) {
                    mSapphireWonAnimationListener.onSapphireWonAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Chained inside the first end callback, so the zoom-out never overlaps the
                // bounce-in.
                AnimationUtils.animateViewDisappear(SapphireWonView.this, Techniques.ZoomOutUp, 700, 500, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (mSapphireWonAnimationListener != null) {
                            mSapphireWonAnimationListener.onSapphireWonAnimationFinished();
                        }
                    }
                });
            }
        });
    }
}
