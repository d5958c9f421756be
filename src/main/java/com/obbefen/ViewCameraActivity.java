/*
 * Drives one camera view through its stages. onCreate either starts streaming at once for a local
 * camera or runs the remote request task, whose success message calls startStreaming with the
 * address the server gives. From then on VideoStreamer reports state codes through handleMessage
 * and frames through onFrame, and the pan/tilt pad feeds the DirectionDispatcher. Every failure
 * goes through end(), which sets the result for the dashboard, and onDestroy tears down each piece
 * that was started.
 */
package com.obbefen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obbefen.comm.HTTPRequestSendRecv;
import com.obbefen.comm.UDTRequestSendRecv;

/**
 * Live view of one camera: video, sound, temperature, pan/tilt and the side menu (quality,
 * settings, speaker, snapshots; a long press on the snapshot slot lists the saved ones). A local camera
 * is streamed directly; a remote one through the session that the server sets up, with pan/tilt
 * passed on by the server.
 */
public class ViewCameraActivity extends Activity implements Handler.Callback, IVideoSink, ITemperatureUpdater,
		IMelodyUpdater, IResUpdater
{
	/**
	 * State codes shared with QuickViewCameraActivity; handleMessage maps each one to a dialog
	 * text and a rescan result.
	 */
	static final int MSG_CONNECTED = -905969660;
	static final int MSG_LOST_CONNECTION = -905969661;
	static final int MSG_REMOTE_TIMEOUT = -905969662;
	static final int MSG_INTERNAL_ERROR = -905969658;
	static final int MSG_SESSION_KEY_MISMATCHED = -905969656;
	static final int MSG_CAMERA_NOT_AVAILABLE = -905969655;

	private CamProfile cp;
	private Handler handler;
	private VideoStreamer streamer;
	private DirectionDispatcher dispatcher;
	private ViewRemoteCamRequestTask remoteTask;
	private LeftSideMenuImageAdapter menuAdapter;
	private ProgressDialog connecting;
	private AudioTrack audio;
	/**
	 * Latest JPEG bytes; written on the streamer thread and read by saveSnapshot on the UI thread,
	 * hence volatile.
	 */
	private volatile byte[] lastFrame;
	/**
	 * ip:port of the stream: set in startStreaming, used by the quality command and the camera
	 * menu, and null until then.
	 */
	private String camera_address;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
		cp = ((CamChannel) getIntent().getSerializableExtra(DashBoardActivity.CAMCHANNEL_SHOWING_CHANNEL)).getCamProfile();
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		// The MAC is kept in the preferences only while this view lives; onDestroy removes it.
		settings.edit().putString("string_CameraBeingViewed", cp.get_MAC()).commit();
		// Default result, replaced by end() when the view closes on an error.
		setResult(DashBoardActivity.DONT_RESCAN_CAMERA);

		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setContentView(landscape ? R.layout.bb_main_landscape : R.layout.bb_main);
		menuAdapter = new LeftSideMenuImageAdapter(this);
		AbsListView menu = (AbsListView) findViewById(R.id.left_side_menu);
		menu.setAdapter(menuAdapter);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onSideMenu(position);
			}
		});
		menu.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (position == LeftSideMenuImageAdapter.pos_snapshot)
				{
					showRecordings();
				}
				// Only the snapshot slot consumes a long press; returning false leaves long
				// presses on other slots unconsumed.
				return position == LeftSideMenuImageAdapter.pos_snapshot;
			}
		});

		// Stays up until MSG_CONNECTED or an error dialog dismisses it.
		connecting = ProgressDialog.show(this, null, getString(R.string.EntryActivity_connecting_to_bm), true);
		if (cp.isInLocal())
		{
			startStreaming(cp.get_inetAddress().getHostAddress(), cp.get_port(), null);
		}
		else
		{
			remoteTask = new ViewRemoteCamRequestTask(handler, this);
			// Sends the saved portal user, password and the camera MAC; the answer comes back as
			// MSG_VIEW_CAM_SUCCESS or MSG_VIEW_CAM_FALIED.
			remoteTask.execute(settings.getString("string_PortalUsr", null), settings.getString("string_PortalPass", null), cp.get_MAC());
		}
	}

	private void startStreaming(String ip, int port, BabyMonitorAuthentication bm)
	{
		camera_address = ip + ":" + port;
		streamer = new VideoStreamer(handler, this, ip, port);
		streamer.setHTTPCredential(cp.getBasicAuth_usr(), cp.getBasicAuth_pass());
		// A null bm marks a local camera, whose pan/tilt goes straight to the camera over HTTP.
		// Otherwise pan/tilt goes over UDT, authenticated with the session port and key from the
		// server plus the portal credentials.
		if (bm == null)
		{
			dispatcher = new DirectionDispatcher("http://" + camera_address, cp.getBasicAuth_pass());
		}
		else
		{
			streamer.setRemoteAuthentication(bm);
			SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
			BabyMonitorUdtAuthentication relay = new BabyMonitorUdtAuthentication(ip, bm.getPort(), bm.getSSKey(), 0, null,
					cp.get_MAC(), "0", settings.getString("string_PortalUsr", null), settings.getString("string_PortalPass", null));
			dispatcher = new DirectionDispatcher(new UDTRequestSendRecv(ip, port, relay), cp.getBasicAuth_pass());
		}
		streamer.addVideoSink(this);
		streamer.setTemperatureUpdater(this);
		streamer.setMelodyUpdater(this);
		streamer.setResUpdater(this);
		// Follows the speaker menu state, which may have been toggled before streaming started.
		streamer.enableAudio(menuAdapter.isEnableSpeaker());
		new Thread(streamer, "VideoStreamer").start();
		new Thread(dispatcher, "DirectionDispatcher").start();

		ImageView pad = (ImageView) findViewById(R.id.directionPad);
		DirectionTouchListener_bb padListener = new DirectionTouchListener_bb(handler, pad, pad, dispatcher);
		// The pad listener gets true in portrait and false in landscape.
		padListener.setOrientation(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
		pad.setOnTouchListener(padListener);
	}

	/** VideoStreamer reports from its own thread, the other tasks from the UI thread. */
	public boolean handleMessage(final Message msg)
	{
		switch (msg.what)
		{
		case ViewRemoteCamRequestTask.MSG_VIEW_CAM_SUCCESS:
			BabyMonitorAuthentication bm = (BabyMonitorAuthentication) msg.obj;
			// The server gives the port as text, which is parsed here.
			startStreaming(bm.getIP(), Integer.parseInt(bm.getPort()), bm);
			break;
		case ViewRemoteCamRequestTask.MSG_VIEW_CAM_FALIED:
			// arg1 holds the server's error code, whose text is shown under the general message.
			end(getString(R.string.can_t_start_video_stream_failed_to_connect_to_bms_please_try_again) + "\n"
					+ PublicDefine.get_error_description(this, msg.arg1), DashBoardActivity.DONT_RESCAN_CAMERA);
			break;
		case MSG_CONNECTED:
			// The dismiss is posted to the UI thread. initQueries then runs on a thread of its
			// own, so neither the streaming thread nor the UI thread waits for it.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					connecting.dismiss();
				}
			});
			new Thread(new Runnable()
			{
				public void run()
				{
					streamer.initQueries();
				}
			}).start();
			break;
		case MSG_LOST_CONNECTION:
		case MSG_INTERNAL_ERROR:
			end(getString(R.string.camera_disconnected_), DashBoardActivity.RESCAN_CAMERA);
			break;
		case MSG_REMOTE_TIMEOUT:
			end(PublicDefine.get_error_description(this, 602), DashBoardActivity.DONT_RESCAN_CAMERA);
			break;
		case MSG_SESSION_KEY_MISMATCHED:
			end(getString(R.string.the_session_key_on_camera_is_mismatched), DashBoardActivity.DONT_RESCAN_CAMERA);
			break;
		case MSG_CAMERA_NOT_AVAILABLE:
			end(getString(R.string.camera_is_not_available_for_viewing_please_check_your_camera_), DashBoardActivity.RESCAN_CAMERA);
			break;
		}
		return true;
	}

	/** Shows why the view ended; OK goes back to the camera list with the result. */
	private void end(final String message, final int result)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A view that is already closing shows no further dialog.
				if (isFinishing())
					return;
				connecting.dismiss();
				// Set before the dialog, so the result is in place when OK calls finish.
				setResult(result);
				// Not cancelable, so the only way out is OK, which finishes the activity.
				new AlertDialog.Builder(ViewCameraActivity.this).setMessage(message).setCancelable(false)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								finish();
							}
						}).show();
			}
		});
	}

	private void onSideMenu(int position)
	{
		switch (position)
		{
		case LeftSideMenuImageAdapter.pos_cam_spk:
			// Toggles the adapter's flag, and the live stream if there is one; before streaming,
			// the flag alone is kept for startStreaming.
			boolean on = !menuAdapter.isEnableSpeaker();
			menuAdapter.setEnableSpeaker(on);
			if (streamer != null)
				streamer.enableAudio(on);
			break;
		case LeftSideMenuImageAdapter.pos_highquality:
			SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
			// The quality preference defaults to 1; a 1 turns into 0 and anything else into 1.
			// Value 1 sends QVGA320_240 and marks high quality off, while 0 sends VGA640_480 and
			// marks it on.
			final int res = (settings.getInt("int_VideoQuality", 1) == 1) ? 0 : 1;
			settings.edit().putInt("int_VideoQuality", res).commit();
			menuAdapter.setHQenable(res != 1);
			// The request waits for the camera's answer, so it is sent from a thread of its own.
			new Thread(new Runnable()
			{
				public void run()
				{
					HTTPRequestSendRecv.sendRequest_block_for_response("http://" + camera_address + "/?action=command&command="
							+ (res == 1 ? "QVGA320_240" : "VGA640_480"), cp.getBasicAuth_usr(), cp.getBasicAuth_pass());
				}
			}).start();
			break;
		case LeftSideMenuImageAdapter.pos_snapshot:
			saveSnapshot();
			break;
		case LeftSideMenuImageAdapter.pos_menu:
			Intent cameraMenu = new Intent(this, CameraMenuActivity.class);
			cameraMenu.putExtra("CameraMenuActivity_str_deviceMac", cp.get_MAC());
			cameraMenu.putExtra("CameraMenuActivity_str_deviceName", cp.getName());
			cameraMenu.putExtra("CameraMenuActivity_bool_cameraInLocal", cp.isInLocal());
			cameraMenu.putExtra("CameraMenuActivity_str_deviceUrl", camera_address);
			startActivity(cameraMenu);
			break;
		}
		// Redrawn after every choice so the icons match the changed flags.
		menuAdapter.notifyDataSetChanged();
	}

	private void saveSnapshot()
	{
		// Read once into a local, so a frame arriving meanwhile cannot swap the bytes between the
		// null check and the write. Before the first frame nothing is saved.
		byte[] frame = lastFrame;
		if (frame == null)
			return;
		// The frame bytes are already JPEG, so they are written unchanged, named by the current
		// time in milliseconds.
		File photo = new File(Util.getRecordDir(), "snapshot_" + System.currentTimeMillis() + ".jpg");
		try
		{
			FileOutputStream out = new FileOutputStream(photo);
			out.write(frame);
			out.close();
			Toast.makeText(this, photo.getName(), Toast.LENGTH_SHORT).show();
		}
		catch (IOException e)
		{
			// Any write error, not only a full disk, shows the not-enough-space message.
			Log.d("mbp", "Snapshot not saved: " + e);
			Toast.makeText(this, R.string.there_is_not_enough_space_to_store_the_snapshot_please_remove_some_files_and_try_again_, Toast.LENGTH_LONG).show();
		}
	}

	/** The saved snapshots and recordings. */
	private void showRecordings()
	{
		Dialog playlist = new Dialog(this);
		playlist.setContentView(R.layout.playlist);
		((ListView) playlist.findViewById(R.id.RecordList)).setAdapter(new RecordedItemAdapter(this));
		playlist.show();
	}

	public void onFrame(byte[] img, byte[] pcm, int pcmLen)
	{
		// Called on the streamer thread. The frame is kept for snapshots and decoded here, and
		// only showing it is posted to the UI thread.
		lastFrame = img;
		final android.graphics.Bitmap picture = BitmapFactory.decodeByteArray(img, 0, img.length);
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				((ImageView) findViewById(R.id.imageVideo)).setImageBitmap(picture);
			}
		});
		if (pcm != null && pcmLen > 0)
		{
			// The AudioTrack is made on the first frame that carries sound: 8000 Hz, mono, 16-bit
			// PCM, streaming mode, with four times the minimum buffer. pcmLen counts bytes.
			if (audio == null)
			{
				audio = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
						AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4,
						AudioTrack.MODE_STREAM);
				audio.play();
			}
			audio.write(pcm, 0, pcmLen);
		}
	}

	public void onInitError(String msg)
	{
		Log.d("mbp", "Stream init error: " + msg);
	}

	public void updateTemperature(final int temp)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				((TextView) findViewById(R.id.textTemp)).setText(temp + "\u00b0C");
			}
		});
	}

	public void updateMelodyIcon(final int index)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Melody index 0 shows the melody as muted.
				menuAdapter.setMelodyMuted(index == 0);
				menuAdapter.notifyDataSetChanged();
			}
		});
	}

	public void updateResolution(final int res)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Resolution 1 means high quality off, matching the value the quality menu sends.
				menuAdapter.setHQenable(res != 1);
				menuAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Each part is stopped only if it was started: the remote task may still be running, and
		// the streamer and dispatcher exist only after startStreaming.
		if (remoteTask != null)
			remoteTask.cancel(true);
		if (streamer != null)
			streamer.stop(1);
		if (dispatcher != null)
			dispatcher.terminate();
		if (audio != null)
			audio.release();
		connecting.dismiss();
		// Removes the marker saved in onCreate.
		getSharedPreferences("MBP_SETTINGS", 0).edit().remove("string_CameraBeingViewed").commit();
	}
}
