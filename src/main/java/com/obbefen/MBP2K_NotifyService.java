/*
 * A started service that plays the beep sound resource at once and then every REPEAT_MS, through a
 * Handler whose runnable reschedules itself after each play. The loop runs until onDestroy removes
 * the pending runnable. isServiceRunning lets other code check from outside whether the service is
 * up.
 */
package com.obbefen;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

/** Repeats the alert sound until it is stopped (at the next login). */
public class MBP2K_NotifyService extends Service
{
	static final long REPEAT_MS = 5000;

	private Handler handler;
	private final Runnable beep = new Runnable()
	{
		public void run()
		{
			MediaPlayer player = MediaPlayer.create(MBP2K_NotifyService.this, R.raw.beep);
			if (player != null)
			{
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer mp)
					{
						mp.release();
					}
				});
				player.start();
			}
			// Rescheduled even when create gave no player, so one failed load does not end the
			// loop.
			handler.postDelayed(this, REPEAT_MS);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Repeated start commands find the handler already set and add no second loop.
		// START_STICKY asks the system to restart the service if its process is killed.
		if (handler == null)
		{
			handler = new Handler();
			handler.post(beep);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (handler != null)
			handler.removeCallbacks(beep);
	}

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
