/*
 * Stand-in for barchart-udt's SocketUDT: a UDT stream socket replaced by a TCP socket, with only
 * the members the app calls. Binding reuses the local address, since the app binds the same port
 * for each command.
 */
package com.barchart.udt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUDT
{
	private final Socket socket = new Socket();
	private InputStream in;

	/**
	 * The type is ignored here; barchart-udt creates its native socket as the given type, stream
	 * or datagram.
	 */
	public SocketUDT(TypeUDT type) throws ExceptionUDT
	{
		try
		{
			socket.setReuseAddress(true);
		}
		catch (IOException e)
		{
			throw new ExceptionUDT("socket", e);
		}
	}

	public void setSoTimeout(int millis) throws ExceptionUDT
	{
		try
		{
			socket.setSoTimeout(millis);
		}
		catch (IOException e)
		{
			throw new ExceptionUDT("setSoTimeout", e);
		}
	}

	public void bind(InetSocketAddress local) throws ExceptionUDT
	{
		try
		{
			socket.bind(local);
		}
		catch (IOException e)
		{
			throw new ExceptionUDT("bind " + local, e);
		}
	}

	public void connect(InetSocketAddress remote) throws ExceptionUDT
	{
		try
		{
			socket.connect(remote, 10000);
			in = socket.getInputStream();
		}
		catch (IOException e)
		{
			throw new ExceptionUDT("connect " + remote, e);
		}
	}

	public int send(byte[] data) throws ExceptionUDT
	{
		try
		{
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
			return data.length;
		}
		catch (IOException e)
		{
			throw new ExceptionUDT("send", e);
		}
	}

	public InputStream getUDTInputStream()
	{
		return in;
	}

	public void close() throws ExceptionUDT
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			throw new ExceptionUDT("close", e);
		}
	}
}
