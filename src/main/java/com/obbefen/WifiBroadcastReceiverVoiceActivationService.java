/*
 * Handles Wi-Fi broadcasts and, when the phone isn't on the saved home SSID, asks the service for
 * one notice until the phone is back on that network. A separate action from the set-up screen
 * sets or clears a mute flag, and while the flag is set the receiver ignores changes.
 */
package com.obbefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obbefen.registration.SingleCamConfigureActivity;

/**
 * Tells the alert service when the phone leaves the home Wi-Fi, where the cameras' alerts arrive.
 * The set-up wizard mutes it while it moves the phone between networks.
 */
public class WifiBroadcastReceiverVoiceActivationService extends BroadcastReceiver
{
	private VoiceActivationService mService;
	private boolean muted;
	/**
	 * True once a notice was sent while the phone was away from home; it stops repeat notices
	 * until the phone returns.
	 */
	private boolean reported;

	public WifiBroadcastReceiverVoiceActivationService(VoiceActivationService service)
	{
		mService = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (SingleCamConfigureActivity.ACTION_TURN_WIFI_NOTIF_ON_OFF.equals(intent.getAction()))
		{
			// The extra says whether notices are on, so muted is its inverse; a missing extra
			// takes SingleCamConfigureActivity.TURN_ON as its value.
			muted = !intent.getBooleanExtra(SingleCamConfigureActivity.WIFI_NOTIF_BOOL_VALUE, SingleCamConfigureActivity.TURN_ON);
			return;
		}
		String home = context.getSharedPreferences("MBP_SETTINGS", 0).getString("string_camera_home_wifi", null);
		// Without a saved home SSID there is nothing to compare against, so no notice is sent.
		if (muted || home == null)
		{
			return;
		}
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		// Compared with equals, so the stored value must match getSSID's form exactly, quotes
		// included.
		boolean onHomeWifi = wm.isWifiEnabled() && info != null && home.equals(info.getSSID());
		if (!onHomeWifi && !reported)
		{
			mService.noficationMessage(context.getString(R.string.EntryActivity_conn_failed_wifi));
		}
		// Cleared once the phone is back home, so a later drop notifies again.
		reported = !onHomeWifi;
	}
}
