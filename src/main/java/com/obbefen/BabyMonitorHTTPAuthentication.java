/*
 * Adds nothing to the base class: its type alone marks a session in which the camera is reached
 * over HTTP.
 */
package com.obbefen;

/** A remote session in which the camera is reached over HTTP at the given address. */
public class BabyMonitorHTTPAuthentication extends BabyMonitorAuthentication
{
	public BabyMonitorHTTPAuthentication(String ip, String port, String ssKey)
	{
		super(ip, port, ssKey);
	}
}
