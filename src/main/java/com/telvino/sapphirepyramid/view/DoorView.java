/*
 * A clickable horizontal layout shows one picture split into two side-by-side halves and acts as a
 * door: opening hides it, closing shows it. When animated, each half runs its own fade from
 * resources, and an AnimationsJoiner merges the two into one started and one finished event. Those
 * events reach the door-wide listener first and then an optional per-call listener. Visibility is
 * the only open/closed state: an opened door is GONE, and isOpen reads that.
 */
package com.telvino.sapphirepyramid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.util.animation.AnimationsJoiner;

import java.util.List;

public class DoorView extends LinearLayout {

	/**
	 * The listener for opening the {@link DoorView}.
	 */
	public interface OpeningDoorViewListener {

		public void onDoorStartedOpening();

		public void onDoorFinishedOpening();
	}

	/**
	 * The listener for closing the {@link DoorView}.
	 */
	public interface ClosingDoorViewListener {

		public void onDoorStartedClosing();

		public void onDoorFinishedClosing();
	}

	private ImageView ivLeftDoorPart;

	private ImageView ivRightDoorPart;

	/**
	 * Door-wide listener, called on every opening before any per-call listener.
	 */
	private OpeningDoorViewListener openingDoorViewListener;

	private ClosingDoorViewListener closingDoorViewListener;

	public DoorView(Context context) {
		super(context);
		initializeViews();
	}

