/*
 * Pulls a multipart HTTP stream from a camera, splits each JPEG part into a binary header,
 * optional audio and an image, and hands image and audio to registered video sinks. run() drives
 * everything: it connects through streamSplitInit, which uses tryConnect for video or
 * tryConnectToAudio for audio only, then reads parts while isRunning holds, retries once after a
 * failure, and finally reports the cause through checkDisconnectReason to mHandler. stop() runs on
 * another thread: it clears flags and closes _inputStream, so the blocking read in run() fails and
 * the loop ends. The sink list is shared across threads and guarded by locking _videoSinks itself.
 */
package com.obbefen;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.SntpClient;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.obbefen.comm.HTTPRequestSendRecv;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Streams from one camera address; an instance is set up by the setters, then run() on its own
 * thread, and stopped with stop().
 */
public class VideoStreamer extends Streamer {

	public static final String CAMERA_IS_NOT_AVAILABLE = "Camera is not available";
	public static final String SESSION_KEY_MISMATCHED = "Session key mismatched";

	protected static final String version_03_031 = "get_version: 03_031";
	protected static final String REMOTE_TIMEOUT = "ERROR-602: Remote Camera has timeout";

	/**
	 * Bit 0 of the first frame-header byte; run() copies it into _resetFlag for every frame.
	 */
	private static final int RESET_FLAG_MASK = 0x00000001;
	// audio type
	private static final int AUDIO_TYPE_MASK = 0x00000006;
	/**
	 * Bits 1-2 of the first header byte select the audio coding; masking with 0x6 can give 0, 2, 4
	 * or 6, and only 0 (ADPCM) and 2 (PCM) are decoded, so other values drop the frame's audio.
	 */
	private static final int AUDIO_TYPE_ADPCM = 0x00000000;
	private static final int AUDIO_TYPE_PCM = 0x00000002;
	// header type:
	private static final int HEADER_VERSION_MASK = 0x00000018;
	/**
	 * Bits 3-4 of the first header byte select the header layout: 0 means a 15-byte header and 8 a
	 * 56-byte header, while 0x10 or 0x18 makes run() skip the frame.
	 */
	private static final int HEADER_IBALL_VERSION = 0x00000000;
	private static final int HEADER_EXTENDED_VERSION = 0x00000008;

	/**
	 * Set true once streamSplitInit has a working splitter; run() only reads parts while it is
	 * true, and stop() clears it.
	 */
	protected boolean _collecting;

	/**
	 * Shared by both connect methods, the StreamSplit built on it and stop(); each connect attempt
	 * closes the previous stream first.
	 */
	protected DataInputStream _inputStream;
	protected ArrayList<IVideoSink> _videoSinks;
	protected IResUpdater _resolutionUpdater;
	private int _resetFlag;
	private int _resetAudioBufferCount = 0;
	/**
	 * Counts frames handed to sinks; the streaming start time is taken once this passes 1.
	 */
	protected int _imgidx;
	private long _startTime;
	private int _imgCurrentIndex;

	protected ITemperatureUpdater _tempUpdater;
	protected IMelodyUpdater _melodyUpdater;

	// --------------------------------------------------------------------------------------------
	// cached audio PCM data
	protected static final int DATA_PCM_MAX_LEN = 8080 * 2;
	/**
	 * Buffer for cached PCM audio, sized by DATA_PCM_MAX_LEN.
	 */
	protected byte[] dataPcm;
	protected int dataPcm_len;
	// --------------------------------------------------------------------------------------------

	protected byte[] data;
	/**
	 * Camera host and port used in every URL, and the host is also queried for SNTP time in run().
	 */
	protected String device_ip;
	protected int device_port;
	protected Handler mHandler;
	protected boolean isRunning;
	protected boolean isConnected;
	protected boolean _enableAudio;
	protected boolean enableVideo;
	protected boolean stopped_by_caller;
	protected boolean session_key_mismatched;
	protected int session_key_mismatched_code;
	protected boolean camera_is_not_available;
	protected String session_key;
	protected boolean viewingSessionHasTimeout;
	protected boolean internalNonRecoverableError;
	protected int internalError;
	protected String http_usr;
	protected String http_pass;
	protected Context mContext;
	protected BabyMonitorAuthentication bm_auth;
	protected boolean authentication_required;
	/**
	 * Value returned by getImageResolution; starts at 1.
	 */
	protected int imageResolutionJpg = 1;

