/*
 * Downloads a URL over HttpURLConnection and returns its body as one string, with the line breaks
 * removed. Both methods return null when the status is not 200 or the body is empty.
 * downloadAsStringWithoutEx sends a Basic Authorization header and turns every exception into a
 * null result. downloadAsString sends no credentials and lets IOException reach the caller.
 */
package com.obbefen.firmware.upgrade;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JWebClient {

	public static String downloadAsStringWithoutEx(String strURL) {
		String cur_line;
		String result = "";
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			// user:password is Base64-encoded with NO_WRAP so the header value stays on a single
			// line.
			String userpass = "USERNAME_PLACEHOLDER" + ":" + "PASSWORD_PLACEHOLDER";
			String basicAuth = "Basic "
					+ Base64.encodeToString(userpass.getBytes("UTF-8"),
							Base64.NO_WRAP);

			urlConnection.addRequestProperty("Authorization", basicAuth);
			urlConnection.connect();
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is));
				cur_line = reader.readLine();
				while (cur_line != null) {
					// readLine drops the line terminators, so body lines "a" and "b" give "ab".
					result += cur_line;
					cur_line = reader.readLine();
				}
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		// A failure, a non-200 status and an empty body all leave result empty and end here as
		// null.
		if (result.equalsIgnoreCase("")) {
			return null;
		}
		return result;
	}

	public static String downloadAsString(String strURL) throws IOException {
		String cur_line;
		String result = "";

		URL url = new URL(strURL);
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		urlConnection.connect();

		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream is = urlConnection.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is));
			cur_line = reader.readLine();
			while (cur_line != null) {
				result += cur_line;
				cur_line = reader.readLine();
			}
			reader.close();
		}

		if (result.equalsIgnoreCase("")) {
			return null;
		}
		return result;
	}

}
