/*
 * Broadcast receiver whose onReceive handler takes no action on any intent it receives.
 */
package com.obbefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceStartUpReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}
