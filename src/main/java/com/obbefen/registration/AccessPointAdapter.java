/*
 * Feeds a list view with one row per scanned network, followed by one extra row. Both kinds of row
 * use the same layout, with the text and the signal icon switched. The extra row has a null item
 * at the position equal to the list size, which click handlers can test for.
 */
package com.obbefen.registration;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbefen.NameAndSecurity;
import com.obbefen.R;

/** The home networks found by the scan, and a last row to add another one. */
public class AccessPointAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<NameAndSecurity> mAccessPoints;

	public AccessPointAdapter(Context context, ArrayList<NameAndSecurity> accessPoints)
	{
		mContext = context;
		mAccessPoints = accessPoints;
	}

	public int getCount()
	{
		// One more than the number of networks, so an empty list still shows the add row.
		return mAccessPoints.size() + 1;
	}

	public Object getItem(int position)
	{
		// null marks the add row.
		return (position < mAccessPoints.size()) ? mAccessPoints.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are reused because both kinds share the layout; each branch sets both the
		// text and the icon, so nothing carries over from the row's last use.
		View row = (convertView != null) ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.bb_access_point_list_item_w_rssid, parent, false);
		TextView name = (TextView) row.findViewById(R.id.AccessPointItem);
		ImageView signal = (ImageView) row.findViewById(R.id.wifi_status_icon);
		if (position < mAccessPoints.size())
		{
			NameAndSecurity ns = mAccessPoints.get(position);
			name.setText(ns.toString());
			signal.setVisibility(View.VISIBLE);
		}
		else
		{
			name.setText(R.string.add_wi_fi_network);
			// INVISIBLE rather than GONE keeps the text lined up with the other rows.
			signal.setVisibility(View.INVISIBLE);
		}
		return row;
	}
}
