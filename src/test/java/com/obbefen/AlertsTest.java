/*
 * Drives the alert path end to end. setUp registers two cameras on one account in VendorServer and
 * starts them in CameraStandIn. startAlertService logs in through the camera list and builds the
 * VoiceActivationService that list started. Each test then raises camera alerts and checks four
 * things: the AlertData store under the external files dir, the posted notifications, the
 * activities started and the deactivations each camera recorded. The service is kept in a field so
 * tearDown can destroy it.
 */
package com.obbefen;

import static com.obbefen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbefen.gcm.AlertData;
import com.obbefen.gcm.GcmIntentService;
import com.obbefen.registration.LoginOrRegistrationActivity;
import com.obbefen.registration.SingleCamConfigureActivity;
import com.obbefen.standin.CameraStandIn;
import com.obbefen.standin.StandInRunner;
import com.obbefen.standin.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(StandInRunner.class)
public class AlertsTest
{
	private CameraStandIn cameras;
	private CameraStandIn.Camera nursery, hall;
	private Application app;
	private SharedPreferences prefs;
	private NotificationManager notifications;
	/**
	 * Set only by tests that bring the service up; it stays null otherwise, which tearDown checks.
	 */
	private ServiceController<VoiceActivationService> service;
	/**
	 * External files directory holding the AlertData store, passed to every AlertData lookup.
	 */
	private File dir;

	/** New MACs for each test, since the alert filter remembers the last ones for its window. */
	private static int run = 0;

	@Before
	public void setUp() throws Exception
	{
		// Worked example: the first run gives the prefix 00:11:22:AA:01:0, so the cameras get MACs
		// ending 01:01 and 01:02, and the next run uses 02:01 and 02:02.
		String prefix = String.format("00:11:22:AA:%02X:0", ++run);
		VendorServer vendor = VendorServer.get();
		vendor.reset();
		VendorServer.Account alice = vendor.addAccount("alice01", "alice@home.example", "secret123");
		vendor.addCamera(alice, prefix + "1", "Nursery");
		vendor.addCamera(alice, prefix + "2", "Hall");
		cameras = CameraStandIn.get();
		nursery = cameras.start(prefix + "1", "Nursery");
		hall = cameras.start(prefix + "2", "Hall");
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("MBP_SETTINGS", 0);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		dir = app.getExternalFilesDir(null);
		// The camera list starts the alert service only on the monitor models, and
		// startAlertService expects that start.
		ShadowBuild.setModel("MBP1000");
		plentyOfMemory();
		wifiAddresses();
	}

	@After
	public void tearDown()
	{
		if (service != null)
			service.destroy();
		cameras.stopAll();
	}

	/** The camera list starts the alert service on the monitor models; the service is brought up from that start. */
	private DashBoardActivity startAlertService()
	{
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		// getNextStartedService removes and returns the oldest recorded start, so this must be the
		// first service started during login.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(VoiceActivationService.class.getName(), start.getComponent().getClassName());
		// Built from the very intent the list sent, then onCreate and onStartCommand run with
		// flags 0 and start id 1.
		service = Robolectric.buildService(VoiceActivationService.class, start).create().startCommand(0, 1);
		return dash;
	}

	private Notification pushed(int i)
	{
		// Null until a notification is posted under that PUSH_IDs entry, which lets tests poll on
		// it.
		return shadowOf(notifications).getNotification(GcmIntentService.PUSH_IDs[i]);
	}

