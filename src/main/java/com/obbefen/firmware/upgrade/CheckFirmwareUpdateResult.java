/*
 * Holds the result of one firmware check as values set once in the constructor and only read back.
 * The download link, MD5 and file name belong together for fetching and checking the file. The two
 * camera addresses are for uploading the file and for watching it being burnt.
 */
package com.obbefen.firmware.upgrade;

import com.obbefen.CamProfile;

/**
 * What a firmware check found for one camera: whether a newer firmware exists, where to download
 * it and its MD5, and the camera's upload and burning-progress addresses.
 */
public class CheckFirmwareUpdateResult
{
	private CamProfile camProfile;
	private boolean haveNewFirmwareVersion;
	private String otaVersion;
	private String firmwareDownloadLink;
	private String newFirmwareMD5;
	private String newFirmwareFileName;
	private String uploadFwURL;
	private String burningProgressURL;

	/**
	 * Arguments follow the field order. Most of them are Strings, so arguments in the wrong order
	 * still compile.
	 */
	public CheckFirmwareUpdateResult(CamProfile camProfile, boolean haveNewFirmwareVersion, String otaVersion,
			String firmwareDownloadLink, String newFirmwareMD5, String newFirmwareFileName, String uploadFwURL,
			String burningProgressURL)
	{
		this.camProfile = camProfile;
		this.haveNewFirmwareVersion = haveNewFirmwareVersion;
		this.otaVersion = otaVersion;
		this.firmwareDownloadLink = firmwareDownloadLink;
		this.newFirmwareMD5 = newFirmwareMD5;
		this.newFirmwareFileName = newFirmwareFileName;
		this.uploadFwURL = uploadFwURL;
		this.burningProgressURL = burningProgressURL;
	}

	public CamProfile getCamProfile()
	{
		return camProfile;
	}

	public boolean isHaveNewFirmwareVersion()
	{
		return haveNewFirmwareVersion;
	}

	public String getOTAVersion()
	{
		return otaVersion;
	}

	public String getFirmwareDownloadLink()
	{
		return firmwareDownloadLink;
	}

	/** The MD5 of the new firmware, also the name of its file in the cache. */
	public String getNewFirmwareMD5()
	{
		return newFirmwareMD5;
	}

	public String getNewFirmwareFileName()
	{
		return newFirmwareFileName;
	}

	public String getUploadFwURL()
	{
		return uploadFwURL;
	}

	public String getBurningProgressURL()
	{
		return burningProgressURL;
	}
}
