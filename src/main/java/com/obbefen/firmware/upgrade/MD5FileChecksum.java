/*
 * Reads the file in 8 KB blocks into an MD5 digest and formats the 16 result bytes as 32 hex
 * digits.
 */
package com.obbefen.firmware.upgrade;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.util.Log;

/** The MD5 of a file as lower-case hex; empty when the file can't be read. */
public class MD5FileChecksum
{
	public static String fileToMD5(String path)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0)
				{
					md.update(buf, 0, n);
				}
			}
			finally
			{
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest())
			{
				// %02x keeps leading zeros and treats a byte as unsigned, e.g. 0x0a becomes 0a and
				// -1 becomes ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			Log.d("mbp", "MD5 of " + path + " failed: " + e);
			return "";
		}
	}
}
