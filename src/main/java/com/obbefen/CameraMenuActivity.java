/*
 * Shows a camera's settings as a four-row list built from intent extras. For a local camera, given
 * as a host:port URL, two checks start at once. FirmwareCheck reads the camera's version and the
 * newest one on the firmware server and fills in the version row. CheckFWVersion reports a waiting
 * patch back through handleMessage, which offers a restart. Tapping the last row repeats the
 * firmware check with dialogs and, if there is a newer version, starts UpgradeFirmwareTask. A
 * camera away from the home network gets only a message.
 */
package com.obbefen;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obbefen.comm.HTTPRequestSendRecv;
import com.obbefen.firmware.upgrade.CheckFirmwareUpdateResult;
import com.obbefen.firmware.upgrade.UpgradeFirmwareTask;
import com.obbefen.update.CheckFWVersion;

/**
 * A camera's settings: its name, MAC and firmware version, and the firmware upgrade, which only a
 * camera on the home network can take. A local camera is also checked for a firmware patch.
 */
public class CameraMenuActivity extends Activity implements Handler.Callback
{
	/**
	 * Base URL of the firmware server; both the version files and the firmware files are fetched
	 * relative to it.
	 */
	static final String FW_URL = "http://fw-patches.example/BMS/cam_firmware/";

