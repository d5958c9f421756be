/*
 * Swaps an ImageView's drawable to the pressed one when a touch starts, and back to the normal one
 * when the touch ends or is cancelled.
 */
package com.obbefen;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/** Shows the pressed drawable while an image button is touched; the click still goes through. */
public class ButtonTouchListener implements View.OnTouchListener
{
	private Drawable normal;
	private Drawable pressed;

	public ButtonTouchListener(Drawable normal, Drawable pressed)
	{
		this.normal = normal;
		this.pressed = pressed;
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			((ImageView) v).setImageDrawable(pressed);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			((ImageView) v).setImageDrawable(normal);
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs; the casts above require the listener to be set only on ImageViews.
		return false;
	}
}
