/*
 * Streams a URL into dirPath/fileName with 15 s connect and read timeouts and updates progress
 * whenever the whole percent changes. Each change, and the final COMPLETE or ERROR, calls
 * notifyObservers on the downloading thread. Observers that touch the UI must switch threads
 * themselves. On failure the partial file is deleted and the message is kept for getError.
 */
package com.obbefen.firmware.upgrade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import android.util.Log;

/**
 * Downloads a file into a folder on its own thread and tells its observers of each change of
 * status and progress. The download starts when the first observer is added, so that observer
 * sees the end. run() may also be called directly to download on the calling thread.
 */
public class JDownloader extends Observable implements Runnable
{
	public static final int DOWNLOADING = 0;
	public static final int COMPLETE = 2;
	public static final int ERROR = 4;

	private URL url;
	private String dirPath;
	private String fileName;
	/**
	 * volatile, so observers on other threads see the latest value without locking.
	 */
	private volatile int status = DOWNLOADING;
	private volatile int progress = 0;
	private String error;
	/**
	 * Guarded by the addObserver lock, so only one thread starts however many observers are added.
	 */
	private boolean started;

	public JDownloader(URL url, String dirPath, String fileName)
	{
		this.url = url;
		this.dirPath = dirPath;
		this.fileName = fileName;
	}

	public int getStatus()
	{
		return status;
	}

	/** 0 to 100 */
	public int getProgress()
	{
		return progress;
	}

	/** What went wrong, once the status is ERROR. */
	public String getError()
	{
		return error;
	}

	@Override
	public synchronized void addObserver(Observer o)
	{
		super.addObserver(o);
		if (!started)
		{
			started = true;
			// An observer added later misses any notices sent before it joined.
			new Thread(this, "JDownloader").start();
		}
	}

	public void run()
	{
		File file = new File(dirPath, fileName);
		try
		{
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			// The length is -1 when the server doesn't send one; progress then stays 0 until the
			// end sets 100.
			long total = conn.getContentLengthLong();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buf = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buf)) > 0)
				{
					out.write(buf, 0, n);
					done += n;
					// Notifies only when the percent changes, e.g. with a total of 200000, 8192
					// bytes done gives 4; that caps the notices at about 100.
					if (total > 0 && (int) (done * 100 / total) != progress)
					{
						progress = (int) (done * 100 / total);
						stateChanged();
					}
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// Set after the streams are closed, so an observer that sees COMPLETE finds the whole
			// file.
			progress = 100;
			status = COMPLETE;
		}
		catch (IOException e)
		{
			Log.d("mbp", "Download of " + url + " failed: " + e);
			error = e.getMessage();
			// This also deletes a file of the same name when the attempt fails before writing.
			file.delete();
			status = ERROR;
		}
		// The single final notice, sent for both outcomes.
		stateChanged();
	}

	private void stateChanged()
	{
		setChanged();
		notifyObservers();
	}
}
