package com.lordalin.apps.gsecotest.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands a view from no height to its wrap-content height (show), or collapses it to no height and
 * then sets it GONE (hide). For a show the caller makes the view VISIBLE before starting this.
 */
public class VisibilityAnimation extends Animation {

	private final View view;
	private final boolean show;
	/** The height layout parameter, given back to the view at the end. */
	private final int originalHeight;
	private int startHeight;
	private int endHeight;

	public VisibilityAnimation(View view, int durationMs, boolean show) {
		this.view = view;
		this.show = show;
		setDuration(durationMs);

		// A view still running another VisibilityAnimation has a height in pixels; take the
		// parameter that animation will not give back.
		Animation running = view.getAnimation();
		if (running instanceof VisibilityAnimation && !running.hasEnded()) {
			originalHeight = ((VisibilityAnimation) running).originalHeight;
		} else {
			originalHeight = view.getLayoutParams().height;
		}

		if (show) {
			// 1 rather than 0: older platforms do not animate a view without height.
			view.getLayoutParams().height = 1;
			view.requestLayout();
		}
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		if (show) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.height = originalHeight;
			view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			params.height = 1;
			startHeight = 1;
			endHeight = view.getMeasuredHeight();
		} else {
			startHeight = view.getHeight();
			endHeight = 0;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (interpolatedTime >= 1f) {
			params.height = originalHeight;
			if (!show) {
				view.setVisibility(View.GONE);
			}
		} else {
			params.height = startHeight + (int) ((endHeight - startHeight) * interpolatedTime);
		}
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
