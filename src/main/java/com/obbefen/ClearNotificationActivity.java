/*
 * Has no screen: on start it purges stored alerts held in the app's external files folder and
 * finishes at once.
 */
package com.obbefen;

import android.app.Activity;
import android.os.Bundle;

import com.obbefen.gcm.AlertData;

/** Started when the alert notifications are cleared: the alerts are read, so they go too. */
public class ClearNotificationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AlertData.purgeAlertsNotFromCameras(null, getExternalFilesDir(null));
		finish();
	}
}
