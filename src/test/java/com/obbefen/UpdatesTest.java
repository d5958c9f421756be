/*
 * Robolectric tests of three flows: the camera firmware upgrade from the camera menu, the reboot
 * prompt for a firmware patch, and the app update check from the dashboard's options menu. Each
 * runs against a VendorServer and a camera that setUp prepares in the same process. setUp resets
 * the server to fixed values: latest firmware 08_050, no patch, app version code 2, and one
 * account owning the camera Nursery. It then starts that camera and reports plenty of free memory;
 * tearDown stops every camera. Each test steers the outcome by changing fields on vendor or
 * nursery, opens a screen through TestSupport, clicks through dialogs, and waits with idleUntil
 * for the dialog text or camera state it expects.
 */
package com.obbefen;

import static com.obbefen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.obbefen.app.AppController;
import com.obbefen.standin.CameraStandIn;
import com.obbefen.standin.StandInRunner;
import com.obbefen.standin.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class UpdatesTest
{
	private VendorServer vendor;
	private CameraStandIn cameras;
	/**
	 * The one camera started in setUp; tests set its version, refuseUpload, uploadStatus and
	 * burnSilentMs to choose how it answers.
	 */
	private CameraStandIn.Camera nursery;

	@Before
	public void setUp() throws Exception
	{
		vendor = VendorServer.get();
		// Every test starts from reset() and the same field values below, so changes one test
		// makes to vendor do not carry into the next.
		vendor.reset();
		vendor.latestFirmware = "08_050";
		vendor.latestPatch = null;
		vendor.appVersionCode = 2;
		vendor.brokenAppVersionFile = false;
		// The MAC registered on the account here is the one the camera is started with below, so
		// the server's record and the camera agree.
		vendor.addCamera(vendor.addAccount("alice01", "alice@home.example", "secret123"), "00:11:22:AA:BB:01", "Nursery");
		cameras = CameraStandIn.get();
		nursery = cameras.start("00:11:22:AA:BB:01", "Nursery");
		plentyOfMemory();
	}

	@After
	public void tearDown()
	{
		// stopAll unregisters every camera and closes its HTTP servers and sockets, so no camera
		// outlives its test.
		cameras.stopAll();
	}

	/** The camera menu as the camera list's settings button opens it for a local camera. */
	private CameraMenuActivity localMenu()
	{
		// The device URL is host:port of the camera's HTTP server, so the menu addresses the
		// camera directly; cameraInLocal true marks it as on the home network.
		return open(CameraMenuActivity.class, new Intent().putExtra("CameraMenuActivity_bool_isLoggedIn", true)
				.putExtra("CameraMenuActivity_str_deviceUrl", nursery.address.getHostAddress() + ":" + nursery.httpPort)
				.putExtra("CameraMenuActivity_str_deviceMac", nursery.mac).putExtra("CameraMenuActivity_str_deviceName", "Nursery")
				.putExtra("CameraMenuActivity_bool_shouldGotoShortSubmenu", true).putExtra("CameraMenuActivity_bool_cameraInLocal", true));
	}

	private static String row(CameraMenuActivity menu, int i)
	{
		// The row's view is built from the adapter rather than read from the list's children, so
		// this works even if that row was never laid out.
		ListView list = (ListView) menu.findViewById(R.id.menu_list);
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.MenuItemValue)).getText().toString();
	}

	private static void clickUpgradeItem(CameraMenuActivity menu)
	{
		ListView list = (ListView) menu.findViewById(R.id.menu_list);
		// The upgrade item is taken to be the last row; its index is passed both as position and
		// as id.
		int last = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
	}

	@Test
	public void theMenuShowsTheCamerasSettingsAndUpgradesOnlyLocalCameras()
	{
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		android.widget.GridView grid = (android.widget.GridView) dash.findViewById(R.id.cam_list);
		// Clicks the settings button in the first grid cell, the only camera this account has.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.camSettingBtn).performClick();
		// Opens the menu with the intent the dashboard built, unlike localMenu, which builds it
		// itself with cameraInLocal true.
		CameraMenuActivity remote = open(CameraMenuActivity.class, nextStarted(CameraMenuActivity.class));
		assertEquals("Nursery", ((TextView) remote.findViewById(R.id.textTitle)).getText().toString());
		// Row 1 holds the MAC and row 2 the firmware version.
		assertEquals(nursery.mac, row(remote, 1));
		clickUpgradeItem(remote);
		// For the menu opened from the list, the upgrade item shows this refusal instead of
		// checking for firmware.
		assertEquals("The firmware upgrade is available only for a camera on the home network.", dialogText());

		CameraMenuActivity local = localMenu();
		// The version row fills in from the camera in the background, so the test waits for the
		// camera's starting 08_045 rather than asserting at once.
		idleUntil(() -> row(local, 2).equals("08_045"), 10000);
	}

	@Test
	public void aNewerFirmwareIsDownloadedCheckedUploadedAndBurnt() throws Exception
	{
		// The cache file is named after the MD5 of the 08_050 image; wrong bytes planted under
		// that name, and the checksum asserted afterwards, show the upgrade replaces the file
		// rather than trusting its name.
		File cached = new File(AppController.getInstance().getFirmwareCacheDir(), VendorServer.md5(VendorServer.firmwareImage("08_050")));
		FileOutputStream stale = new FileOutputStream(cached);
		stale.write("not the firmware".getBytes());
		stale.close();

		// For 2 seconds after the upload the camera leaves progress polls unanswered, so the
		// upgrade has to keep polling through failed requests.
		nursery.burnSilentMs = 2000;
		CameraMenuActivity menu = localMenu();
		clickUpgradeItem(menu);
		idleUntil(() -> alertShown("A newer firmware is available. Upgrade the camera now?"), 10000);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Success needs three things at once: the camera runs 08_050, the latest dialog is a
		// progress dialog, and its message is the success text. 30 seconds covers download, upload
		// and the camera's 3-second burn.
		idleUntil(() -> "08_050".equals(nursery.version) && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& "The camera was upgraded successfully.".equals(dialogText()), 30000);
		// The camera kept exactly the bytes between the multipart part headers and the closing
		// boundary, so this checks the app sent the whole image unaltered.
		assertArrayEquals(VendorServer.firmwareImage("08_050"), nursery.uploadedFirmware);
		assertEquals(VendorServer.md5(VendorServer.firmwareImage("08_050")), com.obbefen.firmware.upgrade.MD5FileChecksum.fileToMD5(cached.getPath()));
		// After a successful upgrade the app sets should_rescan_on_dashboard in AppController.
		assertTrue(AppController.getInstance().getBoolean("should_rescan_on_dashboard"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pressing OK on the success dialog finishes the camera menu.
		assertTrue(menu.isFinishing());
	}

	@Test
	public void anUpToDateCameraSaysSoAndARefusedUploadSaysSendingFailed()
	{
		// The camera already runs the server's latest firmware, so the check reports it is up to
		// date.
		nursery.version = "08_050";
		CameraMenuActivity menu = localMenu();
		clickUpgradeItem(menu);
		idleUntil(() -> alertShown("Your camera firmware is up to date."), 10000);

		nursery.version = "08_045";
		// With refuseUpload the camera closes the upload connection without any status.
		nursery.refuseUpload = true;
		clickUpgradeItem(menu);
		idleUntil(() -> alertShown("A newer firmware is available. Upgrade the camera now?"), 10000);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& "Sending firmware to camera failed".equals(dialogText()), 30000);
		// A failed upload leaves the camera's firmware unchanged.
		assertEquals("08_045", nursery.version);

		nursery.refuseUpload = false;
		// The second failure is an HTTP 500 answer with "upload_firmware: -1"; it must give the
		// same message as the closed connection.
		nursery.uploadStatus = 500;
		clickUpgradeItem(menu);
		idleUntil(() -> alertShown("A newer firmware is available. Upgrade the camera now?"), 10000);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& "Sending firmware to camera failed".equals(dialogText()), 30000);
	}

	@Test
	public void aFirmwarePatchOnTheServerOffersTheRebootAndNoneOffersNothing() throws Exception
	{
		localMenu();
		// With no patch on the server, nothing should appear: the pause gives the background check
		// time to finish, and the zero-timeout idle delivers its results before the assertion.
		Thread.sleep(1500);
		idleUntil(() -> true, 0);
		assertFalse(alertShown("A camera firmware update is available. Reboot the camera to upgrade it automatically."));

		// Publishing a patch makes the next camera menu offer the reboot.
		vendor.latestPatch = "08.050";
		localMenu();
		idleUntil(() -> alertShown("A camera firmware update is available. Reboot the camera to upgrade it automatically."), 10000);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// OK on the prompt must send restart_system to the camera, which records every command it
		// receives.
		idleUntil(() -> nursery.commands.contains("restart_system"), 5000);
	}

	private void checkAppUpdate()
	{
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		// A RoboMenu lets the test build the dashboard's options menu and select the
		// check-for-update item directly.
		Menu menu = new RoboMenu(dash);
		dash.onCreateOptionsMenu(menu);
		dash.onOptionsItemSelected(menu.findItem(R.id.check_sw_item));
	}

	@Test
	public void aNewerAppIsDownloadedAndTheSameOrABrokenVersionFileIsNoUpdate() throws Exception
	{
		checkAppUpdate();
		idleUntil(() -> alertShown("Version 2.0 of the app is available. Download it now?"), 10000);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The APK download is written as app.apk in the external cache directory.
		File apk = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "app.apk");
		idleUntil(apk::exists, 10000);
		Intent[] install = new Intent[1];
		// After the download the app starts an ACTION_VIEW intent for the file, checked below.
		idleUntil(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10000);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());

		// A server version code of 1 must give the No update message.
		vendor.appVersionCode = 1;
		checkAppUpdate();
		idleUntil(() -> alertShown("No update is available"), 10000);

		vendor.brokenAppVersionFile = true;
		// Clearing the latest dialog keeps the No update alert from the previous step from being
		// mistaken for a result of this check.
		ShadowDialog.reset();
		checkAppUpdate();
		// Same pattern as in the patch test: wait, idle once, then assert that neither the update
		// offer nor No update appears when the version file is broken.
		Thread.sleep(1000);
		idleUntil(() -> true, 0);
		assertFalse(alertShown("Version 2.0 of the app is available. Download it now?") || alertShown("No update is available"));
	}
}
