/*
 * Runs an AsyncTask in three steps: onPreExecute shows an indeterminate progress dialog,
 * doInBackground downloads the first URL with JDownloader into the external cache directory, and
 * onPostExecute dismisses the dialog. It then either reports the recorded error or launches the
 * package installer on the saved file. The dialog is built from mContext, so execute it from the
 * UI thread with a context that can show dialogs.
 */
package com.obbefen.update;

import java.io.File;
import java.net.URL;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.obbefen.R;
import com.obbefen.firmware.upgrade.JDownloader;

/** Downloads the new version of the app, then offers to install it. */
public class AppDownloader extends AsyncTask<URL, Integer, File>
{
	private Context mContext;
	private ProgressDialog mDialog;
	/**
	 * Set only by doInBackground when the download fails, and read in onPostExecute to build the
	 * failure message.
	 */
	private String error;

	public AppDownloader(Context context)
	{
		mContext = context;
	}

	@Override
	protected void onPreExecute()
	{
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(mContext.getString(R.string.downloading_please_wait));
		mDialog.setIndeterminate(true);
		mDialog.show();
	}

	@Override
	protected File doInBackground(URL... urls)
	{
		// The file is named after the URL path's last segment, so a path "/apps/monitor.apk" is
		// saved as "monitor.apk".
		String name = new File(urls[0].getPath()).getName();
		JDownloader downloader = new JDownloader(urls[0], mContext.getExternalCacheDir().getAbsolutePath(), name);
		// run() is called directly, so the download completes synchronously on the task's
		// background thread before the status is checked.
		downloader.run();
		if (downloader.getStatus() != JDownloader.COMPLETE)
		{
			error = downloader.getError();
			return null;
		}
		// Rebuilds the path from the same directory and name given to the downloader, so the two
		// must stay in step.
		return new File(mContext.getExternalCacheDir(), name);
	}

	@Override
	protected void onPostExecute(File apk)
	{
		mDialog.dismiss();
		if (apk == null)
		{
			new AlertDialog.Builder(mContext)
					.setMessage(String.format(mContext.getString(R.string.download_software_failed_with_error_s), error))
					.setPositiveButton(R.string.OK, null).show();
			return;
		}
		Toast.makeText(mContext, R.string.AppDownloader_download_completed, Toast.LENGTH_SHORT).show();
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when mContext is not an Activity.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			mContext.startActivity(install);
		}
		catch (ActivityNotFoundException e)
		{
			// With no installer available, the file stays in the cache and only a log line records
			// the failure.
			Log.d("mbp", "No installer: " + e);
		}
	}
}
