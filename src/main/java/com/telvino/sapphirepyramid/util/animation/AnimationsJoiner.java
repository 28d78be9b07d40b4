/*
 * Makes several animations that run together report as one: callers register each animation, then
 * forward its start and end events, and the joiner tells its listener once when the first
 * registered animation starts and again when every started one has ended. Two lists hold the
 * state, the registered animations and those started but not yet finished.
 */
package com.telvino.sapphirepyramid.util.animation;

import android.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

public class AnimationsJoiner {

	public interface AnimationsJoinerListener {

		public void onAnimationsStarted(List<Animation> animations);

		public void onAnimationsFinished(List<Animation> animations);
	}

	// =============================================================================================
	// Attributes
	// =============================================================================================

	private boolean onStartCalled;

	private List<Animation> animations;

	/**
	 * Registered animations that have started and not yet ended; each time this drains to empty,
	 * the finished callback fires.
	 */
	private List<Animation> startedAnimations;

	private AnimationsJoinerListener animationsJoinerListener;

	// =============================================================================================
	// Methods
	// =============================================================================================

	public AnimationsJoiner() {
		super();
		this.onStartCalled = false;
		this.animations = new ArrayList<Animation>();
		this.startedAnimations = new ArrayList<Animation>();
	}

	public void registerAnimation(Animation animation) {
		if(!animations.contains(animation)) {
			animations.add(animation);
		}
	}

	public void unRegisterAnimation(Animation animation) {
		if(animations.contains(animation)) {
			animations.remove(animation);
			// A started one is no longer waited for either.
			startedAnimations.remove(animation);
		}
	}

	public void animationStarted(Animation animation) {
		// Events from animations that are not registered, and repeated starts, are ignored.
		if(animations.contains(animation) && !startedAnimations.contains(animation)) {
			startedAnimations.add(animation);
			// onStartCalled is never reset, not even by clearAnimations, so the started callback
			// fires at most once per joiner.
			if(!onStartCalled) {
				onStartCalled = true;
				if(animationsJoinerListener != null) {
					// The listener gets the joiner's own registered list, not a copy.
					animationsJoinerListener.onAnimationsStarted(animations);
				}
			}
		}
	}

	public void animationFinished(Animation animation) {
		if(animations.contains(animation) && startedAnimations.contains(animation)) {
			startedAnimations.remove(animation);
			// With A and B registered: A starts, B starts, A ends leaving [B], then B ends,
			// empties the list and fires. If A ended before B started, the list would empty and
			// fire at that point.
			if(startedAnimations.isEmpty()) {
				// Last animation ended, call listener
				if(animationsJoinerListener != null) {
					animationsJoinerListener.onAnimationsFinished(animations);
				}
			}
		}
	}

	public AnimationsJoinerListener getAnimationsJoinerListener() {
		return animationsJoinerListener;
	}

	public void setAnimationsJoinerListener(AnimationsJoinerListener animationsJoinerListener) {
		this.animationsJoinerListener = animationsJoinerListener;
	}

	public void clearAnimations() {
		this.animations.clear();
		this.startedAnimations.clear();
	}
}
