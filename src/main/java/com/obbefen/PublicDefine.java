/*
 * Static helpers: the camera set-up host and port, read from system properties with built-in
 * defaults; MAC text conversion both ways; and lookup of a server error's text by its code.
 */
package com.obbefen;

import android.content.Context;

/** Helpers shared by the app: MAC address forms and the server's error texts. */
public class PublicDefine
{
	/** The address and HTTP port of a camera in set-up mode, on its own access point (a setting). */
	public static String CAM_AP_HOST = System.getProperty("cam.ap.host", "192.168.2.1");
	public static String CAM_AP_PORT = System.getProperty("cam.ap.port", "80");

	/** "00:11:22:AA:BB:CC" -> "001122AABBCC" */
	public static String strip_colon_from_mac(String mac)
	{
		return (mac == null) ? null : mac.replace(":", "");
	}

	/** "001122AABBCC" -> "00:11:22:AA:BB:CC" */
	public static String add_colon_to_mac(String mac)
	{
		StringBuilder sb = new StringBuilder();
		// Splits into two-character groups. The mac must not be null, and an odd length leaves a
		// last group of one character, e.g. "ABC" gives "AB:C".
		for (int i = 0; i < mac.length(); i += 2)
		{
			if (i > 0)
			{
				sb.append(':');
			}
			sb.append(mac, i, Math.min(i + 2, mac.length()));
		}
		return sb.toString();
	}

	/** The text of the server's error code, from the strings bms_http_err_<code>. */
	public static String get_error_description(Context context, int code)
	{
		int id = context.getResources().getIdentifier("bms_http_err_" + code, "string", context.getPackageName());
		// getIdentifier returns 0 when no string of that name exists, so an unknown code falls
		// back to the generic text with the code filled in.
		if (id == 0)
		{
			return context.getString(R.string.bms_http_err_unknown, code);
		}
		return context.getString(id);
	}
}