	/**
	 * When true, updateTemperature adds one to every temperature before passing it on.
	 */
	protected boolean version_03_031_temperature_incr_by_one = false;

	// ---------------------------------------------------------------------------
	// Google analytics

	private EasyTracker easyTracker = EasyTracker.getInstance();
	private Tracker tracker;

	// ---------------------------------------------------------------------------

	// ---------------------------------------------------------------------------------------------
	// BEGIN - private/protected methods
	// ---------------------------------------------------------------------------------------------

	@Override
	protected void checkDisconnectReason() {
		// The order of checks sets priority: a session-key mismatch wins over camera-unavailable,
		// then timeout, then an internal error (only if the caller did not stop us), then plain
		// lost connection. Handler.dispatchMessage calls the handler directly on this streaming
		// thread rather than queueing the message.
		if (session_key_mismatched) {
			Log.e("mbp", "Session key mismatched...notify to user now.");
			// Both arg1 and arg2 carry the HTTP status, 601 or 401, that tryConnect saw.
			mHandler.dispatchMessage(Message.obtain(mHandler,
					ViewCameraActivity.MSG_SESSION_KEY_MISMATCHED,
					session_key_mismatched_code,
					session_key_mismatched_code));
		} else if (camera_is_not_available) {
			Log.e("mbp", "Camera is not available...stop retrying.");
			mHandler.dispatchMessage(Message.obtain(mHandler,
					ViewCameraActivity.MSG_CAMERA_NOT_AVAILABLE));
		} else if (viewingSessionHasTimeout) {
			Log.e("mbp", "Thread:" + Thread.currentThread().getId() + "Stream stop due to timeout  ");
			mHandler.dispatchMessage(Message.obtain(mHandler,
					ViewCameraActivity.MSG_REMOTE_TIMEOUT));
		} else if (stopped_by_caller == false && internalNonRecoverableError == true) {
			Log.e("mbp", "Thread:" + Thread.currentThread().getId() + "Stream stop due to internalERROR  ");

			mHandler.dispatchMessage(Message.obtain(mHandler,
					ViewCameraActivity.MSG_INTERNAL_ERROR,
					internalError, internalError));
		} else if (stopped_by_caller == false) {
			// here, we lost connection for some reason, not called from stop ()
			Log.e("mbp", "Thread:" + Thread.currentThread().getId() + " : streaming frm: " + device_ip + ":"
					+ device_port
					+ " stop unexpectedly... Send message now ");
			mHandler.dispatchMessage(Message.obtain(mHandler,
					ViewCameraActivity.MSG_LOST_CONNECTION));
		} else {
			Log.e("mbp", "STOPPED by caller >>>>>>> NO REASON");
			// A stop requested by the caller ends here and sends a message with no arguments.
			mHandler.dispatchMessage(Message.obtain(mHandler,
					-905969657));
		}

	}

	@Override
	public void restart() {
		// Only re-arms isRunning; flags such as stopped_by_caller or viewingSessionHasTimeout keep
		// their values.
		isRunning = true;
	}

	// stop by caller, stop by reset from server,
	// Reason = 1: STOPPED_BY_CALLER
	// Reason = 2: STOPPED_DUE_TO_TIMEOUT
	@Override
	public void stop(int reason) {

		// Reason 1 marks a caller stop and reason 2 a timeout; any other value just halts without
		// marking a cause.
		switch (reason) {
		case 1:
			stopped_by_caller = true;
			break;
		case 2:
			viewingSessionHasTimeout = true;
			break;

		default:
			break;
		}
		// Clearing these ends run()'s inner loop at its next check.
		_collecting = false;
		isConnected = false;
		isRunning = false;
		// Closing the stream unblocks a read in run(), which then throws and leaves the inner
		// loop; any error from close is ignored.
		try {
			if (_inputStream != null) {
				_inputStream.close();
			}
			_inputStream = null;
		} catch (Exception e) {

		}

		// Dropping the temperature updater and all sinks stops callbacks after a stop, even if a
		// frame is still being parsed.
		_tempUpdater = null;
		synchronized (_videoSinks) {
			_videoSinks.clear();
		}
	}

