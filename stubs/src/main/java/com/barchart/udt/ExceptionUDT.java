/*
 * Stand-in for barchart-udt's ExceptionUDT: a socket error of the TCP replacement.
 */
package com.barchart.udt;

import java.net.SocketException;

public class ExceptionUDT extends SocketException
{
	private static final long serialVersionUID = 1L;

	public ExceptionUDT(String message, Throwable cause)
	{
		super(message);
		initCause(cause);
	}
}
