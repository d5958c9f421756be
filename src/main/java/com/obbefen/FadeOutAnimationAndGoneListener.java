/*
 * Sets its view to GONE when the listened-to animation ends, so the view also stops taking layout
 * space; the start and repeat events are ignored.
 */
package com.obbefen;

import android.view.View;
import android.view.animation.Animation;

/** Hides the view for good once its fade-out animation ends. */
public class FadeOutAnimationAndGoneListener implements Animation.AnimationListener
{
	private View view;

	public FadeOutAnimationAndGoneListener(View view)
	{
		this.view = view;
	}

	public void onAnimationStart(Animation animation)
	{
	}

	public void onAnimationRepeat(Animation animation)
	{
	}

	public void onAnimationEnd(Animation animation)
	{
		view.setVisibility(View.GONE);
	}
}
