/*
 * Cycles through the saved cameras that are local and not upgrading firmware, streaming each
 * without sound for up to DWELL_MS, 10 seconds. next() is the single step: it stops the current
 * streamer, starts one for the following camera and arms the timer again. Both the timer and a
 * stream failure reported through handleMessage call it. Past the last camera, or when there are
 * none, the activity finishes.
 */
package com.obbefen;

import java.util.ArrayList;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/** Shows the live video of the local cameras one after another, then goes back. */
public class QuickViewCameraActivity extends Activity implements Handler.Callback, IVideoSink, ITemperatureUpdater
{
	static final long DWELL_MS = 10000;

	private ArrayList<CamProfile> cameras = new ArrayList<CamProfile>();
	private int current = -1;
	private VideoStreamer streamer;
	private Handler handler;
	private final Runnable nextCamera = new Runnable()
	{
		public void run()
		{
			next();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bb_is_quick_view);
		handler = new Handler(this);
		SetupData savedData = new SetupData();
		try
		{
			// A false result, or a StorageException when the files directory is missing, leaves
			// the list empty, so the first next() call finishes at once.
			if (savedData.restore_session_data(getExternalFilesDir(null)))
			{
				for (CamProfile cp : savedData.get_CamProfiles())
				{
					if (cp.isInLocal() && !cp.isUpgradingFirmware())
						cameras.add(cp);
				}
			}
		}
		catch (StorageException e)
		{
			Log.d("mbp", "Quick view: " + e);
		}
		Toast.makeText(this, R.string.enter_quick_view_mode, Toast.LENGTH_SHORT).show();
		next();
	}

	private void next()
	{
		// Cancels the pending timer first, so a switch caused by a failure is not followed by a
		// second switch from the old timer.
		handler.removeCallbacks(nextCamera);
		if (streamer != null)
			streamer.stop(1);
		// current starts at -1, so the first call shows camera 0; once past the last index the
		// activity ends.
		if (++current >= cameras.size())
		{
			Toast.makeText(this, R.string.no_more_camera_exiting_quick_view_mode_, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (current > 0)
			Toast.makeText(this, R.string.connecting_to_next_camera_now, Toast.LENGTH_SHORT).show();
		CamProfile cp = cameras.get(current);
		((TextView) findViewById(R.id.statusBar)).setText(cp.getName());
		streamer = new VideoStreamer(handler, this, cp.get_inetAddress().getHostAddress(), cp.get_port());
		streamer.setHTTPCredential(cp.getBasicAuth_usr(), cp.getBasicAuth_pass());
		streamer.addVideoSink(this);
		streamer.setTemperatureUpdater(this);
		streamer.enableAudio(false);
		new Thread(streamer, "VideoStreamer").start();
		handler.postDelayed(nextCamera, DWELL_MS);
	}

	/** A camera that stops streaming hands over to the next one. */
	public boolean handleMessage(Message msg)
	{
		// The streamer is captured when the report arrives. The posted check drops reports from a
		// streamer that next() has already replaced, so one late failure cannot skip a camera.
		// isFinishing prevents a switch after finish.
		final VideoStreamer from = streamer;
		switch (msg.what)
		{
		case ViewCameraActivity.MSG_LOST_CONNECTION:
		case ViewCameraActivity.MSG_INTERNAL_ERROR:
		case ViewCameraActivity.MSG_CAMERA_NOT_AVAILABLE:
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (from == streamer && !isFinishing())
						next();
				}
			});
			break;
		}
		return true;
	}

	public void onFrame(byte[] img, byte[] pcm, int pcmLen)
	{
		// Decoding happens on the calling streamer thread; only setting the bitmap is posted to
		// the UI thread.
		final android.graphics.Bitmap picture = BitmapFactory.decodeByteArray(img, 0, img.length);
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				((ImageView) findViewById(R.id.imageVideo)).setImageBitmap(picture);
			}
		});
	}

	public void onInitError(String msg)
	{
		Log.d("mbp", "Quick view stream error: " + msg);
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

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removes the timer and stops the stream, so neither acts on the destroyed activity.
		handler.removeCallbacks(nextCamera);
		if (streamer != null)
			streamer.stop(1);
	}
}
