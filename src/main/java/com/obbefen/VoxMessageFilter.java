/*
 * Keeps one shared filter that remembers, per camera and alert type, the time of the last accepted
 * alert, and rejects alerts that fall within 30 seconds of it.
 */
package com.obbefen;

import java.util.HashMap;

/** Drops an alert that repeats one from the same camera, of the same type, inside the window. */
public class VoxMessageFilter
{
	private static final long WINDOW_MS = 30 * 1000;

	private static VoxMessageFilter instance;

	private HashMap<String, Long> lastSeen = new HashMap<String, Long>();

	public static synchronized VoxMessageFilter getInstance()
	{
		if (instance == null)
		{
			instance = new VoxMessageFilter();
		}
		return instance;
	}

	/** False when the message is a repeat to be dropped. */
	public synchronized boolean checkIncomingVoxMesage(VoxMessage msg)
	{
		// The key ignores MAC case, e.g. aa:bb with type 1 and AA:BB with type 1 both give
		// AA:BB/1.
		String key = msg.getTrigger_mac().toUpperCase() + "/" + msg.getVoxType();
		Long last = lastSeen.get(key);
		// abs also drops alerts timed up to 30 s before the stored one. A dropped alert doesn't
		// move the stored time, so with alerts every 20 s the filter passes one every 40 s.
		if (last != null && Math.abs(msg.getTrigger_time() - last) < WINDOW_MS)
		{
			return false;
		}
		lastSeen.put(key, msg.getTrigger_time());
		return true;
	}
}