	/**
	 * Starts with a 16 KB frame buffer that run() grows on demand, with audio and video on. The
	 * credentials stay null until setHTTPCredential, and String.format then turns them into the
	 * text null:null in the Authorization header.
	 */
	public VideoStreamer(Handler handler, Context context, String ip, int port) {
		// -------------------------------------------------------------------------------------
		easyTracker.setContext(context);
		tracker = EasyTracker.getTracker();
		// -------------------------------------------------------------------------------------

		mHandler = handler;
		mContext = context;
		_videoSinks = new ArrayList<IVideoSink>();
		data = new byte[16 * 1024];
		device_ip = ip;
		device_port = port;
		isRunning = true;
		isConnected = false;
		stopped_by_caller = false;
		session_key_mismatched = false;
		camera_is_not_available = false;
		enableVideo = true;
		_enableAudio = true;
		http_usr = null;
		http_pass = null;
		bm_auth = null;
	}

	@Override
	public boolean isEnableVideo() {
		return enableVideo;
	}

	@Override
	public void setEnableVideo(boolean enableVideo) {
		this.enableVideo = enableVideo;
	}

	@Override
	public void setHTTPCredential(String usr, String pwd) {
		// Null values become empty strings, so the Basic credential is built as ":" rather than
		// from the text null.
		this.http_usr = usr;
		this.http_pass = pwd;

		if (this.http_usr == null)
			this.http_usr = "";
		if (this.http_pass == null)
			this.http_pass = "";
	}

	@Override
	public void setRemoteAuthentication(BabyMonitorAuthentication bm) {
		bm_auth = bm;
		// The session key is read once here and reused by every reconnect; authentication_required
		// adds remote_session to the stream URLs and lengthens the video read timeout to 20
		// seconds.
		session_key = bm.getSSKey();
		authentication_required = true;
	}

	@Override
	public void setTemperatureUpdater(ITemperatureUpdater tempUpdater) {
		// Locks this instance while replacing the temperature updater.
		synchronized (this) {
			_tempUpdater = tempUpdater;
		}
	}

	@Override
	public void setMelodyUpdater(IMelodyUpdater melodyUpdater) {
		this._melodyUpdater = melodyUpdater;
	}

	@Override
	public void setResUpdater(IResUpdater resolutionUpdater) {
		_resolutionUpdater = resolutionUpdater;
	}

	@Override
	public void addVideoSink(IVideoSink videoSink) {
		// Locks the list so a sink is not added while updateImage is iterating it.
		synchronized (_videoSinks) {
			_videoSinks.add(videoSink);
		}
	}

	@Override
	public void removeVideoSink(IVideoSink videoSink) {
		synchronized (_videoSinks) {
			// Under the same lock; remove drops the first entry equal to videoSink.
			if (_videoSinks.contains(videoSink))
				_videoSinks.remove(videoSink);
		}
	}

	@Override
	public void enableAudio(boolean bl) {
		_enableAudio = bl;
	}

	/**
	 * Replaces the buffer without copying, which works because run() only enlarges it before
	 * reading a new part into it.
	 */
	private void enlarge_data(int new_size) {
		data = new byte[new_size];
	}

	@Override
	public int setImageResolution(int vga_or_qvga) {
		return 0;
	}

	@Override
	public int getImageResolution() {
		return imageResolutionJpg;
	}

	/**
	 * Two independent steps: ask the camera for its melody state, then send the saved video
	 * quality and tell the resolution updater about it.
	 */
	@Override
	public void initQueries() {
		// proceed to synchronized states of GUI widgets
		// 0. get init melody status
		// command=value_melody
		String usr_pass = String.format("%s:%s", http_usr, http_pass);

		URL stream_url = null;
		DataInputStream inputStream = null;
		try {
			stream_url = new URL("http://" + device_ip + ":" + device_port
					+ "/?action=command&command=value_melody");

			URLConnection conn = stream_url.openConnection();
			// add auth header
			conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));
			// Short 3-second connect and read limits keep this query from stalling when the camera
			// is unreachable.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);

			inputStream = new
					DataInputStream(new BufferedInputStream(conn.getInputStream(), 4096));
			String contentType = conn.getContentType();