	@Test
	public void alertsOfSavedCamerasAreStoredNotifiedAndDeactivated() throws Exception
	{
		startAlertService();
		cameras.alert(nursery, "VOX");
		// A first VOX from a saved camera must post a notification, store an alert for the nursery
		// and send the camera VOX:deactivate.
		idleUntil(() -> pushed(0) != null, 10000);
		assertEquals(1, AlertData.getAlertForCamera(nursery.mac, dir));
		assertEquals("VOX:deactivate", nursery.deactivations.get(0));

		// Three alerts have now been raised but the store must hold two entries, so the repeated
		// nursery VOX is deactivated without being stored again.
		cameras.alert(nursery, "VOX");
		cameras.alert(hall, "TEMP_HIGH");
		idleUntil(() -> pushed(1) != null, 10000);
		assertEquals(2, nursery.deactivations.size());
		assertEquals(2, AlertData.getAllAlert(dir).size());
		assertEquals(2, AlertData.getAlertForCamera(hall.mac, dir));

		// With the hall marked as viewed, its TEMP_LOW is still deactivated but adds no stored
		// alert; the stranger, not on the account, is neither stored nor deactivated.
		prefs.edit().putString("string_CameraBeingViewed", hall.mac).commit();
		CameraStandIn.Camera stranger = cameras.start("00:11:22:AA:BB:09", "Stranger");
		cameras.alert(hall, "TEMP_LOW");
		cameras.alert(stranger, "VOX");
		idleUntil(() -> hall.deactivations.size() == 2, 10000);
		// Nothing signals that the stranger's alert was ignored, so a fixed pause gives the
		// service time to act before the counts are read.
		Thread.sleep(1500);
		assertEquals(2, AlertData.getAllAlert(dir).size());
		assertTrue(stranger.deactivations.isEmpty());
	}

	@Test
	public void anAlertDuringACallOpensTheAlertScreenAndTheServiceStaysAwake() throws Exception
	{
		prefs.edit().putBoolean("bool_vox_alarm_enabled_on_call", true).commit();
		shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
		cameraListAfterLogin("alice@home.example", "secret123");
		// Written after login but before the service is built, so the setting is in place when the
		// service starts.
		prefs.edit().putBoolean("bool_VoxShouldTakeWakelock", true).commit();
		service = Robolectric.buildService(VoiceActivationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The latest wake lock must be held once the service is up and still held after the alert
		// has opened VoxActivity.
		android.os.PowerManager.WakeLock keepRunning = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
		assertTrue(keepRunning.isHeld());
		cameras.alert(nursery, "VOX");
		// Each call removes the intent it returns, so the poll walks past other starts until
		// VoxActivity turns up.
		idleUntil(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(VoxActivity.class.getName());
		}, 10000);
		assertTrue(keepRunning.isHeld());
	}

	@Test
	public void aNotificationOpensItsCamerasAlertsAndClearingItClearsThem() throws Exception
	{
		startAlertService();
		cameras.alert(nursery, "VOX");
		idleUntil(() -> pushed(0) != null, 10000);
		cameras.alert(hall, "TEMP_HIGH");
		idleUntil(() -> pushed(1) != null, 10000);

		// Each tap intent must open VoxActivity listing exactly one alert, whose trigger MAC is
		// the MAC carried in that intent.
		for (int i = 0; i < 2; i++)
		{
			Intent tap = shadowOf(pushed(i).contentIntent).getSavedIntent();
			VoxActivity alerts = open(VoxActivity.class, tap);
			ListView list = alerts.getListView();
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(tap.getStringExtra("string_DeviceMac"), ((VoxMessage) list.getAdapter().getItem(0)).getTrigger_mac());
		}
		assertNotEquals(shadowOf(pushed(0).contentIntent).getSavedIntent().getStringExtra("string_DeviceMac"),
				shadowOf(pushed(1).contentIntent).getSavedIntent().getStringExtra("string_DeviceMac"));

		// Takes the first notification that has a delete intent, else the second; clearing through
		// it must empty the store for both cameras.
		Notification newest = pushed(0).deleteIntent != null ? pushed(0) : pushed(1);
		open(ClearNotificationActivity.class, shadowOf(newest.deleteIntent).getSavedIntent());
		assertTrue(AlertData.getAllAlert(dir).isEmpty());
	}

