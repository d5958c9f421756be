/*
 * Replaces WifiManager under Robolectric. enableNetwork remembers the chosen id. reconnect finds
 * that network, and when it is out of range or its key is wrong, returns true without calling the
 * default, so the connection does not change.
 */
package com.obbefen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The phone's Wi-Fi surroundings for the set-up wizard: a network joins only when it is in range
 * and, for a router, with its key; otherwise the phone stays where it was.
 */
@Implements(WifiManager.class)
public class ShadowWifiWorld extends ShadowWifiManager
{
	/** router SSID -> WPA key */
	public static final Map<String, String> routers = new HashMap<String, String>();
	public static final Set<String> outOfRange = new HashSet<String>();

	/**
	 * -1 matches no configured network, so reconnect falls through to the default until
	 * enableNetwork is called.
	 */
	private int enabled = -1;

	@Implementation
	protected boolean enableNetwork(int netId, boolean attemptConnect)
	{
		enabled = netId;
		return super.enableNetwork(netId, attemptConnect);
	}

	@Implementation
	protected boolean reconnect()
	{
		for (WifiConfiguration c : getConfiguredNetworks())
		{
			if (c.networkId != enabled)
				continue;
			// Configured SSIDs and keys are quoted, so the SSID is unquoted for lookup and the key
			// quoted for comparison; networks absent from routers accept any key.
			String ssid = c.SSID.replace("\"", "");
			String key = routers.get(ssid);
			if (outOfRange.contains(ssid) || (key != null && !('"' + key + '"').equals(c.preSharedKey)))
				return true;
		}
		return super.reconnect();
	}
}
