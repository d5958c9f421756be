/*
 * Robolectric tests of the add-camera wizard, SingleCamConfigureActivity, against a CameraStandIn
 * camera and the VendorServer. ShadowWifiWorld supplies known router keys and networks marked out
 * of range. Each test starts one camera, points the wizard's camera-AP host and port at it, and
 * offers scan results for the camera's open network and the WPA2 HomeNet. Helpers walk the wizard
 * in order: open it, pick the camera, release the Wi-Fi request, pick a router and enter its key.
 * Tests then check what the camera and server received or which dialog appears.
 */
package com.obbefen;

import static com.obbefen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obbefen.registration.SingleCamConfigureActivity;
import com.obbefen.registration.UserLoginActivity;
import com.obbefen.standin.CameraStandIn;
import com.obbefen.standin.StandInRunner;
import com.obbefen.standin.VendorServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(StandInRunner.class)
@Config(shadows = ShadowWifiWorld.class)
public class AddCameraTest
{
	private VendorServer vendor;
	private VendorServer.Account alice;
	private CameraStandIn cameras;
	private CameraStandIn.Camera camera;
	private WifiManager wm;

	private static ScanResult accessPoint(String ssid, String bssid, String capabilities)
	{
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = bssid;
		r.capabilities = capabilities;
		// A fixed level gives both access points the same signal strength, so the lists do not
		// depend on signal strength.
		r.level = -50;
		return r;
	}

	@Before
	public void setUp() throws Exception
	{
		vendor = VendorServer.get();
		vendor.reset();
		// Set explicitly because one test turns refusal on.
		vendor.refuseAddCam = false;
		alice = vendor.addAccount("alice01", "alice@home.example", "secret123");
		cameras = CameraStandIn.get();
		camera = cameras.start("00:11:22:AA:CC:01", "Camera-CC01");
		// The wizard's camera-AP address and port are redirected to the camera started above.
		PublicDefine.CAM_AP_HOST = camera.address.getHostAddress();
		PublicDefine.CAM_AP_PORT = "" + camera.httpPort;
		// Static shadow state survives between tests, so it is cleared and the two known routers
		// re-added each time.
		ShadowWifiWorld.routers.clear();
		ShadowWifiWorld.routers.put("HomeNet", "home-key-1");
		ShadowWifiWorld.routers.put("Hidden", "hidden-key");
		ShadowWifiWorld.outOfRange.clear();
		plentyOfMemory();
		wifiOn();
		wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The camera's access point uses the lower-cased MAC as its BSSID and is open, while
		// HomeNet is WPA2.
		shadowOf(wm).setScanResults(Arrays.asList(accessPoint("Camera-CC01", camera.mac.toLowerCase(), "[ESS]"),
				accessPoint("HomeNet", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]")));
	}

	@After
	public void tearDown()
	{
		// Stopping all cameras releases their sockets before the next test starts new ones.
		cameras.stopAll();
	}

	/** The wizard as the camera list's Add button opens it. */
	private SingleCamConfigureActivity wizard()
	{
		// Opens with the "usr" and "pwd" extras the camera list's Add button supplies.
		return open(SingleCamConfigureActivity.class, new Intent().putExtra("usr", "alice@home.example").putExtra("pwd", "secret123"));
	}

	/** The camera list screen, the camera picked from it, and the phone on the camera's network. */
	private void pickTheCamera(SingleCamConfigureActivity act)
	{
		act.findViewById(R.id.connectWifi).performClick();
		// The camera list appears asynchronously, and exactly one entry is expected, Camera-CC01.
		idleUntil(() -> act.findViewById(R.id.cam_list) != null && ((ListView) act.findViewById(R.id.cam_list)).getAdapter() != null
				&& ((ListView) act.findViewById(R.id.cam_list)).getAdapter().getCount() == 1, 15000);
		ListView list = (ListView) act.findViewById(R.id.cam_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/** Lets the wizard's request for the Wi-Fi interface through. */
	private void letTheWifiRequestThrough()
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The wizard registers a network callback. Once it does, each callback gets onAvailable
		// with a network made from id 7, as if Wi-Fi came up.
		idleUntil(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), 10000);
		for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
			cb.onAvailable(ShadowNetwork.newInstance(7));
	}

	/** Lets the wizard's request for the Wi-Fi interface through, then waits for the router list. */
	private void reachTheRouterList(SingleCamConfigureActivity act)
	{
		letTheWifiRequestThrough();
		idleUntil(() -> act.findViewById(R.id.wifi_list) != null, 20000);
	}

	private static void clickRow(SingleCamConfigureActivity act, int id, int row)
	{
		ListView list = (ListView) act.findViewById(id);
		// The row index is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	private void enterHomeKey(String key)
	{
		Dialog keyDialog = ShadowDialog.getLatestDialog();
		// The WEP options stay hidden because HomeNet is WPA2.
		assertEquals(View.GONE, keyDialog.findViewById(R.id.wep_options).getVisibility());
		((EditText) keyDialog.findViewById(R.id.text_key)).setText(key);
		keyDialog.findViewById(R.id.connect_btn).performClick();
	}

	/** The wizard up to the home network picked from the list and its key entered. */
	private SingleCamConfigureActivity homeKeyEntered(String key)
	{
		SingleCamConfigureActivity act = wizard();
		pickTheCamera(act);
		reachTheRouterList(act);
		// Row 0 is HomeNet, the router the later assertions expect the camera to receive.
		clickRow(act, R.id.wifi_list, 0);
		enterHomeKey(key);
		return act;
	}

	@Test
	public void theWizardSetsUpTheCameraAndTheCameraListHoldsIt()
	{
		SingleCamConfigureActivity act = homeKeyEntered("home-key-1");
		idleUntil(() -> act.findViewById(R.id.renameCam) != null, 40000);
		assertEquals("HomeNet", camera.homeNetwork.get("ssid"));
		assertEquals("home-key-1", camera.homeNetwork.get("key"));
		// The camera must have been given a 64-character master key.
		assertEquals(64, camera.masterKey.length());
		assertTrue(camera.commands.contains("restart_system"));

		((EditText) act.findViewById(R.id.renameCam)).setText("Nursery");
		// Naming the camera and pressing start registers the name and triggers a fresh login in
		// UserLoginActivity.
		act.findViewById(R.id.connect_btn).performClick();
		act.findViewById(R.id.btnStart).performClick();
		Intent relogin = awaitStarted(UserLoginActivity.class, 10000);
		assertEquals("Nursery", vendor.account("alice01").cameras.get(0).name);
		DashBoardActivity dash = followToCameraList(relogin);
		android.widget.GridView grid = (android.widget.GridView) dash.findViewById(R.id.cam_list);
		assertEquals("Nursery", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.textCamName)).getText().toString());
	}

	@Test
	public void aCameraWithAnotherPasswordAsksForIt()
	{
		// A password other than the default makes the wizard prompt for it.
		camera.password = "654321";
		SingleCamConfigureActivity act = wizard();
		pickTheCamera(act);
		letTheWifiRequestThrough();
		idleUntil(() -> act.findViewById(R.id.cam_pass) != null, 20000);
		((EditText) act.findViewById(R.id.cam_pass)).setText("654321");
		act.findViewById(R.id.buttonNext).performClick();
		idleUntil(() -> act.findViewById(R.id.wifi_list) != null, 20000);
	}

	@Test
	public void aSavedDefaultPasswordThatTheCameraRefusesAsksForIt() throws Exception
	{
		camera.password = "654321";
		// Saving the default credentials for this MAC checks that a saved password the camera
		// rejects still leads to the prompt.
		CameraPassword.overWriteCamPassword(RuntimeEnvironment.getApplication().getExternalFilesDir(null), camera.mac, "camera", "000000");
		SingleCamConfigureActivity act = wizard();
		pickTheCamera(act);
		letTheWifiRequestThrough();
		idleUntil(() -> act.findViewById(R.id.cam_pass) != null, 20000);
	}

	@Test
	public void leavingTheWizardReleasesItsWifiRequest()
	{
		org.robolectric.android.controller.ActivityController<SingleCamConfigureActivity> wizard = Robolectric.buildActivity(SingleCamConfigureActivity.class,
				new Intent().putExtra("usr", "alice@home.example").putExtra("pwd", "secret123")).setup();
		pickTheCamera(wizard.get());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		idleUntil(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty(), 10000);
		// Driving the activity to destroy must unregister the network callback it registered.
		wizard.pause().stop().destroy();
		assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
	}

	@Test
	public void aWrongHomeKeyOffersRetryAndAnotherKey()
	{
		SingleCamConfigureActivity act = homeKeyEntered("wrong-key");
		idleUntil(() -> alertShown("The network key is not valid."), 30000);
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Change network key", retry.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void anUnreachableCameraNetworkSaysSoAndRescans()
	{
		// The camera's own network is out of range, so joining it fails.
		ShadowWifiWorld.outOfRange.add("Camera-CC01");
		SingleCamConfigureActivity act = wizard();
		pickTheCamera(act);
		// All shown dialogs are searched, since the failure message need not be the latest dialog.
		idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(android.R.id.message) != null
				&& ((TextView) d.findViewById(android.R.id.message)).getText().toString().equals("Connecting to the camera failed.")), 30000);
	}

