package com.telvino.sapphirepyramid.util.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * A class that provides utility methods to animate elements in the application.
 */
public class AnimationUtils {

    /**
     * This method expands a {@link View}
     *
     * @param view the {@link View}
     */
    public static void expand(final View view) {
        // The height is measured before it is set to 0, so the animation knows the size it grows
        // to.
        // As the layout asks: the parent's width, and as tall as the content needs.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        // Height 0 is set before the view becomes VISIBLE, so it does not show at full size for a
        // frame before the animation starts.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation transformation) {
                // On the last frame the height goes back to WRAP_CONTENT, so later content changes
                // can still resize the view instead of leaving it at a fixed pixel height.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            // Tells the framework that this animation changes the view's layout bounds.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration is one millisecond per dp of height. For example, 300 px at density 2.0
        // gives 150 ms. A height of 0 gives a duration of 0.
        animation.setDuration((int) (targetHeight /
                view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    /**
     * This method collapses a {@link View}
     *
     * @param view the {@link View}
     */
    public static void collapse(final View view) {
        // This uses the last measured height. A view that has never been measured gives 0 here,
        // and the collapse then has zero duration.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                                               Transformation transformation) {
                // On the last frame the view becomes GONE, and its layout height stays at the
                // value from the previous frame. expand() measures again and resets the height.
                if(interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // For example, 200 px at interpolatedTime 0.25 gives 200 - 50 = 150.
                    view.getLayoutParams().height = initialHeight -
                            (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration((int) (initialHeight /
                view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(animation);
    }

    /**
     * This method animates a {@link View} to make it appear.
     *
     * @param view the {@link View}
     * @param techniques the {@link Techniques} to apply
     * @param duration The duration of the animation.
     * @param delay The delay that the animation will wait before it starts.
     * @param animatorListener The {@link Animator.AnimatorListener} that listens for events in the animation.
     */
    public static void animateViewAppear(final View view,
                                         final Techniques techniques,
                                         final long duration,
                                         final long delay,
                                         final Animator.AnimatorListener animatorListener) {
        // The delay is waited out with postDelayed, so the view keeps its current visibility until
        // the animation really starts.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(techniques)
                        .duration(duration)
                        .interpolate(new AccelerateInterpolator())
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The view becomes VISIBLE only when the animation starts, so a
                                // hidden view does not appear before the technique's first frame.
                                view.setVisibility(View.VISIBLE);
                                // The caller's listener is optional; null is allowed.
                                if(animatorListener != null) {
                                    animatorListener.onAnimationStart(animation);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if(animatorListener != null) {
                                    animatorListener.onAnimationEnd(animation);
                                }
                            }
                        })
                        .playOn(view);
            }
        }, delay);
    }

    /**
     * This method animates a {@link View} to make it disappear.<br>
     * After the animation the view will have {@link View#GONE} visibility.
     *
     * @param view the {@link View}
     * @param techniques the {@link Techniques} to apply
     * @param duration The duration of the animation.
     * @param delay The delay that the animation will wait before it starts.
     * @param animatorListener The {@link Animator.AnimatorListener} that listens for events in the animation.
     */
    public static void animateViewDisappear(final View view,
                                            final Techniques techniques,
                                            final long duration,
                                            final long delay,
                                            final Animator.AnimatorListener animatorListener) {
        // Unlike animateViewAppear, this posts at once and gives the delay to YoYo.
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
                                // The view is made VISIBLE at the start, so an exit animation
                                // still plays on a view that is hidden.
                                view.setVisibility(View.VISIBLE);
                                if(animatorListener != null) {
                                    animatorListener.onAnimationStart(animation);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // GONE is set before the caller's listener runs, so the listener
                                // sees the final state.
                                view.setVisibility(View.GONE);
                                if(animatorListener != null) {
                                    animatorListener.onAnimationEnd(animation);
                                }
                            }
                        })
                        .playOn(view);
            }
        });
    }

    /**
     * This method animates a {@link View} to make it disappear, and after the animation the view
     * will have {@link View#INVISIBLE} visibility.
     *
     * @param view the {@link View}
     * @param techniques the {@link Techniques} to apply
     * @param duration The duration of the animation.
     * @param delay The delay that the animation will wait before it starts.
     * @param animatorListener The {@link Animator.AnimatorListener} that listens for events in the animation.
     */
    public static void animateViewInvisible(final View view,
                                            final Techniques techniques,
                                            final long duration,
                                            final long delay,
                                            final Animator.AnimatorListener animatorListener) {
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
                                if(animatorListener != null) {
                                    animatorListener.onAnimationStart(animation);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // INVISIBLE keeps the view's space in the layout, unlike GONE in
                                // animateViewDisappear.
                                view.setVisibility(View.INVISIBLE);
                                if(animatorListener != null) {
                                    animatorListener.onAnimationEnd(animation);
                                }
                            }
                        })
                        .playOn(view);
            }
        });
    }
}
