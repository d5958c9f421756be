/*
 * Tests the camera list shown after login. It covers the local scan that saves an account's
 * running cameras with address and port, and the refresh and add buttons. It also covers stopping
 * CameraDetectorService on the monitor model and the low-memory warning. Each test resets
 * VendorServer to one account and creates cameras through camera(). Results are read from the grid
 * views and from SetupData restored from the external files dir.
 */
package com.obbefen;

import static com.obbefen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obbefen.registration.FirstTimeActivity;
import com.obbefen.registration.SingleCamConfigureActivity;
import com.obbefen.standin.CameraStandIn;
import com.obbefen.standin.StandInRunner;
import com.obbefen.standin.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;

@RunWith(StandInRunner.class)
public class DiscoveryTest
{
	private VendorServer.Account alice;
	private CameraStandIn cameras;
	private File dir;

	@Before
	public void setUp() throws Exception
	{
		VendorServer vendor = VendorServer.get();
		vendor.reset();
		alice = vendor.addAccount("alice01", "alice@home.example", "secret123");
		cameras = CameraStandIn.get();
		plentyOfMemory();
		dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	@After
	public void tearDown()
	{
		cameras.stopAll();
	}

	private CameraStandIn.Camera camera(String mac, String name, String discovery) throws Exception
	{
		// Registers the camera on alice's account and starts it with the given discovery setting,
		// so cameras made here are both owned and running.
		VendorServer.get().addCamera(alice, mac, name);
		CameraStandIn.Camera c = cameras.start(mac, name);
		c.discovery = discovery;
		return c;
	}

	/**
	 * Finds a grid item by its shown name, building each view afresh; a missing camera fails the
	 * test.
	 */
	private static View item(DashBoardActivity dash, String name)
	{
		GridView list = (GridView) dash.findViewById(R.id.cam_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.textCamName)).getText().toString().equals(name))
				return v;
		}
		throw new AssertionError("no camera " + name);
	}

	private CamProfile saved(String mac) throws Exception
	{
		SetupData data = new SetupData();
		// Restored on every call, so the result reflects what the app last wrote; null means the
		// MAC was never saved.
		data.restore_session_data(dir);
		for (CamProfile cp : data.get_CamProfiles())
			if (cp.get_MAC().equals(mac))
				return cp;
		return null;
	}

	private static boolean quickViewShown(DashBoardActivity dash)
	{
		// A new menu is created and prepared each time, so the scan item's visibility follows the
		// list's current state.
		Menu menu = new RoboMenu(dash);
		dash.onCreateOptionsMenu(menu);
		dash.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.scan).isVisible();
	}

	@Test
	public void theScanFindsTheRunningCamerasOfTheAccountAndMarksThemLocal() throws Exception
	{
		CameraStandIn.Camera udp = camera("00:11:22:AA:BB:01", "Nursery", "udp");
		CameraStandIn.Camera tcp = camera("00:11:22:AA:BB:02", "Hall", "tcp");
		// Three owned running cameras with different discovery settings; Garage is owned but not
		// running, and Neighbour is running but not owned.
		CameraStandIn.Camera mdns = camera("00:11:22:AA:BB:03", "Attic", "none");
		VendorServer.get().addCamera(alice, "00:11:22:AA:BB:04", "Garage");
		cameras.start("00:11:22:AA:BB:09", "Neighbour");
		wifiOn();

		long before = System.currentTimeMillis() - 1;
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		assertFalse(quickViewShown(dash));
		// Polls for up to 40 seconds until SetupData reports an update for the time passed in.
		idleUntil(() -> new SetupData().hasUpdate(dir, before + 1500), 40000);

		// Every found camera must be saved as local with its HTTP port and VOX enabled, with its
		// view button enabled; only the udp camera's address is also compared.
		for (CameraStandIn.Camera c : new CameraStandIn.Camera[] { udp, tcp, mdns })
		{
			CamProfile cp = saved(c.mac);
			assertTrue(c.name, cp.isInLocal());
			assertEquals(c.name, c.httpPort, cp.get_port());
			assertTrue(c.name, cp.isVoxEnabled());
			assertTrue(item(dash, c.name).findViewById(R.id.buttonView).isEnabled());
		}
		assertEquals(udp.address, saved(udp.mac).get_inetAddress());
		// Garage stays remote with a disabled view button, and the unowned camera is never saved.
		assertFalse(saved("00:11:22:AA:BB:04").isInLocal());
		assertFalse(item(dash, "Garage").findViewById(R.id.buttonView).isEnabled());
		assertNull(saved("00:11:22:AA:BB:09"));
		assertTrue(quickViewShown(dash));
	}

	@Test
	public void refreshRerunsTheScanThroughTheStartScreen() throws Exception
	{
		VendorServer.get().addCamera(alice, "00:11:22:AA:BB:04", "Garage");
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		dash.findViewById(R.id.buttonRefreshDevice).performClick();
		Intent refresh = nextStarted(FirstTimeActivity.class);
		// Refresh must go back through FirstTimeActivity with InfraMode set and CLEAR_TOP,
		// clearing the screens above it.
		assertTrue(refresh.getBooleanExtra("InfraMode", false));
		assertTrue((refresh.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void addOpensTheWizardOnWifiAndOtherwiseExplainsWhyNot() throws Exception
	{
		// With four cameras on the account, add first fails for lack of Wi-Fi and then because the
		// list is full.
		for (int i = 1; i <= 4; i++)
			VendorServer.get().addCamera(alice, "00:11:22:AA:BB:0" + i, "Cam " + i);
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		dash.findViewById(R.id.buttonAdd).performClick();
		assertEquals("Please connect to wifi network to add the camera", dialogText());

		wifiOn();
		dash.findViewById(R.id.buttonAdd).performClick();
		assertEquals("Please remove one camera from the current list before adding the new one", dialogText());

		// Dropping the fourth camera and logging in again reloads a list of three, so add opens
		// the wizard with the account's user and password.
		alice.cameras.remove(3);
		dash = cameraListAfterLogin("alice@home.example", "secret123");
		dash.findViewById(R.id.buttonAdd).performClick();
		Intent add = nextStarted(SingleCamConfigureActivity.class);
		assertEquals("alice@home.example", add.getStringExtra("usr"));
		assertEquals("secret123", add.getStringExtra("pwd"));
	}

	@Test
	public void theMonitorModelsStopTheCameraDetectorService() throws Exception
	{
		ShadowBuild.setModel("MBP1000");
		// Reports CameraDetectorService as running, so the list on this model has a service to
		// stop.
		ActivityManager.RunningServiceInfo detector = new ActivityManager.RunningServiceInfo();
		detector.service = new ComponentName(RuntimeEnvironment.getApplication(), CameraDetectorService.class);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Collections.singletonList(detector));
		cameraListAfterLogin("alice@home.example", "secret123");
		assertEquals(CameraDetectorService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void theLowMemoryWarningShowsOnlyBelowFivePercent() throws Exception
	{
		VendorServer.get().addCamera(alice, "00:11:22:AA:BB:04", "Garage");
		cameraListAfterLogin("alice@home.example", "secret123");
		// With setUp's memory in place, no dialog may mention memory; a dialog whose message view
		// is not a TextView is passed over.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			assertFalse(d.findViewById(android.R.id.message) instanceof TextView
					&& ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("memory"));

		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 1024 bytes available must trigger the warning on the second login.
		mi.availMem = 1024;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(mi);
		cameraListAfterLogin("alice@home.example", "secret123");
		assertEquals("Warning: system memory use is more than 95 percent. This may impact the performance of the application.", dialogText());
	}
}
