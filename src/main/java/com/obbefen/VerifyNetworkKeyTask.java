package com.obbefen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

/** Checks the home network's key by joining it (the set-up wizard's issue fills this task in). */
public class VerifyNetworkKeyTask extends AsyncTask<CamConfiguration, Void, Integer>
{
	private Context mContext;
	private Handler mHandler;

	public VerifyNetworkKeyTask(Context context, Handler handler)
	{
		mContext = context;
		mHandler = handler;
	}

	@Override
	protected Integer doInBackground(CamConfiguration... confs)
	{
		return null;
	}
}
