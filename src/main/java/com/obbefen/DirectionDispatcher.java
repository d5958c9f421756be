/*
 * Sends joystick direction commands to a camera from a background loop. Touch handlers call
 * postDirection, which splits the packed value into a vertical and a horizontal part under the
 * lock and flags each axis that changed. run, on its own thread, wakes every 100 ms, decides for
 * each axis whether to send, and passes the value to send_direction. send_direction either hands a
 * command word to the UDT relay or issues an authenticated HTTP GET, depending on which public
 * constructor built the object. The loop repeats until terminate is called.
 */
package com.obbefen;

import android.util.Base64;
import android.util.Log;

import com.obbefen.comm.UDTRequestSendRecv;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/*
 * As the name of the class implies, this runnable sends the most up-to-date direction
 * info to the camera, either over HTTP or through the UDT relay, until terminate() is called.
 */


public class DirectionDispatcher implements Runnable{
	
	// synchronization stuff
	private Object lock = new Object();
	private volatile boolean shouldTerminate = false;
	/**
	 * Set by postDirection when an axis value changes, and cleared by run just before it sends
	 * that axis, so each change goes out on the next tick.
	 */
	private boolean LR_direction_update_needed = false;
	private boolean UD_direction_update_needed = false;
	
	
	/**
	 * Last posted vertical value, taken from the low nibble of postDirection's argument. It starts
	 * at the stop value, so the first ticks send nothing until something changes.
	 */
	private int current_UD_direction = DirectionTouchListener.DIRECTION_V_NON;
	/**
	 * Last posted horizontal value, taken from the high nibble (16, 32 or 64).
	 */
	private int current_LR_direction = DirectionTouchListener.DIRECTION_H_NON;
	
	/**
	 * Base URL ending in the command query, so convert_to_http_request only has to append the
	 * command word.
	 */
	private String http_req;
	private UDTRequestSendRecv comm;
	private String http_pass;
	private String http_user;
	/**
	 * Selects the transport in send_direction: 2 sends through comm and 1 sends over HTTP.
	 */
	private int comm_mode;
	
	
	public DirectionDispatcher(UDTRequestSendRecv comm, String http_pass){
		this.comm = comm;
		
		// A null password is stored as empty, so the credential string built in
		// send_via_http_ignore_response never contains the text null.
		this.http_pass = (http_pass == null) ? "": http_pass;
		http_user = "camera";
		comm_mode = 2; // UDT relay
	}
	
	public DirectionDispatcher(String http_address, String http_pass){
		this.http_req = http_address + "/?action=command&command=";
		this.http_pass = (http_pass == null) ? "": http_pass;
		http_user = "camera";
		comm_mode = 1; // direct HTTP
	}
	
	@SuppressWarnings("unused")
	private DirectionDispatcher() {
		http_req = "http://192.168.2.1:80/?action=command&command=";
	}
	
	
	/**
	 * This only sets a volatile flag. run sees it after its current sleep and sends, so one more
	 * tick may still go out.
	 */
	public void terminate(){
		shouldTerminate = true;
	}
	
	/**
	 * Splits the packed value: the low nibble is vertical and the high nibble is horizontal. For
	 * example, UP|H_NON = 2|16 = 18 gives vertical 2 and horizontal 16. An axis is flagged only
	 * when its value differs, so repeated identical posts during a drag cause no extra sends.
	 */
	public void postDirection(int direction){
		synchronized (lock) {
			if ( (direction & 0x0f) != current_UD_direction) {
				current_UD_direction = direction & 0x0f;
				UD_direction_update_needed = true;
			}
			if ( (direction & 0xf0) != current_LR_direction) {
				current_LR_direction = direction & 0xf0;
				LR_direction_update_needed = true;
			}
		}
	}

	@Override
	public void run() {
		// Update counts track how many ticks a move has been held. Stop counts count down the
		// extra stop sends.
		int UD_update_count = 0;
		int UD_stop_count = 0;
		int LR_update_count = 0;
		int LR_stop_count = 0;
		
		
		while (!shouldTerminate) {
			try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
			
			// Stop counters fall by one each tick and are clamped at -100, so a long idle period
			// cannot wrap the int.
			UD_stop_count--;
			LR_stop_count--;
			if (UD_stop_count < -100) UD_stop_count= -100;
			if (LR_stop_count < -100) LR_stop_count= -100;

			// While moving, ticks are counted so the same move is resent after 10 of them, about
			// one second. On a pending change to stop, the stop counter is armed at 2.
			if (current_UD_direction != DirectionTouchListener.DIRECTION_V_NON) {
				UD_update_count++;
			} else {
				UD_update_count = 0;
				if (UD_direction_update_needed){
					UD_stop_count = 2;
				}
			}
			
			if (current_LR_direction != DirectionTouchListener.DIRECTION_H_NON) {
				LR_update_count++;
				LR_stop_count = 0;
			} else {
				LR_update_count = 0;
				if (LR_direction_update_needed){
					LR_stop_count = 2;
				}
			}
			
			// Trace for a release: tick 1 sees the stop value, sets UD_stop_count to 2 and sends.
			// Tick 2 decrements it to 1, still above zero, and sends the stop again. Tick 3
			// reaches 0 and sending ends. A held direction is sent on change and then every 10
			// ticks.
			if ( (UD_direction_update_needed) || (UD_update_count >= 10) || (UD_stop_count > 0)) {
				UD_update_count = 0;
				// The flag is cleared under the lock before sending, so a post arriving during the
				// send sets it again and is not lost.
				synchronized (lock) {
					UD_direction_update_needed = false;
				}
				
				send_direction(current_UD_direction);
			}
			
			if ( (LR_direction_update_needed) || (LR_update_count >= 10) || (LR_stop_count > 0)) {
				LR_update_count = 0;
				synchronized (lock) {
					LR_direction_update_needed = false;
				}
				send_direction(current_LR_direction);
			}
			
		}
	}
	
