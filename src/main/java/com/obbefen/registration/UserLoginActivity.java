/*
 * Fetches the logged-in account's camera list from the portal over HTTPS in a background task.
 * Each returned profile is wrapped in a channel, and both arrays are saved as the session setup
 * data under the external files directory. Stored alerts for cameras not in the list are then
 * purged, and the dashboard opens. Without the "isLoggedIn" extra it skips the fetch and opens the
 * dashboard on whatever session data is already saved. The progress dialog created in onCreate is
 * dismissed in onPostExecute whether or not the fetch succeeded.
 */
package com.obbefen.registration;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.obbefen.CamChannel;
import com.obbefen.CamProfile;
import com.obbefen.DashBoardActivity;
import com.obbefen.PublicDefine;
import com.obbefen.R;
import com.obbefen.SetupData;
import com.obbefen.app.CheckUserLoginTask;
import com.obbefen.gcm.AlertData;

/**
 * After login, loads the account's cameras from the server, saves them as the session's camera
 * list and opens the camera list. Offline, the saved list is opened as it is.
 */
public class UserLoginActivity extends Activity
{
	/**
	 * Created only on the logged-in path, before the task starts, so onPostExecute always finds it
	 * set.
	 */
	private ProgressDialog updating;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getBooleanExtra("isLoggedIn", false))
		{
			updating = ProgressDialog.show(this, null, getString(R.string.UserLoginActivity_updating), true);
			// The task reads the user name as params[0] and the password as params[1].
			new LoadCamerasTask().execute(intent.getStringExtra("userName"), intent.getStringExtra("userPwd"));
		}
		else
		{
			openCameraList();
		}
	}

	private void openCameraList()
	{
		startActivity(new Intent(this, DashBoardActivity.class));
		// Finishing keeps this screen off the back stack, so back from the dashboard does not land
		// on an empty progress screen.
		finish();
	}

	class LoadCamerasTask extends AsyncTask<String, Void, CamProfile[]>
	{
		@Override
		protected CamProfile[] doInBackground(String... params)
		{
			String http_cmd = "https://bms.example/BMS/phoneservice?action=command&command=camera_list&email="
					+ URLEncoder.encode(params[0]) + "&pass=" + URLEncoder.encode(params[1]);
			try
			{
				HttpsURLConnection conn = CheckUserLoginTask.openPortal(UserLoginActivity.this, http_cmd);
				// Any status other than 200 returns null, which leaves the previously saved
				// session untouched.
				if (conn.getResponseCode() != 200)
				{
					Log.d("mbp", "Camera list refused: " + conn.getResponseCode());
					return null;
				}
				DataInputStream inputStream = new DataInputStream(new BufferedInputStream(conn.getInputStream(), 4096));
				// Only the first line of the body is read, so the whole list has to arrive on one
				// line, with records separated by "<br>".
				return parseCameraList(inputStream.readLine());
			}
			catch (IOException e)
			{
				Log.d("mbp", "Camera list: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(CamProfile[] profiles)
		{
			// A null result (refused request, I/O error or unrecognised body) skips saving, but
			// the dashboard still opens afterwards.
			if (profiles != null)
			{
				File dir = getExternalFilesDir(null);
				CamChannel[] channels = new CamChannel[profiles.length];
				for (int i = 0; i < profiles.length; i++)
				{
					channels[i] = new CamChannel(profiles[i]);
				}
				// The READ_WRITE preference is committed as true just before the session data is
				// written and as false right after, bracketing the save.
				SharedPreferences.Editor editor = getSharedPreferences("MBP_SETTINGS", 0).edit();
				editor.putBoolean("READ_WRITE", true);
				editor.commit();
				new SetupData(1, "NA", channels, profiles).save_session_data(dir);
				editor.putBoolean("READ_WRITE", false);
				editor.commit();
				// Runs after the save, so alerts belonging to cameras that dropped out of the
				// account are removed against the list just stored.
				AlertData.purgeAlertsNotFromCameras(profiles, dir);
			}
			updating.dismiss();
			openCameraList();
		}
	}

	/** "total_cameras=2<br>mac=001122AABBCC&name=Nursery&remote=1<br>..." */
	static CamProfile[] parseCameraList(String response)
	{
		// A body without the "total_cameras=" prefix returns null, which the caller treats like a
		// failure. A header with no records returns an empty array, and an empty list is then
		// saved.
		if (response == null || !response.startsWith("total_cameras="))
		{
			return null;
		}
		String[] records = response.split("<br>");
		ArrayList<CamProfile> profiles = new ArrayList<CamProfile>();
		// Starting at 1 skips the header record, and the announced total is never compared with
		// the number of records that follow.
		for (int i = 1; i < records.length; i++)
		{
			String mac = null, name = null;
			boolean remote = false;
			// Unknown keys are ignored, a repeated key keeps its last value, and remote is true
			// only for exactly "1".
			for (String kv : records[i].split("&"))
			{
				if (kv.startsWith("mac="))
					mac = kv.substring("mac=".length());
				else if (kv.startsWith("name="))
					name = kv.substring("name=".length());
				else if (kv.startsWith("remote="))
					remote = kv.substring("remote=".length()).equals("1");
			}
			// Records with no mac, or one not 12 characters long, are dropped. "001122AABBCC" (12)
			// is kept and passed to add_colon_to_mac.
			if (mac != null && mac.length() == 12)
			{
				CamProfile cp = new CamProfile(null, PublicDefine.add_colon_to_mac(mac));
				cp.setName(name);
				cp.setReachableInRemote(remote);
				profiles.add(cp);
			}
		}
		return profiles.toArray(new CamProfile[profiles.size()]);
	}
}
