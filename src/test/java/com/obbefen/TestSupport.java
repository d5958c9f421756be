/*
 * Helpers for Robolectric tests that drive the app's screens through Robolectric shadows. They run
 * the main looper until a condition holds, take the activities the app started off the
 * application's queue and open them, read and click the latest dialog, and fake memory and Wi-Fi
 * state. The login helper writes the account into the MBP_SETTINGS preferences and also passes it
 * as extras to UserLoginActivity. It then waits for that activity to start DashBoardActivity and
 * opens it. All helpers share two things: the started-activity queue, which each read consumes,
 * and ShadowDialog's latest dialog, which each new dialog replaces.
 */
package com.obbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.obbefen.registration.UserLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Drives the app as a user would: waits for its background work and follows its screens. */
public class TestSupport
{
	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void idleUntil(BooleanSupplier done, long timeoutMs)
	{
		// The deadline is checked only after one idle and one check, so a timeout of 0 still runs
		// the looper once and tests the condition once; UpdatesTest calls idleUntil(() -> true, 0)
		// this way just to deliver posted work.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try
			{
				// The pause gives work on other threads time to finish and post back to the main
				// looper before the next idle.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the app started; it must be of the given class. */
	public static Intent nextStarted(Class<? extends Activity> cls)
	{
		// getNextStartedActivity takes the intent off the shadow's queue, so a second call returns
		// the next started activity or null.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", next);
		// Only the component's class name is compared, so an intent that has no component throws
		// NullPointerException here instead of failing the assertion.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Waits until the app starts an activity of the given class, and returns its intent. */
	public static Intent awaitStarted(Class<? extends Activity> cls, long timeoutMs)
	{
		// A one-element array lets the lambda hand back the intent it took, since a lambda cannot
		// assign a local variable.
		Intent[] found = new Intent[1];
		// The first intent found ends the wait, so if the app started some other activity first,
		// the class check below fails rather than waiting on.
		idleUntil(() -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
		assertEquals(cls.getName(), found[0].getComponent().getClassName());
		return found[0];
	}

	/**
	 * setup() takes the activity through create, start, resume and visible with the given intent,
	 * so its views exist when this returns.
	 */
	public static <T extends Activity> T open(Class<T> cls, Intent intent)
	{
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** An alert, not a progress dialog, is on screen. */
	public static boolean alertShown()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// ProgressDialog is a subclass of AlertDialog, so the second test is what leaves progress
		// dialogs out; isShowing is needed because the latest dialog may already be dismissed.
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
	}

	/** A dialog with this message is on screen (a progress dialog's message counts too). */
	public static boolean alertShown(String text)
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// Only AlertDialogs, ProgressDialog included, are searched for the message view; any other
		// dialog, or none, gives false.
		TextView msg = (d instanceof AlertDialog) ? (TextView) d.findViewById(android.R.id.message) : null;
		// The whole message must equal the text exactly; a partial match gives false.
		return msg != null && d.isShowing() && text.equals(msg.getText().toString());
	}

	/** The message of the dialog on screen. */
	public static String dialogText()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		// Unlike alertShown this skips the isShowing check, so it also reads a dismissed latest
		// dialog; a dialog without a message view throws NullPointerException.
		TextView msg = (TextView) d.findViewById(android.R.id.message);
		return msg.getText().toString();
	}

	/**
	 * which is a DialogInterface button constant such as BUTTON_POSITIVE, and the latest dialog
	 * must be an AlertDialog or the cast fails.
	 */
	public static void clickDialogButton(int which)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling runs what the click handler posted, so its effects are in place when the method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves the low-memory check well above its 5% line. */
	public static void plentyOfMemory()
	{
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.availMem = Long.MAX_VALUE / 2;
		// The memory info goes on the application's ActivityManager shadow, so every activity
		// opened later in the same test reads it.
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
	}

	/** Logs the account in as UserLoginActivity does and opens the camera list it leads to. */
	public static DashBoardActivity cameraListAfterLogin(String email, String pass)
	{
		// commit() writes synchronously, so the account is stored before the login screen opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", 0).edit()
				.putString("string_PortalUsr", email).putString("string_PortalPass", pass).commit();
		return followToCameraList(new Intent().putExtra("isLoggedIn", true).putExtra("userName", email).putExtra("userPwd", pass));
	}

	public static DashBoardActivity followToCameraList(Intent userLogin)
	{
		open(UserLoginActivity.class, userLogin);
		// Waits up to 10 seconds for the login screen to start the dashboard, then opens it with
		// the intent the login built.
		return open(DashBoardActivity.class, awaitStarted(DashBoardActivity.class, 10000));
	}

	/** Puts the phone on a Wi-Fi network whose address and subnet are the loopback's. */
	public static void wifiOn()
	{
		wifiAddresses();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments: detailed state CONNECTED, type TYPE_WIFI, subtype 0, available true, state
		// CONNECTED.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The Wi-Fi's address and subnet are the loopback's (the active network stays as it is). */
	public static void wifiAddresses()
	{
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		shadowOf(wm).setDhcpInfo(dhcp);
		try
		{
			// The WifiInfo address is set as well as the DhcpInfo, so code reading either one sees
			// 127.0.0.1.
			shadowOf(wm.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
		}
		catch (UnknownHostException e)
		{
			throw new AssertionError(e);
		}
	}
}
