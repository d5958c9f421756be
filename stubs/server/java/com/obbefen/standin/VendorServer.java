/*
 * Stand-in for the vendor's web services (a server that commands cameras, with sign-in), which
 * can't be had here. One server answers the phone service of every vendor host over HTTPS on
 * 127.0.0.1:443 (the hosts reach it through the hosts file stubs/hosts) and the web API under
 * /api/v1. It keeps accounts and their cameras in memory and computes each reply from the request,
 * in the formats the app parses. Plain HTTP on 127.0.0.1:80 serves the update hosts: the app's
 * version file and package, the camera firmware (version file, image) and the firmware patches,
 * and the IP location service (api.ipinfodb.com) that the set-up wizard asks.
 */
package com.obbefen.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class VendorServer
{
	/** Error codes, with texts in the app's bms_http_err_<code> strings. */
	public static final int ERR_UNKNOWN_USER = 611;
	public static final int ERR_WRONG_PASSWORD = 612;
	public static final int ERR_NAME_TAKEN = 621;
	public static final int ERR_EMAIL_TAKEN = 622;
	public static final int ERR_NOT_ACTIVATED = 623;
	public static final int ERR_WRONG_KEY = 624;
	public static final int ERR_CAMERA_UNREACHABLE = 603;
	public static final int ERR_NOT_YOUR_CAMERA = 604;
	public static final int ERR_CAMERA_TAKEN = 606;

	public static class Account
	{
		public final String userId, email;
		public volatile String pass;
		public final String activationKey = UUID.randomUUID().toString().substring(0, 8);
		public volatile boolean activated;
		public final List<Camera> cameras = new ArrayList<Camera>();

		Account(String userId, String email, String pass)
		{
			this.userId = userId;
			this.email = email;
			this.pass = pass;
		}
	}

	public static class Camera
	{
		public final String mac;
		public volatile String name;
		public volatile boolean remote;

		Camera(String mac, String name)
		{
			this.mac = mac.replace(":", "").toUpperCase();
			this.name = name;
		}
	}

	/** What the update server offers (a test's own calls may change it). */
	public volatile int appVersionCode = 2;
	public volatile String appVersionName = "2.0";
	public volatile boolean brokenAppVersionFile;
	public volatile String latestFirmware = "08_050";
	/** add_cam refuses every camera (a test's own call) */
	public volatile boolean refuseAddCam;
	/** the newest firmware patch, as "08.050", or null for none */
	public volatile String latestPatch;
	/** the length of the session key that view_cam gives (64 characters, as the app reads it) */
	public volatile int sessionKeyLength = 64;

	private static VendorServer instance;

	private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
	/** the current upload token of each api key */
	private final Map<String, String> uploadTokens = new ConcurrentHashMap<String, String>();
	private HttpsServer https;
	private com.sun.net.httpserver.HttpServer http;

	/** The running stand-in; started on first use. */
	public static synchronized VendorServer get() throws Exception
	{
		if (instance == null)
		{
			instance = new VendorServer();
			instance.start();
		}
		return instance;
	}

	private void start() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new java.io.FileInputStream(System.getProperty("standin.keystore", "stubs/certs/standin-server.p12")))
		{
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/BMS/phoneservice", this::phoneService);
		https.createContext("/api/v1/users/", this::webApi);
		https.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		https.start();
		http = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", this::updates);
		http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		http.start();
	}

	/** Takes the server down, as when it can't be reached (a test's own call); get() starts it anew. */
	public void stop()
	{
		https.stop(0);
		http.stop(0);
		synchronized (VendorServer.class)
		{
			instance = null;
		}
	}

	/** Clears every account and gives whole session keys again (a test's own call). */
	public void reset()
	{
		accounts.clear();
		sessionKeyLength = 64;
	}

	/** Creates an activated account (a test's own call). */
	public Account addAccount(String userId, String email, String pass)
	{
		Account a = new Account(userId, email, pass);
		a.activated = true;
		accounts.put(email.toLowerCase(), a);
		return a;
	}

	public Camera addCamera(Account a, String mac, String name)
	{
		Camera c = new Camera(mac, name);
		synchronized (a.cameras)
		{
			a.cameras.add(c);
		}
		return c;
	}

	/** The account of an e-mail address or user id, or null. */
	public Account account(String emailOrId)
	{
		if (emailOrId == null)
			return null;
		Account a = accounts.get(emailOrId.toLowerCase());
		if (a != null)
			return a;
		for (Account b : accounts.values())
			if (b.userId.equalsIgnoreCase(emailOrId))
				return b;
		return null;
	}

	private void phoneService(HttpExchange ex) throws IOException
	{
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String command = q.getOrDefault("command", "");
		Account a = account(q.get("email"));
		switch (command)
		{
		case "user_login":
			if (a == null)
				reply(ex, ERR_UNKNOWN_USER, "");
			else if (!a.pass.equals(q.get("pass")))
				reply(ex, ERR_WRONG_PASSWORD, "");
			else if (!a.activated)
				reply(ex, ERR_NOT_ACTIVATED, "");
			else
				reply(ex, 200, "Email=" + a.email + "&Id=" + a.userId + "\n");
			break;
		case "user_registration":
			if (account(q.get("username")) != null)
				reply(ex, ERR_NAME_TAKEN, "");
			else if (a != null)
				reply(ex, ERR_EMAIL_TAKEN, "");
			else
			{
				Account n = new Account(q.get("username"), q.get("email"), q.get("pass"));
				accounts.put(n.email.toLowerCase(), n);
				System.out.println("[vendor stand-in] activation key for " + n.email + ": " + n.activationKey);
				reply(ex, 200, "Registered\n");
			}
			break;
		case "user_activation":
			if (a == null)
				reply(ex, ERR_UNKNOWN_USER, "");
			else if (!a.activationKey.equals(q.get("key")))
				reply(ex, ERR_WRONG_KEY, "");
			else
			{
				a.activated = true;
				reply(ex, 200, "Activated\n");
			}
			break;
		case "reset_password":
			reply(ex, a == null ? ERR_UNKNOWN_USER : 200, a == null ? "" : "Sent\n");
			break;
		case "view_cam":
		case "get_port_info":
		case "send_stun_command":
			cameraCommand(ex, command, q);
			break;
		case "add_cam":
		case "delete_cam":
		case "camera_rename":
			accountCamera(ex, command, q);
			break;
		case "maccheck":
			reply(ex, 200, "OK\n");
			break;
		case "camera_list":
			if (a == null || !a.pass.equals(q.get("pass")))
				reply(ex, a == null ? ERR_UNKNOWN_USER : ERR_WRONG_PASSWORD, "");
			else
				reply(ex, 200, cameraList(a) + "\n");
			break;
		default:
			reply(ex, 400, "");
		}
	}

	/**
	 * Commands about one camera of the account that the Basic credentials name: the remote session
	 * (the camera's address, port and a new 64-character key that the camera then requires), its
	 * forwarded ports, and a command passed on to the camera with its reply.
	 */
	private void cameraCommand(HttpExchange ex, String command, Map<String, String> q) throws IOException
	{
		Account a = basicAuthAccount(ex);
		if (a == null)
		{
			reply(ex, 401, "");
			return;
		}
		String mac = q.getOrDefault("macaddress", "");
		boolean owned;
		synchronized (a.cameras)
		{
			owned = a.cameras.stream().anyMatch(c -> c.mac.equalsIgnoreCase(mac.replace(":", "")));
		}
		CameraStandIn.Camera cam = owned ? CameraStandIn.get().find(mac) : null;
		if (cam == null)
		{
			reply(ex, owned ? ERR_CAMERA_UNREACHABLE : ERR_NOT_YOUR_CAMERA, "");
		}
		else if (command.equals("view_cam"))
		{
			StringBuilder key = new StringBuilder();
			while (key.length() < sessionKeyLength)
				key.append(UUID.randomUUID().toString().replace("-", ""));
			cam.sessionKey = key.substring(0, sessionKeyLength);
			reply(ex, 200, "Camera_IP=" + cam.address.getHostAddress() + "<br>Camera_Port=" + cam.httpPort
					+ "<br>SessionAutenticationKey=" + cam.sessionKey + "\n");
		}
		else if (command.equals("get_port_info"))
		{
			reply(ex, 200, "total_ports=2<br>http_port=" + cam.httpPort + "<br>talkback_port=" + cam.udtPort + "\n");
		}
		else
		{
			Map<String, String> inner = query(q.getOrDefault("query", ""));
			String answer = CameraStandIn.get().command(cam, inner.containsKey("command") ? inner.get("command") : inner.getOrDefault("action", ""));
			reply(ex, answer == null ? 404 : 200, answer == null ? "" : answer + "\n");
		}
	}

	/**
	 * Adding a camera to the account (the reply carries the 64-character master key the camera is
	 * given), removing it (by the MAC as add_cam registered it: upper case, no colons) and renaming
	 * it.
	 */
	private void accountCamera(HttpExchange ex, String command, Map<String, String> q) throws IOException
	{
		Account a = basicAuthAccount(ex);
		String mac = q.getOrDefault("macaddress", "");
		if (a == null)
		{
			reply(ex, 401, "");
			return;
		}
		synchronized (a.cameras)
		{
			Camera cam = a.cameras.stream().filter(c -> c.mac.equals(mac)).findFirst().orElse(null);
			if (command.equals("add_cam"))
			{
				if (refuseAddCam)
				{
					reply(ex, ERR_CAMERA_TAKEN, "");
					return;
				}
				if (cam == null)
					a.cameras.add(new Camera(mac, q.get("cam_name")));
				reply(ex, 200, "Status=OK&Master_key=" + hexDigest("SHA-256", (a.email + mac).getBytes(StandardCharsets.UTF_8)) + "\n");
			}
			else if (cam == null)
				reply(ex, 404, "");
			else if (command.equals("delete_cam"))
			{
				a.cameras.remove(cam);
				reply(ex, 200, "Deleted\n");
			}
			else
			{
				cam.name = q.get("cam_name");
				reply(ex, 200, "Renamed\n");
			}
		}
	}

	private Account basicAuthAccount(HttpExchange ex)
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic "))
			return null;
		String[] up = new String(java.util.Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		Account a = account(up[0]);
		return (a != null && up.length == 2 && a.pass.equals(up[1])) ? a : null;
	}

	/** total_cameras=N<br>mac=..&name=..&remote=0|1<br>... */
	private static String cameraList(Account a)
	{
		StringBuilder sb = new StringBuilder();
		synchronized (a.cameras)
		{
			sb.append("total_cameras=").append(a.cameras.size());
			for (Camera c : a.cameras)
				sb.append("<br>mac=").append(c.mac).append("&name=").append(c.name).append("&remote=").append(c.remote ? 1 : 0);
		}
		return sb.toString();
	}

	private static final Pattern API_KEY = Pattern.compile("\"api_key\"\\s*:\\s*\"([^\"]*)\"");

	/** upload_token.json (POST) and reset_upload_token.json (PUT), JSON in and out. */
	private void webApi(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = API_KEY.matcher(body);
		String path = ex.getRequestURI().getPath();
		if (!m.find() || m.group(1).isEmpty())
		{
			reply(ex, 401, "{\"status\":401,\"code\":1,\"message\":\"Invalid api key\"}\n");
		}
		else if (path.endsWith("/upload_token.json") && ex.getRequestMethod().equals("POST"))
		{
			String token = uploadTokens.computeIfAbsent(m.group(1), k -> UUID.randomUUID().toString());
			reply(ex, 200, "{\"status\":200,\"code\":0,\"message\":\"Success\",\"data\":{\"upload_token\":\"" + token
					+ "\",\"expire_at\":\"2030-01-01T00:00:00Z\"}}\n");
		}
		else if (path.endsWith("/reset_upload_token.json") && ex.getRequestMethod().equals("PUT"))
		{
			uploadTokens.put(m.group(1), UUID.randomUUID().toString());
			reply(ex, 200, "{\"status\":200,\"code\":0,\"message\":\"Success\",\"data\":{\"query_message\":\"Upload token of "
					+ m.group(1) + " reset\"}}\n");
		}
		else
		{
			reply(ex, 404, "{\"status\":404,\"code\":2,\"message\":\"Not found\"}\n");
		}
	}

	/** The firmware image of a version: its bytes are made from the version, so its MD5 is too. */
	public static byte[] firmwareImage(String version)
	{
		return ("firmware " + version + "\n").repeat(4000).getBytes(StandardCharsets.UTF_8);
	}

	public static String md5(byte[] data)
	{
		return hexDigest("MD5", data);
	}

	/** The digest of the data by the named algorithm (MD5, SHA-256), in lower-case hex. */
	static String hexDigest(String algorithm, byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : java.security.MessageDigest.getInstance(algorithm).digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** app-updates.example and fw-patches.example (the Host header tells them apart). */
	private void updates(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		String fw = latestFirmware;
		String patch = latestPatch;
		Matcher patchFile = Pattern.compile("/BMS/cam_patch/patch(\\d\\d)(\\d+)_(\\d\\d)(\\d+)\\.tar\\.gz").matcher(path);
		if (path.matches("/ota/App_release/(mbp_)?app_version\\.xml"))
		{
			reply(ex, 200, brokenAppVersionFile ? "<app-version><versionCode>" : "<app-version><versionName>" + appVersionName
					+ "</versionName><versionCode>" + appVersionCode + "</versionCode><downloadableFileName>app.apk</downloadableFileName></app-version>\n");
		}
		else if (path.equals("/v3/ip-city/"))
		{
			// Only the caller's address comes from the request: the query, key included, is not
			// read and the place is fixed, where IPInfoDB checks the key and looks the address up.
			String ip = ex.getRemoteAddress().getAddress().getHostAddress();
			reply(ex, 200, "OK;;" + ip + ";US;UNITED STATES;CALIFORNIA;SAN JOSE;95101;37.34;-121.89;-08:00\n");
		}
		else if (path.equals("/ota/App_release/app.apk"))
		{
			binary(ex, ("app " + appVersionName).getBytes(StandardCharsets.UTF_8));
		}
		else if (path.equals("/BMS/cam_firmware/version" + fw.substring(0, 2) + ".txt"))
		{
			reply(ex, 200, "version=" + fw + "&md5=" + md5(firmwareImage(fw)) + "&file=fw" + fw + ".bin\n");
		}
		else if (path.equals("/BMS/cam_firmware/fw" + fw + ".bin"))
		{
			binary(ex, firmwareImage(fw));
		}
		else if (patch != null && path.equals("/BMS/cam_patch/version" + patch.substring(0, 2) + ".txt"))
		{
			reply(ex, 200, patch + "\n");
		}
		else if (patch != null && patchFile.matches() && (patchFile.group(3) + "." + patchFile.group(4)).equals(patch))
		{
			binary(ex, "patch".getBytes(StandardCharsets.UTF_8));
		}
		else
		{
			reply(ex, 404, "");
		}
	}

	private static void binary(HttpExchange ex, byte[] b) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(b);
		}
	}

	static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&"))
			{
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(b);
		}
	}
}
