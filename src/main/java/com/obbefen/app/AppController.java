/*
 * The Application object, stored in a static field when it is created so other code can reach
 * settings, the firmware folder and log sending without a Context. Flags are booleans in the
 * MBP_SETTINGS preferences and read as false when unset. The log is the device log, dumped once
 * and placed in the text of a send intent offered through a chooser.
 */
package com.obbefen.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

/** The application: app-wide flags, the firmware cache and sending the app's log. */
public class AppController extends Application
{
	private static AppController instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	/**
	 * Null until onCreate has run.
	 */
	public static AppController getInstance()
	{
		return instance;
	}

	public boolean getBoolean(String key)
	{
		return getSharedPreferences("MBP_SETTINGS", 0).getBoolean(key, false);
	}

	public void setBoolean(String key, boolean value)
	{
		// commit writes synchronously, so the value is stored by the time this returns.
		getSharedPreferences("MBP_SETTINGS", 0).edit().putBoolean(key, value).commit();
	}

	/** Where downloaded camera firmware is kept; the folder exists. */
	public File getFirmwareCacheDir()
	{
		File dir = new File(getCacheDir(), "firmware");
		// Created on every call, so the folder is there again after the system clears the cache.
		dir.mkdirs();
		return dir;
	}

	public void sendAppLogByEmail(Activity activity)
	{
		sendAppLog(activity, true, "SendLog");
	}

	/** Opens the mail app with the subject and, when asked, the app's log as the text. */
	public void sendAppLog(Activity activity, boolean withLog, String subject)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (withLog)
		{
			intent.putExtra(Intent.EXTRA_TEXT, readLog());
		}
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	private String readLog()
	{
		StringBuilder log = new StringBuilder();
		try
		{
			// -d dumps the current log and exits, so the read loop ends; -v time puts each line's
			// time in front of it.
			Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null)
			{
				log.append(line).append('\n');
			}
			reader.close();
		}
		catch (IOException e)
		{
			// On failure the text holds whatever was read before, possibly nothing.
			Log.d("mbp", "No log: " + e);
		}
		return log.toString();
	}
}
