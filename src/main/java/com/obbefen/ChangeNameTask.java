/*
 * Sends a camera-rename command to the account server over HTTPS off the UI thread, then reports
 * success or failure to the callback on the UI thread. The params must be, in order, e-mail,
 * password, new name and MAC.
 */
package com.obbefen;

import java.io.IOException;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.obbefen.app.CheckUserLoginTask;

/** Renames a camera of the account on the server: params e-mail, password, new name, MAC. */
public class ChangeNameTask extends AsyncTask<String, Void, Boolean>
{
	private Context mContext;
	private IChangeNameCallBack mCallBack;

	public ChangeNameTask(Context context, IChangeNameCallBack callBack)
	{
		mContext = context;
		mCallBack = callBack;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		// The e-mail and new name are URL-encoded; the MAC is sent without colons and in upper
		// case.
		String http_cmd = "https://bms.vendor.example/BMS/phoneservice?action=command&command=camera_rename&email="
				+ URLEncoder.encode(params[0]) + "&macaddress=" + PublicDefine.strip_colon_from_mac(params[3]).toUpperCase()
				+ "&cam_name=" + URLEncoder.encode(params[2]);
		try
		{
			HttpsURLConnection conn = CheckUserLoginTask.openPortal(mContext, http_cmd);
			// The credentials go as HTTP Basic: "email:password" in UTF-8, Base64-encoded without
			// line breaks.
			conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString((params[0] + ":" + params[1]).getBytes("UTF-8"), Base64.NO_WRAP));
			// Only response code 200 counts as renamed; any I/O error is logged and reported as a
			// failure.
			return conn.getResponseCode() == 200;
		}
		catch (IOException e)
		{
			Log.d("mbp", "Rename failed: " + e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean renamed)
	{
		if (renamed)
			mCallBack.update_cam_success();
		else
			mCallBack.update_cam_failed();
	}
}
