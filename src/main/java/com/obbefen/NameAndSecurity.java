/*
 * The constructor reads the capabilities text once and derives a security label and the
 * WifiConfiguration bit sets from it. The getters hand out the sets themselves, not copies, so
 * changes made through them change this object. toString builds the list row; its shape depends on
 * the hideMac and showSecurity flags set afterwards.
 */
package com.obbefen;

import java.util.BitSet;

import android.net.wifi.WifiConfiguration;

/**
 * A Wi-Fi access point from a scan: its name, BSSID and security ("OPEN", "WEP" or "WPA..."), with
 * the WifiConfiguration bit sets that its capabilities give.
 */
public class NameAndSecurity
{
	public String name;
	public String security;
	public String BSSID;

	private int level;
	private boolean hideMac;
	private boolean showSecurity = true;

	private BitSet keyManagement = new BitSet();
	private BitSet authAlgorithm = new BitSet();
	private BitSet groupCiphers = new BitSet();
	private BitSet pairWiseCiphers = new BitSet();
	private BitSet protocols = new BitSet();

	public NameAndSecurity(String name, String capabilities, String BSSID)
	{
		this.name = name;
		this.BSSID = BSSID;
		String caps = (capabilities == null) ? "" : capabilities;
		// WPA is tested before WEP, and a text with "WPA2" also contains "WPA". So
		// "[WPA2-PSK-CCMP][ESS]" gives security "WPA2" with WPA_PSK key management.
		if (caps.contains("WPA"))
		{
			security = caps.contains("WPA2") ? "WPA2" : "WPA";
			// Any "EAP" in the text selects enterprise key management instead of a pre-shared key.
			keyManagement.set(caps.contains("EAP") ? WifiConfiguration.KeyMgmt.WPA_EAP : WifiConfiguration.KeyMgmt.WPA_PSK);
			protocols.set(WifiConfiguration.Protocol.WPA);
			protocols.set(WifiConfiguration.Protocol.RSN);
			pairWiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			pairWiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			groupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			groupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		}
		else if (caps.contains("WEP"))
		{
			security = "WEP";
			keyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			authAlgorithm.set(WifiConfiguration.AuthAlgorithm.OPEN);
			authAlgorithm.set(WifiConfiguration.AuthAlgorithm.SHARED);
			groupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			groupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		}
		else
		{
			// A null or empty capabilities text ends here as OPEN, with key management NONE.
			security = "OPEN";
			keyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setHideMac(boolean hideMac)
	{
		this.hideMac = hideMac;
	}

	public void setShowSecurity(boolean showSecurity)
	{
		this.showSecurity = showSecurity;
	}

	public BitSet getKeyManagement()
	{
		return keyManagement;
	}

	public BitSet getAuthAlgorithm()
	{
		return authAlgorithm;
	}

	public BitSet getGroupCiphers()
	{
		return groupCiphers;
	}

	public BitSet getPairWiseCiphers()
	{
		return pairWiseCiphers;
	}

	public BitSet getProtocols()
	{
		return protocols;
	}

	/** The row text of the list: the name, then the BSSID and security unless hidden. */
	@Override
	public String toString()
	{
		// With hideMac set and showSecurity left true, a network named Home on WPA2 reads "Home -
		// WPA2".
		String text = name;
		if (!hideMac && BSSID != null)
		{
			text += " (" + BSSID + ")";
		}
		if (showSecurity)
		{
			text += " - " + security;
		}
		return text;
	}
}