	/**
	 * Any other mode value sends nothing.
	 */
	private void send_direction(int direction){
		switch (comm_mode){
		case 2:  comm.sendCommandViaServer(convert_to_udt_request(direction)); break;
		case 1 : send_via_http_ignore_response(convert_to_http_request(direction)); break;
		}
	}
	
	/**
	 * Sends one GET with HTTP Basic auth, built from user and password as UTF-8 Base64 on a single
	 * line. Connecting times out after 1 s and reading after 2 s. At most one line is read for
	 * text/plain, and the body is then dropped. Failures are only logged, so the run loop keeps
	 * going.
	 */
	private void send_via_http_ignore_response(String req){
		String usr_pass = String.format("%s:%s", http_user, http_pass);	
		
		try { 
			URL url = new URL(req);
			URLConnection conn = url.openConnection();
			conn.addRequestProperty("Authorization", "Basic " + Base64
					.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(2000);
			
			// Opening the input stream is what actually performs the request.
			conn.getInputStream();
			String contentType = conn.getContentType();
			DataInputStream inputStream1 = new DataInputStream(new BufferedInputStream(
					conn.getInputStream()));
			
			if(contentType != null && contentType.equalsIgnoreCase("text/plain")) {
				inputStream1.readLine(); 
			}
			inputStream1.close();
				
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.d("mbp", "Malformed ?? req: " + req);
		} catch (IOException ioe) {
			Log.e("mbp", "Direction Dispatcher: " + ioe.toString());
		}
	}
	
	/**
	 * Maps a single-axis value to a relay command word. With updown_swap true, UP sends
	 * move_backward0.1 and DOWN sends move_forward0.1, while left and right are not swapped. Any
	 * other value, such as a packed two-axis value, returns null.
	 */
	private String convert_to_udt_request(int direction){
		String direction_str = null;
		
		int recoredDir = direction;
		
		boolean updown_swap = true;   // this is to control the directions
		boolean leftright_swap = false; 
		
	
		
		switch (recoredDir) {
		case DirectionTouchListener.DIRECTION_UP:
			if(updown_swap) direction_str = "move_backward0.1";
			else direction_str = "move_forward0.1";
			break;
			
		case DirectionTouchListener.DIRECTION_DOWN:
			if(updown_swap )direction_str = "move_forward0.1";
			else direction_str = "move_backward0.1";
			break;
			
		case DirectionTouchListener.DIRECTION_V_NON:
			direction_str = "fb_stop";
			break;
			
		case DirectionTouchListener.DIRECTION_LEFT:
			if(leftright_swap) direction_str = "move_right0.1";
			else  direction_str = "move_left0.1";
			break;
			
		case DirectionTouchListener.DIRECTION_RIGHT:
			if(leftright_swap)  direction_str = "move_left0.1";
			else direction_str = "move_right0.1";
			break;
			
		case DirectionTouchListener.DIRECTION_H_NON:
			direction_str = "lr_stop";
			break;
			
		default:
			// unknown direction: no command
			break;
		}
		return direction_str;

	}
	
	/**
	 * Uses the same mapping as convert_to_udt_request, but each word is appended to http_req to
	 * form the full URL. Unknown values return null.
	 */
	private String convert_to_http_request(int direction){
		String direction_str = null;
		
		int recoredDir = direction;
		
		boolean updown_swap = true;   // this is to control the directions
		boolean leftright_swap = false; 
		
	
		
		switch (recoredDir) {
		case DirectionTouchListener.DIRECTION_UP:
			if(updown_swap) direction_str = http_req + "move_backward" + "0.1";
			else direction_str = http_req + "move_forward" + "0.1";
			break;
			
		case DirectionTouchListener.DIRECTION_DOWN:
			if(updown_swap )direction_str = http_req + "move_forward" + "0.1";
			else direction_str = http_req + "move_backward" + "0.1";
			break;
			
		case DirectionTouchListener.DIRECTION_V_NON:
			direction_str = http_req + "fb_stop";
			break;
			
		case DirectionTouchListener.DIRECTION_LEFT:
			if(leftright_swap) direction_str = http_req + "move_right" + "0.1";
			else  direction_str = http_req + "move_left" + "0.1";
			break;
			
		case DirectionTouchListener.DIRECTION_RIGHT:
			if(leftright_swap)  direction_str = http_req + "move_left" + "0.1";
			else direction_str = http_req + "move_right" + "0.1";
			break;
			
		case DirectionTouchListener.DIRECTION_H_NON:
			direction_str = http_req + "lr_stop";
			break;
			
		default:
			// unknown direction: no command
			break;
		}
		return direction_str;

	}
	
	

}
