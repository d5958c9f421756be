/*
 * Keeps each camera's HTTP user and password in one properties file in a folder the caller
 * supplies. Every call loads the whole file first. Writes and erases then rewrite the whole file,
 * so entries for other cameras survive any change. A null folder or any I/O failure surfaces as
 * StorageException.
 */
package com.obbefen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** The HTTP passwords that the user gave for cameras, by MAC, in a file of the app's folder. */
public class CameraPassword
{
	private static final String PASSWORD_FILE = "camera_passwords";

	/** The saved password of the camera, or null. */
	public static String getPasswordforCam(File dir, String mac) throws StorageException
	{
		// Only the password is returned; the user saved alongside it is not read here.
		return load(dir).getProperty(key(mac) + ".pass");
	}

	public static void overWriteCamPassword(File dir, String mac, String usr, String pwd) throws StorageException
	{
		Properties p = load(dir);
		p.setProperty(key(mac) + ".usr", usr);
		p.setProperty(key(mac) + ".pass", pwd);
		save(dir, p);
	}

	public static void erasePasswordforCam(File dir, String mac) throws StorageException
	{
		Properties p = load(dir);
		p.remove(key(mac) + ".usr");
		p.remove(key(mac) + ".pass");
		save(dir, p);
	}

	private static String key(String mac)
	{
		// Keys ignore colons and case: "aa:bb:cc" and "AABBCC" share the entries AABBCC.usr and
		// AABBCC.pass.
		return PublicDefine.strip_colon_from_mac(mac).toUpperCase();
	}

	private static Properties load(File dir) throws StorageException
	{
		// A null folder, for example when storage is unavailable, is reported as a
		// StorageException before any file is touched.
		if (dir == null)
		{
			throw new StorageException("Storage is not available");
		}
		Properties p = new Properties();
		File file = new File(dir, PASSWORD_FILE);
		// A missing file reads as no saved passwords.
		if (file.exists())
		{
			try
			{
				FileInputStream in = new FileInputStream(file);
				try
				{
					p.load(in);
				}
				finally
				{
					// The stream is closed in finally even when parsing fails, and the failure is
					// then rethrown as StorageException.
					in.close();
				}
			}
			catch (IOException e)
			{
				throw new StorageException(e.toString());
			}
		}
		return p;
	}

	private static void save(File dir, Properties p) throws StorageException
	{
		try
		{
			FileOutputStream out = new FileOutputStream(new File(dir, PASSWORD_FILE));
			try
			{
				p.store(out, null);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new StorageException(e.toString());
		}
	}
}
