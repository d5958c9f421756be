/*
 * Mutable carrier of the set-up wizard's choices. The constructor fixes the network, addressing
 * and camera settings as strings. The phone's own Wi-Fi configuration, the device list and the
 * master key are set afterwards through setters. AutoConfigureCameras reads the SSID, security,
 * key, key index, authentication, HTTP credentials, prefix, device list and master key, so the
 * device list and master key must be set before it runs.
 */
package com.obbefen;

import java.util.Vector;

import android.net.wifi.WifiConfiguration;

/**
 * What the set-up wizard sends to the cameras: the home network (name, security, key, WEP key
 * index and authentication), the addressing (mode, IP, mask, gateway; null for DHCP), the camera's
 * HTTP credentials, the access-point prefix of the cameras, the most cameras to set up, the
 * cameras' MACs and the master key from the server.
 */
public class CamConfiguration
{
	private String ssid;
	private String security_type;
	private String pass_string;
	/**
	 * The index is kept as a string because it is placed directly into the set-up command's query.
	 */
	private String key_index;
	private String auth_method;
	/**
	 * The address mode and the three address fields are only stored; null addresses stand for
	 * DHCP.
	 */
	private String address_mode;
	private String ip_address;
	private String subnet_mask;
	private String gateway;
	private String http_usr;
	private String http_pass;
	private String camera_ssid_prefix;
	/**
	 * The limit is stored as text, like the other wizard values.
	 */
	private String max_cameras;
	private WifiConfiguration wifi_conf;
	/**
	 * The list is null until setDeviceList is called, and AutoConfigureCameras iterates it without
	 * a null check, matching scan results against its MACs, ignoring case.
	 */
	private Vector<String> device_list;
	/**
	 * The master key is sent as the setup value of set_master_key; it is null until setMasterKey
	 * is called.
	 */
	private String master_key;

	public CamConfiguration(String ssid, String security_type, String pass_string, String key_index, String auth_method,
			String address_mode, String ip_address, String subnet_mask, String gateway, String http_usr, String http_pass,
			String camera_ssid_prefix, String max_cameras)
	{
		this.ssid = ssid;
		this.security_type = security_type;
		this.pass_string = pass_string;
		this.key_index = key_index;
		this.auth_method = auth_method;
		this.address_mode = address_mode;
		this.ip_address = ip_address;
		this.subnet_mask = subnet_mask;
		this.gateway = gateway;
		this.http_usr = http_usr;
		this.http_pass = http_pass;
		this.camera_ssid_prefix = camera_ssid_prefix;
		this.max_cameras = max_cameras;
	}

	public String ssid()
	{
		return ssid;
	}

	public String security_type()
	{
		return security_type;
	}

	public String pass_string()
	{
		return pass_string;
	}

	public String key_index()
	{
		return key_index;
	}

	public String auth_method()
	{
		return auth_method;
	}

	public String http_usr()
	{
		return http_usr;
	}

	public String http_pass()
	{
		return http_pass;
	}

	public String camera_ssid_prefix()
	{
		return camera_ssid_prefix;
	}

	public WifiConfiguration wc()
	{
		return wifi_conf;
	}

	public void setWifiConf(WifiConfiguration wifi_conf)
	{
		this.wifi_conf = wifi_conf;
	}

	public Vector<String> getDeviceList()
	{
		return device_list;
	}

	public void setDeviceList(Vector<String> device_list)
	{
		this.device_list = device_list;
	}

	public String getMasterKey()
	{
		return master_key;
	}

	public void setMasterKey(String master_key)
	{
		this.master_key = master_key;
	}
}
