/*
 * Checked exception whose message names the unknown port, thrown by RemotePort.getIndex.
 */
package com.obbefen;

/** The server named a port that the app does not know. */
public class UndefinedPortException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UndefinedPortException(String name)
	{
		super("Undefined port: " + name);
	}
}
