/*
 * Runs a login check on a background thread and reports start, result and cancel to the handler on
 * the UI thread. The worker sends the email and password as a user_login command over HTTPS and
 * maps the reply to a code. The code is 1 when the first line starts with Email=, the HTTP status
 * when it isn't 200, 699 for any other reply, and 17 when the connection fails. openPortal is
 * public and static, so it can open any command URL with the same TLS set-up.
 */
package com.obbefen.app;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obbefen.registration.LoginOrRegistrationActivity;

/**
 * Checks that the saved account can still log in. Result: 1 logged in, 17 server unreachable
 * (the session is kept), otherwise the server's error code.
 */
public class CheckUserLoginTask extends AsyncTask<String, Void, Integer>
{
	public static final int USER_LOGIN_SUCCESS = 1;
	public static final int USER_LOGIN_FAILED_SERVER_UNREACHABLE = 17;

	private IAsyncTaskCommonHandler mHandler;

	public CheckUserLoginTask(IAsyncTaskCommonHandler handler)
	{
		mHandler = handler;
	}

	@Override
	protected void onPreExecute()
	{
		mHandler.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params)
	{
		// params must hold the email, then the password; fewer throws.
		String usrName = params[0];
		String usrPwd = params[1];
		// Both values are URL-encoded with the platform's default charset. pass_len is the length
		// before encoding, e.g. 8 for an eight-character password.
		String http_cmd = "https://bms.example/BMS/phoneservice?action=command&command=user_login&email="
				+ URLEncoder.encode(usrName) + "&pass=" + URLEncoder.encode(usrPwd)
				+ "&device=android&app_type=iHome&pass_len=" + usrPwd.length();
		try
		{
			HttpsURLConnection conn = openPortal(AppController.getInstance(), http_cmd);
			// Any other status is passed to the handler as it is, e.g. 401 arrives as 401.
			int respondeCode = conn.getResponseCode();
			if (respondeCode != 200)
			{
				return respondeCode;
			}
			DataInputStream inputStream = new DataInputStream(new BufferedInputStream(conn.getInputStream(), 4096));
			// Only the first line is read.
			String response = inputStream.readLine();
			return (response != null && response.startsWith("Email=")) ? USER_LOGIN_SUCCESS : 699;
		}
		catch (IOException e)
		{
			Log.d("mbp", "Check login: " + e);
			// Any I/O failure, timeouts included, maps to 17.
			return USER_LOGIN_FAILED_SERVER_UNREACHABLE;
		}
	}

	/** Opens a command to the account server, trusting its certificate from the app's key store. */
	public static HttpsURLConnection openPortal(Context c, String http_cmd) throws IOException
	{
		SSLContext ssl_context = LoginOrRegistrationActivity.prepare_SSL_context(c);
		HttpsURLConnection conn = (HttpsURLConnection) new URL(http_cmd).openConnection();
		// With no context from prepare_SSL_context, the connection keeps the platform's default
		// trust.
		if (ssl_context != null)
			conn.setSSLSocketFactory(ssl_context.getSocketFactory());
		// Both limits bound the wait, so an unreachable server ends the task with 17 instead of
		// hanging.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return conn;
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		mHandler.onPostExecute(result);
	}

	@Override
	protected void onCancelled()
	{
		mHandler.onCancelled();
	}
}
