/*
 * Fetches one camera's remote port list from the web service on a background thread and reports
 * the outcome to a Handler. doInBackground sends an HTTPS GET with Basic authentication and parses
 * the first reply line into RemotePort objects. It records the result in server_err_code and
 * repeats the request while retryUntilSuccess is set. onPostExecute turns the list or that code
 * into one message, and onCancelled sends a cancel message instead. Call setRetryUntilSuccess
 * before execute, because the loop reads the flag after each failure.
 */
package com.obbefen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.obbefen.registration.LoginOrRegistrationActivity;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/*
 * Queries the server for the remote port list of a device
 */
public class GetRemoteCamPortTask extends AsyncTask<String, String, List<RemotePort>> {

	/**
	 * Gets every outcome; dispatchMessage runs its handling at once on the calling thread.
	 */
	private Handler mHandler;
	private SSLContext ssl_context;
	
	private String macAddress;
	private static final String BR_TAG = "<br>";
	private static final String TOTAL_PORTS = "total_ports=";
	public static final int MSG_GET_PORT_TASK_CANCELED = (int)0xde00000c;
	public static final int MSG_GET_PORT_TASK_SUCCESS = (int)0xde000003;
	public static final int MSG_GET_PORT_TASK_FALIED_SERVER_UNREACHABLE = (int)0xde000006;
	public static final int MSG_GET_PORT_TASK_FALIED_REPONSE_ERR = (int)0xde000004;
	
	//server err code defines
	private static final int GET_PORT_SUCCESS = 1;
	public static final int GET_PORT_FAILED_UNKNOWN_RESPONSE = 2;
	public static final int GET_PORT_FAILED_SERVER_DOWN = 0x11;
	public static final int GET_PORT_FAILED_SERVER_CODE = 0x12;
	
	/**
	 * Written by doInBackground and read by onPostExecute; it becomes GET_PORT_SUCCESS only when a
	 * 200 reply arrives.
	 */
	private int server_err_code;
	private String server_err_str;
	
	/**
	 * When true, failed attempts repeat with no limit until one succeeds or the task is cancelled.
	 */
	private boolean retryUntilSuccess;
	
	/**
	 * Cleared after each failed attempt, so a failure hands back an empty list.
	 */
	ArrayList<RemotePort> results;
	
	public GetRemoteCamPortTask(Handler mHandler, Context context) {
		super();
		this.mHandler = mHandler;
		ssl_context = LoginOrRegistrationActivity.prepare_SSL_context(context);
		results = new ArrayList<RemotePort>();
		server_err_str = null;
		retryUntilSuccess = false;
	}
	
	public boolean isRetryUntilSuccess() {
		return retryUntilSuccess;
	}

	public void setRetryUntilSuccess(boolean retryUntilSuccess) {
		this.retryUntilSuccess = retryUntilSuccess;
	}

