/*
 * Callback that receives a Wi-Fi signal level as a bar count.
 */
package com.obbefen;

public interface IDeviceWifi {
	public void updateWifiLevel(int bars);
}
