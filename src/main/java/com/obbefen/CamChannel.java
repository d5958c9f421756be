package com.obbefen;

import java.io.Serializable;

/**
 * One slot of the camera list: the camera shown in it and the remote viewing session it holds.
 */
public class CamChannel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private CamProfile cam_profile;
	private transient BabyMonitorAuthentication remote_session;

	public CamChannel(CamProfile cam_profile)
	{
		setCamProfile(cam_profile);
	}

	public CamProfile getCamProfile()
	{
		return cam_profile;
	}

	public void setCamProfile(CamProfile cam_profile)
	{
		this.cam_profile = cam_profile;
		if (cam_profile != null)
		{
			cam_profile.setChannel(this);
		}
	}

	public void cancelRemoteConnection()
	{
		remote_session = null;
	}

	/** Carries the remote session over to a new channel of the same camera. */
	public static void copySessionData(CamChannel from, CamChannel to)
	{
		if (from.getCamProfile() != null && from.getCamProfile().equals(to.getCamProfile()))
		{
			to.remote_session = from.remote_session;
		}
	}
}
