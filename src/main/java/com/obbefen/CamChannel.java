/*
 * Serializable pairing of a list slot with the camera profile shown in it, kept linked both ways;
 * its session methods do nothing.
 */
package com.obbefen;

import java.io.Serializable;

/**
 * One slot of the camera list: the camera shown in it. The live view opens and ends its own remote
 * session, so a channel holds no connection or session data of its own.
 */
public class CamChannel implements Serializable
{
	private static final long serialVersionUID = 1L;

	private CamProfile cam_profile;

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
		// This links the profile back to this channel so each can reach the other. A null profile
		// leaves an empty slot, which the list adapter skips.
		if (cam_profile != null)
		{
			cam_profile.setChannel(this);
		}
	}

	/** Nothing to cancel: see the class comment. */
	public void cancelRemoteConnection()
	{
	}

	/** Nothing to carry over to the new channel of the same camera: see the class comment. */
	public static void copySessionData(CamChannel from, CamChannel to)
	{
	}
}
