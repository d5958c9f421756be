package com.obbefen;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Plays the recurring alert sound (the alerts issue fills this in). */
public class MBP2K_NotifyService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public static boolean isServiceRunning(Context c)
	{
		ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (MBP2K_NotifyService.class.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
}
