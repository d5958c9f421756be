/*
 * Joins a saved Wi-Fi network off the UI thread through WifiJoin, stops waiting if the task is
 * cancelled, and logs the outcome. Back on the UI thread it delivers CONNECTED or CONNECT_FAILED
 * straight to the handler. setIgnoreBSSID must be called before execute to have any effect.
 */
package com.obbefen;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Joins the given Wi-Fi network and waits until the phone is on it. Tells the handler 0x100 when
 * connected, 0x101 when it timed out.
 */
public class ConnectToNetwork extends AsyncTask<WifiConfiguration, Void, Boolean>
{
	public static final int CONNECTED = 0x100;
	public static final int CONNECT_FAILED = 0x101;

	private Context mContext;
	private Handler mHandler;
	/**
	 * When this is set, null is passed as the BSSID instead of the configuration's own.
	 */
	private boolean ignoreBSSID;

	public ConnectToNetwork(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
	}

	public void setIgnoreBSSID(boolean ignoreBSSID)
	{
		this.ignoreBSSID = ignoreBSSID;
	}

	@Override
	protected Boolean doInBackground(WifiConfiguration... confs)
	{
		WifiConfiguration conf = confs[0];
		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		boolean joined = WifiJoin.join(wm, conf.networkId, conf.SSID, ignoreBSSID ? null : conf.BSSID, new WifiJoin.CancelCheck()
		{
			public boolean isCancelled()
			{
				return ConnectToNetwork.this.isCancelled();
			}
		});
		Log.d("mbp", "ConnectToNetwork: " + conf.SSID + (joined ? " joined" : " not joined"));
		return joined;
	}

	@Override
	protected void onPostExecute(Boolean connected)
	{
		// dispatchMessage runs the handler at once, here on the UI thread.
		mHandler.dispatchMessage(Message.obtain(mHandler, connected ? CONNECTED : CONNECT_FAILED));
	}
}
