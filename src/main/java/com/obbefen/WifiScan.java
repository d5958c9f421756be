/*
 * Runs a Wi-Fi scan off the UI thread. It starts a scan, then polls the results every half second
 * for up to 10 s until some appear, and passes a non-null list to the updater. The optional
 * progress dialog is shown in onPreExecute and removed on both the finishing path and the cancel
 * path. setDialog_message and setSilence only take effect when called before execute.
 */
package com.obbefen;

import java.util.List;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Scans for Wi-Fi access points and hands the results to the updater. Unless silent, a progress
 * dialog shows while it scans.
 */
public class WifiScan extends AsyncTask<String, Void, List<ScanResult>>
{
	private static final int SCAN_TIMEOUT_MS = 10000;

	private Context mContext;
	private IWifiScanUpdater mUpdater;
	private CharSequence dialog_message;
	/**
	 * When true no dialog is made, so dialog stays null.
	 */
	private boolean silence;
	private ProgressDialog dialog;

	public WifiScan(Context context, IWifiScanUpdater updater)
	{
		mContext = context;
		mUpdater = updater;
		dialog_message = context.getString(R.string.WifiScan_1);
	}

	public void setDialog_message(CharSequence msg)
	{
		dialog_message = msg;
	}

	public void setSilence(boolean silence)
	{
		this.silence = silence;
	}

	@Override
	protected void onPreExecute()
	{
		if (!silence)
		{
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(dialog_message);
			dialog.setIndeterminate(true);
			// Not cancelable, so the user can't close it while the scan runs; only dismiss removes
			// it.
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	protected List<ScanResult> doInBackground(String... params)
	{
		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wm.startScan();
		long deadline = System.currentTimeMillis() + SCAN_TIMEOUT_MS;
		// Read at once, so results left from an earlier scan are returned without waiting for the
		// new one.
		List<ScanResult> results = wm.getScanResults();
		// The loop ends on results, on the deadline or on cancel; after 10 s with nothing it
		// returns the empty or null list.
		while ((results == null || results.isEmpty()) && System.currentTimeMillis() < deadline && !isCancelled())
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException e)
			{
				break;
			}
			results = wm.getScanResults();
		}
		Log.d("mbp", "WifiScan: " + (results == null ? 0 : results.size()) + " access points");
		return results;
	}

	@Override
	protected void onPostExecute(List<ScanResult> results)
	{
		dismiss();
		// A null list skips the updater, so the caller hears nothing; an empty list is passed on.
		if (results != null)
		{
			mUpdater.updateWifiScanResult(results);
		}
	}

	@Override
	protected void onCancelled()
	{
		dismiss();
		// A cancelled scan reports through scanWasCanceled instead of updateWifiScanResult.
		mUpdater.scanWasCanceled();
	}

	private void dismiss()
	{
		// The dialog is null in silent mode and may already be closed.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
}
