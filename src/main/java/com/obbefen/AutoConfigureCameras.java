/*
 * Runs the camera set-up off the UI thread while a progress dialog is shown. configure steps
 * through a scan, joining the camera's network, three HTTP commands and rejoining the home
 * network; it stops at the first failing step and returns that step's code. The code goes back to
 * the UI thread as a string, where onPostExecute closes the dialog and sends the handler
 * CONFIGURED, or FAILED with the code in arg1. The dialog is made in onPreExecute, so
 * onProgressUpdate and onPostExecute rely on that having run first.
 */
package com.obbefen;

import java.net.URLEncoder;
import java.util.List;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obbefen.comm.HTTPRequestSendRecv;

/**
 * Sets up the new camera: joins the camera's access point (a "Camera-" network whose BSSID is in
 * the device list), sends it the home network, its key and the master key, lets it restart, and
 * brings the phone back to the home network. Tells the handler 0x1111 when done, or 0x2222 with
 * the step that failed in arg1: 0x2225 the scan, 0x2226 joining the camera, 0x2227 sending the
 * settings, 0x2228 rejoining the home network, 0x2229 the camera was not found.
 */
public class AutoConfigureCameras extends AsyncTask<CamConfiguration, String, String>
{
	public static final int CONFIGURED = 0x1111;
	public static final int FAILED = 0x2222;
	static final int FAILED_SCAN = 0x2225, FAILED_JOIN_CAMERA = 0x2226, FAILED_SEND = 0x2227, FAILED_REJOIN = 0x2228,
			FAILED_NOT_FOUND = 0x2229;

	private Context mContext;
	private Handler mHandler;
	private ProgressDialog dialog;
	/**
	 * Lets WifiJoin's waits stop as soon as this task is cancelled.
	 */
	private final WifiJoin.CancelCheck cancelled = new WifiJoin.CancelCheck()
	{
		public boolean isCancelled()
		{
			return AutoConfigureCameras.this.isCancelled();
		}
	};

	public AutoConfigureCameras(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected void onPreExecute()
	{
		dialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.AutoConf_scanning_for_), true);
	}

	@Override
	protected void onProgressUpdate(String... msg)
	{
		dialog.setMessage(msg[0]);
	}

	@Override
	protected String doInBackground(CamConfiguration... confs)
	{
		int result = configure(confs[0]);
		// A failure code crosses to the UI thread as a hex string, with null meaning success, and
		// onPostExecute parses it back with radix 16; for example, 0x2226 becomes "2226".
		return (result == CONFIGURED) ? null : Integer.toHexString(result);
	}

	private int configure(CamConfiguration cfg)
	{
		WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// This fails only when the scan can't start and there are no earlier results; otherwise
		// the last available results are used.
		if (!wm.startScan() && wm.getScanResults() == null)
			return FAILED_SCAN;
		List<ScanResult> results = wm.getScanResults();
		ScanResult camera = null;
		// A result matches on the configured SSID prefix and a BSSID equal, ignoring case, to one
		// of the MACs in the device list; if several match, the last one found wins.
		for (ScanResult r : results)
			for (String mac : cfg.getDeviceList())
				if (r.SSID != null && r.SSID.startsWith(cfg.camera_ssid_prefix()) && mac.equalsIgnoreCase(r.BSSID))
					camera = r;
		if (camera == null)
			return FAILED_NOT_FOUND;

		publishProgress(mContext.getString(R.string.AutoConf_working_));
		// Saved networks are looked up by SSID wrapped in double quotes, as Android's
		// WifiConfiguration stores it; if find returns null, the join step fails.
		WifiConfiguration cam_conf = WifiJoin.find(wm, '"' + camera.SSID + '"');
		if (cam_conf == null || !WifiJoin.join(wm, cam_conf.networkId, cam_conf.SSID, null, cancelled))
			return FAILED_JOIN_CAMERA;

		String camera_cmd = "http://" + PublicDefine.CAM_AP_HOST + ":" + PublicDefine.CAM_AP_PORT + "/?action=command&command=";
		String[] commands = { "setup_wireless_save&ssid=" + URLEncoder.encode(cfg.ssid()) + "&security=" + URLEncoder.encode(cfg.security_type())
				+ "&key=" + URLEncoder.encode(cfg.pass_string()) + "&key_index=" + cfg.key_index() + "&auth_method=" + cfg.auth_method(),
				"set_master_key&setup=" + cfg.getMasterKey(), "restart_system" };
		// The commands run in order: wireless settings, master key, then restart. Each must answer
		// exactly its own name followed by ": 0", or the rest are skipped.
		for (String command : commands)
		{
			// The text before the first & is the command name the reply must echo, for example
			// set_master_key.
			String name = command.split("&")[0];
			String reply = HTTPRequestSendRecv.sendRequest_block_for_response(camera_cmd + command, cfg.http_usr(), cfg.http_pass());
			if (!(name + ": 0").equals(reply))
			{
				Log.d("mbp", "Camera set-up: " + name + " answered " + reply);
				return FAILED_SEND;
			}
		}

		// Rejoining needs the home network to be saved on the phone under the same SSID that was
		// sent to the camera.
		WifiConfiguration home = WifiJoin.find(wm, '"' + cfg.ssid() + '"');
		if (home == null || !WifiJoin.join(wm, home.networkId, home.SSID, null, cancelled))
			return FAILED_REJOIN;
		return CONFIGURED;
	}

	@Override
	protected void onPostExecute(String failedStep)
	{
		dialog.dismiss();
		// dispatchMessage runs the handler at once on this thread rather than queueing the
		// message.
		if (failedStep == null)
			mHandler.dispatchMessage(Message.obtain(mHandler, CONFIGURED));
		else
			mHandler.dispatchMessage(Message.obtain(mHandler, FAILED, Integer.parseInt(failedStep, 16), 0));
	}
}
