/*
 * Tests the camera view screens against cameras run by CameraStandIn. It covers opening a local
 * camera from the list, remote viewing through a server session and its failures, the direction
 * pad, the side menu, recordings, quick view and a direct UDT command. Most tests open
 * ViewCameraActivity with an intent from viewIntent. They then poll with idleUntil until video,
 * commands or dialogs appear.
 */
package com.obbefen;

import static com.obbefen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obbefen.comm.UDTRequestSendRecv;
import com.obbefen.standin.CameraStandIn;
import com.obbefen.standin.StandInRunner;
import com.obbefen.standin.VendorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

@RunWith(StandInRunner.class)
public class LiveViewTest
{
	private VendorServer.Account alice;
	private CameraStandIn cameras;
	private CameraStandIn.Camera nursery;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		VendorServer vendor = VendorServer.get();
		vendor.reset();
		alice = vendor.addAccount("alice01", "alice@home.example", "secret123");
		vendor.addCamera(alice, "00:11:22:AA:BB:01", "Nursery").remote = true;
		cameras = CameraStandIn.get();
		nursery = cameras.start("00:11:22:AA:BB:01", "Nursery");
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", 0);
		// Most tests open ViewCameraActivity without logging in, so the portal credentials are
		// written to MBP_SETTINGS first.
		prefs.edit().putString("string_PortalUsr", "alice@home.example").putString("string_PortalPass", "secret123").commit();
		plentyOfMemory();
		wifiOn();
	}

	@After
	public void tearDown()
	{
		cameras.stopAll();
	}

	/** The intent the camera list sends for a camera, found locally or not. */
	private static Intent viewIntent(CameraStandIn.Camera c, boolean local)
	{
		// A local profile carries the camera's address; a remote one gets null, leaving the MAC,
		// name and port.
		CamProfile cp = new CamProfile(local ? c.address : null, c.mac);
		cp.setName(c.name);
		cp.setInLocal(local);
		cp.setPort(c.httpPort);
		return new Intent().putExtra(DashBoardActivity.CAMCHANNEL_SHOWING_CHANNEL, new CamChannel(cp));
	}

	private static boolean showsVideo(Activity act)
	{
		// Any drawable on the video image counts as video shown.
		return ((ImageView) act.findViewById(R.id.imageVideo)).getDrawable() != null;
	}

	private static void sideMenu(Activity act, int position)
	{
		AbsListView menu = (AbsListView) act.findViewById(R.id.left_side_menu);
		// Clicks the item at the position with a freshly built view, as a tap on the menu would.
		menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, 0);
	}

	@Test
	public void viewingALocalCameraShowsItsVideoAndTemperatureUntilItStops() throws Exception
	{
		long before = System.currentTimeMillis();
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Waits for the scan to save the nursery before its view button is used.
		idleUntil(() -> new SetupData().hasUpdate(dir, before + 1500), 30000);
		GridView list = (GridView) dash.findViewById(R.id.cam_list);
		// Each camera command is delayed two seconds, yet the click must return within one, so the
		// click itself cannot wait on the camera's replies.
		nursery.commandDelayMs = 2000;
		long clicked = System.currentTimeMillis();
		list.getAdapter().getView(0, null, list).findViewById(R.id.buttonView).performClick();
		assertTrue(System.currentTimeMillis() - clicked < 1000);
		Intent opened = awaitStarted(ViewCameraActivity.class, 10000);
		// The delay is lifted once the view has started, so streaming runs at normal speed.
		nursery.commandDelayMs = 0;

		ViewCameraActivity view = open(ViewCameraActivity.class, opened);
		assertEquals(nursery.mac, prefs.getString("string_CameraBeingViewed", null));
		// Video must appear and QVGA320_240 must have been sent; then the temperature must read
		// 24°C and value_melody must have been sent.
		idleUntil(() -> showsVideo(view) && nursery.commands.contains("QVGA320_240"), 10000);
		assertEquals("24\u00b0C", ((TextView) view.findViewById(R.id.textTemp)).getText().toString());
		assertTrue(nursery.commands.contains("value_melody"));

		// Stopping the camera must raise the disconnection dialog, and confirming it finishes the
		// view with RESCAN_CAMERA.
		cameras.stop(nursery);
		idleUntil(TestSupport::alertShown, 20000);
		assertEquals("Camera disconnected.", dialogText());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		assertEquals(DashBoardActivity.RESCAN_CAMERA, shadowOf(view).getResultCode());
	}

	@Test
	public void aRemoteCameraIsViewedThroughTheServersSession()
	{
		ViewCameraActivity view = open(ViewCameraActivity.class, viewIntent(nursery, false));
		idleUntil(() -> showsVideo(view), 10000);
		assertNotNull(nursery.sessionKey);
		view.finish();
	}

	@Test
	public void aRefusedOrTimedOutRemoteSessionSaysSo() throws Exception
	{
		// The camera refuses the session with 601, which must be shown as a key mismatch; 602
		// below must be shown as a timeout.
		nursery.refuseSession = 601;
		ViewCameraActivity view = open(ViewCameraActivity.class, viewIntent(nursery, false));
		idleUntil(TestSupport::alertShown, 15000);
		assertEquals("The session key on the camera is mismatched.", dialogText());

		nursery.refuseSession = 602;
		ViewCameraActivity timedOut = open(ViewCameraActivity.class, viewIntent(nursery, false));
		// The mismatch dialog may still be the latest one shown, so the poll waits for a different
		// dialog.
		idleUntil(() -> alertShown() && !dialogText().contains("mismatched"), 15000);
		assertEquals("The viewing session has timed out.", dialogText());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(DashBoardActivity.DONT_RESCAN_CAMERA, shadowOf(timedOut).getResultCode());

		// With a session key length of 32 from the server, opening must end in a dialog starting
		// with the failed-to-connect string.
		VendorServer.get().sessionKeyLength = 32;
		open(ViewCameraActivity.class, viewIntent(nursery, false));
		idleUntil(() -> alertShown() && dialogText().startsWith(RuntimeEnvironment.getApplication().getString(R.string.can_t_start_video_stream_failed_to_connect_to_bms_please_try_again)), 15000);
	}

	/** Holds the pad at dx, dy (each -1, 0 or 1) from its centre for a moment, then ends the gesture with the action. */
	private static void pressPad(Activity act, int dx, int dy, int endAction)
	{
		View pad = act.findViewById(R.id.directionPad);
		// Worked example: on a 200 by 100 pad, dx 1 and dy 0 give x 200 and y 50, the right edge
		// at mid height; dx -1 gives x 0.
		float x = pad.getWidth() / 2f * (1 + dx), y = pad.getHeight() / 2f * (1 + dy);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		try
		{
			// A real pause so the pad sees a held press; an interrupt only shortens it.
			Thread.sleep(300);
		}
		catch (InterruptedException e)
		{
		}
		// Stamped 300 ms after the down event, matching the pause.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, endAction, x, y, 0));
	}

	@Test
	public void thePadMovesTheCameraDirectlyOrThroughTheServer()
	{
		ViewCameraActivity local = open(ViewCameraActivity.class, viewIntent(nursery, true));
		// As asserted, the top edge moves left and the bottom edge right, each with lr_stop,
		// whether the gesture ends with ACTION_UP or ACTION_CANCEL.
		pressPad(local, 0, -1, MotionEvent.ACTION_UP);
		idleUntil(() -> nursery.commands.contains("move_left0.1") && nursery.commands.contains("lr_stop"), 5000);
		// Cleared so the next check sees only commands from the next press.
		nursery.commands.clear();
		pressPad(local, 0, 1, MotionEvent.ACTION_CANCEL);
		idleUntil(() -> nursery.commands.contains("move_right0.1") && nursery.commands.contains("lr_stop"), 5000);
		local.finish();

		nursery.commands.clear();
		ViewCameraActivity remote = open(ViewCameraActivity.class, viewIntent(nursery, false));
		idleUntil(() -> showsVideo(remote), 10000);
		// The remote view waits for video first; the right edge must bring move_backward0.1 and
		// fb_stop through the server.
		pressPad(remote, 1, 0, MotionEvent.ACTION_UP);
		idleUntil(() -> nursery.commands.contains("move_backward0.1") && nursery.commands.contains("fb_stop"), 10000);
		remote.finish();
	}

	@Test
	public void theSideMenuSwitchesSoundAndQualityAndTakesSnapshots()
	{
		AtomicInteger soundBytes = new AtomicInteger();
		// Counts bytes written to any AudioTrack; the listener is static, so the finally block
		// removes it before later tests run.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> soundBytes.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try
		{
			ViewCameraActivity view = open(ViewCameraActivity.class, viewIntent(nursery, true));
			idleUntil(() -> showsVideo(view), 10000);
			assertEquals(0, soundBytes.get());
			sideMenu(view, LeftSideMenuImageAdapter.pos_cam_spk);
			idleUntil(() -> soundBytes.get() > 0, 5000);

			sideMenu(view, LeftSideMenuImageAdapter.pos_highquality);
			idleUntil(() -> nursery.commands.contains("VGA640_480"), 5000);
			// getInt defaults to 1 here, so passing needs a 0 actually stored by the high-quality
			// choice.
			assertEquals(0, prefs.getInt("int_VideoQuality", 1));

			int photos = Util.getRecordFiles().length;
			sideMenu(view, LeftSideMenuImageAdapter.pos_snapshot);
			// Counted right after the tap with no idling, so the file must be written during the
			// click.
			assertEquals(photos + 1, Util.getRecordFiles().length);

			sideMenu(view, LeftSideMenuImageAdapter.pos_menu);
			assertEquals(nursery.mac, nextStarted(CameraMenuActivity.class).getStringExtra("CameraMenuActivity_str_deviceMac"));
			view.finish();
		}
		finally
		{
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void theRecordingsListShowsTheSavedSnapshots() throws Exception
	{
		// A three-byte file named like a snapshot is enough, since the list is searched by file
		// name.
		FileOutputStream out = new FileOutputStream(new File(Util.getRecordDir(), "snapshot_1.jpg"));
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		ViewCameraActivity view = open(ViewCameraActivity.class, viewIntent(nursery, true));
		AbsListView menu = (AbsListView) view.findViewById(R.id.left_side_menu);
		int pos = LeftSideMenuImageAdapter.pos_snapshot;
		// Calls the long-click listener directly with a null view; a long click on the snapshot
		// item opens the recordings dialog.
		menu.getOnItemLongClickListener().onItemLongClick(menu, null, pos, 0);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.RecordList);
		boolean found = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			found |= ((File) list.getAdapter().getItem(i)).getName().equals("snapshot_1.jpg");
		assertTrue(found);
		view.finish();
	}

	@Test
	public void quickViewShowsTheLocalCamerasOneAfterAnother() throws Exception
	{
		CameraStandIn.Camera hall = cameras.start("00:11:22:AA:BB:02", "Hall");
		Intent a = viewIntent(nursery, true), b = viewIntent(hall, true);
		CamChannel[] chs = { (CamChannel) a.getSerializableExtra("camera_channel"), (CamChannel) b.getSerializableExtra("camera_channel") };
		// Saves both cameras as local channels, nursery first, in the session data the quick view
		// is expected to show in order.
		new SetupData(1, "NA", chs, new CamProfile[] { chs[0].getCamProfile(), chs[1].getCamProfile() })
				.save_session_data(RuntimeEnvironment.getApplication().getExternalFilesDir(null));

		QuickViewCameraActivity quick = open(QuickViewCameraActivity.class, new Intent());
		TextView name = (TextView) quick.findViewById(R.id.statusBar);
		assertEquals("Nursery", name.getText().toString());
		idleUntil(() -> showsVideo(quick), 10000);
		// Advancing the main looper's clock by one dwell switches to the hall; a second dwell
		// after the last camera finishes the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QuickViewCameraActivity.DWELL_MS));
		assertEquals("Hall", name.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QuickViewCameraActivity.DWELL_MS));
		assertTrue(quick.isFinishing());
	}

	@Test
	public void aCommandOverUdtGetsTheCamerasOneLineReply()
	{
		// Sends get_version straight to the nursery's UDT port and blocks for the one-line reply,
		// which echoes the command name.
		assertEquals("get_version: 08_045", UDTRequestSendRecv.sendRequest_block_for_response(
				nursery.address.getHostAddress(), "" + nursery.udtPort, "get_version", "0"));
	}
}
