/*
 * Static, process-wide settings for the web API: a server address that callers may replace, a
 * logging flag that stays false with no setter here, and a read timeout that can be changed.
 */
package com.calrizo.meapi;

/** Settings of the web API: the server's address, logging and the read timeout. */
public class PublicDefines
{
	public static String SERVER_URL = "https://bms.vendor.example/api/v1";

	private static boolean enableLog = false;
	private static int httpTimeout = 30000;

	public static boolean isEnableLog()
	{
		return enableLog;
	}

	public static int getHttpTimeout()
	{
		return httpTimeout;
	}

	public static void setHttpTimeout(int timeout)
	{
		httpTimeout = timeout;
	}
}
