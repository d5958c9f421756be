/*
 * A service with no binding: onBind returns null, so clients can only start or stop it.
 */
package com.obbefen;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The background camera detector that the camera list stops while it is on screen. */
public class CameraDetectorService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
