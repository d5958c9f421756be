package com.obbefen;

import android.app.Activity;
import android.os.Bundle;

/** Started when an alert notification is cleared (the alerts issue fills this in). */
public class ClearNotificationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		finish();
	}
}
