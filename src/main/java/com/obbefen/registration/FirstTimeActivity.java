/*
 * Decides, on each start or new intent, where the user goes. The login screen comes at once when a
 * re-login extra is set or the launched flag is stored; otherwise the welcome screen shows. From
 * the welcome screen, creating an account leads on to camera set-up with the saved portal
 * credentials, while choosing login sets the flag and opens login. isCamDetectServiceRunning is a
 * separate helper that looks for a running service by its class name.
 */
package com.obbefen.registration;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obbefen.R;

/**
 * The app's start: the welcome screen on the first launch (set up a camera, or log in), the login
 * afterwards. The camera list's refresh and the alert notification come back here to log in anew.
 */
public class FirstTimeActivity extends Activity
{
	private static final int REQUEST_CREATE_ACCOUNT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		route(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later calls to getIntent see the new extras.
		setIntent(intent);
		route(intent);
	}

	private void route(Intent intent)
	{
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		// Either extra forces the login screen even on a first launch, and the flag isn't set.
		boolean relogin = intent.getBooleanExtra("InfraMode", false) || intent.getBooleanExtra("VoxInfraMode", false);
		if (relogin || settings.getBoolean("bool_appLaunched2ndtime", false))
		{
			startActivity(new Intent(this, LoginOrRegistrationActivity.class));
			// finish removes this screen, so pressing back doesn't return to it.
			finish();
			return;
		}

		setContentView(R.layout.bb_welcome_screen);
		Button setup = (Button) findViewById(R.id.buttonStartSetup);
		setup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent create = new Intent(FirstTimeActivity.this, LoginOrRegistrationActivity.class);
				create.putExtra(LoginOrRegistrationActivity.bool_createUserAccount, true);
				// Started for a result: the flag is set only once an account is made, so backing
				// out shows the welcome screen again on the next launch.
				startActivityForResult(create, REQUEST_CREATE_ACCOUNT);
			}
		});
		Button login = (Button) findViewById(R.id.buttonGotoLogin);
		login.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Set before leaving, so the next launch skips the welcome screen.
				markLaunched();
				startActivity(new Intent(FirstTimeActivity.this, LoginOrRegistrationActivity.class));
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result, such as a cancel, leaves the welcome screen showing.
		if (requestCode == REQUEST_CREATE_ACCOUNT && resultCode == RESULT_OK)
		{
			markLaunched();
			SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
			Intent cam_conf = new Intent(this, SingleCamConfigureActivity.class);
			// Missing values are passed as null extras.
			cam_conf.putExtra("usr", settings.getString("string_PortalUsr", null));
			cam_conf.putExtra("pwd", settings.getString("string_PortalPass", null));
			startActivity(cam_conf);
			finish();
		}
	}

	private void markLaunched()
	{
		// commit blocks until the value is written, so the flag is stored before finish runs.
		getSharedPreferences("MBP_SETTINGS", 0).edit().putBoolean("bool_appLaunched2ndtime", true).commit();
	}

	public static boolean isCamDetectServiceRunning(Context c)
	{
		ActivityManager manager = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the match is on the exact class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if ("com.obbefen.CameraDetectorService".equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}
}
