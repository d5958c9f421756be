/*
 * Keeps the unread alerts as one serialized ArrayList in a file named alerts in the given folder.
 * Every operation reads the whole list, changes it and writes it back. The methods synchronize on
 * the class, so one thread's read, change and write can't lose another thread's addition. A
 * missing or unreadable file reads as an empty list, and the next save replaces it.
 */
package com.obbefen.gcm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import android.util.Log;

import com.obbefen.CamProfile;
import com.obbefen.VoxMessage;

/** The unread camera alerts, kept in a file of the app's files directory. */
public class AlertData
{
	private static final String ALERT_FILE = "alerts";

	/** The types of the camera's unread alerts, or'ed together (0 when none). */
	public static synchronized int getAlertForCamera(String mac, File dir)
	{
		// For example, one sound alert and one low-temperature alert give 1 | 4 = 5.
		int types = 0;
		for (VoxMessage msg : getAllAlert(dir))
		{
			if (msg.getTrigger_mac().equalsIgnoreCase(mac))
			{
				types |= msg.getVoxType();
			}
		}
		return types;
	}

	public static synchronized void addNewAlert(VoxMessage msg, File dir)
	{
		ArrayList<VoxMessage> alerts = getAllAlert(dir);
		// Appended, so the file keeps arrival order, oldest first.
		alerts.add(msg);
		save(alerts, dir);
	}

	@SuppressWarnings("unchecked")
	public static synchronized ArrayList<VoxMessage> getAllAlert(File dir)
	{
		File file = new File(dir, ALERT_FILE);
		if (file.exists())
		{
			try
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
				try
				{
					return (ArrayList<VoxMessage>) in.readObject();
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException | ClassNotFoundException e)
			{
				Log.d("mbp", "Alerts could not be read: " + e);
			}
		}
		// A new list on every call, so callers may change it without touching the file.
		return new ArrayList<VoxMessage>();
	}

	/** Drops the alerts of cameras that are not in the list; a null list drops them all. */
	public static synchronized void purgeAlertsNotFromCameras(CamProfile[] cameras, File dir)
	{
		ArrayList<VoxMessage> alerts = getAllAlert(dir);
		for (Iterator<VoxMessage> iter = alerts.iterator(); iter.hasNext();)
		{
			VoxMessage msg = iter.next();
			boolean keep = false;
			for (int i = 0; cameras != null && i < cameras.length; i++)
			{
				// An alert is kept when any camera's MAC matches it, ignoring case.
				keep |= cameras[i].get_MAC().equalsIgnoreCase(msg.getTrigger_mac());
			}
			if (!keep)
			{
				iter.remove();
			}
		}
		// Written back even when nothing was removed.
		save(alerts, dir);
	}

	private static void save(ArrayList<VoxMessage> alerts, File dir)
	{
		try
		{
			// Replaces the whole file with the given list.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, ALERT_FILE)));
			out.writeObject(alerts);
			out.close();
		}
		catch (IOException e)
		{
			Log.d("mbp", "Alerts could not be saved: " + e);
		}
	}
}