    @Override
	protected ArrayList<RemotePort> doInBackground(String... params) {
    	// Starts below zero, so when retryUntilSuccess is false the first failure ends the loop.
    	int max_retry = -1;
    	macAddress = params[0];    	
        macAddress = PublicDefine.strip_colon_from_mac(macAddress).toUpperCase();        
     
        // init get port 
        String usrName = params[1];
        String usrPass = params[2];
    	
        String http_cmd = "https://camservice.example/BMS/phoneservice?action=command&command=get_port_info&macaddress="+macAddress;

        do{
	        String response = null;
	        String usr_pass = String.format("%s:%s", usrName, usrPass);	        
	        try {
	        	HttpsURLConnection conn = (HttpsURLConnection) new URL(http_cmd).openConnection();
	        	if(ssl_context != null)
					conn.setSSLSocketFactory(ssl_context.getSocketFactory());
				// NO_WRAP keeps line breaks out of the Base64 "user:pass" header value.
				conn.addRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));
				conn.setConnectTimeout(15000);
				// Hitting either timeout throws SocketTimeoutException, which is reported as
				// GET_PORT_FAILED_SERVER_DOWN.
				conn.setReadTimeout(10000);
				int respondeCode = conn.getResponseCode();
				if (respondeCode == 200) {
					DataInputStream mDataInput = new DataInputStream(new BufferedInputStream(conn.getInputStream(), 4096));
					server_err_code = GET_PORT_SUCCESS;
					// Only the first line is read, so every port entry must arrive on it,
					// separated by <br>.
					response = mDataInput.readLine();
					Log.d("mbp", "getport:" + response);
					if(response != null && response.startsWith(TOTAL_PORTS)) {
						// read number of ports
						int total_port, end_idx;
						String total_prt_str;
						end_idx = response.indexOf(BR_TAG);
						// Example: for "total_ports=2<br>..." the prefix is 12 characters and <br>
						// starts at 13, so the count is substring(12, 13) = "2"; with no <br> the
						// index is -1, and the outer catch handles the exception.
						total_prt_str = response.substring(TOTAL_PORTS.length(), end_idx);
						total_port = Integer.parseInt(total_prt_str);
						response = response.substring(end_idx+BR_TAG.length());
												
						// read port info
						for(int i = 0; i < total_port; i++) {
							String p_enc,port_name;
							end_idx = response.indexOf(BR_TAG);
							if(end_idx < 0) {//the last probably doesn't come with <br>
								p_enc = response;
							}
							else {
								p_enc = response.substring(0, end_idx);
							}
							// An entry with no '=' makes substring(0, -1) throw, and the outer
							// catch reports GET_PORT_FAILED_UNKNOWN_RESPONSE.
							port_name = p_enc.substring(0, p_enc.indexOf("="));
							String port_num_str = p_enc.substring(p_enc.indexOf("=")+1);
							try{
								RemotePort new_port = new RemotePort(port_name, Integer.parseInt(port_num_str));
								// The list position comes from the port name, not from the order
								// the entries arrive in (a later name may come first).
								results.add(Math.min(RemotePort.getIndex(port_name), results.size()), new_port);
							} catch (UndefinedPortException e) {
								e.printStackTrace();
							} catch (NumberFormatException e) {
								//sth is wrong with the response
								Log.d("mbp", "get NumberFormatException .. sth is wrong with the response ");
								server_err_code = GET_PORT_FAILED_UNKNOWN_RESPONSE;
								server_err_str = p_enc;
								// Stops parsing; since the code is no longer GET_PORT_SUCCESS, the
								// list is cleared and the attempt counts as failed.
								break;
							}
							response = response.substring(end_idx+BR_TAG.length());
						}
					}					
				}
				else {
					//server side error
					server_err_code = GET_PORT_FAILED_SERVER_CODE;
					server_err_str = "Server Error Code " + respondeCode;
				}
				conn.disconnect();
	        } catch(NumberFormatException | IndexOutOfBoundsException e) {
	        	e.printStackTrace();
	        	server_err_code = GET_PORT_FAILED_UNKNOWN_RESPONSE;
	        	server_err_str = response;
	        } catch (MalformedURLException e) {
				e.printStackTrace();
				server_err_code = GET_PORT_FAILED_SERVER_DOWN;
			} catch(SocketTimeoutException e) {
				Log.d("mbp", "SocketTimeoutException:  " + e.getLocalizedMessage());
				e.printStackTrace();
				server_err_code = GET_PORT_FAILED_SERVER_DOWN;
			} catch(SocketException e) {
				e.printStackTrace();
				server_err_code = GET_PORT_FAILED_SERVER_DOWN;
			} catch (IOException e) {
				e.printStackTrace();
				server_err_code = GET_PORT_FAILED_SERVER_DOWN;
			}
	        // A reply not starting with total_ports= leaves the code at GET_PORT_SUCCESS and the
	        // list empty, so the loop also stops here.
	        if (isCancelled() || server_err_code == GET_PORT_SUCCESS) {
	        	break;
	        }
	
	        results.clear();
	        Log.d("mbp", "Some error in getPort -- retry?" + (retryUntilSuccess || max_retry>=0));
	        if (!retryUntilSuccess) {
	        	if(max_retry < 0) 
	        		break;
	        	else
	        		max_retry--;
	        }
        } while(true);
        
        return results;
	}

	@Override
	protected void onCancelled() {
		Log.d("mbp", "GetPort get cancelled");
		mHandler.dispatchMessage(Message.obtain(mHandler, MSG_GET_PORT_TASK_CANCELED));
	}
	
	@Override
	protected void onPostExecute(List<RemotePort> result) {
		Message m;
		// An empty list goes to the error branches; GET_PORT_FAILED_SERVER_CODE and an empty
		// success both land in the last branch as a response error, and each error message puts
		// the code in both arg1 and arg2.
		if(result != null && result.size() > 0) {
			m = Message.obtain(mHandler, MSG_GET_PORT_TASK_SUCCESS, result);
		}
		else {
			//error handling here
			if(server_err_code == GET_PORT_FAILED_UNKNOWN_RESPONSE) {
				//server response error
				m = Message.obtain(mHandler, MSG_GET_PORT_TASK_FALIED_REPONSE_ERR, 
								   server_err_code, server_err_code, server_err_str);
			}
			else if(server_err_code == GET_PORT_FAILED_SERVER_DOWN) {
				//server not reachable error
				m = Message.obtain(mHandler, MSG_GET_PORT_TASK_FALIED_SERVER_UNREACHABLE,
						           server_err_code, server_err_code);
			}
			else {
				//server return non 200 response code
				m = Message.obtain(mHandler, MSG_GET_PORT_TASK_FALIED_REPONSE_ERR, 
			 							server_err_code, server_err_code, server_err_str);
			}
		}
		mHandler.dispatchMessage(m);
	}
}
