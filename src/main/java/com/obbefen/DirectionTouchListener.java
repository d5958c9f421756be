/*
 * Turns touches on a joystick pad into movement of an indicator view and into direction values for
 * a DirectionDispatcher. On touch-down it records the indicator's center and how far the indicator
 * may travel inside the pad. Each down, move, release and cancel runs validate_and_translate,
 * which clamps the offset, applies a dead zone, keeps only the dominant axis, converts it with
 * eval_direction and posts it. Down, move, release and cancel are also reported synchronously to
 * the Handler with a MSG_ code. Releasing or cancelling returns the indicator to the center, which
 * posts the stop value for both axes.
 */
package com.obbefen;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class DirectionTouchListener implements View.OnTouchListener{
	
	/**
	 * Vertical values use the low nibble and horizontal values the high nibble, so one of each can
	 * be ORed into a single int, as eval_direction does.
	 */
	public static final int DIRECTION_INVALID = -1;
	public static final int DIRECTION_UP = 2;
	public static final int DIRECTION_DOWN = 4;
	public static final int DIRECTION_V_NON = 1;
	public static final int DIRECTION_LEFT = 32;
	public static final int DIRECTION_RIGHT = 64;
	public static final int DIRECTION_H_NON = 16;
	
	public static final int MSG_JOYSTICK_IS_BEING_USED = 17;
	public static final int MSG_JOYSTICK_IS_NOT_BEING_USED = 18;
	public static final int MSG_JOYSTICK_IS_BEING_MOVED = 19;
	
	private float	indicator_center_x;
	private float	indicator_center_y;
	private float	translation_down_limit;
	private float	translation_up_limit;
	private float	translation_right_limit;
	private float	translation_left_limit;


	/**
	 * Offset the indicator was last animated to. The next animation starts from here, so the
	 * motion stays continuous.
	 */
	private float	fr_deltaX;
	private float	fr_deltaY;
	private View directionPad;
	private DirectionDispatcher device_comm;

    private TranslateAnimation animate;

    private View directionIndicator;
    
    private Handler mHandler;
    private boolean mIsPortrait;
    
    public DirectionTouchListener(Handler h, View directionPad, View v, DirectionDispatcher device_comm){
        this.directionPad = directionPad;
        this.directionIndicator = v;
        fr_deltaX = 0;
        fr_deltaY = 0;
        this.device_comm = device_comm;
        this.mHandler = h;
        this.mIsPortrait = false;
    }
    
    /**
     * Changes how eval_direction maps screen axes, taking effect on the next touch event.
     */
    public synchronized void setOrientation(boolean isPortrait) {
		mIsPortrait = isPortrait;
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			directionIndicator.clearAnimation();
			mHandler.dispatchMessage(Message.obtain(mHandler, MSG_JOYSTICK_IS_BEING_USED));
			directionPad.setVisibility(View.VISIBLE);
			directionIndicator.setVisibility(View.VISIBLE);
			// Center and travel limits are captured only on touch-down, so later layout changes
			// are not seen until the next press. For example, a 200 px wide pad and a 60 px wide
			// indicator give a right limit of 100 - 30 = 70 and a left limit of -70.
			indicator_center_x = directionIndicator.getLeft() + directionIndicator.getWidth()/2;
			indicator_center_y = directionIndicator.getTop() + directionIndicator.getHeight()/2;
			translation_down_limit = (directionPad.getHeight()/2) - 
					(directionIndicator.getHeight()/2) ; 
			translation_up_limit = translation_down_limit * -1;
			translation_right_limit = (directionPad.getWidth()/2) - 
					(directionIndicator.getWidth()/2) ;
			translation_left_limit = translation_right_limit * -1;
			validate_and_translate(event.getX(), event.getY());
				
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Releasing, or a cancelled gesture, snaps the indicator to the center, which posts both
			// NON values and stops movement.
			validate_and_translate(indicator_center_x, indicator_center_y);
			fr_deltaX = fr_deltaY = 0;
			mHandler.dispatchMessage(Message.obtain(mHandler, MSG_JOYSTICK_IS_NOT_BEING_USED));
			break;
		
		case MotionEvent.ACTION_MOVE:
			validate_and_translate(event.getX(), event.getY());
			mHandler.dispatchMessage(Message.obtain(mHandler, MSG_JOYSTICK_IS_BEING_MOVED));
			break;
		
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Example with a 60x60 indicator: an offset of (20, -45) zeroes dx in the dead zone (20 < 30)
	 * and keeps dy at -45. The larger axis then wins, giving (0, -45). When both magnitudes are
	 * equal, the vertical axis is kept.
	 */
	private void validate_and_translate(float new_x, float new_y){
		float deltaX = new_x - indicator_center_x;
		float deltaY = new_y - indicator_center_y;
		
		if (deltaY > translation_down_limit) deltaY = translation_down_limit;
		else if (deltaY < translation_up_limit) deltaY = translation_up_limit;
		
		if (deltaX > translation_right_limit) deltaX = translation_right_limit;
		else if (deltaX < translation_left_limit) deltaX = translation_left_limit;
		
		if (Math.abs(deltaY) < (directionIndicator.getHeight()/2))deltaY = 0;
		if (Math.abs(deltaX) < (directionIndicator.getWidth()/2))deltaX = 0;
		if (Math.abs(deltaX) > Math.abs(deltaY)) deltaY = 0;
		else deltaX = 0;
		device_comm.postDirection(eval_direction(deltaX, deltaY));
		animate = new TranslateAnimation(fr_deltaX, deltaX, fr_deltaY, deltaY);
		fr_deltaX = deltaX;
		fr_deltaY = deltaY;
		
	    // A 10 ms animation with fill-after makes the indicator jump to the new offset and stay
	    // there.
	    animate.setDuration(10);
        animate.setFillEnabled(true);
        animate.setFillAfter(true);
        directionIndicator.startAnimation(animate);
	}
		
	/**
	 * Returns exactly one vertical and one horizontal bit. In landscape the screen axes are used
	 * directly, so dy < 0 gives UP and dx > 0 gives RIGHT. In portrait they are swapped: dy > 0
	 * gives RIGHT, dy < 0 gives LEFT, dx > 0 gives UP and dx < 0 gives DOWN. For example, in
	 * landscape dx 0 and dy -45 give UP | H_NON = 2 | 16 = 18.
	 */
	private int eval_direction(float dx, float dy){
		int direction = 0;
		
		if (dy == 0) {
			if (mIsPortrait) {
				direction |= DIRECTION_H_NON;
			}
			else {
				direction |= DIRECTION_V_NON;
			}
		}
		else if (dy > 0) { 
			if (mIsPortrait) {
				direction |= DIRECTION_RIGHT;
			}
			else {
				direction |= DIRECTION_DOWN;
			}
		}
		else {
			if (mIsPortrait) {
				direction |= DIRECTION_LEFT;
			}
			else {
				direction |= DIRECTION_UP;
			}
		}
		
		if (dx == 0) {
			if (mIsPortrait) {
				direction |= DIRECTION_V_NON;
			}
			else {
				direction |= DIRECTION_H_NON;
			}
		}
		else if (dx > 0) {
			if (mIsPortrait) {
				direction |= DIRECTION_UP;
			}
			else {
				direction |= DIRECTION_RIGHT;
			}
		}
		else {
			if (mIsPortrait) {
				direction |= DIRECTION_DOWN;
			}
			else {
				direction |= DIRECTION_LEFT;
			}
		}
		return direction;	
		
	}

}
