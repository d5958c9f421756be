/*
 * In the background, builds or updates the saved Wi-Fi configuration for the SSID and key of the
 * camera configuration. It then lets WifiJoin connect with it and reports the outcome to the
 * handler. Only the first CamConfiguration given to execute is used, and cancelling the task
 * reaches the join through its cancel check.
 */
package com.obbefen;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

/**
 * Checks the home network's key by joining the network with it; the phone stays there. Tells the
 * handler 0x11112222 when the key works, 0x11113333 when it doesn't.
 */
public class VerifyNetworkKeyTask extends AsyncTask<CamConfiguration, Void, Boolean>
{
	public static final int KEY_VERIFIED = 0x11112222;
	public static final int KEY_REFUSED = 0x11113333;

	private Context mContext;
	private Handler mHandler;

	public VerifyNetworkKeyTask(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected Boolean doInBackground(CamConfiguration... confs)
	{
		CamConfiguration cfg = confs[0];
		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// WifiConfiguration takes the SSID and text keys in double quotes, and the same quoted
		// SSID is used for the lookup.
		String ssid = '"' + cfg.ssid() + '"';
		WifiConfiguration conf = WifiJoin.find(wm, ssid);
		if (conf == null)
		{
			conf = new WifiConfiguration();
			conf.SSID = ssid;
		}
		conf.hiddenSSID = cfg.wc() != null && cfg.wc().hiddenSSID;
		// Cleared first, so key management from an earlier saved configuration does not stay
		// beside the new one.
		conf.allowedKeyManagement.clear();
		if (cfg.security_type().startsWith("WPA"))
		{
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.preSharedKey = '"' + cfg.pass_string() + '"';
		}
		else if (cfg.security_type().equals("WEP"))
		{
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedAuthAlgorithms.set("Shared".equals(cfg.auth_method()) ? WifiConfiguration.AuthAlgorithm.SHARED
					: WifiConfiguration.AuthAlgorithm.OPEN);
			// key_index is 1-based text: "1" selects wepTxKeyIndex 0, and the key goes into that
			// slot.
			conf.wepTxKeyIndex = Integer.parseInt(cfg.key_index()) - 1;
			conf.wepKeys[conf.wepTxKeyIndex] = '"' + cfg.pass_string() + '"';
		}
		else
		{
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		// networkId -1 marks a configuration the system has not saved yet, so it is added; a found
		// one is updated.
		int id = (conf.networkId == -1) ? wm.addNetwork(conf) : wm.updateNetwork(conf);
		return WifiJoin.join(wm, id, ssid, null, new WifiJoin.CancelCheck()
		{
			public boolean isCancelled()
			{
				return VerifyNetworkKeyTask.this.isCancelled();
			}
		});
	}

	@Override
	protected void onPostExecute(Boolean joined)
	{
		// dispatchMessage calls the handler at once, within this UI-thread callback, instead of
		// queuing the message.
		mHandler.dispatchMessage(Message.obtain(mHandler, joined ? KEY_VERIFIED : KEY_REFUSED));
	}
}