	public DoorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews();
	}

	private void initializeViews() {
		configureView();

		initializeLeftDoorPart();
		initializeRightDoorPart();

		if(ivLeftDoorPart != null) {
			addView(ivLeftDoorPart);
		}
		if(ivRightDoorPart != null) {
			addView(ivRightDoorPart);
		}
	}

	/**
	 * This method configures the main view.
	 */
	private void configureView() {
		// Being clickable, the door takes the touches that land on it.
		setClickable(true);
		setOrientation(HORIZONTAL);
	}

	private void initializeLeftDoorPart() {
		// Both halves ask for the full width with weight 1; in a horizontal LinearLayout the equal
		// weights leave each with half the width.
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;

		ivLeftDoorPart = new ImageView(getContext());
		ivLeftDoorPart.setLayoutParams(layoutParams);
		// FIT_XY stretches each half image to fill its view, whatever the aspect ratio.
		ivLeftDoorPart.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	private void initializeRightDoorPart() {
		LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1;

		ivRightDoorPart = new ImageView(getContext());
		ivRightDoorPart.setLayoutParams(layoutParams);
		ivRightDoorPart.setScaleType(ImageView.ScaleType.FIT_XY);
	}

	/**
	 * This method opens the {@link DoorView}
	 *
	 * @param animate True if the opening will be animated.
	 */
	public void open(boolean animate) {
		open(animate, null);
	}

	/**
	 * This method opens the {@link DoorView}
	 *
	 * @param animate True if the opening will be animated.
	 * @param listener The {@link OpeningDoorViewListener} that listens for events in the opening,
	 *                 in addition to the {@link #getOpeningDoorViewListener()}
	 */
	public void open(boolean animate, final OpeningDoorViewListener listener) {
		if(animate) {
			// Animate the opening
			final AnimationsJoiner animationsJoiner = new AnimationsJoiner();
			animationsJoiner.setAnimationsJoinerListener(new AnimationsJoiner.AnimationsJoinerListener() {

				@Override
				public void onAnimationsStarted(List<Animation> animations) {
					// Fires once, when the first half begins to fade.
					onDoorStartedOpening(listener);
				}

				@Override
				public void onAnimationsFinished(List<Animation> animations) {
					// Clearing empties the list the joiner passed in; the door callbacks below do
					// not use it.
					animationsJoiner.clearAnimations();

					onDoorFinishedOpening(listener);
				}
			});

			// Both fades are registered within this call, before either reports its start, so the
			// joiner waits for both to end.
			performFadeOutAnimation(ivRightDoorPart, R.anim.fadeout_right, animationsJoiner);
			performFadeOutAnimation(ivLeftDoorPart, R.anim.fadeout_left, animationsJoiner);
		} else {
			// Do not animate, set the views accordingly
			onDoorStartedOpening(listener);
			// Without animation both events fire at once; the door goes GONE but the halves keep
			// their visibility, while the animated path leaves them GONE.
			onDoorFinishedOpening(listener);
		}
	}

	private void onDoorStartedOpening(OpeningDoorViewListener listener) {
		if(openingDoorViewListener != null) {
			openingDoorViewListener.onDoorStartedOpening();
		}
		if(listener != null) {
			listener.onDoorStartedOpening();
		}
	}

	private void onDoorFinishedOpening(OpeningDoorViewListener listener) {
		// Hiding the door before the callbacks means they already see isOpen return true.
		setVisibility(GONE);

		if(openingDoorViewListener != null) {
			openingDoorViewListener.onDoorFinishedOpening();
		}
		if(listener != null) {
			listener.onDoorFinishedOpening();
		}
	}

	/**
	 * This method closes the {@link DoorView}
	 *
	 * @param animate True if the closing will be animated.
	 */
	public void close(boolean animate) {
		close(animate, null);
	}

	/**
	 * This method closes the {@link DoorView}
	 *
	 * @param animate True if the closing will be animated.
	 * @param listener The {@link ClosingDoorViewListener} that listens for events in the closing,
	 *                 in addition to the {@link #getClosingDoorViewListener()}
	 */
	public void close(boolean animate, final ClosingDoorViewListener listener) {
		// The door is shown before any fade, since a GONE view would not draw one.
		setVisibility(VISIBLE);

		if(animate) {
			// Animate the closing
			final AnimationsJoiner animationsJoiner = new AnimationsJoiner();
			animationsJoiner.setAnimationsJoinerListener(new AnimationsJoiner.AnimationsJoinerListener() {

				@Override
				public void onAnimationsStarted(List<Animation> animations) {
					onDoorStartedClosing(listener);
				}

				@Override
				public void onAnimationsFinished(List<Animation> animations) {
					animationsJoiner.clearAnimations();

					onDoorFinishedClosing(listener);
				}
			});

			performFadeInAnimation(ivRightDoorPart, R.anim.fadein_right, animationsJoiner);
			performFadeInAnimation(ivLeftDoorPart, R.anim.fadein_left, animationsJoiner);
		} else {
			// Do not animate, set the views accordingly
			onDoorStartedClosing(listener);
			// Without animation both closing events fire at once, and the finish handler makes
			// both halves visible.
			onDoorFinishedClosing(listener);
		}
	}

	private void onDoorStartedClosing(ClosingDoorViewListener listener) {
		if(closingDoorViewListener != null) {
			closingDoorViewListener.onDoorStartedClosing();
		}
		if(listener != null) {
			listener.onDoorStartedClosing();
		}
	}

	private void onDoorFinishedClosing(ClosingDoorViewListener listener) {
		setVisibility(VISIBLE);
		// An animated open left both halves GONE; a closed door shows them.
		ivLeftDoorPart.setVisibility(VISIBLE);
		ivRightDoorPart.setVisibility(VISIBLE);

		if(closingDoorViewListener != null) {
			closingDoorViewListener.onDoorFinishedClosing();
		}
		if(listener != null) {
			listener.onDoorFinishedClosing();
		}
	}

	private void performFadeInAnimation(final View view, int animationResId,
			final AnimationsJoiner jointAnimations) {
		// Registration must come before the fade starts, because the joiner ignores start and end
		// events from animations it does not hold.
		final Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
		jointAnimations.registerAnimation(fadeAnimation);

		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				jointAnimations.animationStarted(fadeAnimation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Set before the end is reported, so once the last half ends both halves show as
				// the closing callbacks run.
				view.setVisibility(View.VISIBLE);
				jointAnimations.animationFinished(fadeAnimation);
				// Detaches the finished fade from the half, so the next open or close starts from
				// a plain view.
				view.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.setAnimation(fadeAnimation);
		// A half left GONE by an animated open must be shown, or its fade-in would not be drawn.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(fadeAnimation);
	}

	private void performFadeOutAnimation(final View view, int animationResId,
			final AnimationsJoiner jointAnimations) {
		final Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), animationResId);
		jointAnimations.registerAnimation(fadeAnimation);

		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
				jointAnimations.animationStarted(fadeAnimation);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Set before the end is reported, so after the second half ends both halves are
				// GONE by the time the door itself is hidden and the opening callbacks run.
				view.setVisibility(View.GONE);
				jointAnimations.animationFinished(fadeAnimation);
				view.clearAnimation();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		view.setAnimation(fadeAnimation);
		view.startAnimation(fadeAnimation);
	}

	public OpeningDoorViewListener getOpeningDoorViewListener() {
		return openingDoorViewListener;
	}

	public void setOpeningDoorViewListener(OpeningDoorViewListener openingDoorViewListener) {
		this.openingDoorViewListener = openingDoorViewListener;
	}

	public ClosingDoorViewListener getClosingDoorViewListener() {
		return closingDoorViewListener;
	}

	public void setClosingDoorViewListener(ClosingDoorViewListener closingDoorViewListener) {
		this.closingDoorViewListener = closingDoorViewListener;
	}

	public void setDoorImageBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			// For a 101-pixel-wide bitmap halfWidth is 50: the left part takes columns 0 to 49 and
			// the right part 50 to 99. The bitmap must be at least 2 pixels wide, as createBitmap
			// rejects a width of 0.
			int halfWidth = bitmap.getWidth() / 2;
			Bitmap leftBitmap = Bitmap.createBitmap(bitmap, 0, 0, halfWidth, bitmap.getHeight());
			Bitmap rightBitmap = Bitmap.createBitmap(bitmap, halfWidth, 0, halfWidth, bitmap.getHeight());

			if(ivLeftDoorPart != null) {
				ivLeftDoorPart.setImageBitmap(leftBitmap);
			}
			if(ivRightDoorPart != null) {
				ivRightDoorPart.setImageBitmap(rightBitmap);
			}
		} else {
			// A null bitmap clears both halves.
			if(ivLeftDoorPart != null) {
				ivLeftDoorPart.setImageBitmap(null);
			}
			if(ivRightDoorPart != null) {
				ivRightDoorPart.setImageBitmap(null);
			}
		}
	}

	/**
	 * Returns whether the {@link DoorView} is open, that is, hidden.
	 *
	 * @return True if it is open.
	 */
	public boolean isOpen() {
		// Any other visibility, VISIBLE or INVISIBLE, counts as closed.
		return getVisibility() == GONE;
	}
}