	@Test
	public void theCameraListShowsEachCamerasAlertIcons()
	{
		// Alerts are stored before login so the list finds them when created; the nursery must
		// show only the voice icon and the hall only the temperature icon.
		AlertData.addNewAlert(new VoxMessage(1, null, nursery.mac, 1, -1, "Nursery"), dir);
		AlertData.addNewAlert(new VoxMessage(4, null, hall.mac, 1, -1, "Hall"), dir);
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		GridView list = (GridView) dash.findViewById(R.id.cam_list);
		for (int i = 0; i < 2; i++)
		{
			// A null convert view builds each item afresh, and the camera is told apart by its
			// shown name, so grid order does not matter.
			View item = list.getAdapter().getView(i, null, list);
			boolean isNursery = ((TextView) item.findViewById(R.id.textCamName)).getText().toString().equals("Nursery");
			assertEquals(isNursery, item.findViewById(R.id.camAlertVoice).getVisibility() == View.VISIBLE);
			assertEquals(!isNursery, item.findViewById(R.id.camAlertTemp).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void leavingTheHomeWifiIsNotifiedUnlessTheWizardMutesIt()
	{
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm.getConnectionInfo()).setSSID("HomeNet");
		// The current SSID becomes the home Wi-Fi, so this first change finds the phone at home
		// and nothing may be posted under 11111.
		prefs.edit().putString("string_camera_home_wifi", wm.getConnectionInfo().getSSID()).commit();
		startAlertService();
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		idleUntil(() -> true, 0);
		assertNull(shadowOf(notifications).getNotification(11111));

		// Once the wizard sends TURN_OFF, moving to another SSID must also post nothing.
		app.sendBroadcast(new Intent(SingleCamConfigureActivity.ACTION_TURN_WIFI_NOTIF_ON_OFF)
				.putExtra(SingleCamConfigureActivity.WIFI_NOTIF_BOOL_VALUE, SingleCamConfigureActivity.TURN_OFF));
		shadowOf(wm.getConnectionInfo()).setSSID("Camera-BB01");
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		idleUntil(() -> true, 0);
		assertNull(shadowOf(notifications).getNotification(11111));

		// After TURN_ON, the same change away from home must post the notification within a
		// second.
		app.sendBroadcast(new Intent(SingleCamConfigureActivity.ACTION_TURN_WIFI_NOTIF_ON_OFF)
				.putExtra(SingleCamConfigureActivity.WIFI_NOTIF_BOOL_VALUE, SingleCamConfigureActivity.TURN_ON));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		idleUntil(() -> shadowOf(notifications).getNotification(11111) != null, 1000);
	}

	@Test
	public void theRecurringAlertSoundStartsWhenAskedAndStopsAtLogin()
	{
		prefs.edit().putBoolean("bool_vox_alarm_is_recurring", true).commit();
		startAlertService();
		try
		{
			// alert throws IOException and this method declares none, so a failure is rethrown
			// below as an AssertionError.
			cameras.alert(nursery, "VOX");
		}
		catch (java.io.IOException e)
		{
			throw new AssertionError(e);
		}
		// One-slot holder the lambda can write to; polling drains other started services until
		// MBP2K_NotifyService appears.
		Intent[] started = new Intent[1];
		idleUntil(() -> {
			Intent i = shadowOf(app).getNextStartedService();
			if (i != null && i.getComponent().getClassName().equals(MBP2K_NotifyService.class.getName()))
				started[0] = i;
			return started[0] != null;
		}, 10000);

		// Reports MBP2K_NotifyService as running, so opening the login screen finds it and must
		// stop it.
		ActivityManager.RunningServiceInfo sound = new ActivityManager.RunningServiceInfo();
		sound.service = new ComponentName(app, MBP2K_NotifyService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(sound));
		open(LoginOrRegistrationActivity.class, new Intent());
		assertEquals(MBP2K_NotifyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}
}
