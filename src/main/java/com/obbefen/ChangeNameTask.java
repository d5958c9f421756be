package com.obbefen;

import android.content.Context;
import android.os.AsyncTask;

/** Renames a camera on the server (the set-up wizard's issue fills this task in). */
public class ChangeNameTask extends AsyncTask<String, Void, Boolean>
{
	private Context mContext;
	private IChangeNameCallBack mCallBack;

	public ChangeNameTask(Context context, IChangeNameCallBack callBack)
	{
		mContext = context;
		mCallBack = callBack;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		return false;
	}
}
