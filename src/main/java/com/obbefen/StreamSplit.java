/*
 * Reads an HTTP multipart stream over one DataInputStream, line by line for headers and in byte
 * blocks for bodies. A caller sets the boundary and calls skipToBoundary once. Then, for each
 * part, it reads the headers and then the body with readDataToBoundary, which also consumes the
 * next boundary. isAtStreamEnd turns true once any read meets the end of the input.
 */
package com.obbefen;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** Splits a multipart (x-mixed-replace) HTTP stream into its parts. */
public class StreamSplit
{
	private DataInputStream _dis;
	private String _boundary;
	private boolean _streamEnd;

	public StreamSplit(DataInputStream dis)
	{
		_dis = dis;
	}

	/** The response headers of the connection, with lower-case names. */
	public static Hashtable<String, String> readHeaders(URLConnection conn)
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
		{
			// Entries with a null key, such as the status line, are skipped; of repeated headers
			// only the first value is kept.
			if (e.getKey() != null && !e.getValue().isEmpty())
			{
				headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
			}
		}
		return headers;
	}

	public void setBoundary(String boundary)
	{
		_boundary = boundary;
	}

	public String getBoundary()
	{
		return _boundary;
	}

	public boolean isAtStreamEnd()
	{
		return _streamEnd;
	}

	/** Reads up to and including the first boundary line. */
	public void skipToBoundary() throws IOException
	{
		String line;
		while ((line = _dis.readLine()) != null)
		{
			if (line.startsWith(_boundary))
			{
				return;
			}
		}
		_streamEnd = true;
	}

	/** The headers of the next part, up to the blank line that ends them. */
	public Hashtable<String, String> readHeaders() throws IOException
	{
		Hashtable<String, String> headers = new Hashtable<String, String>();
		String line;
		while ((line = _dis.readLine()) != null)
		{
			// Blank lines before the first header are skipped, so a leftover line break after a
			// boundary does not end with an empty header set.
			if (line.trim().length() == 0)
			{
				if (headers.isEmpty())
				{
					continue;
				}
				return headers;
			}
			int idx = line.indexOf(':');
			// Lines without a colon, or starting with one, are dropped; a repeated name keeps its
			// last value.
			if (idx > 0)
			{
				headers.put(line.substring(0, idx).trim().toLowerCase(), line.substring(idx + 1).trim());
			}
		}
		_streamEnd = true;
		return headers;
	}

	/**
	 * Reads the part's len bytes into data, then skips to the next boundary. Returns the bytes
	 * read (fewer at the end of the stream).
	 */
	public int readDataToBoundary(String boundary, byte[] data, int len) throws IOException
	{
		int total = 0;
		// read may return fewer bytes than asked, so it loops; e.g. len 1000 may arrive as 600 and
		// then 400.
		while (total < len)
		{
			int n = _dis.read(data, total, len - total);
			if (n < 0)
			{
				_streamEnd = true;
				return total;
			}
			total += n;
		}
		String line;
		while ((line = _dis.readLine()) != null)
		{
			if (line.startsWith(boundary))
			{
				return total;
			}
		}
		_streamEnd = true;
		return total;
	}
}
