/*
 * Feeds the camera grid from a fixed array of channels, counting and indexing only the slots that
 * hold a profile. Each item view is built fresh and then handed to the activity, which wires up
 * the view and settings buttons and the alert display.
 */
package com.obbefen;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The cameras of the camera list, one grid item each, wired to the list's view, settings and alert
 * handling.
 */
public class CamChannelListAdapter extends BaseAdapter
{
	private DashBoardActivity mActivity;
	private CamChannel[] mChannels;

	public CamChannelListAdapter(DashBoardActivity activity, CamChannel[] channels)
	{
		mActivity = activity;
		// A null array is treated as empty, so counting and lookup need no null check on the
		// array.
		mChannels = (channels == null) ? new CamChannel[0] : channels;
	}

	/** The channels that hold a camera. */
	public int getValidChannelCount()
	{
		int count = 0;
		for (CamChannel ch : mChannels)
		{
			if (ch != null && ch.getCamProfile() != null)
			{
				count++;
			}
		}
		return count;
	}

	public int getCount()
	{
		return getValidChannelCount();
	}

	public Object getItem(int position)
	{
		return validChannel(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		boolean landscape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// A new item is inflated on every call and convertView is never reused, so the layout
		// always matches the current orientation.
		View itemView = mActivity.getLayoutInflater().inflate(
				landscape ? R.layout.bb_is_camera_channel_list_item_landscape : R.layout.bb_is_camera_channel_list_item_portrait,
				parent, false);
		CamChannel channel = validChannel(position);
		((TextView) itemView.findViewById(R.id.textCamName)).setText(channel.getCamProfile().getName());
		mActivity.setupViewButton(channel, itemView);
		mActivity.setupSettingButton(channel, itemView);
		mActivity.updateAlertForChannel(channel, itemView);
		return itemView;
	}

	private CamChannel validChannel(int position)
	{
		for (CamChannel ch : mChannels)
		{
			// Positions count only filled slots: with slots [A, null, B], position 1 gives B.
			// Because && short-circuits, position is decremented only for filled slots.
			if (ch != null && ch.getCamProfile() != null && position-- == 0)
			{
				return ch;
			}
		}
		return null;
	}
}
