/*
 * Callback through which a scan delivers its found profiles together with an error code and a
 * flag.
 */
package com.veltavo;

public interface IScanner
{
	public void updateScanResult(ScanProfile[] result, int errcode, int flag);
}
