/*
 * Stand-in for Google Analytics v2's EasyTracker (the library is in no registry reachable here).
 * It hands out one Tracker that logs the hits instead of sending them.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker
{
	private static final EasyTracker instance = new EasyTracker();
	private static final Tracker tracker = new Tracker();

	public static EasyTracker getInstance()
	{
		return instance;
	}

	public static Tracker getTracker()
	{
		return tracker;
	}

	/**
	 * Empty here, unlike GA v2, which keeps the context.
	 */
	public void setContext(Context context)
	{
	}
}
