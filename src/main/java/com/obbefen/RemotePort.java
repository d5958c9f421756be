/*
 * Holds a named forwarded port and maps port names to their fixed positions.
 */
package com.obbefen;

/**
 * A port that the router forwards to the camera: the video stream (camera port 80) and the
 * talkback (camera port 51108). Their list positions are fixed by name.
 */
public class RemotePort
{
	private static final String[] PORT_NAMES = { "http_port", "talkback_port" };

	private String name;
	private int port;

	public RemotePort(String name, int port)
	{
		this.name = name;
		this.port = port;
	}

	public static int getIndex(String name) throws UndefinedPortException
	{
		// The match ignores case, so "HTTP_PORT" gives 0 and "talkback_port" gives 1; any other
		// name throws.
		for (int i = 0; i < PORT_NAMES.length; i++)
		{
			if (PORT_NAMES[i].equalsIgnoreCase(name))
			{
				return i;
			}
		}
		throw new UndefinedPortException(name);
	}
}
