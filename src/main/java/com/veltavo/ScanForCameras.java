/*
 * Finds cameras on the local Wi-Fi subnet and reports them as ScanProfile objects, doing the
 * network work on an AsyncTask background thread. doInBackground first derives the subnet
 * broadcast address and the phone's own address from DHCP info. send_page_request then takes one
 * of two paths: for a given list of cameras it tries an HTTP MAC check, then a targeted UDP
 * broadcast, then a TCP reply fallback; otherwise it broadcasts one query-all and collects every
 * answer. Cameras found on the list path go through publishProgress to the optional Handler, and
 * the collected results end up in IScanner.updateScanResult on the UI thread. The setters must be
 * called before execute(), because onPreExecute and doInBackground read the fields they set.
 */
package com.veltavo;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import com.obbefen.R;
import com.obbefen.comm.HTTPRequestSendRecv;

class ScanForCameras extends AsyncTask<ScanProfile[], ScanProfile, ScanProfile[]> {
	/**
	 * Requests are broadcast to this UDP port. Replies arrive either on a datagram socket bound to
	 * REPLY_PORT or as a TCP connection to TCP_REPLY_PORT.
	 */
	private static final int REQUEST_PORT = 10000;
	private static final int REPLY_PORT = 10001;
	private static final int TCP_REPLY_PORT = 10002;

	/**
	 * These set the capacity of the result arrays: fifty when scanning everything and four when
	 * checking a given list.
	 */
	private static final int MAX_CAMERA_NUM = 50;
	private static final int MAX_CHANNEL_NUM = 4;
	
	public static final int SUCCESS = 1;
	public static final int REASON_AUTHORIZED_PWD_NEEDED = 2;
	public static final int REASON_NULL_CAM_PROFILE = 3;
	public static final int REASON_NULL_CONTENT_TYPE = 4;
	
	/**
	 * Every request starts with this fixed prefix. The builders append the padded own IP and, for
	 * targeted requests, the camera's MAC.
	 */
	private static final String SCAN_REQUEST = "Mot-Cam QUERY   *               ";

	private InetAddress broadcast;
	private InetAddress own_ip;
	private ProgressDialog dialog;

	/**
	 * Built at the end of send_page_request with one profile per recorded reply. It stays null
	 * when nothing was found, the socket could not be bound or the scan was cancelled.
	 */
	private ScanProfile[] reduced_scan_results;
	private Handler mHandler=null;

	private IScanner scanner;
	/**
	 * Stays true by default, in which case onPreExecute shows no progress dialog.
	 */
	private boolean silence;
	private Context mContext;
	private int status;
	private int index;
	/**
	 * When true, doInBackground queries the VOX status of every found camera once more after the
	 * scan.
	 */
	private boolean shouldGetSnapshot;
	
	public ScanForCameras(Context mContext, IScanner sc) {
		this.mContext = mContext;
		this.mHandler = null;
		this.reduced_scan_results = null;
		this.scanner = sc;
		silence = true;
		shouldGetSnapshot = false;
	}
	
	public ScanForCameras(Context mContext, Handler h, IScanner sc) {
		this.mContext = mContext;
		this.mHandler = h;
		this.reduced_scan_results = null;
		this.scanner = sc;
		silence = true;
		shouldGetSnapshot = false;
	}
	
	public void setShouldGetSnapshot(boolean b) {
		this.shouldGetSnapshot = b;
	}
	
	public void setSilence(boolean b) {
		this.silence = b;
	}
	
