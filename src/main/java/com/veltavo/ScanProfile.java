/*
 * Mutable, serializable record of one camera seen on the local network. It holds the address and
 * HTTP port, the MAC, basic-auth credentials (which start at fixed defaults until the setters
 * replace them), and the in-local and vox flags the scan sets.
 */
package com.veltavo;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * A camera found (or looked for) on the local network: its address, HTTP port, MAC, credentials
 * and the state the scan reports.
 */
public class ScanProfile implements Serializable
{
	/**
	 * A fixed version keeps previously serialized profiles readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private InetAddress inet_addr;
	private int port;
	private String mac;
	/**
	 * These defaults apply to every new profile until setBasicAuth_usr or setBasicAuth_pass
	 * overwrite them.
	 */
	private String basicAuth_usr = "camera";
	private String basicAuth_pass = "000000";
	private boolean inLocal;
	private boolean voxEnabled;

	public ScanProfile(InetAddress inet_addr, int port, String mac)
	{
		this.inet_addr = inet_addr;
		this.port = port;
		// The MAC is upper-cased on entry, so "00:11:22:aa:bb:cc" and "00:11:22:AA:BB:CC" are
		// stored alike, and a null MAC stays null. There is no setter, so this is the only place
		// it is normalised.
		this.mac = (mac == null) ? null : mac.toUpperCase();
	}

	public InetAddress get_inetAddress()
	{
		return inet_addr;
	}

	public void setInetAddr(InetAddress inet_addr)
	{
		this.inet_addr = inet_addr;
	}

	public int get_port()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String get_MAC()
	{
		return mac;
	}

	public String getBasicAuth_usr()
	{
		return basicAuth_usr;
	}

	public void setBasicAuth_usr(String usr)
	{
		basicAuth_usr = usr;
	}

	public String getBasicAuth_pass()
	{
		return basicAuth_pass;
	}

	public void setBasicAuth_pass(String pass)
	{
		basicAuth_pass = pass;
	}

	public boolean isInLocal()
	{
		return inLocal;
	}

	public void setInLocal(boolean inLocal)
	{
		this.inLocal = inLocal;
	}

	public boolean isVoxEnabled()
	{
		return voxEnabled;
	}

	public void setVoxEnabled(boolean voxEnabled)
	{
		this.voxEnabled = voxEnabled;
	}
}
