/*
 * Extends the session data with what a UDT connection needs: a local port to bind, a relay token,
 * and the camera's MAC, channel and credentials for commands sent through the server. Every value
 * is fixed in the constructor and read through getters.
 */
package com.obbefen;

/**
 * A remote session over UDT, directly (STUN) or through the relay: the local port to bind, the
 * relay token, and the camera's MAC, channel and credentials for commands sent through the
 * server.
 */
public class BabyMonitorUdtAuthentication extends BabyMonitorAuthentication
{
	private int localPort;
	private String relayToken;
	private String deviceMac;
	private String channelID;
	private String user;
	private String pass;

	public BabyMonitorUdtAuthentication(String ip, String port, String ssKey, int localPort, String relayToken,
			String deviceMac, String channelID, String user, String pass)
	{
		super(ip, port, ssKey);
		this.localPort = localPort;
		this.relayToken = relayToken;
		// Colons are stripped once here, so getDeviceMac never returns the MAC in the form it was
		// given.
		this.deviceMac = PublicDefine.strip_colon_from_mac(deviceMac);
		this.channelID = channelID;
		this.user = user;
		this.pass = pass;
	}

	public int getLocalPort()
	{
		return localPort;
	}

	public String getRelayToken()
	{
		return relayToken;
	}

	/** The MAC without colons, as the server's commands take it. */
	public String getDeviceMac()
	{
		return deviceMac;
	}

	public String getChannelID()
	{
		return channelID;
	}

	public String getUser()
	{
		return user;
	}

	public String getPass()
	{
		return pass;
	}
}
