/*
 * Sends blocking HTTP GETs with Basic authentication and returns only the first line of a 200
 * reply. The entry points differ in timeouts and error handling. The two
 * sendRequest_block_for_response methods log failures and return null. The camera queries parse a
 * "command: value" reply and throw a SocketException when the camera can't be reached. Every call
 * blocks on the network, so none may run on the UI thread.
 */
package com.obbefen.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import android.util.Base64;
import android.util.Log;

/**
 * Blocking HTTP requests: commands to a camera, and commands that the server passes on to a
 * camera. Each returns the first line of the reply, or null.
 */
public class HTTPRequestSendRecv
{
	private static final int CAMERA_TIMEOUT = 5000;

	/** Sends a camera command over HTTP with Basic authentication. */
	public static String sendRequest_block_for_response(String http_addr, String usr, String pwd)
	{
		try
		{
			// 5 s to connect and 5 s to read.
			return sendRequest(http_addr, usr, pwd, CAMERA_TIMEOUT, CAMERA_TIMEOUT);
		}
		catch (IOException e)
		{
			Log.d("mbp", "Request " + http_addr + " failed: " + e);
			return null;
		}
	}

	/**
	 * Sends a command through the server over HTTPS. An optional fourth argument is the read
	 * timeout in milliseconds.
	 */
	public static String sendRequest_block_for_response_1(String... args)
	{
		// A read timeout of 10 s by default; a fourth argument that isn't a number throws
		// NumberFormatException.
		int read_timeout = (args.length > 3) ? Integer.parseInt(args[3]) : 10000;
		try
		{
			// args are address, user and password, in that order; connecting may take 15 s, longer
			// than for a camera.
			return sendRequest(args[0], args[1], args[2], 15000, read_timeout);
		}
		catch (IOException e)
		{
			Log.d("mbp", "Request " + args[0] + " failed: " + e);
			return null;
		}
	}

	/** The camera's MAC address from get_mac_address, upper case without colons, or null. */
	public static String getMacAddress(String http_addr)
	{
		// Uses the fixed user and password written here, not the caller's. For example, the reply
		// get_mac_address: 00:1a:2b:3c:4d:5e gives 001A2B3C4D5E.
		String value = valueOf("get_mac_address", sendRequest_block_for_response(http_addr, "camera", "000000"));
		return (value == null) ? null : value.replace(":", "").toUpperCase();
	}

	public static String getModel(String ip, String port, String usr, String pwd) throws SocketException
	{
		return queryCamera(ip, port, "get_model", usr, pwd);
	}

	public static String getFirmwareVersion(String ip, String port, String usr, String pwd) throws SocketException
	{
		return queryCamera(ip, port, "get_version", usr, pwd);
	}

	public static String getCodecsSupport(String ip, String port, String usr, String pwd) throws SocketException
	{
		return queryCamera(ip, port, "get_codecs_support", usr, pwd);
	}

	/**
	 * Sends one command to the camera and returns the value after "command: ". A refused password
	 * or another reply gives null; a camera that can't be reached throws.
	 */
	private static String queryCamera(String ip, String port, String command, String usr, String pwd) throws SocketException
	{
		String http_addr = "http://" + ip + ":" + port + "/?action=command&command=" + command;
		try
		{
			// A non-200 status gives a null reply, so valueOf returns null and nothing is thrown.
			return valueOf(command, sendRequest(http_addr, usr, pwd, CAMERA_TIMEOUT, CAMERA_TIMEOUT));
		}
		catch (SocketException e)
		{
			// Socket errors, including the timeout that sendRequest turns into one, pass through
			// unchanged.
			throw e;
		}
		catch (IOException e)
		{
			// Other I/O errors, e.g. a malformed URL or an unknown host, are wrapped so callers
			// catch one type; the cause is kept.
			SocketException se = new SocketException(e.toString());
			se.initCause(e);
			throw se;
		}
	}

	private static String valueOf(String command, String response)
	{
		// For get_model, the reply get_model: X1 gives X1; a reply without that exact prefix and
		// space gives null.
		if (response != null && response.startsWith(command + ": "))
		{
			return response.substring(command.length() + 2).trim();
		}
		return null;
	}

	private static String sendRequest(String http_addr, String usr, String pwd, int connect_timeout, int read_timeout) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(http_addr).openConnection();
		String usr_pass = usr + ":" + pwd;
		// NO_WRAP keeps the encoded credentials on one line; a line break would end the header.
		conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));
		conn.setConnectTimeout(connect_timeout);
		conn.setReadTimeout(read_timeout);
		try
		{
			// getResponseCode sends the request and blocks until the status line arrives or a
			// timeout fires.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				Log.d("mbp", "Request " + http_addr + " answered " + conn.getResponseCode());
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			try
			{
				// An empty body gives null.
				return reader.readLine();
			}
			finally
			{
				reader.close();
			}
		}
		catch (SocketTimeoutException e)
		{
			// Turned into a SocketException so queryCamera passes it on unwrapped; the message
			// names the address.
			throw new SocketException("Timed out: " + http_addr);
		}
		finally
		{
			// Runs on every path, after the reader is closed.
			conn.disconnect();
		}
	}
}