	/**
	 * Runs on the worker thread and uses only arg0[0]: a null array scans everything, while a
	 * non-null array checks just those cameras. If cancelled during the VOX pass it returns null,
	 * and AsyncTask then calls onCancelled instead of onPostExecute.
	 */
	@Override
	protected ScanProfile[] doInBackground(ScanProfile[]... arg0) {
		try {
			getAddresses();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Both request builders and every send rely on the broadcast and own_ip values that
		// getAddresses sets.
		send_page_request(arg0[0]);
		
		if (reduced_scan_results != null && shouldGetSnapshot) {
			for (int i = 0; i < reduced_scan_results.length; i++) {
				checkVoxStatus(reduced_scan_results[i]);
				if (isCancelled()) {
					Log.d("mbp", "Cancelled after updateVox - IPServer");
					return null;
				}
			}	
		}
		
		return reduced_scan_results;

	}
	
	/**
	 * Sends vox_get_status over HTTP with the profile's basic-auth credentials and blocks until
	 * the reply comes back. The number is read after the command name plus two separator
	 * characters: 0 disables VOX and any other number enables it. A null or differently prefixed
	 * reply leaves the profile unchanged.
	 */
	private void checkVoxStatus(ScanProfile camProfile) {
		if (camProfile != null) {
			String device_address_port = camProfile.get_inetAddress().getHostAddress()
					+ ":" + camProfile.get_port();
			String vox_request = String.format("%1$s%2$s%3$s",
					"http://", device_address_port,
					"/?action=command&command=vox_get_status");
			String res = HTTPRequestSendRecv.sendRequest_block_for_response(
					vox_request, camProfile.getBasicAuth_usr(),
					camProfile.getBasicAuth_pass());
			if (res != null && res.startsWith("vox_get_status")) {
				String str_value = res.substring("vox_get_status".length() + 2);
				int vox_status = Integer.parseInt(str_value);
				if (vox_status == 0) {
					camProfile.setVoxEnabled(false);
				} else {
					camProfile.setVoxEnabled(true);
				}
			}
		}
	}
	
	
	
	/**
	 * Runs on the UI thread before doInBackground. It shows a non-cancelable, indeterminate dialog
	 * only when silence is false.
	 */
	@Override
	protected void onPreExecute() {
		if (!silence) {
			dialog = new ProgressDialog(mContext);
			Spanned msg = Html.fromHtml("<big>"
						+ mContext.getString(R.string.lan_scan_default_msg)
						+ "</big>");
			dialog.setMessage(msg);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
		}
		
		
	}
	
	/**
	 * Runs on the UI thread once for each publishProgress call. dispatchMessage calls the
	 * Handler's handleMessage immediately rather than queuing the message.
	 */
	@Override
	protected void onProgressUpdate(ScanProfile... progress) {
		// message 3: scan profile info update
		if (mHandler != null)
			mHandler.dispatchMessage(Message.obtain(mHandler,
					3, progress[0]));
	}
	
	/**
	 * Passes the result, which may be null, together with the status and index fields to the
	 * scanner, then closes the dialog. An IllegalArgumentException from dismiss is ignored.
	 */
	@Override
	protected void onPostExecute(ScanProfile[] result) {
		Log.d("mbp", "IPServer thread finished...");
		scanner.updateScanResult(result, status, index);
			
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
	}
	
	/**
	 * Runs instead of onPostExecute after cancellation, so the scanner receives no result and only
	 * the dialog is closed.
	 */
	@Override
	protected void onCancelled() {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	
	/**
	 * Fills reduced_scan_results. Found cameras are recorded in three parallel arrays indexed by
	 * next_channel, which also serves as the final count.
	 */
	private void send_page_request(ScanProfile[] cameras) {
		InetAddress recv_ip;
		DatagramSocket socket = null;
		int retry_create_socket = 10;

		ScanProfile scanned_camera;
		InetAddress[] clientAddr = new InetAddress[1];
		InetAddress[] scan_results = null;
		String[] scan_results_mac = null;
		int[] scan_results_port = null;
		int next_channel = 0;

		reduced_scan_results = null;
		
		// Tries up to ten times to bind the reply port. On success retry_create_socket is set to
		// zero, so the decrement takes it to -1 and ends the loop; on failure it counts down from
		// 10.
		while (true) {
			try {
				socket = new DatagramSocket(REPLY_PORT);
				socket.setBroadcast(true);
				socket.setSoTimeout(1000);
				retry_create_socket = 0;
			} catch (SocketException e) {
				Log.e("mbp", "Failed to create socket for Scan request exception: " + e.getLocalizedMessage());
				socket = null;
			}
			if (isCancelled()) {
				Log.d("mbp", "Cancelled during create sock");
				if(socket!=null) socket.close();
				return;
			}
			retry_create_socket--;
			if (retry_create_socket > 0)
				continue;
			else
				break;
		}
		
		

		// Reached when all ten bind attempts failed, so reduced_scan_results stays null.
		if (socket == null) {
			return;
		}
		
		byte[] page_req;
		if (cameras != null) {
			//scan only those in cameras
			scan_results = new InetAddress[MAX_CHANNEL_NUM];
			scan_results_mac = new String[MAX_CHANNEL_NUM];
			scan_results_port = new int[MAX_CHANNEL_NUM];
			for (int i = 0; i < cameras.length; i++) {
				// A camera whose saved address lies outside the phone's subnet is not probed. The
				// else branch publishes it with inLocal false and does not add it to the results.
				if (shouldSkipScannning(cameras[i]) == false) {
					if (isCancelled()) {
						Log.d("mbp", "Cancelled during send_scan_request - IPServer");
						socket.close();
						return;
					}
					try {
						page_req = build_page_request(cameras[i].get_MAC());
					} catch (InvalidObjectException e) {
						Log.d("mbp", "INvalid mac .. skip ");
						continue;
					}

					// Ask the known address for its MAC over HTTP first
					if (cameras[i].get_inetAddress() != null) {
						String http_get_mac_address = "http://"
								+ cameras[i].get_inetAddress().getHostAddress() + ":"
								+ cameras[i].get_port()
								+ "/?action=command&command=get_mac_address";
						Log.d("mbp", "@@@ Ipserver: get mac cmd: " + http_get_mac_address);
						String response = HTTPRequestSendRecv.getMacAddress(http_get_mac_address);
						Log.d("mbp", "@@@ Ipserver: get mac res: " + response);
						// The HTTP reply is compared with the stored MAC after its colons are
						// removed. On a match the stored address and port are used as they are,
						// and the UDP probe is skipped.
						String cam_mac_address = cameras[i].get_MAC().replaceAll(":", "");
						if (response != null && response.equals(cam_mac_address)) {
							recv_ip = cameras[i].get_inetAddress();
							scan_results[next_channel] = recv_ip;
							scan_results_mac[next_channel] = cameras[i].get_MAC();
							scan_results_port[next_channel] = cameras[i].get_port();
							next_channel++;
							scanned_camera = new ScanProfile(recv_ip, cameras[i].get_port(), cameras[i].get_MAC());
							scanned_camera.setInLocal(true);
							checkVoxStatus(scanned_camera);
							publishProgress(scanned_camera);
							continue;
						}
					}

					boolean hasFoundDeviceOnUDP = false;
					int retry = 1; //If no response, turn to TCP
					// The post-decrement check lets this loop run twice: retry 1 passes and drops
					// to 0, then 0 fails and the loop ends. Each pass broadcasts the targeted
					// request and waits up to one second, with a timeout surfacing as an
					// IOException. A reply from a different camera also uses up a pass.
					while (true) {
						if (isCancelled()) {
							Log.d("mbp", "Cancelled during send_scan_request - IPServer");
							socket.close();
							return;
						}
						try {
							byte[] buf = new byte[41];
							DatagramPacket req_packet = new DatagramPacket(
									page_req, page_req.length, broadcast,
									REQUEST_PORT);
							DatagramPacket recv_packet = new DatagramPacket(
									buf, buf.length);
							socket.send(req_packet);
							socket.receive(recv_packet);
							buf = recv_packet.getData();
							// A reply is 41 bytes laid out as follows: signature at 0–6, firmware
							// version at 9–14, a space-padded decimal port at 16–23 (hence the
							// trim) and the 17-character MAC at 24–40. The MAC is uppercased
							// before it is compared with the profile's MAC.
							String signature = new String(buf, 0, 7, "UTF-8");
							if (signature.equalsIgnoreCase("Mot-Cam")) {
								String mac_ = new String(buf, 24, 17, "UTF-8")
										.toUpperCase();
								if (mac_.equals(cameras[i].get_MAC())) {
									int port_ = Integer.parseInt(new String(buf,
											16, 8, "UTF-8").trim());
									recv_ip = recv_packet.getAddress();
									String version = new String(recv_packet
											.getData(), 9, 6, "UTF-8");
									Log.d("mbp",
											"recv scan-res from: "
													+ recv_ip.toString() + " FW: "
													+ version);
									scan_results[next_channel] = recv_ip;
									scan_results_mac[next_channel] = mac_;
									scan_results_port[next_channel] = port_;
									next_channel++;
									scanned_camera = new ScanProfile(recv_ip, port_, mac_);
									scanned_camera.setInLocal(true);
									checkVoxStatus(scanned_camera);
									publishProgress(scanned_camera);
									hasFoundDeviceOnUDP = true;
									break;
								}
							}
						} catch (UnsupportedEncodingException e) {
							Log.d("mbp", " Unsupport encoding?? ");
							e.printStackTrace();
						} catch (NumberFormatException e) {
							Log.d("mbp", "Scan " + cameras[i].get_MAC() + " got invalid port");
						} catch (SocketException e) {
							Log.d("mbp", "Scan " + cameras[i].get_MAC() + " using UDP failed");
							e.printStackTrace();
						} catch (IOException e) {
							Log.d("mbp", "Scan " + cameras[i].get_MAC() + " using UDP failed");
							e.printStackTrace();
						}
						if (isCancelled()) {
							Log.d("mbp", "Cancelled during send_scan_request - IPServer");
							socket.close();
							return;
						}
						if (retry-- <= 0)
							break;
						else
							continue;
					}
					// No UDP answer: resend and wait for the reply over TCP
					if (hasFoundDeviceOnUDP == false) {
						if (isCancelled()) {
							Log.d("mbp",
									"Cancelled during send_scan_request - IPServer");
							socket.close();
							return;
						}
						retry = 0; // Try it just once
						while (true) {
							byte[] buf = new byte[41];
							DatagramPacket req_packet = new DatagramPacket(page_req, page_req.length,
									broadcast, REQUEST_PORT);
							try {
								socket.send(req_packet);
							} catch (IOException e) {
								// Never mind if we can not notify all the devices, just wait.
							}
							// Broadcasts the request again and then listens on TCP_REPLY_PORT for
							// up to two seconds. On -1 the fresh buffer is still all zeros, so the
							// signature check below fails and nothing is recorded.
							int res = receiveResponseViaTCP(buf,clientAddr);
							if (res == -1) {
								Log.d("mbp",
										"scan " + cameras[i].get_MAC()
												+ " using TCP failed");
							} else if (res != buf.length) {
								try {
									Log.d("mbp", "Receive less than 41 bytes:"
											+ new String(buf, 0, res, "UTF-8"));
								} catch (UnsupportedEncodingException e) {
								}
							}
							try {
								String signature = new String(buf, 0, 7, "UTF-8");
								if (signature.equalsIgnoreCase("Mot-Cam")) {
									String mac_ = new String(buf, 24, 17, "UTF-8").toUpperCase();
									if (mac_.equals(cameras[i].get_MAC())) {
										int port_ = Integer.parseInt(
												new String(buf, 16, 8, "UTF-8").trim());
										// On this path the camera's address comes from the
										// accepted connection, which receiveResponseViaTCP stores
										// in clientAddr[0].
										scan_results[next_channel] = clientAddr[0];
										scan_results_mac[next_channel] = mac_;
										scan_results_port[next_channel] = port_;
										Log.d("mbp",
												"recv TCP scan-res from : "
														+ clientAddr[0]
														+ " mac: " + mac_);
										next_channel++;
										scanned_camera = new ScanProfile(clientAddr[0], port_, mac_);
										scanned_camera.setInLocal(true);
										checkVoxStatus(scanned_camera);
										publishProgress(scanned_camera);
										break;
									}
								}
							} catch (UnsupportedEncodingException e) {
							} catch (NumberFormatException e) {
								Log.d("mbp", "scan " + cameras[i].get_MAC() + " got invalid port");
							}
							retry--;
							if (retry <= 0) {
								break;
							} else {
								continue;
							}
						}
					}
				} else {
					scanned_camera = new ScanProfile(cameras[i].get_inetAddress(), cameras[i].get_port(), cameras[i].get_MAC());
					scanned_camera.setInLocal(false);
					publishProgress(scanned_camera);
				}
			}

		} else {
			// Keeps up to fifty replies. Unlike the list path, this path publishes no progress and
			// does not uppercase the MAC.
			scan_results = new InetAddress[MAX_CAMERA_NUM];
			scan_results_mac = new String[MAX_CAMERA_NUM];
			scan_results_port = new int[MAX_CAMERA_NUM];
			
			//scan all
			int retry = 1;
			// retry drops from 1 to 0 after the first round, so the query is broadcast only once.
			// The inner loop then reads replies until a receive throws an IOException, normally
			// the one-second timeout once no camera has answered for that long.
			while (true) {
				try {
					byte[] buf = new byte[41];
					int len = buf.length;
					page_req = build_page_request_query_all();
					DatagramPacket req_packet = new DatagramPacket(page_req,
							page_req.length, broadcast, REQUEST_PORT);
					DatagramPacket recv_packet = new DatagramPacket(buf, len);
					socket.send(req_packet);
					boolean shouldContinue = true;
					while (shouldContinue) {
						if (isCancelled()) {
							Log.d("mbp", "Cancelled during send_scan_request - IPServer");
							socket.close();
							return;
						}
						try {

							socket.receive(recv_packet);

							buf = recv_packet.getData();
							String signature = new String(buf, 0, 7, "UTF-8");
							// Once the arrays are full, further replies are still read but
							// dropped, so the socket keeps draining until the timeout.
							if (signature.equalsIgnoreCase("Mot-Cam") && next_channel < scan_results.length) {
								String mac = new String(buf, 24, 17, "UTF-8");
								int port_ = Integer.parseInt(new String(buf, 16, 8, "UTF-8").trim());
								recv_ip = recv_packet.getAddress();
								String version = new String(recv_packet.getData(), 9, 6, "UTF-8");
								Log.d("mbp", "recv scan-res from: " + recv_ip.toString() + " FW: " + version);
									scan_results[next_channel] = recv_ip;
									scan_results_mac[next_channel] = mac;
									scan_results_port[next_channel] = port_;
									next_channel++;
								
							}
						} catch (NumberFormatException e) {
							Log.d("mbp", "recv scan-res with invalid port");
						} catch (SocketException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							shouldContinue = false;
						}
					}
				} catch (UnsupportedEncodingException e) {
					Log.d("mbp", " Unsupport encoding?? ");
					e.printStackTrace();
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (isCancelled()) {
					Log.d("mbp", "Cancelled during send_scan_request - IPServer");
					socket.close();
					return;
				}
				retry--;
				if (retry > 0)
					continue;
				else
					break;
			}
			
			
		}
		// Copies the recorded triples into new profiles. The inLocal and VOX values set on the
		// published profiles are not passed to these constructors, which is why doInBackground can
		// run the VOX check again.
		socket.close();
		if (next_channel > 0) {
			reduced_scan_results = new ScanProfile[next_channel];
			for ( int i=0 ; i< next_channel ; i++) {
				reduced_scan_results[i] = new ScanProfile(scan_results[i], scan_results_port[i], scan_results_mac[i]);
			}
		}
		return;
	}
	
	/**
	 * Returns true only when the profile has an address whose network part under the phone's
	 * netmask differs from the phone's own network part. A null address always leads to scanning.
	 */
	private boolean shouldSkipScannning(ScanProfile cp) {
		if (cp.get_inetAddress() != null) {
			// To identify it is the local device or not
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();
			
			//get the IP and netmask
			int int_dhcp_network_addr = dhcp.ipAddress & dhcp.netmask;
			
			byte[] array_cam_addr = cp.get_inetAddress().getAddress();
			int int_cam_addr = 0;
			for (int k = 0; k < array_cam_addr.length; k++) {
				int_cam_addr |= (array_cam_addr[k] & 0xff) << (k * 8);
			}
			
			//get the IP and netmask
			int int_cam_network_addr = int_cam_addr & dhcp.netmask;
			
			if (int_dhcp_network_addr != int_cam_network_addr) {
				Log.d("mbp", cp.get_MAC() + " is not in local, should skip scannning");
				return true;
			}
		}
		Log.d("mbp", cp.get_MAC() + " is in local, go to scanning");
		return false;
	}

	/**
	 * Accepts a single TCP connection on TCP_REPLY_PORT within two seconds and reads from it only
	 * once, so a reply split across segments can come back short. It returns the byte count, or -1
	 * on timeout, bind failure or end of stream. The sender's address is stored in outFrom[0].
	 */
	private int receiveResponseViaTCP(byte[] out_DataBuff,
			InetAddress[] outFrom) {
		int byte_read = -1;
		ServerSocket srvSock = null;
		try {
			srvSock = new ServerSocket(TCP_REPLY_PORT);
			srvSock.setSoTimeout(2000);
			Socket client = srvSock.accept();
			
			if (client!=null) {
				DataInputStream inputStream = new DataInputStream(new BufferedInputStream(client.getInputStream(),1024));
				byte_read = inputStream.read(out_DataBuff);
				outFrom[0] = client.getInetAddress();
				client.close();
			}
			srvSock.close();
		} catch (IOException e) {
			Log.d("mbp", "Failed to create a server socket");
			if (srvSock != null) {
				try {
					srvSock.close();
				} catch (IOException e1) {
				}
			}
		}
		return byte_read;
		
	}

	private void getAddresses() throws IOException {
		WifiManager wifi = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int broadcast_addr = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];

		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((broadcast_addr >> k * 8) & 0xFF);
		}

		this.broadcast = InetAddress.getByAddress(quads);

		for (int k = 0; k < 4; k++) {
			quads[k] = (byte) ((dhcp.ipAddress >> k * 8) & 0xFF);
		}

		this.own_ip = InetAddress.getByAddress(quads);
	}

	private byte[] build_page_request(String device_mac_with_colon) throws InvalidObjectException {
		String scan_request = SCAN_REQUEST;
		String padded_own_ip = own_ip.toString().substring(1);
		int blank_chars = 16 - own_ip.toString().length();
		if(blank_chars > 0)
			for (int i = 0; i < blank_chars; i++) {
				padded_own_ip = padded_own_ip + " ";
			}
		scan_request += padded_own_ip;
		
		// the MAC must be in the 17-char colon form
		if(device_mac_with_colon.length()!=17){
			// The exception lets the caller skip this camera rather than send a malformed request.
			throw new InvalidObjectException("Invalid Device Mac : "+device_mac_with_colon);
		}
		// The MAC is sent in lowercase, whereas replies are uppercased before they are compared.
		scan_request += device_mac_with_colon.toLowerCase();

		byte[] utf8 = null;
		
		try {
			utf8 = scan_request.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return utf8;
	}
	
	/**
	 * Builds a request with the same layout as build_page_request but without the MAC field, for
	 * the scan-all broadcast.
	 */
	private byte[] build_page_request_query_all() throws InvalidObjectException {
		String scan_request = SCAN_REQUEST;
		String padded_own_ip = own_ip.toString().substring(1);
		int blank_chars = 16 - own_ip.toString().length();
		if(blank_chars > 0)
			for (int i = 0; i < blank_chars; i++) {
				padded_own_ip = padded_own_ip + " ";
			}
		scan_request += padded_own_ip;
		
		
		byte[] utf8 = null;
		try {
			utf8 = scan_request.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return utf8;
	}

}
