/*
 * A camera as a ScanProfile whose identity is its MAC, carrying its display name, model, firmware
 * and codec, state flags, a back link to the channel it is shown in, and the alert switches.
 * equals and hashCode both use only the MAC, ignoring case, so profiles that differ only in MAC
 * case collide as the same camera in sets and maps.
 */
package com.obbefen;

import java.net.InetAddress;

import com.veltavo.ScanProfile;

/**
 * A camera of the account: the scan profile plus its name, firmware, codec, the channel it is
 * shown in and its alert settings.
 */
public class CamProfile extends ScanProfile
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String model;
	private String firmwareVersion;
	private String codec;
	private boolean upgradingFirmware;
	private boolean updatedLocation;
	private boolean reachableInRemote;
	/**
	 * All three alert switches start on, and this class has no setters for them.
	 */
	private boolean soundAlertEnabled = true;
	private boolean tempHiAlertEnabled = true;
	private boolean tempLoAlertEnabled = true;
	/**
	 * The channel is set by CamChannel.setCamProfile, which keeps the link two-way.
	 */
	private CamChannel channel;
	private boolean bound;

	public CamProfile(InetAddress inet_addr, String mac)
	{
		// Port 80 is the starting port; CameraMenuActivity replaces it with the port from the
		// device URL.
		super(inet_addr, 80, mac);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setModel(String model)
	{
		this.model = model;
	}

	public String getFirmwareVersion()
	{
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	public String getCodec()
	{
		return codec;
	}

	public void setCodec(String codec)
	{
		this.codec = codec;
	}

	public boolean isUpgradingFirmware()
	{
		return upgradingFirmware;
	}

	public boolean hasUpdatedLocation()
	{
		return updatedLocation;
	}

	public boolean isReachableInRemote()
	{
		return reachableInRemote;
	}

	public void setReachableInRemote(boolean reachableInRemote)
	{
		this.reachableInRemote = reachableInRemote;
	}

	public boolean isSoundAlertEnabled()
	{
		return soundAlertEnabled;
	}

	public boolean isTempHiAlertEnabled()
	{
		return tempHiAlertEnabled;
	}

	public boolean isTempLoAlertEnabled()
	{
		return tempLoAlertEnabled;
	}

	public void setChannel(CamChannel channel)
	{
		this.channel = channel;
	}

	public void bind(boolean bound)
	{
		this.bound = bound;
	}

	@Override
	public boolean equals(Object o)
	{
		// Identity is the MAC, compared ignoring case; a profile with no MAC equals nothing, not
		// even itself.
		if (!(o instanceof CamProfile) || get_MAC() == null)
		{
			return false;
		}
		return get_MAC().equalsIgnoreCase(((CamProfile) o).get_MAC());
	}

	@Override
	public int hashCode()
	{
		// Upper-casing keeps the hash consistent with the case-insensitive equals, so "aa:bb" and
		// "AA:BB" hash alike; no MAC hashes to 0.
		return (get_MAC() == null) ? 0 : get_MAC().toUpperCase().hashCode();
	}
}
