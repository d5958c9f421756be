/*
 * Static helpers for reading integers from byte arrays in both byte orders, and for locating the
 * recordings folder under the public Pictures directory and the files in it.
 */
package com.obbefen;

import java.io.File;
import java.io.FilenameFilter;

import android.os.Environment;

/** Byte order helpers and the folder where snapshots and recordings are kept. */
public class Util
{
	private static final String RECORD_DIR = "BabyMonitor";

	public static int byteArrayToInt_MSB(byte[] b, int offset)
	{
		// Big-endian: the byte at offset is the highest. & 0xFF keeps negative bytes from
		// sign-extending, so 00 00 01 02 gives 258.
		return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
	}

	public static long byteArrayToLong_LSB(byte[] b, int offset)
	{
		long value = 0;
		// Little-endian: walking from offset+7 down leaves the byte at offset lowest, so 02 01
		// followed by six zeros gives 258.
		for (int i = 7; i >= 0; i--)
		{
			value = (value << 8) | (b[offset + i] & 0xFF);
		}
		return value;
	}

	public static File getRecordDir()
	{
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), RECORD_DIR);
		// Creates the folder on every lookup; this does nothing when it already exists.
		dir.mkdirs();
		return dir;
	}

	/** The recorded videos (.avi) and snapshots (.jpg); never null. */
	public static File[] getRecordFiles()
	{
		File[] files = getRecordDir().listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(".avi") || name.endsWith(".jpg");
			}
		});
		return (files == null) ? new File[0] : files;
	}

	/** A video's thumbnail is kept in the hidden .thumbnails folder beside it. */
	public static String getVideoThumbnailFileName(String name)
	{
		// .jpg is appended to the full name, so a.avi maps to .thumbnails/a.avi.jpg.
		return new File(new File(getRecordDir(), ".thumbnails"), name + ".jpg").getAbsolutePath();
	}

	/** A snapshot is its own thumbnail. */
	public static String getPhotoThumbnailFileName(String name)
	{
		return new File(getRecordDir(), name).getAbsolutePath();
	}
}
