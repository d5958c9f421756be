/*
 * Lists the stored alerts whose camera MAC matches the one passed in the launching intent, and
 * titles the screen with that camera's name.
 */
package com.obbefen;

import java.util.ArrayList;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.obbefen.gcm.AlertData;

/** The unread alerts of one camera, newest last. */
public class VoxActivity extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vox_main);
		String mac = getIntent().getStringExtra("string_DeviceMac");
		ArrayList<VoxMessage> alerts = new ArrayList<VoxMessage>();
		// The whole alert file is read, then filtered here. The match ignores case, and a missing
		// extra leaves the list empty because equalsIgnoreCase(null) is false.
		for (VoxMessage msg : AlertData.getAllAlert(getExternalFilesDir(null)))
		{
			if (msg.getTrigger_mac().equalsIgnoreCase(mac))
				alerts.add(msg);
		}
		// The title uses the name of the first match; with no alerts the layout's title stays.
		if (!alerts.isEmpty())
			setTitle(getString(R.string.VoxActivity_vox_1) + alerts.get(0).getTrigger_name());
		setListAdapter(new ArrayAdapter<VoxMessage>(this, R.layout.vox_list_item, R.id.VoxItem, alerts));
	}
}
