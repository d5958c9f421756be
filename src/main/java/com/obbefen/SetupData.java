/*
 * Holds the session's access mode, SSID, channel array and profile array, and writes or reads them
 * as one Java-serialized file in a given directory. A caller either builds it with the four values
 * and saves, or creates it empty, restores, and then reads the getters. Restore replaces the
 * fields in place.
 */
package com.obbefen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import android.util.Log;

/**
 * The saved camera list of the session: access mode, channels and camera profiles, kept as one
 * serialized file in the app's files directory.
 */
public class SetupData
{
	private static final String SESSION_FILE = "session_data";

	private int access_mode;
	private String ssid;
	private CamChannel[] channels;
	private CamProfile[] profiles;

	public SetupData()
	{
	}

	public SetupData(int access_mode, String ssid, CamChannel[] channels, CamProfile[] profiles)
	{
		this.access_mode = access_mode;
		this.ssid = ssid;
		this.channels = channels;
		this.profiles = profiles;
	}

	public int get_AccessMode()
	{
		return access_mode;
	}

	public CamChannel[] get_Channels()
	{
		return channels;
	}

	public CamProfile[] get_CamProfiles()
	{
		return profiles;
	}

	public boolean save_session_data(File dir)
	{
		if (dir == null)
		{
			return false;
		}
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, SESSION_FILE)));
			// The fields are written in this fixed order, and restore_session_data reads them back
			// in the same order, so both must change together.
			out.writeInt(access_mode);
			out.writeObject(ssid);
			out.writeObject(channels);
			out.writeObject(profiles);
			out.close();
			return true;
		}
		catch (IOException e)
		{
			Log.d("mbp", "save session data failed: " + e);
			return false;
		}
	}

	public boolean restore_session_data(File dir) throws StorageException
	{
		// An unusable directory is an exception while a missing file is just false, so callers can
		// tell no storage apart from no saved data.
		if (dir == null || !dir.isDirectory())
		{
			throw new StorageException("Storage is not available");
		}
		File file = new File(dir, SESSION_FILE);
		if (!file.exists())
		{
			return false;
		}
		try
		{
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try
			{
				access_mode = in.readInt();
				ssid = (String) in.readObject();
				channels = (CamChannel[]) in.readObject();
				profiles = (CamProfile[]) in.readObject();
			}
			finally
			{
				in.close();
			}
			// A file read without error still counts as failed when either array came back null.
			return channels != null && profiles != null;
		}
		catch (IOException | ClassNotFoundException e)
		{
			Log.d("mbp", "restore session data failed: " + e);
			return false;
		}
	}

	public void clear_session_data(File dir)
	{
		if (dir != null)
		{
			new File(dir, SESSION_FILE).delete();
		}
	}

	/** True when the saved list was written after the given time. */
	public boolean hasUpdate(File dir, long lastTimeRead)
	{
		// File.lastModified gives 0 for a missing file, so with no saved list this is false for
		// any non-negative time.
		return dir != null && new File(dir, SESSION_FILE).lastModified() > lastTimeRead;
	}
}
