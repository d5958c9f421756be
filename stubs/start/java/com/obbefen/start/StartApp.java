/*
 * The start runner (not a test): brings up the stand-ins, then the app's launcher activity under
 * Robolectric, as the phone would start it, and prints the texts its screen shows. Run it with the
 * README's start command.
 */
package com.obbefen.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.obbefen.PublicDefine;
import com.obbefen.TestSupport;
import com.obbefen.standin.CameraStandIn;
import com.obbefen.standin.StandInRunner;
import com.obbefen.standin.VendorServer;

@RunWith(StandInRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		VendorServer.get();
		CameraStandIn.Camera setupCamera = CameraStandIn.get().start("00:11:22:AA:EE:01", "Camera-EE01");
		PublicDefine.CAM_AP_HOST = setupCamera.address.getHostAddress();
		PublicDefine.CAM_AP_PORT = "" + setupCamera.httpPort;
		TestSupport.wifiOn();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();
		System.out.println("=== " + cls.getSimpleName() + " shows:");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
