/*
 * Acts as a quick check run for a result: it reads the active network, shows a toast if the
 * required connection is missing, and finishes at once with RESULT_OK or RESULT_CANCELED. Its
 * static helpers test for a non-Wi-Fi internet connection and a phone radio. They also read and
 * switch mobile data through ConnectivityManager methods reached by reflection.
 */
package com.obbefen;

import java.lang.reflect.Method;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

/**
 * Answers RESULT_OK when the phone is on a network (on Wi-Fi, when asked for adding a camera),
 * RESULT_CANCELED otherwise; with helpers about the mobile data connection.
 */
public class ConnectToNetworkActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When this extra is true, only a Wi-Fi connection counts; mobile data is not enough.
		boolean wifiNeeded = getIntent().getBooleanExtra("ConnectToNetworkActivity_bool_AddCameraWhenUsing3G", false);
		NetworkInfo active = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean connected = active != null && active.isConnected()
				&& (!wifiNeeded || active.getType() == ConnectivityManager.TYPE_WIFI);
		if (!connected)
		{
			Toast.makeText(this, R.string.ConnectToNetworkActivity_conn_failed, Toast.LENGTH_LONG).show();
		}
		setResult(connected ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

	/** True when the phone reaches the internet through another network than Wi-Fi. */
	public static boolean haveInternetViaOtherMedia(Context c)
	{
		NetworkInfo active = ((ConnectivityManager) c.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Any connected network type other than Wi-Fi counts, mobile data for example.
		return active != null && active.isConnected() && active.getType() != ConnectivityManager.TYPE_WIFI;
	}

	public static boolean hasMobileNetwork(Context c)
	{
		TelephonyManager tm = (TelephonyManager) c.getSystemService(TELEPHONY_SERVICE);
		// A phone type of NONE means the device has no mobile radio.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static boolean isMobileDataEnabled(Context c)
	{
		try
		{
			// getMobileDataEnabled is outside ConnectivityManager's public API, so it is reached
			// by reflection; any failure, such as the method being absent, reads as disabled.
			Method m = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
			m.setAccessible(true);
			return (Boolean) m.invoke(c.getSystemService(CONNECTIVITY_SERVICE));
		}
		catch (Exception e)
		{
			Log.d("mbp", "Mobile data state is unknown: " + e);
			return false;
		}
	}

	public static void setMobileDataEnabled(Context c, boolean enabled)
	{
		try
		{
			// Setting works the same way; if it fails, mobile data is left as it was and only the
			// log shows it.
			Method m = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
			m.setAccessible(true);
			m.invoke(c.getSystemService(CONNECTIVITY_SERVICE), enabled);
		}
		catch (Exception e)
		{
			Log.d("mbp", "Mobile data can't be switched: " + e);
		}
	}
}
