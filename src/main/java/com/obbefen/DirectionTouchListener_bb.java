/*
 * Joystick touch handler that, unlike DirectionTouchListener, has no separate indicator; instead
 * the pad is an ImageView whose picture changes to show the chosen direction. On touch-down it
 * takes the pad's own center and half-size as limits. Each down, move, release and cancel goes
 * through validate_and_translate, which clamps the offset, keeps the dominant axis, picks the
 * image, rotates the value for portrait in fix_direction and posts it to the current
 * DirectionDispatcher. Gesture stages are also reported to the Handler with the MSG_ codes.
 */
package com.obbefen;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class DirectionTouchListener_bb implements View.OnTouchListener{
	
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


	private float	fr_deltaX;
	private float	fr_deltaY;
	private ImageView directionPad;
	/**
	 * Replaceable through setDirectionDispatcher. Each post goes to whichever dispatcher is set at
	 * that moment.
	 */
	private DirectionDispatcher device_comm;

    private TranslateAnimation animate;

    
    private Handler mHandler;
    private boolean mIsPortrait;
    
    public DirectionTouchListener_bb(Handler h, ImageView directionPad, View v, DirectionDispatcher device_comm){
        this.directionPad = directionPad;
        fr_deltaX = 0;
        fr_deltaY = 0;
        this.device_comm = device_comm;
        this.mHandler = h;
        this.mIsPortrait = false;
    }
    
    public void setDirectionDispatcher(DirectionDispatcher newDispatcher) {
    	this.device_comm = newDispatcher;
    }
    
    public synchronized void setOrientation(boolean isPortrait) {
		mIsPortrait = isPortrait;
	}

	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()){
		case MotionEvent.ACTION_DOWN:
			mHandler.dispatchMessage(Message.obtain(mHandler, MSG_JOYSTICK_IS_BEING_USED));
			directionPad.setVisibility(View.VISIBLE);
			// The limits are the full half-size of the pad, so the offset may reach the pad's
			// edge. With a 200 px pad, a touch at x 250 is clamped to +100.
			indicator_center_x = directionPad.getWidth()/2;
			indicator_center_y = directionPad.getHeight()/2;
			translation_down_limit = directionPad.getHeight()/2; 
			translation_up_limit = translation_down_limit * -1;
			translation_right_limit = directionPad.getWidth()/2;
			translation_left_limit = translation_right_limit * -1;
			validate_and_translate(event.getX(), event.getY());
				
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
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
	
	private void validate_and_translate(float new_x, float new_y){
		float deltaX = new_x - indicator_center_x;
		float deltaY = new_y - indicator_center_y;
		
		if (deltaY > translation_down_limit) deltaY = translation_down_limit;
		else if (deltaY < translation_up_limit) deltaY = translation_up_limit;
		
		if (deltaX > translation_right_limit) deltaX = translation_right_limit;
		else if (deltaX < translation_left_limit) deltaX = translation_left_limit;
		
		// There is no dead zone here, so any nonzero dominant-axis offset becomes a direction.
		// Only an exact (0, 0), as on release, gives the stop value. When both magnitudes are
		// equal, the vertical axis is kept.
		if (Math.abs(deltaX) > Math.abs(deltaY)) deltaY = 0;
		else deltaX = 0;
		
		// set the image for the "icon" based on direction
		int dir = eval_direction(deltaX, deltaY);
		// At most one axis is nonzero, so at most one of the two switches sets a directional
		// image. The neutral image is chosen only when both nibbles are stop values. For example,
		// delta (50, -10) gives dy 0, so dir = RIGHT | V_NON = 65; the first switch sees V_NON but
		// the horizontal part is not H_NON, so only the second switch sets the right image.
		switch (dir & 0x0f)
		{
			case DIRECTION_UP:
				directionPad.setImageResource(R.drawable.circle_buttons1_up);
				break;
			case DIRECTION_DOWN:
				directionPad.setImageResource(R.drawable.circle_buttons1_dn);
				break;
			case DIRECTION_V_NON:
				if ((dir & 0xf0) == DIRECTION_H_NON)
				{
					directionPad.setImageResource(R.drawable.circle_buttons1_2);
				}
				break;
			default:
				break;
		}
		switch (dir & 0xf0)
		{
			case DIRECTION_LEFT:
				directionPad.setImageResource(R.drawable.circle_buttons1_lf);
				break;
			case DIRECTION_RIGHT:
				directionPad.setImageResource(R.drawable.circle_buttons1_rt);
				break;
			case DIRECTION_H_NON:
				if ((dir & 0x0f) == DIRECTION_V_NON)
				{
					directionPad.setImageResource(R.drawable.circle_buttons1_2);
				}
				break;
			default:
				break;
		}
		
		// Requests a redraw so the new image shows.
		directionPad.invalidate();
		
		// rotate the coordinate system here, and send it out
		dir = fix_direction(dir);
		device_comm.postDirection(dir);
	}
	
	/**
	 * In portrait, swaps axes nibble by nibble: UP becomes LEFT, DOWN becomes RIGHT, LEFT becomes
	 * DOWN, RIGHT becomes UP, and each stop value becomes the other axis's stop value. Continuing
	 * the example, 65 (RIGHT | V_NON) becomes UP | H_NON = 18. This is the same mapping
	 * DirectionTouchListener.eval_direction applies directly.
	 */
	private int fix_direction(int currentDir)
	{
		int rotatedDir = 0;
		
		if (mIsPortrait)
		{
			// in portrait, vertical input maps to horizontal movement and vice versa
			switch (currentDir & 0x0f)
			{
				case DIRECTION_V_NON:
					rotatedDir |= DIRECTION_H_NON;
					break;
					
				case DIRECTION_UP:
					rotatedDir |= DIRECTION_LEFT;
					break;
					
				case DIRECTION_DOWN:
					rotatedDir |= DIRECTION_RIGHT;
					break;
				default:
					break;
			}
			
			switch (currentDir & 0xf0)
			{
				case DIRECTION_H_NON:
					rotatedDir |= DIRECTION_V_NON;
					break;
					
				case DIRECTION_LEFT:
					rotatedDir |= DIRECTION_DOWN;
					break;
					
				case DIRECTION_RIGHT:
					rotatedDir |= DIRECTION_UP;
					break;
				default:
					break;
			}
		}
		else 
		{
			// no need to rotate the coordinate axis
			rotatedDir = currentDir;
		}
		
		return rotatedDir;
		
	}
		
	/**
	 * Always uses screen axes: positive dy (down the screen) gives DOWN and negative gives UP, and
	 * dx works the same way for RIGHT and LEFT. Rotation is left to fix_direction.
	 */
	private int eval_direction(float dx, float dy){
		int direction = 0;
		
		if (dy == 0) {
			
			direction |= DIRECTION_V_NON;
			
		}
		else if (dy > 0) { 
			direction |= DIRECTION_DOWN;
			
		}
		else {
			direction |= DIRECTION_UP;
			
		}
		
		if (dx == 0) {
			direction |= DIRECTION_H_NON;
		}
		else if (dx > 0) {
			direction |= DIRECTION_RIGHT;
		}
		else {
			direction |= DIRECTION_LEFT;
		}
		return direction;	
		
	}

}
