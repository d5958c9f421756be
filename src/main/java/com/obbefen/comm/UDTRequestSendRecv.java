/*
 * Sends a text command to a camera and returns the first line of its reply. It does this either
 * directly over a UDT stream socket or through an HTTPS phone-service call that asks the server to
 * forward the command. Static helpers take every parameter in a varargs string array. The instance
 * methods instead read the address, local port, relay token, MAC, channel and credentials from the
 * authentication object given to the constructor. Each UDT exchange opens a new socket, sends one
 * request, reads reply lines and closes the socket in a finally block, so caught socket errors
 * come back as null. The instance methods share the udtSock and _inputStream fields.
 */
package com.obbefen.comm;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.barchart.udt.ExceptionUDT;
import com.barchart.udt.SocketUDT;
import com.barchart.udt.TypeUDT;
import com.obbefen.BabyMonitorAuthentication;
import com.obbefen.BabyMonitorUdtAuthentication;
import com.obbefen.PublicDefine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class UDTRequestSendRecv extends AsyncTask <String, Integer, String>
{
	protected InetSocketAddress		device_addr;
	protected DataInputStream		_inputStream;
	protected SocketUDT				udtSock;
	protected int localPort;

	protected BabyMonitorAuthentication bm ;

	
	/**
	 * Leaves device_addr null, so doInBackground and sendCommand return null without opening a
	 * socket.
	 */
	public UDTRequestSendRecv()
	{
		;
	}
	
	/**
	 * The local port is kept so that sendCommand can bind to it on every call.
	 */
	public UDTRequestSendRecv(String device_ip, int device_port, BabyMonitorUdtAuthentication bm)
	{
		device_addr = new InetSocketAddress(device_ip, device_port);
		localPort = bm.getLocalPort();
		
		this.bm = bm;
		
	}

	
	/**
	 * Expects urls[0] host, urls[1] port, urls[2] command, urls[3] local port and an optional
	 * urls[4] id token. A non-numeric port returns null, but a non-numeric urls[3] throws
	 * NumberFormatException.
	 */
	public static String sendRequest_block_for_response(String ... urls)
	{	
		final	String device_ip = urls[0];
		
		int device_port;
		try {
				device_port = Integer.parseInt(urls[1]);
		
			} catch (NumberFormatException nfe) {
				  nfe.printStackTrace();
				  return null;
			}

		
		String	request;
		String	response = null;
		
		String idtoken = "";
		// With fewer or more than five arguments the token stays empty, so a relay request ends in
		// ":::".
		if (urls.length == 5)
			idtoken = urls[4];

		int localPort = Integer.parseInt(urls[3]);
		
		// requests through the relay carry the id token
		if (device_ip.equalsIgnoreCase("relay.camhub.example") == true)
		{
			// For example, command "x" with token "t" becomes "##x:::t".
			request = "##" + urls[2] + ":::" + idtoken;
		}
		else
		{
			request = urls[2];
		}
		
		
		SocketUDT			udtSock = null;
		InetSocketAddress	device_addr;
		
		device_addr = new InetSocketAddress(device_ip, device_port);
		try
		{
			udtSock = new SocketUDT(TypeUDT.STREAM);
			
			// The 5000 ms timeout and the bind apply only for a positive port; zero or less leaves
			// the socket unbound and with its default timeout.
			if (localPort > 0) {
				udtSock.setSoTimeout(5000);
				udtSock.bind(new InetSocketAddress(localPort));
			}
			else {
				Log.d("mbp", " dont bind .. to any local port");
			}
			
			
			udtSock.connect(device_addr);
			
			// send request to server
			
			byte[]	request_bytes = request.getBytes();
			udtSock.send(request_bytes);

			// get response from server
			InputStream is = udtSock.getUDTInputStream();
			if (is == null)
			{
				response = null;
			}
			else
			{
				DataInputStream		_inputStream = new DataInputStream ( new BufferedInputStream ( is ) );

				// Only the first line of the reply is kept, up to its line terminator.
				response = _inputStream.readLine();
			}
		}
		catch (ExceptionUDT udt)
		{
			udt.printStackTrace();
			
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
		} finally {
			// Runs on every path, including after a caught exception.
			closeQuietly(udtSock);
		}
		
		return response;
	}

	/**
	 * Prints close errors instead of throwing them, so the finally blocks that call it cannot
	 * replace the result with an exception.
	 */
	private static void closeQuietly(SocketUDT udtSock)
	{
		try
		{
			if (udtSock != null)
				udtSock.close();
		}
		catch (ExceptionUDT e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects urls as MAC, channel id, command, user and password. The inner
	 * "action=command&command=" query is URL-encoded into one query value, so its '&' and '=' do
	 * not split the outer URL.
	 */
	public static String sendRequest_via_stun(String ... urls)
	{	
			String mac = urls[0];
			String channelId = urls[1];
			String command = urls[2];
			
			String http_userName = urls[3];
			String http_userPass = urls[4];
			
			command = Uri.encode ("action=" + "command" + "&command=" + command);

			// The server URL takes the MAC without colons.
			if (mac.contains(":"))
			{
				mac = PublicDefine.strip_colon_from_mac(mac);
			}
				
			String http_addr = String.format("%1$s%2$s%3$s%4$s%5$s", 
					"https://camhub.example/BMS/phoneservice?action=command&command=", "send_stun_command", "&macaddress=" + mac,
					"&channelid=" + channelId, 
					"&query=" + command);
			
			String response = HTTPRequestSendRecv.sendRequest_block_for_response_1(http_addr, http_userName, http_userPass);
		
			return response;
	}

	public static String sendAction_via_stun(String ... urls)
	{	
			String mac = urls[0];
			String channelId = urls[1];
			String command = urls[2];
			
			String http_userName = urls[3];
			String http_userPass = urls[4];
			
			// Differs from sendRequest_via_stun only in the inner query, which is "action="
			// followed by the command.
			command = Uri.encode ("action=" + command);

			if (mac.contains(":"))
			{
				mac = PublicDefine.strip_colon_from_mac(mac);
			}
				
			String http_addr = String.format("%1$s%2$s%3$s%4$s%5$s", 
					"https://camhub.example/BMS/phoneservice?action=command&command=", "send_stun_command", "&macaddress=" + mac,
					"&channelid=" + channelId, 
					"&query=" + command);
			
			String response = HTTPRequestSendRecv.sendRequest_block_for_response_1(http_addr, http_userName, http_userPass);
		
			return response;
	}

	
	public static String getFirmwareVersionViaStun(String ... urls)
	{	
			String mac = urls[0];
			String channelId = urls[1];
			String command = urls[2];
			
			String http_userName = urls[3];
			String http_userPass = urls[4];
			
			command = Uri.encode ("action=" + "command" + "&command=" + command);

			if (mac.contains(":"))
			{
				mac = PublicDefine.strip_colon_from_mac(mac);
			}
				
			String http_addr = String.format("%1$s%2$s%3$s%4$s%5$s", 
					"https://camhub.example/BMS/phoneservice?action=command&command=", "send_stun_command", "&macaddress=" + mac,
					"&channelid=" + channelId, 
					"&query=" + command);
			
			String response = HTTPRequestSendRecv.sendRequest_block_for_response_1(http_addr, http_userName, http_userPass);
		
			
			String version = null;
			// For example, a reply of "get_version: 1.2" gives "1.2"; a null reply or any other
			// prefix gives null.
			if ((response != null) && response.startsWith("get_version: "))
			{
				version = response.substring(("get_version: ").length());
			}
			return version;
	}

	/**
	 * Sends each string in urls in turn on one connection and returns only the line read after the
	 * last one. Unlike sendCommand, it does not bind to localPort.
	 */
	protected String doInBackground(String ... urls) 
	{

		String	request;
		String	result = null;
		String	response = null;

		if (device_addr == null)
		{
			Log.d("mbp", "device_addr: = null");
			return result;
		}
		
		
		try
		{
			udtSock = new SocketUDT(TypeUDT.STREAM);
			udtSock.setSoTimeout(5000);
			udtSock.connect(device_addr);

			for (int i = 0; i < urls.length; i++) {
				// send request to server

				request = urls[i];
				byte[] request_bytes = request.getBytes();
				udtSock.send(request_bytes);

				// get response from server
				InputStream is = udtSock.getUDTInputStream();
				if (is == null) {
					// Returns null here, discarding any line read for an earlier request.
					return result;
				} else {
					_inputStream = new DataInputStream(new BufferedInputStream(
							is));

					response = _inputStream.readLine();
				}
			}
			
		}
		catch (ExceptionUDT e)
		{
			e.printStackTrace();
			
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
		} finally {
			closeQuietly(udtSock);
		}
		
		return response;
	}

	
	protected void onProgressUpdate(Integer ... progress) 
	{

	}

	protected void onPostExecute(String result)
	{
		// The brackets make an empty reply distinguishable from null in the log.
		Log.d("mbp", "UDT:response: >" + result + "<");

	}
	
	/**
	 * urls[0] is the command. The method is synchronized because udtSock and _inputStream are
	 * fields that every call overwrites.
	 */
	public synchronized String sendCommand (String ... urls)
	{
		String	request;
		String	response = null;
		
		if (urls.length == 3) 
		
		{
			String visitor_name	= urls[1];
			String visitor_pass = urls[2];
		}
		
		if (bm.getIP().equalsIgnoreCase("relay.camhub.example") == true)
		{
			Log.d("mbp", "relayToken is set: " + (((BabyMonitorUdtAuthentication)bm).getRelayToken() != null));
			// The cast holds for instances built with the three-argument constructor, which only
			// accepts BabyMonitorUdtAuthentication.
			request = "##" + urls[0] + ":::" + ((BabyMonitorUdtAuthentication)bm).getRelayToken();
		}
		else
		{
			request = urls[0];
		}
		
		if (device_addr == null)
		{
			Log.d("mbp", "device_addr: = null");
		}
		else
		{
			try
			{
				udtSock = new SocketUDT(TypeUDT.STREAM);
				udtSock.setSoTimeout(5000);
				// Binds to the local port taken from the authentication object on every call.
				udtSock.bind(new InetSocketAddress(localPort));
				udtSock.connect(device_addr);
				
				// send request to server
				
				byte[]	request_bytes = request.getBytes();
				udtSock.send(request_bytes);

				// get response from server
				InputStream is = udtSock.getUDTInputStream();
				if (is == null)
				{
					response = null;
				}
				else
				{
					_inputStream = new DataInputStream ( new BufferedInputStream ( is ) );

					response = _inputStream.readLine();
				}
			}
			catch (ExceptionUDT e)
			{
				e.printStackTrace();
				
			} catch (IllegalArgumentException e) {

				e.printStackTrace();
				
			} catch (IOException e) {
				
				e.printStackTrace();
			} finally {
				closeQuietly(udtSock);
			}
		}
		
		
		return response;
	}

	/**
	 * Builds the same forwarded-command URL as sendRequest_via_stun, but takes the MAC, channel
	 * and credentials from bm. It also passes "3000" as an extra argument to the HTTP helper.
	 */
	public synchronized String sendCommandViaServer (String ... urls)
	{
		String	request = urls[0];
		
		String mac = ((BabyMonitorUdtAuthentication)bm).getDeviceMac();
		String channelId = ((BabyMonitorUdtAuthentication)bm).getChannelID();
		String command = request;
		
		String http_userName = ((BabyMonitorUdtAuthentication)bm).getUser();
		String http_userPass = ((BabyMonitorUdtAuthentication)bm).getPass();
		
		command = Uri.encode ("action=" + "command" + "&command=" + command);
		
		String http_addr = String.format("%1$s%2$s%3$s%4$s%5$s", 
				"https://camhub.example/BMS/phoneservice?action=command&command=", "send_stun_command", "&macaddress=" + mac,
				"&channelid=" + channelId, 
				"&query=" + command);
		
		String response = HTTPRequestSendRecv.sendRequest_block_for_response_1(http_addr, http_userName, http_userPass, "3000");
	
		return response;
	}

}
