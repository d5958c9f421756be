/*
 * Finds a saved network by its quoted SSID, tells the phone to connect to it, then polls the
 * connection every 300 ms for up to 15 s. The poll stops when the SSID matches, and the BSSID too
 * when one is given. The caller passes a cancel check so a waiting join can stop early.
 */
package com.obbefen;

import java.util.List;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** Joins a configured Wi-Fi network and waits until the phone is on it. */
class WifiJoin
{
	static final long TIMEOUT_MS = 15000;

	/** The configured network of this quoted SSID, or null. */
	static WifiConfiguration find(WifiManager wm, String quotedSsid)
	{
		// A null list is treated like no match.
		List<WifiConfiguration> configured = wm.getConfiguredNetworks();
		if (configured != null)
			for (WifiConfiguration wc : configured)
				if (quotedSsid.equals(wc.SSID))
					return wc;
		return null;
	}

	/** True once the phone is on the network (and on the BSSID, when one is given). */
	static boolean join(WifiManager wm, int networkId, String quotedSsid, String bssid, CancelCheck cancelled)
	{
		// With true, enableNetwork turns off the other saved networks so the phone moves to this
		// one; reconnect starts the move.
		wm.enableNetwork(networkId, true);
		wm.reconnect();
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		while (System.currentTimeMillis() < deadline && !cancelled.isCancelled())
		{
			WifiInfo info = wm.getConnectionInfo();
			if (info != null && quotedSsid.equals(info.getSSID()) && (bssid == null || bssid.equalsIgnoreCase(info.getBSSID())))
				return true;
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e)
			{
				// An interrupt ends the wait as a failure.
				return false;
			}
		}
		return false;
	}

	interface CancelCheck
	{
		boolean isCancelled();
	}
}
