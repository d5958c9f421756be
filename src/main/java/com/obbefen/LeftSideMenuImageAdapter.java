/*
 * Supplies a seven-entry menu of image buttons to an AdapterView, one ImageView per position. Two
 * per-instance arrays hold the normal and disabled drawable for each position. The setters swap
 * icons in those arrays, and isShownEnabled decides which array getView draws from. The setters
 * don't call notifyDataSetChanged, so callers must refresh the view to see a change.
 */
package com.obbefen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class LeftSideMenuImageAdapter extends BaseAdapter {
    private Context mContext;
    private boolean melodyMuted;
    private boolean enableSpeaker;
    private boolean enablePtt;
    /**
     * Icon pairs where index 0 means on or enabled and index 1 means off or disabled;
     * setMelodyMuted picks 1 when muted.
     */
    private static Integer[] melody_icons = {R.drawable.bb_melody_icon, R.drawable.bb_melody_off_icon}; 
    private static Integer[] melody_icons_d = {R.drawable.bb_melody_icon, R.drawable.bb_melody_off_icon};
    private static Integer[] speak_icons = {R.drawable.bb_spk_icon, R.drawable.bb_spk_icon_d};
    private static Integer[] ptt_icons = {R.drawable.bb_ptt_icon, R.drawable.bb_ptt_icon_d};
    
    public static final int pos_highquality = 0;
    public static final int pos_menu = 1;
    public static final int pos_vox_settings = 2;
	public static final int pos_melody = 3;
	public static final int pos_mic = 4;
	public static final int pos_cam_spk = 5;
	public static final int pos_snapshot = 6;

	/**
	 * Indexed by the pos_ constants; its length, 7, is what getCount reports.
	 */
	private Integer[] mThumbIds = {
		R.drawable.hq_icon,
		R.drawable.bb_setting_icon,
		R.drawable.bb_alarm_settings, // vox setting
		R.drawable.bb_melody_icon,
		R.drawable.bb_ptt_icon,  
		R.drawable.bb_spk_icon,  
		R.drawable.bb_snap_icon
    };
	
	private Integer[] mThumbIds_disabled = {
		R.drawable.hq_icon_d,
		R.drawable.bb_setting_icon,
		R.drawable.bb_alarm_settings, // vox setting
		R.drawable.bb_melody_icon,
		R.drawable.bb_ptt_icon,  
		R.drawable.bb_spk_icon,
		R.drawable.bb_snap_icon,
		R.drawable.bb_snap_icon //place holder
    };

	
    public LeftSideMenuImageAdapter(Context c) {
        mContext = c;
        melodyMuted = true;
        enablePtt = true;
        // scale is final and must be set here, because getView needs it to turn dp into pixels.
        scale = mContext.getResources().getDisplayMetrics().density;
        // Sets the starting icons for muted melody and speaker off; the microphone keeps its
        // initializer icon, which matches enablePtt being true.
        setMelodyMuted(true);
        setEnableSpeaker(false);
    }

    public boolean isEnableSpeaker() {
		return enableSpeaker;
	}

	public void setEnableSpeaker(boolean enableSpeaker) {
		this.enableSpeaker = enableSpeaker;
		if(enableSpeaker) {
			mThumbIds[pos_cam_spk] = speak_icons[0];
			// Both arrays get the same icon, so the speaker entry looks alike whichever array
			// getView uses.
			mThumbIds_disabled[pos_cam_spk] = speak_icons[0];
		}
		else {
			mThumbIds[pos_cam_spk] = speak_icons[1];
			mThumbIds_disabled[pos_cam_spk] = speak_icons[1];
		}
	}


	public void setEnablePtt(boolean enablePtt) {
		this.enablePtt = enablePtt;
		if(enablePtt) {
			mThumbIds[pos_mic] = ptt_icons[0];
			mThumbIds_disabled[pos_mic] = ptt_icons[0];
		}
		else {
			mThumbIds[pos_mic] = ptt_icons[1];
			mThumbIds_disabled[pos_mic] = ptt_icons[1];
		}
	}


	public boolean isMelodyMuted() {
		return melodyMuted;
	}

	public void setMelodyMuted(boolean melodyMuted) {
		this.melodyMuted = melodyMuted;
		int idx = melodyMuted?1:0;
		mThumbIds[pos_melody] = melody_icons[idx];
		mThumbIds_disabled[pos_melody] = melody_icons_d[idx];
	}
	
	/**
	 * Only mThumbIds changes, because position 0 always counts as shown-enabled and getView draws
	 * it from this array.
	 */
	public void setHQenable(boolean isHQenabled) {
		if(isHQenabled) 
			mThumbIds[0] = R.drawable.hq_icon;
		else
			mThumbIds[0] = R.drawable.hq_icon_d;
	}


	public int getCount() {
        return mThumbIds.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public boolean areAllItemsEnabled() {
        return false;
    }
   
    /**
     * Only the speaker and microphone positions can appear disabled.
     */
    public boolean isShownEnabled(int position) {
    	boolean enabled = true;
    	switch(position) {
    	case pos_cam_spk:
    		enabled = enableSpeaker;
    		break;
    	case pos_mic:
    		enabled = enablePtt;
    		break;
    	}
    	return enabled;
    }

    /**
     * Every position stays clickable; the disabled look only swaps the image and drops the touch
     * listener.
     */
    public boolean isEnabled(int position) {
        return true;
    }
    
    final float scale; 
	
    // create a new ImageView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        int padding_dp = 1;
        // Rounds to the nearest pixel: density 1.5 gives 1.5 + 0.5 = 2 px, and density 0.75 gives
        // 1 px.
        int	padding_px = (int) (padding_dp * scale + 0.5f);
        
        if (convertView == null) {  // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setPadding(padding_px, padding_px, padding_px, padding_px);
        } else {
            imageView = (ImageView) convertView;
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setPadding(padding_px, padding_px, padding_px, padding_px);
        }

        imageView.setImageResource(mThumbIds[position]);
        imageView.setOnTouchListener(new ButtonTouchListener(mContext.getResources().getDrawable(mThumbIds[position]),
        													 mContext.getResources().getDrawable(mThumbIds_disabled[position])));
        // A shown-disabled entry gets its disabled image, and the touch listener set above is
        // removed.
        if(isShownEnabled(position) == false) {
        	imageView.setImageResource(mThumbIds_disabled[position]);
        	imageView.setOnTouchListener(null);
        }
        return imageView;
    }    
    
}
