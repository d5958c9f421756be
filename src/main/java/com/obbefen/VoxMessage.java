/*
 * Holds one camera alert as a serializable value: its type, the camera's address, MAC and name, a
 * time and a level. It also renders itself as the notification text. Lists of these are written to
 * and read back from the alert file, so changing the fields affects reading stored alerts.
 */
package com.obbefen;

import java.io.Serializable;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;

/** An alert from a camera: 1 sound, 2 high temperature, 4 low temperature. */
public class VoxMessage implements Serializable
{
	/**
	 * Fixed, so alerts saved earlier still deserialize after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Types are single bits so they can be or'ed together, e.g. sound plus high temperature gives
	 * 3.
	 */
	public static final int TYPE_VOX = 1;
	public static final int TYPE_TEMP_HIGH = 2;
	public static final int TYPE_TEMP_LOW = 4;

	private int voxType;
	private InetAddress trigger_ip;
	private String trigger_mac;
	private long trigger_time;
	private int level;
	private String trigger_name;

	public VoxMessage(int voxType, InetAddress trigger_ip, String trigger_mac, long trigger_time, int level, String trigger_name)
	{
		this.voxType = voxType;
		this.trigger_ip = trigger_ip;
		this.trigger_mac = trigger_mac;
		this.trigger_time = trigger_time;
		this.level = level;
		this.trigger_name = trigger_name;
	}

	public int getVoxType()
	{
		return voxType;
	}

	public String getTrigger_ip()
	{
		// The numeric address as text, or null when the alert came without an address.
		return (trigger_ip == null) ? null : trigger_ip.getHostAddress();
	}

	public String getTrigger_mac()
	{
		return trigger_mac;
	}

	public long getTrigger_time()
	{
		return trigger_time;
	}

	public void setTrigger_time(long trigger_time)
	{
		this.trigger_time = trigger_time;
	}

	public String getTrigger_name()
	{
		return trigger_name;
	}

	/** The notification text, e.g. "Nursery: sound detected at 10:15:02 PM". */
	@Override
	public String toString()
	{
		String what;
		// Any value other than 2 or 4, including a combined one such as 3, reads as sound.
		switch (voxType)
		{
		case TYPE_TEMP_HIGH:
			what = "temperature too high";
			break;
		case TYPE_TEMP_LOW:
			what = "temperature too low";
			break;
		default:
			what = "sound detected";
			break;
		}
		// Only the time is shown, in the device locale's default time style; the date is left out.
		return trigger_name + ": " + what + " at " + DateFormat.getTimeInstance().format(new Date(trigger_time));
	}
}
