package com.obbefen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

/** Sends the home network and master key to the cameras (the set-up wizard's issue fills it in). */
public class AutoConfigureCameras extends AsyncTask<CamConfiguration, String, String>
{
	private Context mContext;
	private Handler mHandler;

	public AutoConfigureCameras(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected String doInBackground(CamConfiguration... confs)
	{
		return null;
	}
}