			if (contentType != null) {
				// Only a text/plain reply is read, and only its first line goes to
				// updateMelodyStatus.
				if (contentType.equalsIgnoreCase("text/plain")) {
					String response = inputStream.readLine();
					updateMelodyStatus(response);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed URL abandons both steps, while an IOException only skips the melody
			// step.
			return;
		} catch (IOException ex) {
			// ignore, can not connect to camera
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
			}
		}

		// 1. set image resolution
		// get saved image resolution from shared preferences

		SharedPreferences prefs = mContext.getSharedPreferences(
				"MBP_SETTINGS", Context.MODE_PRIVATE);
		// Stored quality 1, also the default, maps to QVGA and any other value to VGA.
		int img_res = prefs.getInt("int_VideoQuality", 1);

		String request;
		if (img_res == 1) {
			request = "QVGA320_240";
		} else {
			request = "VGA640_480";
		}

		String device_address_port = this.device_ip + ":" + this.device_port;
		String http_addr = String.format("%1$s%2$s%3$s%4$s", "http://",
				device_address_port, "/?action=command&command=", request);

		// Blocks until the camera replies; this request is sent with the fixed user name "camera"
		// plus http_pass.
		HTTPRequestSendRecv.sendRequest_block_for_response(http_addr, "camera", http_pass);

