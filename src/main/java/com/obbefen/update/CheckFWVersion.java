/*
 * Decides whether a firmware patch exists for a device and notifies a Handler with the device's
 * address. doInBackground asks the device for its current version over HTTP, reads the latest
 * version for that major line from a text file on the patch server, and, if they differ, asks the
 * device for its default version. It then builds a patch file name and checks whether that file
 * exists on the server. The result is one of two sentinel strings or null, and onPostExecute sends
 * PATCH_AVAILABLE only for the found case. device_ip carries the address from the background step
 * to onPostExecute.
 */
package com.obbefen.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class CheckFWVersion extends AsyncTask<String, String, String> {
	private static final String MY_DEBUG_TAG = "mbp";

	// "patch0613_0613.tar.gz -- <patch><old FW><new FW>.tar.gz
	private static final String found_patch = "FOUND_PATCH";
	/**
	 * doInBackground returns found_patch or no_patch, or null when the outcome is unknown, and
	 * onPostExecute compares against these values.
	 */
	private static final String no_patch = "NO_PATCH";

	/**
	 * Message.what for the patch notification. The message's obj is the device IP string.
	 */
	public static final int PATCH_AVAILABLE = -570425339;

	private static final String FW_PATCH_URL = "http://fw-patches.example/BMS/cam_patch/";

	// for authentication
	private static final String user = "YOUR_USERNAME";
	private static final String pass = "YOUR_PASSWORD";
	
	private Context mContext;
	private Handler mHandler;
	/**
	 * Set only when a patch is found, and read by onPostExecute on the UI thread after
	 * doInBackground returns.
	 */
	private String device_ip;
	
	public CheckFWVersion(Context context, Handler handler) {
		mContext = context;		
		mHandler = handler;
	}
	
	/**
	 * Queries the device's own HTTP command endpoint and returns the text after the reply prefix.
	 * It returns null on a timeout, an I/O error, a non-text/plain reply or an unexpected first
	 * line.
	 */
	private String checkDefaultVersion(String device_ip, String device_port, String user,
			String pass) {
		
		String usr_pass = String.format("%s:%s", user, pass);
		String http_cmd = "http://" + device_ip +":"+ device_port + "/?action=command&command=get_default_version";
		String defaultVersion = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(http_cmd);
			conn = (HttpURLConnection) url.openConnection();
			conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			DataInputStream inputStream = new DataInputStream(
					new BufferedInputStream(conn.getInputStream(),
							4096));

			String contentType = conn.getContentType();
			// Only a text/plain reply is parsed, and only its first line is read.
			if (contentType != null && contentType.equalsIgnoreCase("text/plain") ) {
				
				String response = inputStream.readLine();
				if (response != null && response.startsWith("get_default_version")) {
					
					// The two characters after the prefix are skipped, so a line such as
					// "get_default_version: 12.300" yields "12.300".
					defaultVersion = response.substring(("get_default_version").length() + 2);
				}
								
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			defaultVersion = null;
		} catch (IOException e) {
			e.printStackTrace();
			defaultVersion = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return defaultVersion;
	}
	
	/**
	 * Same request and parsing as checkDefaultVersion, but for the get_version command. A reply
	 * like "get_version: 12.345" returns "12.345".
	 */
	private String checkVersion(String device_ip, String device_port, String user, String pass) {
		
		String usr_pass = String.format("%s:%s", user, pass);
		String http_cmd = "http://" + device_ip +":"+ device_port + "/?action=command&command=get_version";
		String defaultVersion = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(http_cmd);
			conn = (HttpURLConnection) url.openConnection();
			conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			DataInputStream inputStream = new DataInputStream(
					new BufferedInputStream(conn.getInputStream(),
							4096));

			String contentType = conn.getContentType();
			if (contentType != null && contentType.equalsIgnoreCase("text/plain") ) {
				
				String response = inputStream.readLine();
				if (response != null && response.startsWith("get_version")) {
					
					defaultVersion = response.substring(("get_version").length() + 2);
				}
								
			}
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			defaultVersion = null;
		} catch (IOException e) {
			e.printStackTrace();
			defaultVersion = null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return defaultVersion;		
	}
	
	
	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(String result) {
		// A null result covers unreachable hosts, unparsable replies and cancellation, and the
		// user is not notified.
		if (result == null) {
			Log.d(MY_DEBUG_TAG, "some error while checking version .. skip silencely");
			
		} else { 
			
			if (result.equals(no_patch)) {
				Log.d(MY_DEBUG_TAG, "There is no patch for this FW ");
				
			} else if (result.equals(found_patch)) {
				Log.d(MY_DEBUG_TAG, "Found patch for this FW -- send message ");
				
				if (device_ip != null) {					
					// This is sent synchronously through dispatchMessage. The constructor's
					// handler must be non-null for this branch.
					mHandler.dispatchMessage(Message.obtain(mHandler, PATCH_AVAILABLE, device_ip));
					
				} else {
					Log.d(MY_DEBUG_TAG, "device ip is NULL.. skip this for now");
				}
				
			}
		} 
	}	
	
	@Override
	protected String doInBackground(String... params) {

		
		// Cleared at the start of each run so that an address from an earlier run is never
		// reported.
		device_ip = null;
		String result = null;

		// Note: should only checking the FW patch if the FW version differ from
		// selected version on the server
		
		String version = checkVersion(params[1], params[2],
				params[3], params[4]);

		// params[1] through params[4] are the device IP, port, user and password. A null version
		// ends the run with a null result.
		if (version == null) {
			// what to do here .. let try again later
		} else {
			// Assumes at least three characters. For "12.345", the major part is "12", character 2
			// is skipped, the minor part is "345", and the file read is "version12.txt".
			String major_version = version.substring(0, 2);
			String minor_version = version.substring(3);
			String versionfile = "version" + major_version + ".txt";
			
			String fw_url = FW_PATCH_URL + versionfile;
			
			String usr_pass = String.format("%s:%s", user, pass);
			HttpURLConnection conn;
			String major_dot_minor;
			try {
				URL url = new URL(fw_url);
				conn = (HttpURLConnection) url.openConnection();
				conn.addRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString(usr_pass.getBytes("UTF-8"),
								Base64.NO_WRAP));
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				DataInputStream inputStream = new DataInputStream(
						new BufferedInputStream(conn.getInputStream(), 4096));

				// Only the first line of the server file is used, expected in the form
				// major.minor, such as "12.400".
				major_dot_minor = inputStream.readLine();
				inputStream.close();
				if (major_dot_minor == null) {
					// should try again later..
					return result;
				}
			} catch (Exception e) {
				Log.e(MY_DEBUG_TAG, e.toString());
				return result;
			}

			// Without a dot the run ends with a null result.
			int dot_index = major_dot_minor.indexOf(".");

			if (dot_index == -1) {
				// something went wrong
			} else {
				String minor_ = major_dot_minor.substring(dot_index + 1);

				// A matching minor part means the device is current, and the result stays null.
				if (minor_version.equalsIgnoreCase(minor_)) {
					Log.d(MY_DEBUG_TAG,
							"Fw update already latest --No need to do");

				} else {

					// The device's default version supplies the "old" half of the patch name.
					String defaultVer = checkDefaultVersion(params[1],
							params[2], params[3], params[4]);
					
					if (defaultVer != null) {
						
						String defaultMinor = defaultVer.substring(3);
						// For example, major "12", default "12.300" and server minor "400" give
						// "patch12300_12400.tar.gz".
						String patch_file = "patch" + major_version + defaultMinor + "_" + major_version + minor_ + ".tar.gz";
						
						Log.d(MY_DEBUG_TAG, "patch File is:" + patch_file);												
						fw_url = FW_PATCH_URL + patch_file;
						
						URL url1;
						try {
							url1 = new URL(fw_url);
							conn = (HttpURLConnection) url1.openConnection();
							conn.addRequestProperty("Authorization", "Basic "
									+ Base64.encodeToString(usr_pass.getBytes("UTF-8"),
											Base64.NO_WRAP));
							conn.setConnectTimeout(5000);
							conn.setReadTimeout(5000);

						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
														
						// Opening the input stream works as an existence probe. HttpURLConnection
						// raises FileNotFoundException for a 404-type response, so a stream that
						// opens means the patch exists.
						try {
							DataInputStream patchStream = new DataInputStream(
									new BufferedInputStream(conn.getInputStream(), 4096));
							patchStream.close();
							
							device_ip = params[1];
							result = found_patch;									
							
						} catch (IOException e) {
							// A missing file becomes no_patch, while any other I/O error leaves
							// the result null.
							if (e instanceof FileNotFoundException) {
								Log.d(MY_DEBUG_TAG, " patch file not available .. no need to do anything");
								result = no_patch;
							} else {
								e.printStackTrace();
							}
							
						}
														

					}
				
				}

			}
			
			// A cancelled run discards whatever was found and returns null.
			if (isCancelled()) {
				result = null;
			}

		}
		
		return result;
	}

}
