/*
 * Wraps a per-frame callback in an Android Animation, so code can animate any value rather than
 * only view transforms.
 */
package com.altero.pugpig.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.altero.pugpig.util.RunnableWith;

/**
 * Animations driven by code.
 */
public class PPAnimation {

	/**
	 * Hands each frame's interpolated time (0 to 1) to a runnable, and runs another when done.
	 */
	public static class GenericAnimation extends Animation {
		private final RunnableWith<Float> onFrame;

		public GenericAnimation(long durationMillis, RunnableWith<Float> onFrame, final Runnable onEnd) {
			this.onFrame = onFrame;
			setDuration(durationMillis);
			if (onEnd != null) {
				setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) { }

					@Override
					public void onAnimationEnd(Animation animation) {
						onEnd.run();
					}

					@Override
					public void onAnimationRepeat(Animation animation) { }
				});
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// The time here has already been through the animation's interpolator. The
			// Transformation is left unchanged, so only the callback's side effects show.
			onFrame.run(interpolatedTime);
		}
	}
}
