/*
 * Asks a remote service over HTTPS, with Basic authentication, where to reach a camera given by
 * its MAC address, and reports the answer to a Handler. The constructor prepares the SSL context
 * and the analytics tracker, and execute is then called with user name, password and MAC address.
 * doInBackground sends the view_cam command and parses the first reply line into agent address,
 * port and session key. It repeats the request while retryUntilSuccess is set. onPostExecute or
 * onCancelled then dispatches a success, failure or cancel message.
 */
package com.obbefen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.obbefen.registration.LoginOrRegistrationActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ViewRemoteCamRequestTask extends AsyncTask<String, String, BabyMonitorAuthentication> {
	private final static String CAM_IP = "Camera_IP=";
	private final static String CAM_PORT = "<br>Camera_Port=";
	private final static String SS_KEY = "SessionAutenticationKey=";
	private final static int SS_KEY_LEN = 64;// 64 characters

	private final static int VIEW_CAM_SUCCESS = 1;
	private final static int VIEW_CAM_FAILED_UNKNOWN = 2;
	private final static int VIEW_CAM_FAILED_SERVER_DOWN = 17;

	protected SSLContext ssl_context;
	private String macAddress;
	private String usrName;
	private String usrPass;
	public static final int MSG_VIEW_CAM_SUCCESS = -570425343;
	public static final int MSG_VIEW_CAM_FALIED = -570425342;
	public static final int MSG_VIEW_CAM_CANCELED = -570425334;
	public static final int MSG_VIEW_CAM_SWITCH_TO_RELAY = -570425333;
	private String camName;
	private Tracker tracker;
	private EasyTracker easyTracker;
	protected Handler mHandler;
	private int server_err_code;
	/** Automatically keep trying until getting the view_cam result */
	protected boolean retryUntilSuccess;

	public boolean isRetryUntilSuccess() {
		return retryUntilSuccess;
	}

	public void setRetryUntilSuccess(boolean retryUntilSuccess) {
		this.retryUntilSuccess = retryUntilSuccess;
	}
	/**
	 * The context feeds both the SSL context and the tracker; if prepare_SSL_context returns null,
	 * connections keep the default socket factory.
	 */
	public ViewRemoteCamRequestTask(Handler handler,Context mContext) {
		super();
		this.mHandler = handler;
		ssl_context=LoginOrRegistrationActivity.prepare_SSL_context(mContext);
		this.retryUntilSuccess = false;
		easyTracker=EasyTracker.getInstance();
	    easyTracker.setContext(mContext);
	    tracker = EasyTracker.getTracker();
	}
	@Override
	protected BabyMonitorAuthentication doInBackground(String... params) {
		BabyMonitorAuthentication authentication = null;
		// params must hold at least three values, in the order user name, password, MAC address;
		// fewer throws ArrayIndexOutOfBoundsException.
		usrName = params[0];
		usrPass = params[1];
		macAddress = params[2];
		macAddress = PublicDefine.strip_colon_from_mac(macAddress).toUpperCase();
		String http_cmd = "https://camservice.example/BMS/phoneservice?action=command&command=view_cam&email="
				+ java.net.URLEncoder.encode(this.usrName) +"&macaddress="+this.macAddress;
		Log.d("mbp","View upnp cam request");
		int ret;
		// Starts at -1 and is only ever decremented, so when retryUntilSuccess is false the first
		// failed attempt ends the loop.
		int loncal_retry_delay = -1;
		do {
			ret = -1;
			final String usr_pass = String.format("%s:%s", this.usrName,this.usrPass);
			try {
				URL url = new URL(http_cmd);
				HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
				if(ssl_context!=null)
					conn.setSSLSocketFactory(ssl_context.getSocketFactory());
				// The header is "Basic " plus the Base64 of "user:pass" encoded as UTF-8, with no
				// line breaks.
				final String auth_header="Basic "+Base64.encodeToString(usr_pass.getBytes("UTF-8"),Base64.NO_WRAP);
				conn.addRequestProperty("Authorization", auth_header);
				// A timeout on connect after 15 s or read after 10 s leaves ret at -1, which
				// counts as a failed attempt.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(10000);
				int respondeCode = conn.getResponseCode();
				if (respondeCode == HttpURLConnection.HTTP_OK) {
					DataInputStream is = new DataInputStream(new BufferedInputStream(conn.getInputStream(),4096));
					// ret is marked success as soon as HTTP 200 arrives, before parsing, so a 200
					// reply that does not parse ends the loop with a null result.
					ret = VIEW_CAM_SUCCESS;
					// Only the first line of the body is read and parsed.
					String response_str = is.readLine();
					// The response carries the session key, so only its size is logged
					Log.d("mbp", "View upnp cam res: " + (response_str != null ? response_str.length() + " chars" : "null"));
					if (response_str != null) {
						// Example: the line
						// "Camera_IP=X<br>Camera_Port=Y<br>SessionAutenticationKey=" followed by
						// 64 characters gives agent X, port Y and those 64 characters as the key.
						if (response_str.startsWith(CAM_IP)) {
							String cam_info_str = response_str.substring(CAM_IP.length());
							String info_token = cam_info_str.substring(0, cam_info_str.indexOf("<br>"));
							int idx = cam_info_str.indexOf(CAM_PORT);
							String ip_port_str = cam_info_str.substring(idx + CAM_PORT.length());
							idx = ip_port_str.indexOf("<br>");
							String port_str = ip_port_str.substring(0, idx);
							String camera_agent_ip = info_token;
							int ss_key_idx = ip_port_str.indexOf(SS_KEY);
							// The session key is taken as exactly SS_KEY_LEN characters after its
							// marker; a reply without the marker, a separator or a whole key gives
							// no session.
							String session_key = ip_port_str.substring(ss_key_idx + SS_KEY.length(), ss_key_idx +SS_KEY.length() + SS_KEY_LEN);
							if (ss_key_idx >= 0)
								authentication = new BabyMonitorHTTPAuthentication(camera_agent_ip, port_str, session_key);
						}
					}
				} else {
					// The last non-200 code is kept for the failure message and is not reset
					// between attempts.
					this.server_err_code = respondeCode;
				}
				conn.disconnect();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (MalformedURLException mue) {
				mue.printStackTrace();
				ret = VIEW_CAM_FAILED_SERVER_DOWN;
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
			} catch (SocketException se) {
				se.printStackTrace();
				ret = VIEW_CAM_FAILED_SERVER_DOWN;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				ret = VIEW_CAM_FAILED_SERVER_DOWN;
			}
			// Cancellation or success stops the loop; otherwise, while retryUntilSuccess is true,
			// the request repeats at once with no delay.
			if(!isCancelled() && ret!=VIEW_CAM_SUCCESS){
				Log.d("mbp","some error :" + server_err_code + " in viewReq retry?: "+(this.retryUntilSuccess || loncal_retry_delay>=0));
				if(this.retryUntilSuccess== false) {
					if(loncal_retry_delay<0)
						break;
					else {
						loncal_retry_delay--;
					}
				}
			}
			else
				break;
		} while (true);
		return authentication;
	}

	@Override
	protected void onPostExecute(BabyMonitorAuthentication result) {
		Message m;
		// dispatchMessage calls the handler's handleMessage on the current thread, here the UI
		// thread, rather than posting to its queue.
		if (result != null) {
			m = Message.obtain(mHandler, MSG_VIEW_CAM_SUCCESS, result);
		} else {
			this.tracker.sendEvent("View Remote Camera", "View Remote Cam Request Failed", "UPNP Cam Info Access Failed", null);
			// The failure message carries server_err_code in both arg1 and arg2; it is 0 if no
			// non-200 response was ever received.
			m=Message.obtain(mHandler, MSG_VIEW_CAM_FALIED, this.server_err_code,this.server_err_code);
		}
		mHandler.dispatchMessage(m);
	}

	@Override
	protected void onCancelled() {
		Log.d("mbp", "viewReq get cancelled");
		// AsyncTask calls this instead of onPostExecute once the task is cancelled, so the handler
		// gets either a cancel message or a result message.
		mHandler.dispatchMessage(Message.obtain(mHandler, MSG_VIEW_CAM_CANCELED));
	}
}
