/*
 * Stand-in for Google Analytics v2's Tracker: it writes each hit to the log instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker
{
	public void sendView(String screen)
	{
		Log.d("analytics", "view " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value)
	{
		Log.d("analytics", "event " + category + " / " + action + " / " + label + (value == null ? "" : " / " + value));
	}
}
