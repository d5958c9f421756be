/*
 * Abstract holder of the IP, port and session key of a remote session, all kept as strings and
 * read through getters; subclasses add what their transport needs.
 */
package com.obbefen;

/** The address and session key of a remote viewing session that the server set up. */
public abstract class BabyMonitorAuthentication
{
	protected String ip;
	protected String port;
	protected String ssKey;

	protected BabyMonitorAuthentication(String ip, String port, String ssKey)
	{
		this.ip = ip;
		this.port = port;
		this.ssKey = ssKey;
	}

	public String getIP()
	{
		return ip;
	}

	public String getPort()
	{
		return port;
	}

	public String getSSKey()
	{
		return ssKey;
	}
}
