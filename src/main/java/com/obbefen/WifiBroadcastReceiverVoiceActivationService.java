package com.obbefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The alert service's Wi-Fi state receiver (the alerts issue fills this in). */
public class WifiBroadcastReceiverVoiceActivationService extends BroadcastReceiver
{
	private VoiceActivationService mService;

	public WifiBroadcastReceiverVoiceActivationService(VoiceActivationService service)
	{
		mService = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
