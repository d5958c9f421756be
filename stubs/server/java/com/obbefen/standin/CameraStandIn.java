/*
 * Stand-in for the cameras (a device, not rebuilt): each camera answers the app's camera traffic
 * on its own loopback address (127.0.0.2, 127.0.0.3 ...): HTTP commands
 * /?action=command&command=... with Basic auth, the UDP discovery on port 10000 (or, when told
 * to, the TCP fallback to the phone's port 10002, or no answer), alerts to the phone's UDP port
 * 51110 with their deactivation on TCP 51111, and an mDNS announcement
 * (_camera._tcp.local., TXT mac) through JmDNS bound to 127.0.0.1. Since mDNS gives the
 * announcer's address, each camera's HTTP port also answers on 127.0.0.1.
 */
package com.obbefen.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CameraStandIn
{
	public static final String SERVICE_TYPE = "_camera._tcp.local.";

	public static class Camera
	{
		public final String mac;
		public final InetAddress address;
		public final int httpPort;
		public volatile String name;
		public volatile String password = "000000";
		public volatile String version = "08_045";
		public volatile int resolution = 1;
		public volatile int melody = 0;
		public volatile int vox = 1;
		/** how the camera answers the discovery request: "udp", "tcp" (the fallback) or "none" */
		public volatile String discovery = "udp";
		public volatile int temperature = 24;
		/** how long the camera takes before it answers an HTTP command */
		public volatile long commandDelayMs;
		/** the sound in the stream: "pcm" or "adpcm" */
		public volatile String audio = "pcm";
		/** how many frames a stream sends before the camera closes it (-1: until the viewer leaves) */
		public volatile int streamFrames = -1;
		/** the key of the remote session that the server set up */
		public volatile String sessionKey;
		/** non-zero: the code a remote stream is refused with (601 key refused, 602 session timed out) */
		public volatile int refuseSession;
		/** the port of the UDT replacement (TCP) that takes one command per connection */
		public final int udtPort;
		/** the alert deactivations the phone sent back (TCP port 51111) */
		public final List<String> deactivations = new CopyOnWriteArrayList<String>();
		/** what the set-up wizard sent: the home network's settings and the master key */
		public volatile Map<String, String> homeNetwork;
		public volatile String masterKey;
		/** the camera refuses the home network's settings */
		public volatile boolean refuseSetup;
		/** the camera refuses the firmware upload (closes the connection) */
		public volatile boolean refuseUpload;
		/** the status the camera answers the firmware upload with */
		public volatile int uploadStatus = 200;
		/** how long after the upload the camera, busy burning, leaves the progress polls unanswered */
		public volatile long burnSilentMs;
		/** the firmware image the camera took, and when it started burning it */
		public volatile byte[] uploadedFirmware;
		private volatile long burnStart;
		/** every command the camera received, in order */
		public final List<String> commands = new CopyOnWriteArrayList<String>();

		private final HttpServer[] http = new HttpServer[2];
		private DatagramSocket udp;
		private java.net.ServerSocket udt, alerts;
		private final byte[] jpeg;
		private ServiceInfo mdns;

		Camera(String mac, String name, InetAddress address, int httpPort)
		{
			this.mac = mac.toUpperCase();
			this.name = name;
			this.address = address;
			this.httpPort = httpPort;
			this.udtPort = httpPort + 1000;
			this.jpeg = jpeg(new java.awt.Color(mac.hashCode() & 0xFFFFFF));
		}

		/** The MAC without colons, as the server and mDNS give it. */
		public String mac12()
		{
			return mac.replace(":", "");
		}
	}

	private static CameraStandIn instance;

	private final List<Camera> cameras = new CopyOnWriteArrayList<Camera>();
	private DatagramSocket discovery;
	private JmDNS jmdns;
	private int next = 0;

	public static synchronized CameraStandIn get() throws IOException
	{
		if (instance == null)
		{
			instance = new CameraStandIn();
			instance.discovery = new DatagramSocket(null);
			instance.discovery.setReuseAddress(true);
			instance.discovery.bind(new InetSocketAddress(10000));
			Thread t = new Thread(instance::discoveryLoop, "camera-discovery");
			t.setDaemon(true);
			t.start();
			instance.jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "camhost");
		}
		return instance;
	}

	/** Switches a new camera on, at the next loopback address. */
	public synchronized Camera start(String mac, String name) throws IOException
	{
		next++;
		Camera c = new Camera(mac, name, InetAddress.getByName("127.0.0." + (1 + next)), 18000 + next);
		String[] hosts = { c.address.getHostAddress(), "127.0.0.1" };
		for (int i = 0; i < 2; i++)
		{
			c.http[i] = HttpServer.create(new InetSocketAddress(hosts[i], c.httpPort), 20);
			c.http[i].createContext("/", ex -> handle(c, ex));
			c.http[i].setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
			c.http[i].start();
		}
		c.udp = new DatagramSocket(new InetSocketAddress(c.address, 0));
		c.udt = new java.net.ServerSocket();
		c.udt.setReuseAddress(true);
		c.udt.bind(new InetSocketAddress(c.address, c.udtPort));
		c.alerts = new java.net.ServerSocket();
		c.alerts.setReuseAddress(true);
		c.alerts.bind(new InetSocketAddress(c.address, 51111));
		for (Runnable loop : new Runnable[] { () -> udtLoop(c), () -> deactivationLoop(c) })
		{
			Thread t = new Thread(loop, "camera-" + c.name);
			t.setDaemon(true);
			t.start();
		}
		Map<String, String> txt = new HashMap<String, String>();
		txt.put("mac", c.mac12());
		txt.put("ip", "127.0.0.1");
		txt.put("port", "" + c.httpPort);
		c.mdns = ServiceInfo.create(SERVICE_TYPE, c.mac12(), c.httpPort, 0, 0, txt);
		jmdns.registerService(c.mdns);
		cameras.add(c);
		return c;
	}

	/** Switches the camera off. */
	public void stop(Camera c)
	{
		cameras.remove(c);
		jmdns.unregisterService(c.mdns);
		for (HttpServer s : c.http)
			s.stop(0);
		c.udp.close();
		try
		{
			c.udt.close();
			c.alerts.close();
		}
		catch (IOException e)
		{
		}
	}

	/** The running camera with this MAC (colons or not, any case), or null. */
	public Camera find(String mac)
	{
		for (Camera c : cameras)
			if (c.mac12().equalsIgnoreCase(mac.replace(":", "")))
				return c;
		return null;
	}

	public void stopAll()
	{
		for (Camera c : cameras)
			stop(c);
	}

	private void discoveryLoop()
	{
		byte[] buf = new byte[128];
		while (true)
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				discovery.receive(p);
				String req = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (!req.startsWith("Mot-Cam QUERY") || req.length() < 47)
					continue;
				String phoneIp = req.substring(32, 47).trim();
				String wanted = req.length() >= 64 ? req.substring(47, 64).toUpperCase() : null;
				for (Camera c : cameras)
					if (wanted == null || wanted.equals(c.mac))
						answerDiscovery(c, p.getSocketAddress(), phoneIp);
			}
			catch (IOException e)
			{
				return;
			}
		}
	}

	/** "Mot-Cam: 08_045 18001   00:11:22:AA:BB:CC" (41 bytes) */
	private static byte[] discoveryReply(Camera c)
	{
		return String.format("Mot-Cam: %-6.6s %-8d%s", c.version, c.httpPort, c.mac).getBytes(StandardCharsets.UTF_8);
	}

	private static void answerDiscovery(Camera c, java.net.SocketAddress to, String phoneIp) throws IOException
	{
		byte[] reply = discoveryReply(c);
		if (c.discovery.equals("udp"))
			c.udp.send(new DatagramPacket(reply, reply.length, to));
		if (!c.discovery.equals("tcp"))
			return;
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end)
			{
				try (Socket s = new Socket())
				{
					s.bind(new InetSocketAddress(c.address, 0));
					s.connect(new InetSocketAddress(phoneIp, 10002), 500);
					s.getOutputStream().write(reply);
					return;
				}
				catch (IOException e)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ie)
					{
						return;
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private void handle(Camera c, HttpExchange ex) throws IOException
	{
		Map<String, String> q = VendorServer.query(ex.getRequestURI().getRawQuery());
		String action = q.getOrDefault("action", "");
		String command = q.getOrDefault("command", "");
		if (command.equals("upload_firmware") || command.equals("burning_process"))
		{
			firmware(c, command, ex);
			return;
		}
		try
		{
			Thread.sleep(c.commandDelayMs);
		}
		catch (InterruptedException e)
		{
		}
		if (!command.equals("get_mac_address") && !authorized(c, ex))
		{
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
			VendorServer.reply(ex, 401, "");
			return;
		}
		if (action.equals("appletvastream") || action.equals("appletastream"))
		{
			stream(c, ex, q.get("remote_session"));
			return;
		}
		c.commands.add(command);
		String value = commandValue(c, command);
		if (command.equals("setup_wireless_save") || command.equals("set_master_key"))
		{
			value = c.refuseSetup ? "-1" : "0";
			if (command.equals("setup_wireless_save"))
				c.homeNetwork = q;
			else
				c.masterKey = q.get("setup");
		}
		if (value == null)
			VendorServer.reply(ex, 404, "");
		else
			VendorServer.reply(ex, 200, command + ": " + value + "\n");
	}

	private static boolean authorized(Camera c, HttpExchange ex)
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString(("camera:" + c.password).getBytes(StandardCharsets.UTF_8));
		return expected.equals(auth);
	}

	/** The camera's answer to a command, or null when it has none. */
	private static String commandValue(Camera c, String command)
	{
		switch (command)
		{
		case "get_mac_address":
			return c.mac12();
		case "get_version":
			return c.version;
		case "get_default_version":
			return "08_040";
		case "restart_system":
			return "0";
		case "get_model":
			return "MBP-CAM";
		case "get_codecs_support":
			return "2";
		case "value_resolution":
			return "" + c.resolution;
		case "vox_get_status":
			return "" + c.vox;
		case "value_melody":
			return "" + c.melody;
		case "QVGA320_240":
			c.resolution = 1;
			return "0";
		case "VGA640_480":
			c.resolution = 0;
			return "0";
		case "move_backward0.1":
		case "move_forward0.1":
		case "move_left0.1":
		case "move_right0.1":
		case "fb_stop":
		case "lr_stop":
			return "0";
		default:
			return null;
		}
	}

	static final long BURN_MS = 3000;

	/**
	 * The firmware upload (a multipart POST; the image is what lies between the part's headers and
	 * the closing boundary) and the burning progress, "burning_process :NN", which reaches 100 after
	 * BURN_MS; the camera then runs the version named in the image.
	 */
	private static void firmware(Camera c, String command, HttpExchange ex) throws IOException
	{
		c.commands.add(command);
		if (command.equals("upload_firmware"))
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			if (c.refuseUpload)
			{
				ex.close();
				return;
			}
			String text = new String(body, StandardCharsets.ISO_8859_1);
			int start = text.indexOf("\r\n\r\n") + 4;
			int end = text.lastIndexOf("\r\n--", text.length() - 4);
			if (c.uploadStatus != 200)
			{
				VendorServer.reply(ex, c.uploadStatus, "upload_firmware: -1\n");
				return;
			}
			c.uploadedFirmware = java.util.Arrays.copyOfRange(body, start, end);
			c.burnStart = System.currentTimeMillis();
			VendorServer.reply(ex, 200, "upload_firmware: 0\n");
			return;
		}
		if (c.burnStart == 0)
		{
			VendorServer.reply(ex, 200, "burning_process :-1\n");
			return;
		}
		if (System.currentTimeMillis() - c.burnStart < c.burnSilentMs)
		{
			ex.close();
			return;
		}
		int progress = (int) Math.min(100, (System.currentTimeMillis() - c.burnStart) * 100 / BURN_MS);
		if (progress == 100)
		{
			String image = new String(c.uploadedFirmware, StandardCharsets.UTF_8);
			c.version = image.substring("firmware ".length(), image.indexOf('\n'));
		}
		VendorServer.reply(ex, 200, "burning_process :" + progress + "\n");
	}

	/** Runs a command that came through the server or over UDT; the reply line, or null. */
	public String command(Camera c, String command)
	{
		c.commands.add(command);
		String value = commandValue(c, command);
		return value == null ? null : command + ": " + value;
	}

	/** Sends an alert ("VOX", "TEMP_HIGH" or "TEMP_LOW") to the phone's port 51110 (a test's own call). */
	public void alert(Camera c, String type) throws IOException
	{
		byte[] msg = (type + ":" + c.mac).getBytes(StandardCharsets.UTF_8);
		c.udp.send(new DatagramPacket(msg, msg.length, new InetSocketAddress("127.0.0.1", 51110)));
	}

	/** Records what the phone sends back on port 51111, one message per connection. */
	private void deactivationLoop(Camera c)
	{
		while (!c.alerts.isClosed())
		{
			try (Socket s = c.alerts.accept())
			{
				c.deactivations.add(new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	/** One command per connection: the bare request bytes in, one line back. */
	private void udtLoop(Camera c)
	{
		while (!c.udt.isClosed())
		{
			try (Socket s = c.udt.accept())
			{
				byte[] buf = new byte[512];
				int n = s.getInputStream().read(buf);
				if (n <= 0)
					continue;
				String request = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
				if (request.startsWith("##"))
					request = request.substring(2, request.indexOf(":::"));
				String reply = command(c, request);
				s.getOutputStream().write(((reply == null ? "error" : reply) + "\n").getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				// closed, or the phone left
			}
		}
	}

	/**
	 * The live stream: multipart JPEG parts, each a 15-byte frame header (flags: audio type; sound
	 * length, frame index and temperature as big-endian ints), the sound (16-bit PCM or IMA ADPCM,
	 * 8 kHz mono) and the JPEG picture.
	 */
	private static void stream(Camera c, HttpExchange ex, String remoteSession) throws IOException
	{
		if (remoteSession != null && (c.sessionKey == null || !c.sessionKey.equals(remoteSession)))
		{
			VendorServer.reply(ex, 601, "");
			return;
		}
		if (remoteSession != null && c.refuseSession != 0)
		{
			VendorServer.reply(ex, c.refuseSession, "");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream os = ex.getResponseBody())
		{
			for (int i = 0; c.streamFrames < 0 || i < c.streamFrames; i++)
			{
				boolean adpcm = c.audio.equals("adpcm");
				byte[] sound = adpcm ? Adpcm.encode(tone(505, i)) : pcm(tone(800, i));
				java.io.ByteArrayOutputStream part = new java.io.ByteArrayOutputStream();
				part.write(adpcm ? 0x00 : 0x02);
				part.write(int32(sound.length));
				part.write(int32(i));
				part.write(10);
				part.write(0);
				part.write(int32(c.temperature));
				part.write(sound);
				part.write(c.jpeg);
				os.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + part.size() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				part.writeTo(os);
				os.write("\r\n".getBytes(StandardCharsets.UTF_8));
				os.flush();
				Thread.sleep(100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the viewer left
		}
	}

	private static byte[] int32(int v)
	{
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** A 440 Hz tone, continuing from frame to frame. */
	private static short[] tone(int samples, int frame)
	{
		short[] t = new short[samples];
		for (int k = 0; k < samples; k++)
			t[k] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * samples + k) / 8000.0));
		return t;
	}

	private static byte[] pcm(short[] samples)
	{
		byte[] b = new byte[samples.length * 2];
		for (int k = 0; k < samples.length; k++)
		{
			b[2 * k] = (byte) samples[k];
			b[2 * k + 1] = (byte) (samples[k] >> 8);
		}
		return b;
	}

	private static byte[] jpeg(java.awt.Color color)
	{
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, color.getRGB());
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		try
		{
			javax.imageio.ImageIO.write(img, "jpg", out);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