		// The updater gets the stored preference value, not anything the camera returned.
		if (_resolutionUpdater != null) {
			_resolutionUpdater.updateResolution(img_res);
		}
	}

	protected void updateVideoResolution(String response) {
		// Example: "value_resolution: 2" skips the name plus the two characters ": ", leaving "2".
		// A non-numeric rest makes parseInt throw NumberFormatException.
		if (response != null && response.startsWith("value_resolution")) {
			String str_value = response.substring("value_resolution".length() + 2);
			int icon_index = Integer.parseInt(str_value);
			if (_resolutionUpdater != null)
				_resolutionUpdater.updateResolution(icon_index);
		}

	}

	/**
	 * Opens the audio-only stream with up to 15 attempts; it sleeps 500 ms only after a
	 * SocketException, and returns null when every attempt fails or stop() cleared isRunning.
	 */
	protected URLConnection tryConnectToAudio() throws IOException {
		HttpURLConnection conn = null;

		int retry = 0;
		URL stream_url;

		int MAX_RETRY = 15;
		int CONNECT_RETRY_DELAY = 500;// ms
		int res_code = 0;
		String usr_pass = String.format("%s:%s", http_usr, http_pass);

		try {
			if (authentication_required == true) {
				stream_url = new URL("http://" + device_ip + ":" + device_port
						+ "/?action=appletastream&remote_session=" + session_key);
			} else {
				stream_url = new URL("http://" + device_ip + ":" + device_port
						+ "/?action=appletastream");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		if (_inputStream != null) {
			_inputStream.close();
			_inputStream = null;
		}
		while ((retry < MAX_RETRY) && (isRunning)) {
			try {
				conn = (HttpURLConnection) stream_url.openConnection();
				// add auth header
				conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));

				conn.setConnectTimeout(5000);

				// Reading the status first keeps res_code set even when getInputStream then throws
				// for an error status.
				res_code = conn.getResponseCode();

				_inputStream = new DataInputStream(new BufferedInputStream(conn
						.getInputStream()));
				break;
			} catch (IOException e) {
				conn = null;

				if (e instanceof SocketException) {
					try {
						Thread.sleep(CONNECT_RETRY_DELAY);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} else {
					Log.d("mbp", "tryConnectToAudio():connect error");
					e.printStackTrace();
				}

				// remote viewing session has timed out
				if (res_code == 602) {
					throw new IOException(REMOTE_TIMEOUT);
				}
			}
			retry++;
		}

		// If stop() came in while connecting, a stream that opened anyway is closed and null is
		// returned.
		if ((isRunning == false) && (_inputStream != null)) {
			// we will not connect anymore
			conn = null;
			_inputStream.close();
			_inputStream = null;
		}

		return conn;
	}

	/**
	 * Opens the combined video and audio stream with up to 5 attempts, turning certain HTTP
	 * statuses into IOExceptions whose messages run() matches to pick a stop reason.
	 */
	protected URLConnection tryConnect() throws IOException {
		int retry = 0;
		URL stream_url;
		HttpURLConnection videoConn = null;

		int MAX_RETRY = 5;
		int CONNECT_RETRY_DELAY = 500;// ms
		int res_code = 0;
		String usr_pass = String.format("%s:%s", http_usr, http_pass);

		if (isRunning) {
			try {
				if (authentication_required == true) {
					stream_url = new URL("http://" + device_ip + ":" + device_port
							+ "/?action=appletvastream&remote_session=" + session_key);
				} else {
					stream_url = new URL("http://" + device_ip + ":" + device_port
							+ "/?action=appletvastream");
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}

			// ----------------------------------------------------------------
			if (_inputStream != null) {
				_inputStream.close();
				_inputStream = null;
			}
			// ----------------------------------------------------------------
			while ((retry++ < MAX_RETRY) && (isRunning)) {
				try {				

					videoConn = (HttpURLConnection) stream_url
							.openConnection();
					// add auth header
					videoConn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));

					videoConn.setConnectTimeout(5000);

					// Local streams get a 5-second read limit; remote ones get 20 seconds.
					if (authentication_required == false) {
						videoConn.setReadTimeout(5000);
					} else {
						videoConn.setReadTimeout(20000);
					}

					res_code = videoConn.getResponseCode();
					_inputStream = new DataInputStream(
							new BufferedInputStream(
									videoConn.getInputStream()));
					break;

				} catch (IOException e) {
					videoConn = null;

					e.printStackTrace();
					if (e instanceof SocketException) {
						try {
							Thread.sleep(CONNECT_RETRY_DELAY);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						Log.d("mbp", "VideoStreamer, tryConnect():connect error: SocketException");
					} else {
						Log.d("mbp", "VideoStreamer, tryConnect():connect error");
					}
					Log.d ("mbp", "VideoStreamer, tryConnect res code: "+res_code);
					// 602: remote viewing session timeout; 601/401: session key mismatched
					if (res_code == 602) {
						throw new IOException(REMOTE_TIMEOUT);
					} else if ((res_code == 601)
							|| (res_code == 401)) {
						session_key_mismatched_code = res_code;
						throw new IOException(SESSION_KEY_MISMATCHED);
					} else if ((device_port == 80) && (retry == 2)) {
						// ONLY check this if connecting to port 80
						throw new IOException(CAMERA_IS_NOT_AVAILABLE);
					}
				}
			}
			// ----------------------------------------------------------------

			if ((isRunning == false) && (_inputStream != null)) {
				// we will not connect anymore
				videoConn = null;
				_inputStream.close();
				_inputStream = null;
			}
		}

		return videoConn;
	}

	/**
	 * Connects, reads the HTTP response headers, wraps _inputStream in a StreamSplit and sets its
	 * multipart boundary. It returns null when no connection was made or the headers could not be
	 * read.
	 */
	protected StreamSplit streamSplitInit(boolean withVideo)
			throws IOException {
		StreamSplit streamSplit = null;
		boolean not_ok = true;
		URLConnection conn = null;
		Hashtable<String, String> headers = null;

		// then create input stream
		if (withVideo == true) {
			conn = tryConnect();
		} else {
			conn = tryConnectToAudio();
		}

		if (conn == null) {
			return null;// break the whole process
		}
		try {
			headers = StreamSplit.readHeaders(conn);
			streamSplit = new StreamSplit(_inputStream);
			not_ok = false;
		} catch (Exception ex) {
			// On a header failure every sink gets onInitError with the exception message, and null
			// is returned.
			for (Iterator<IVideoSink> iter = _videoSinks.iterator(); iter
					.hasNext();) {
				IVideoSink videoSink = iter.next();
				videoSink.onInitError(ex.getMessage());
			}
		}

		if (not_ok)
			return null;
		_collecting = true;
		// Header names are looked up in lower case.
		String ctype = headers.get("content-type");

		// Example: "multipart/x-mixed-replace; boundary=\"abc\"" gives the text after the nine
		// characters of "boundary=", strips the quotes to abc, prefixes it to "--abc", and leaves
		// ctype as the part before "boundary=".
		int bidx = ctype.indexOf("boundary=");
		if (bidx != -1) {
			String boundary = ctype.substring(bidx + 9);
			ctype = ctype.substring(0, bidx);
			// Strip quotes if necessary
			if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
				boundary = boundary.substring(1, boundary.length() - 1);
			}
			// Make sure the boundary has the leading double-hyphen
			if (!boundary.startsWith("--")) {
				boundary = "--" + boundary;
			}
			streamSplit.setBoundary(boundary);
		}

		if (ctype.startsWith("multipart/x-mixed-replace")) {
			// Skips to the first boundary so run()'s first readHeaders lands on the headers of a
			// part.
			streamSplit.skipToBoundary();
		}

		return streamSplit;
	}

	@Override
	protected boolean isStreaming() {
		return isRunning;
	}

	/**
	 * Silently ignored when no updater is set, for example after stop().
	 */
	private void updateTemperature(int temp) {

		if (_tempUpdater != null) {
			if (version_03_031_temperature_incr_by_one) {
				_tempUpdater.updateTemperature(temp + 1);
			} else {
				_tempUpdater.updateTemperature(temp);
			}
		}

	}

	/**
	 * Example: "value_melody: 3" drops the name and ": ", leaving 3 as the icon index; a
	 * non-numeric rest throws NumberFormatException.
	 */
	protected void updateMelodyStatus(String response) {
		if (response != null && response.startsWith("value_melody")) {
			String str_value = response.substring("value_melody".length() + 2);
			int icon_index = Integer.parseInt(str_value);
			if (_melodyUpdater != null)
				_melodyUpdater.updateMelodyIcon(icon_index);
		}
	}

	/**
	 * Sinks are called while the list is locked, so add, remove and stop wait until the frame has
	 * been delivered; an exception from one sink is logged and the others still get the frame.
	 */
	private void updateImage(byte[] img, byte[] pcm, int pcmlen) {
		_imgidx++;
		synchronized (_videoSinks) {
			for (Iterator<IVideoSink> iter = _videoSinks.iterator(); iter
					.hasNext();) {
				IVideoSink videoSink = iter.next();
				try {
					videoSink.onFrame(img, pcm, pcmlen);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected boolean hasConnectedToCamera() {
		return isConnected;
	}

	/**
	 * Streaming thread body: one connect-and-read session, then one reconnect if the failure
	 * allows it, then a single report of why streaming ended.
	 */
	@Override
	public void run() {

		String ctype = null;
		String boundary = null;

		Hashtable<String, String> headers = null;

		// One retry: the do-while runs at most twice.
		int retries = 1;

		viewingSessionHasTimeout = false;
		internalNonRecoverableError = false;
		internalError = -1;
		// ----------------------------------------------------------------------------
		long curTime;

		// hasSyncedTime records whether the camera answered an SNTP request within 5 seconds.
		SntpClient client = new SntpClient();
		boolean hasSyncedTime = (client.requestTime(device_ip, 5000));
		if ( hasSyncedTime ) {
			long _offset = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
		} 
		
		// send a keep alive socket
		startKeepAliveSock();

		do {
			try {
				// May throw an IOException carrying one of the marker messages, which the catch
				// below turns into a stop reason.
				StreamSplit ssplit = streamSplitInit(enableVideo);
				// A null splitter clears isRunning, so the read loop is skipped and only the retry
				// logic runs.
				if (ssplit == null) {
					isRunning = false;
					isConnected = false;
				} else {
					boundary = ssplit.getBoundary();
					isConnected = true;
				}

				if (isRunning) {
					// For remote sessions the connected message carries the authentication object
					// as its obj.
					if (bm_auth != null) {
						mHandler.dispatchMessage(Message.obtain(mHandler,
								ViewCameraActivity.MSG_CONNECTED, bm_auth));
					} else {
						mHandler.dispatchMessage(Message.obtain(mHandler,
								ViewCameraActivity.MSG_CONNECTED));
					}
				}
				
				while (isRunning) {
					
					curTime = System.currentTimeMillis();
					
					// ---------------------------------------------------------
					// Kick the watch-dog on each read
					kickReadWatchDog();
					// ---------------------------------------------------------

					if (_collecting) {

						// With a boundary, each part's own headers are read before its body.
						if (boundary != null) {
							headers = ssplit.readHeaders();
							// Null headers are internal error -100 and non-recoverable, so no
							// retry follows.
							if (headers == null) {
								internalError = -100;
								internalNonRecoverableError = true;
								break;
							}

							// A clean stream end leaves the inner loop, and the retry logic may
							// reconnect.
							if (ssplit.isAtStreamEnd()) {
								Log.e("mbp", " Stream end");
								break;
							}
							ctype = headers.get("content-type");
							if (ctype == null) {
								Log.e("mbp", "Throw exception ");
								throw new Exception("No part content type");
							}
						}

						// Only JPEG parts are parsed; their body holds the binary frame header,
						// optional audio and the image.
						if (ctype.startsWith("image/jpeg")) {
							ctype = headers.get("content-length");
							int data_len = Integer.parseInt(ctype);
							if (data_len < 0) {
								throw new Exception("Invalid part content length");
							}
							// Grows the buffer by 20% headroom: a 20000-byte part exceeding 16384
							// gives 20000 + 4000 = 24000 bytes.
							if (data_len > data.length) {
								int newSize = data_len + data_len * 20 / 100;
								enlarge_data(newSize);
							}

							// Zero, -1 and short reads get the separate non-recoverable codes
							// -101, -102 and -103, which checkDisconnectReason passes on.
							int actual_data_read = ssplit.readDataToBoundary(
									boundary, data, data_len);

							if (actual_data_read == 0) {
								internalError = -101;
								internalNonRecoverableError = true;
								break;
							} else if (actual_data_read == -1) {
								internalError = -102;
								internalNonRecoverableError = true;
								break;
							} else if (actual_data_read < data_len) {

								Log.e("mbp", " actual_data_read:"
										+ actual_data_read + " data_len:"
										+ data_len);

								internalError = -103;
								internalNonRecoverableError = true;
								break;
							}

							// record the streaming start time
							if (_imgidx > 1) {
								if (_startTime == 0) {
									_startTime = System.currentTimeMillis();
								}
							}

							// Header layout: byte 0 holds the flags, bytes 1-4 the audio size
							// (big-endian), 5-8 the image index, 9 the frame rate, 10 the
							// audio-buffer reset count and 11-14 the temperature.
							_resetFlag = (data[0] & RESET_FLAG_MASK);
							int audio_type_PCM_or_ADPCM = data[0] & AUDIO_TYPE_MASK;
							int header_type_only_IBALL = data[0] & HEADER_VERSION_MASK;

							int pcm_total_size = Util.byteArrayToInt_MSB(data,
									1);

							_imgCurrentIndex = Util.byteArrayToInt_MSB(data, 5);

							byte frame_rate = data[9];

							_resetAudioBufferCount = data[10];

							int temperature = Util.byteArrayToInt_MSB(data, 11);
							updateTemperature(temperature);

							byte[] pcmdata = null;
							int pcmLen = 0;

							int strippedLen = 0;
							// The 15-byte layout ends at the temperature; the 56-byte layout also
							// has three little-endian longs at offsets 16, 24 and 32.
							if (header_type_only_IBALL == HEADER_IBALL_VERSION) {
								strippedLen = 15;
							} else if (header_type_only_IBALL == HEADER_EXTENDED_VERSION) {
								strippedLen = 56;
								long captureTime = Util.byteArrayToLong_LSB(data, 16);
								long curTimeEncoder = Util.byteArrayToLong_LSB(data, 24);		
								long deviceUpTime = Util.byteArrayToLong_LSB(data, 32);
								if ( hasSyncedTime ){
									long _curTimeMillis_client_device_sync_time = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
								}
							} else {// unknown header version
								Log.e("mbp", " invalid header type: " + header_type_only_IBALL);
								// Skips the rest of this frame; the next pass reads the next
								// part's headers.
								continue; // go next frame
							}

							// Keeps the copies below inside the bytes read. Example: 5000 bytes
							// read, a 15-byte header and 1000 audio bytes leave an image of 5000 -
							// 1015 = 3985 bytes; audio larger than 4985 bytes is rejected.
							if (actual_data_read < strippedLen || pcm_total_size < 0
									|| pcm_total_size > actual_data_read - strippedLen) {
								throw new Exception("Invalid frame header");
							}

							// Audio is always split off so the image offset is right, but it is
							// decoded only when audio is enabled; otherwise sinks get null audio.
							if (pcm_total_size > 0) {
								byte[] pcmData = new byte[pcm_total_size];

								System.arraycopy(data, strippedLen, pcmData, 0, pcm_total_size);

								if (_enableAudio == true) {

									if (audio_type_PCM_or_ADPCM == AUDIO_TYPE_PCM) {
										pcmdata = pcmData;
										pcmLen = pcm_total_size;
									} else if (audio_type_PCM_or_ADPCM == AUDIO_TYPE_ADPCM) {
										// decode ADPCM to PCM
										pcmLen = ADPCMDecoder.calResultDataSize(pcmData);
										pcmdata = new byte[pcmLen];
										ADPCMDecoder.decode(pcmData, pcmdata);
									} else {
										Log.e("mbp", "Invalid audio type in header: " + audio_type_PCM_or_ADPCM);
										pcmdata = null;
										pcmLen = 0;
									}
								}

								int imgLen = actual_data_read - (strippedLen + pcm_total_size);
								byte[] imgData = new byte[imgLen];

								System.arraycopy(data, strippedLen
										+ pcm_total_size, imgData, 0, imgLen);
								updateImage(imgData, pcmdata, pcmLen);
							} else {
								// Without audio, the image is everything after the header.
								int imgLen = actual_data_read - strippedLen;
								byte[] imgData = new byte[imgLen];

								System.arraycopy(data, strippedLen, imgData, 0,
										imgData.length);

								updateImage(imgData, null, 0);
							}
						}
					}
				}

			} catch (Exception e) {
				// Errors are sorted by message: the three marker messages leave the do-while at
				// once with their flag set and no retry, while anything else closes the session
				// and falls through to the retry check.
				String err_str = e.getMessage();

				if (err_str != null) {
					if (err_str
							.equalsIgnoreCase(VideoStreamer.SESSION_KEY_MISMATCHED)) {
						e.printStackTrace();
						session_key_mismatched = true;
						break;// break the outer while loop
					} else if (err_str
							.equalsIgnoreCase(VideoStreamer.CAMERA_IS_NOT_AVAILABLE)) {
						e.printStackTrace();
						camera_is_not_available = true;
						break;// break the outer while loop
					} else if (err_str.equalsIgnoreCase(REMOTE_TIMEOUT)) {
						viewingSessionHasTimeout = true;
						break;
					}

					Log.w("mbp", "Thread:" + Thread.currentThread().getId()
							+ ":vstreamer-exception:" + e.toString());
					e.printStackTrace();
				} else {
					Log.w("mbp", "Thread:" + Thread.currentThread().getId()
							+ ":vstreamer-exception:" + e.toString());
					e.printStackTrace();
				}
				closeCurrentSession();
			}

			// check whether we should exit all
			if (stopped_by_caller || viewingSessionHasTimeout
					|| internalNonRecoverableError) {
				// Forces the decrement below to -1, so the loop ends without a retry.
				retries = 0;
			}

			// First failure: retries goes 1 to 0 and the thread reconnects; second failure: 0 to
			// -1 and the loop exits.
			if (--retries >= 0) {
				// Re-arms the loop, which was stopped by a null splitter or by a break.
				isRunning = true; // restart video streamer thread (retry)
			}
			Log.d("mbp", "Thread:" + Thread.currentThread().getId()
					+ ":retry ? " + (retries >= 0));
			Log.d("mbp", "retries = " + retries);

		} while (retries >= 0);

		// Marks streaming over before the listener is told the reason.
		isRunning = false;		
		stopKeepAliveSock();
		
		Log.d("mbp","Thread:" + Thread.currentThread().getId() + " : Stopping video, isRunning: " + isRunning);
		// send message to listener
		checkDisconnectReason();
	} // end run ()

	// ---------------------------------------------------------------------------------------------
	// END - private/protected methods
	// ---------------------------------------------------------------------------------------------
	@Override
	protected void kickReadWatchDog() {
	}

	@Override
	protected void closeCurrentSession() {
	}

	@Override
	public int getResetFlag() {
		return 0;
	}

	@Override
	public int getResetAudioBufferCount() {
		// Audio-buffer reset count from byte 10 of the latest frame header.
		return _resetAudioBufferCount;
	}

	@Override
	public int getImgCurrentIndex() {
		// Image index from bytes 5-8 of the latest frame header.
		return _imgCurrentIndex;
	}
}
