/*
 * Callback that receives Wi-Fi scan results or hears that the scan was cancelled.
 */
package com.obbefen;

import android.net.wifi.ScanResult;

import java.util.List;

public interface IWifiScanUpdater {
	public void updateWifiScanResult(List<ScanResult> results);
	public void scanWasCanceled();
}