	@Test
	public void aRefusedRegistrationOffersRetryAndExit()
	{
		vendor.refuseAddCam = true;
		SingleCamConfigureActivity act = homeKeyEntered("home-key-1");
		idleUntil(() -> alertShown("Adding the camera failed: This camera is registered to another account."), 30000);
		assertEquals("Exit", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void aFailedConfigurationRemovesTheCameraFromTheAccount()
	{
		// The camera refuses setup, so the wizard shows error 2227 and then removes the camera
		// from alice's account.
		camera.refuseSetup = true;
		SingleCamConfigureActivity act = homeKeyEntered("home-key-1");
		idleUntil(() -> alertShown("Send data to camera failed (2227)."), 40000);
		idleUntil(() -> alice.cameras.isEmpty(), 10000);
	}

	@Test
	public void theOtherNetworkDialogAddsAHiddenNetwork()
	{
		SingleCamConfigureActivity act = wizard();
		pickTheCamera(act);
		reachTheRouterList(act);
		ListView list = (ListView) act.findViewById(R.id.wifi_list);
		// The last row opens the dialog for a network that is not in the list.
		clickRow(act, R.id.wifi_list, list.getAdapter().getCount() - 1);
		Dialog other = ShadowDialog.getLatestDialog();
		((EditText) other.findViewById(R.id.text_ssid)).setText("Hidden");
		((Spinner) other.findViewById(R.id.sec_type)).setSelection(2);
		((EditText) other.findViewById(R.id.text_key)).setText("hidden-key");
		other.findViewById(R.id.connect_btn).performClick();
		idleUntil(() -> act.findViewById(R.id.renameCam) != null, 40000);
		assertEquals("Hidden", camera.homeNetwork.get("ssid"));
		boolean hidden = false;
		for (WifiConfiguration c : wm.getConfiguredNetworks())
			hidden |= c.SSID.equals("\"Hidden\"") && c.hiddenSSID;
		assertTrue(hidden);
	}
}
