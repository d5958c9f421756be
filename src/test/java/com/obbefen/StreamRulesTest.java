/*
 * Runs VideoStreamer on its own thread against either a camera from CameraStandIn or a local
 * HttpServer serving a hand-built multipart stream. What reaches its sink and its handler is
 * collected in lists that the test thread polls.
 */
package com.obbefen;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Handler;
import android.os.Looper;

import com.obbefen.standin.CameraStandIn;
import com.obbefen.standin.StandInRunner;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules by which VideoStreamer reads the camera's stream. */
@RunWith(StandInRunner.class)
public class StreamRulesTest
{
	/**
	 * Written on the streamer thread and read on the test thread, hence copy-on-write lists.
	 */
	private final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
	private final List<Integer> soundLengths = new CopyOnWriteArrayList<Integer>();
	private final List<Integer> messages = new CopyOnWriteArrayList<Integer>();

	private VideoStreamer streamer(String ip, int port)
	{
		// The handler records only message codes, such as MSG_LOST_CONNECTION.
		Handler h = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
		VideoStreamer vs = new VideoStreamer(h, RuntimeEnvironment.getApplication(), ip, port);
		vs.setHTTPCredential("camera", "000000");
		vs.addVideoSink(new IVideoSink()
		{
			public void onFrame(byte[] img, byte[] pcm, int pcmLen)
			{
				frames.add(img);
				soundLengths.add(pcmLen);
			}

			public void onInitError(String msg)
			{
			}
		});
		return vs;
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// Polls every 50 ms for up to 300 rounds, about 15 seconds, then fails if the condition
		// still does not hold.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue("timed out", done.getAsBoolean());
	}

	@Test
	public void adpcmAndPcmSoundBothReachTheSinkAsPcm() throws Exception
	{
		CameraStandIn cameras = CameraStandIn.get();
		CameraStandIn.Camera c = cameras.start("00:11:22:AA:BB:07", "Sound");
		try
		{
			c.audio = "adpcm";
			VideoStreamer vs = streamer(c.address.getHostAddress(), c.httpPort);
			new Thread(vs).start();
			waitFor(() -> soundLengths.size() >= 2);
			vs.stop(1);
			// The test expects a PCM length of 1010 from ADPCM sound and 1600 from PCM sound.
			assertEquals(1010, (int) soundLengths.get(0));

			c.audio = "pcm";
			soundLengths.clear();
			vs = streamer(c.address.getHostAddress(), c.httpPort);
			new Thread(vs).start();
			waitFor(() -> soundLengths.size() >= 2);
			vs.stop(1);
			assertEquals(1600, (int) soundLengths.get(0));
		}
		finally
		{
			cameras.stop(c);
		}
	}

	/** A part: the 15-byte header (flags, sound length, index, fps, reset count, temperature), sound, picture. */
	private static byte[] part(int flags, int soundLength, int soundBytes, byte[] picture)
	{
		ByteBuffer b = ByteBuffer.allocate(15 + soundBytes + picture.length);
		// Worked example: the header is 1 + 4 + 4 + 1 + 1 + 4 = 15 bytes, so part(0x02, 4, 4, {9,
		// 8, 7}) is 22 bytes; the sound length is written as given, even when it disagrees with
		// the bytes that follow.
		b.put((byte) flags).putInt(soundLength).putInt(1).put((byte) 10).put((byte) 0).putInt(20);
		b.put(new byte[soundBytes]).put(picture);
		return b.array();
	}

	@Test
	public void anUnknownHeaderIsSkippedAndABadSoundLengthEndsTheStream() throws Exception
	{
		byte[] picture = { 9, 8, 7 };
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The 0x18 part is the one to be skipped, and the second part's sound length matches its 4
		// bytes and gives a frame. The third declares 100 sound bytes inside a 22-byte part, which
		// must end the stream before the fourth part is read.
		for (byte[] p : new byte[][] { part(0x18, 0, 0, picture), part(0x02, 4, 4, picture), part(0x02, 100, 4, picture), part(0x02, 0, 0, picture) })
		{
			body.write(("--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + p.length + "\r\n\r\n").getBytes());
			body.write(p);
			body.write("\r\n".getBytes());
		}
		// Port 0 lets the system choose a free port, read back when the streamer is made.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=b");
			// Length 0 sends the body chunked with no total length; write errors are ignored
			// because the streamer may drop the connection midway.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody())
			{
				body.writeTo(os);
			}
			catch (IOException e)
			{
			}
		});
		server.start();
		try
		{
			new Thread(streamer("127.0.0.1", server.getAddress().getPort())).start();
			waitFor(() -> messages.contains(ViewCameraActivity.MSG_LOST_CONNECTION));
			// the failed stream is opened once more, and ends at the same part
			assertEquals(2, frames.size());
			// The first frame must be exactly the picture, with the four sound bytes split off.
			assertArrayEquals(picture, frames.get(0));
		}
		finally
		{
			server.stop(0);
		}
	}
}