	private CamProfile cp;
	/**
	 * Holds the camera's host:port on the local network, or null when the camera is not local;
	 * every firmware action depends on it being set.
	 */
	private String deviceUrl;
	/**
	 * Rows of the menu in label order: row 2 gets the firmware version after the check, and the
	 * last row starts the upgrade check.
	 */
	private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bb_camera_menu);
		Intent intent = getIntent();
		deviceUrl = intent.getBooleanExtra("CameraMenuActivity_bool_cameraInLocal", false)
				? intent.getStringExtra("CameraMenuActivity_str_deviceUrl") : null;
		// The profile starts with no address; one is filled in below only for a local camera.
		cp = new CamProfile(null, intent.getStringExtra("CameraMenuActivity_str_deviceMac"));
		cp.setName(intent.getStringExtra("CameraMenuActivity_str_deviceName"));
		((TextView) findViewById(R.id.textTitle)).setText(cp.getName());

		String[] labels = getResources().getStringArray(R.array.CameraMenuActivity_menu_items);
		// The values line up with the menu labels by index, so the labels array must have at most
		// four entries; the firmware and upgrade rows start blank.
		String[] values = { cp.getName(), cp.get_MAC(), "", "" };
		for (int i = 0; i < labels.length; i++)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("label", labels[i]);
			item.put("value", values[i]);
			items.add(item);
		}
		adapter = new SimpleAdapter(this, items, R.layout.bb_camera_menu_item, new String[] { "label", "value" },
				new int[] { R.id.MenuItemLabel, R.id.MenuItemValue });
		ListView menu = (ListView) findViewById(R.id.menu_list);
		menu.setAdapter(adapter);
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Only the last row reacts to taps.
				if (position == items.size() - 1)
					checkForFirmwareUpgrade();
			}
		});

		if (deviceUrl != null)
		{
			String[] ip_port = deviceUrl.split(":");
			try
			{
				cp.setInetAddr(InetAddress.getByName(ip_port[0]));
			}
			catch (UnknownHostException e)
			{
			}
			// The port is parsed even when the host lookup above failed and left the address
			// unset.
			cp.setPort(Integer.parseInt(ip_port[1]));
			// The silent FirmwareCheck only fills in the version row, while CheckFWVersion reports
			// a waiting patch through handleMessage.
			new FirmwareCheck(false).execute();
			new CheckFWVersion(this, new Handler(this)).execute("", ip_port[0], ip_port[1], cp.getBasicAuth_usr(), cp.getBasicAuth_pass());
		}
	}

	private void checkForFirmwareUpgrade()
	{
		if (deviceUrl == null)
			alert(getString(R.string.upgrade_firmware_is_available_only_local));
		else
			new FirmwareCheck(true).execute();
	}

	private AlertDialog alert(String message)
	{
		return new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.OK, null).show();
	}

	/** A firmware patch waits on the server: the camera takes it when it restarts. */
	public boolean handleMessage(Message msg)
	{
		if (msg.what == CheckFWVersion.PATCH_AVAILABLE)
		{
			new AlertDialog.Builder(this).setMessage(R.string.a_camera_firmware_update_is_available_reboot_camera_to_automatically_upgrade_)
					.setPositiveButton(R.string.reboot_now, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The restart request blocks, so it runs on its own thread, and the
							// alert appears without waiting for the camera's answer.
							new Thread(new Runnable()
							{
								public void run()
								{
									HTTPRequestSendRecv.sendRequest_block_for_response("http://" + deviceUrl + "/?action=command&command=restart_system",
											cp.getBasicAuth_usr(), cp.getBasicAuth_pass());
								}
							}).start();
							alert(getString(R.string.camera_is_upgrading_the_firmware_please_wait_for_approximately_2_minutes_));
						}
					}).setNegativeButton(R.string.later, null).show();
		}
		// Every message counts as handled, whatever its code.
		return true;
	}

	/**
	 * Reads the camera's firmware version and the newest one on the firmware server
	 * ("version=08_050&md5=...&file=..."). Shows the version; when asked, offers the upgrade.
	 */
	class FirmwareCheck extends AsyncTask<Void, Void, CheckFirmwareUpdateResult>
	{
		/**
		 * False for the silent check at start. True when the user asked, which adds the progress
		 * dialog and the result alerts.
		 */
		private boolean offerUpgrade;
		private ProgressDialog checking;

		FirmwareCheck(boolean offerUpgrade)
		{
			this.offerUpgrade = offerUpgrade;
		}

		@Override
		protected void onPreExecute()
		{
			if (offerUpgrade)
				checking = ProgressDialog.show(CameraMenuActivity.this, null, getString(R.string.checking_for_firmware_upgrade), true);
		}

		@Override
		protected CheckFirmwareUpdateResult doInBackground(Void... params)
		{
			String[] ip_port = deviceUrl.split(":");
			String version;
			try
			{
				// A socket error is treated like no answer: a null version ends the task with a
				// null result.
				version = HTTPRequestSendRecv.getFirmwareVersion(ip_port[0], ip_port[1], cp.getBasicAuth_usr(), cp.getBasicAuth_pass());
			}
			catch (SocketException e)
			{
				version = null;
			}
			if (version == null)
				return null;
			cp.setFirmwareVersion(version);
			// The version file is picked by the first two characters of the camera's version:
			// "08_050" reads version08.txt.
			String latest = HTTPRequestSendRecv.sendRequest_block_for_response(FW_URL + "version" + version.substring(0, 2) + ".txt",
					cp.getBasicAuth_usr(), cp.getBasicAuth_pass());
			HashMap<String, String> info = new HashMap<String, String>();
			// The reply is split on & into key=value pairs; a pair with no = or nothing before it
			// is skipped, and a null reply leaves the map empty.
			for (String kv : (latest == null) ? new String[0] : latest.split("&"))
			{
				if (kv.indexOf('=') > 0)
					info.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
			String newest = info.get("version");
			// Only versions with the same three-character prefix are compared. Camera "08_050"
			// against server "08_062" compares 62 > 50, so the result is newer; server "09_010"
			// never counts as newer.
			boolean newer = newest != null && newest.startsWith(version.substring(0, 3))
					&& Integer.parseInt(newest.substring(3)) > Integer.parseInt(version.substring(3));
			String camera = "http://" + deviceUrl + "/?action=command&command=";
			// The download URL, checksum and file name come from the server's reply, while the
			// upload and burning commands address the camera itself.
			return new CheckFirmwareUpdateResult(cp, newer, newest, FW_URL + info.get("file"), info.get("md5"), info.get("file"),
					camera + "upload_firmware", camera + "burning_process");
		}

		@Override
		protected void onPostExecute(final CheckFirmwareUpdateResult result)
		{
			if (result != null)
			{
				// Index 2 is the firmware version row.
				items.get(2).put("value", cp.getFirmwareVersion());
				adapter.notifyDataSetChanged();
			}
			// The silent check stops here. checking is only created when offerUpgrade is set, so
			// the dismiss below relies on that.
			if (!offerUpgrade)
				return;
			checking.dismiss();
			if (result == null)
				alert(getString(R.string.CameraMenuActivity_cam_unreachable));
			else if (!result.isHaveNewFirmwareVersion())
				alert(getString(R.string.your_camera_firmware_is_up_to_date));
			else
				new AlertDialog.Builder(CameraMenuActivity.this).setTitle(R.string.firmware_upgrade)
						.setMessage(R.string.newer_fw_is_avalable_upgrade_or_not)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								new UpgradeFirmwareTask(CameraMenuActivity.this, result).execute();
							}
						}).setNegativeButton(R.string.No, null).show();
		}
	}
}
