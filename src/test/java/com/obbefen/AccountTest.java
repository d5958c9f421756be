/*
 * Robolectric tests of the account flows, all run against a VendorServer that is reset before each
 * test and seeded with account alice01 owning one camera "Nursery". The flows covered are first
 * launch, login, validation, lockout, auto-login, registration with terms and activation,
 * forgot-password, offline mode, logout on a refused re-check, the options menu, and the
 * upload-token calls. Activities are opened and their started intents followed through TestSupport
 * helpers. Results that an activity would normally return are fed back by hand with receiveResult,
 * and asynchronous steps are awaited with idleUntil and awaitStarted timeouts.
 */
package com.obbefen;

import static com.obbefen.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calrizo.meapi.PublicDefines;
import com.calrizo.meapi.User;
import com.calrizo.meapi.user.UploadTokenResponse;
import com.obbefen.registration.FirstTimeActivity;
import com.obbefen.registration.LoginOrRegistrationActivity;
import com.obbefen.registration.TermOfUseActivity;
import com.obbefen.registration.UserLoginActivity;
import com.obbefen.standin.StandInRunner;
import com.obbefen.standin.VendorServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(StandInRunner.class)
public class AccountTest
{
	private VendorServer vendor;
	private VendorServer.Account alice;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception
	{
		vendor = VendorServer.get();
		// Reset clears whatever accounts, cameras and counters earlier tests left behind.
		vendor.reset();
		alice = vendor.addAccount("alice01", "alice@home.example", "secret123");
		vendor.addCamera(alice, "001122AABBCC", "Nursery");
		// The same preferences file the app uses, so tests can seed flags such as saved
		// credentials and read back what the app wrote.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MBP_SETTINGS", 0);
		plentyOfMemory();
	}

	private LoginOrRegistrationActivity loginScreen()
	{
		return open(LoginOrRegistrationActivity.class, new Intent());
	}

	private void enterLogin(Activity act, String user, String pass)
	{
		((EditText) act.findViewById(R.id.text_userName)).setText(user);
		((EditText) act.findViewById(R.id.text_userPwd)).setText(pass);
		act.findViewById(R.id.buttonLogin).performClick();
	}

	/** Answers the app's network check with "connected", as ConnectToNetworkActivity does here. */
	private void networkChecked(Activity act)
	{
		// Login starts ConnectToNetworkActivity for a result. This runs it, checks it reports OK,
		// and hands RESULT_OK back to the waiting activity so the login goes on.
		Intent check = nextStarted(ConnectToNetworkActivity.class);
		ConnectToNetworkActivity cn = open(ConnectToNetworkActivity.class, check);
		assertEquals(Activity.RESULT_OK, shadowOf(cn).getResultCode());
		shadowOf(act).receiveResult(check, Activity.RESULT_OK, null);
	}

	private String firstCameraName(DashBoardActivity dash)
	{
		GridView list = (GridView) dash.findViewById(R.id.cam_list);
		// Only the first cell is inflated through the adapter, which needs no layout pass.
		View item = list.getAdapter().getView(0, null, list);
		return ((TextView) item.findViewById(R.id.textCamName)).getText().toString();
	}

	@Test
	public void laterLaunchesAndReloginExtrasGoToTheLogin()
	{
		// With the launched-before flag set, FirstTimeActivity finishes at once and forwards to
		// login. The second half shows the VoxInfraMode extra forwards too even when the flag is
		// cleared.
		prefs.edit().putBoolean("bool_appLaunched2ndtime", true).commit();
		assertTrue(open(FirstTimeActivity.class, new Intent()).isFinishing());
		nextStarted(LoginOrRegistrationActivity.class);

		prefs.edit().putBoolean("bool_appLaunched2ndtime", false).commit();
		open(FirstTimeActivity.class, new Intent().putExtra("VoxInfraMode", true));
		nextStarted(LoginOrRegistrationActivity.class);
	}

	@Test
	public void loginLoadsTheAccountsCamerasIntoTheCameraList()
	{
		LoginOrRegistrationActivity act = loginScreen();
		enterLogin(act, "alice@home.example", "secret123");
		networkChecked(act);

		// The login runs off the UI thread, so the started screen is awaited with a timeout.
		Intent userLogin = awaitStarted(UserLoginActivity.class, 10000);
		assertTrue(userLogin.getBooleanExtra("isLoggedIn", false));
		// Login used the email, yet the stored portal id is the account's user name returned by
		// the server.
		assertEquals("alice01", prefs.getString("string_PortalUsrId", null));
		// followToCameraList carries the intent through UserLoginActivity to the dashboard.
		DashBoardActivity dash = followToCameraList(userLogin);
		assertEquals("Nursery", firstCameraName(dash));
		assertEquals("alice01", ((TextView) dash.findViewById(R.id.textTitle)).getText().toString());
	}

	@Test
	public void emptyNameAndShortPasswordShowTheirDialogs()
	{
		LoginOrRegistrationActivity act = loginScreen();
		enterLogin(act, "", "secret123");
		// Validation happens before any network check, so both dialogs appear without a server
		// call and no activity is started.
		assertEquals("The user name is too short.", dialogText());
		enterLogin(act, "alice01", "ab");
		assertEquals("The password is too short. Please enter your password again.", dialogText());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordShowsTheServersTextAndFiveFailuresLockTheLogin()
	{
		LoginOrRegistrationActivity act = loginScreen();
		// The first four failures each show the server's text and are dismissed. The fifth instead
		// clears bool_should_allow_user_login and shows the lockout text.
		for (int i = 1; i <= 5; i++)
		{
			enterLogin(act, "alice01", "wrong-pass");
			networkChecked(act);
			if (i < 5)
			{
				idleUntil(() -> alertShown(), 10000);
				assertEquals("Login failed: Wrong password.", dialogText());
				clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			}
		}
		idleUntil(() -> !prefs.getBoolean("bool_should_allow_user_login", true), 10000);
		assertEquals("Wrong username or password too many times", dialogText());

		// A freshly opened login screen reads the cleared flag and disables the button.
		act = loginScreen();
		assertFalse(act.findViewById(R.id.buttonLogin).isEnabled());
	}

	@Test
	public void savedAccountLogsInAutomaticallyOnTheNextStart()
	{
		// Saved temporary credentials make the login screen sign in on open with no typing. The
		// user id is saved, yet UserLoginActivity receives the account's email.
		prefs.edit().putString("string_TempUsr", "alice01").putString("string_TempPass", "secret123").commit();
		LoginOrRegistrationActivity act = open(LoginOrRegistrationActivity.class, new Intent());
		networkChecked(act);
		assertEquals("alice@home.example", awaitStarted(UserLoginActivity.class, 10000).getStringExtra("userName"));
	}

	@Test
	public void registrationCreatesTheAccountAndActivationLogsIn()
	{
		LoginOrRegistrationActivity act = loginScreen();
		act.findViewById(R.id.textView1).performClick();
		// The two clicks bring up the registration form whose fields are filled next.
		act.findViewById(R.id.button1).performClick();
		((EditText) act.findViewById(R.id.text_userName)).setText("bobby02");
		((EditText) act.findViewById(R.id.text_userPwd)).setText("password9");
		((EditText) act.findViewById(R.id.text_userConfirmPwd)).setText("password9");
		((EditText) act.findViewById(R.id.text_userEmail)).setText("bob@home.example");
		act.findViewById(R.id.button1).performClick();

		// Submitting the form first opens the terms screen with the account fields as extras.
		Intent terms = nextStarted(TermOfUseActivity.class);
		TermOfUseActivity tou = open(TermOfUseActivity.class, terms);
		((android.widget.CheckBox) tou.findViewById(R.id.check_agreetheTerm)).setChecked(true);
		assertEquals(Activity.RESULT_OK, shadowOf(tou).getResultCode());
		// The terms screen's own result intent is passed back, so registration continues with the
		// fields it returned.
		shadowOf(act).receiveResult(terms, Activity.RESULT_OK, shadowOf(tou).getResultIntent());

		idleUntil(() -> vendor.account("bob@home.example") != null, 10000);
		// after the 2 s pause the app logs in; the new account asks for its activation code first
		idleUntil(() -> act.findViewById(R.id.text_actCode) != null, 15000);
		((EditText) act.findViewById(R.id.text_actCode)).setText(vendor.account("bobby02").activationKey);
		act.findViewById(R.id.buttonNext).performClick();
		// Both sides are checked: the server marks the account activated and the app shows its
		// confirmation.
		idleUntil(() -> vendor.account("bobby02").activated && "Your account is activated.".equals(dialogText()), 10000);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("bob@home.example", awaitStarted(UserLoginActivity.class, 10000).getStringExtra("userName"));
	}

	@Test
	public void leavingTheTermsOfUseReturnsTheAccountFieldsUnagreed()
	{
		Intent terms = new Intent().putExtra(LoginOrRegistrationActivity.str_UserId, "bobby02")
				.putExtra(LoginOrRegistrationActivity.str_UserEmail, "bob@home.example").putExtra(LoginOrRegistrationActivity.str_UserPass, "password9");
		TermOfUseActivity tou = open(TermOfUseActivity.class, terms);
		// Back leaves the cancelled result preset in onCreate, which still carries the extras.
		tou.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(tou).getResultCode());
		assertEquals("bob@home.example", shadowOf(tou).getResultIntent().getStringExtra(LoginOrRegistrationActivity.str_UserEmail));
	}

	@Test
	public void forgotPasswordShowsTheLinkScreenWithTheEmail()
	{
		LoginOrRegistrationActivity act = loginScreen();
		act.findViewById(R.id.forgetPwdText).performClick();
		((EditText) act.findViewById(R.id.text_usrEmail)).setText("alice@home.example");
		act.findViewById(R.id.buttonResetPwd).performClick();
		// The t2 view exists only after the reset request has been answered.
		idleUntil(() -> act.findViewById(R.id.t2) != null, 10000);
		assertEquals("alice@home.example", ((TextView) act.findViewById(R.id.t2)).getText().toString());
	}

	@Test
	public void serverDownOffersOfflineModeWithTheSavedCameraList() throws Exception
	{
		CamProfile cp = new CamProfile(null, "00:11:22:AA:BB:CC");
		cp.setName("Saved cam");
		// A one-camera session is saved before the server stops, so offline mode has a known list
		// to show.
		new SetupData(1, "NA", new CamChannel[] { new CamChannel(cp) }, new CamProfile[] { cp })
				.save_session_data(RuntimeEnvironment.getApplication().getExternalFilesDir(null));
		vendor.stop();
		try
		{
			LoginOrRegistrationActivity act = loginScreen();
			enterLogin(act, "alice01", "secret123");
			networkChecked(act);
			idleUntil(() -> alertShown(), 20000);
			assertEquals("The server cannot be reached. Do you want to use the app in offline mode?", dialogText());
			clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		finally
		{
			// The vendor handle is fetched again whether or not the block passed, leaving later
			// code with a current one.
			vendor = VendorServer.get();
		}
		// Accepting the offline dialog records offline mode in preferences.
		assertTrue(prefs.getBoolean("bool_InfraOfflineMode", false));
		DashBoardActivity dash = followToCameraList(nextStarted(UserLoginActivity.class));
		assertEquals("Saved cam", firstCameraName(dash));
		// The title reads "Offline mode" instead of the user id when no server login happened.
		assertEquals("Offline mode", ((TextView) dash.findViewById(R.id.textTitle)).getText().toString());
	}

	@Test
	public void aRefusedLoginCheckOnResumeLogsOut()
	{
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		// Changing the password on the server makes the next login check fail.
		alice.pass = "changed-elsewhere";
		// Calling onResume directly triggers the dashboard's re-check of the saved login.
		dash.onResume();
		awaitStarted(LoginOrRegistrationActivity.class, 10000);
		assertTrue(dash.isFinishing());
		// hasUpdate returning false shows the saved session was cleared on logout.
		assertFalse(new SetupData().hasUpdate(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 0));
	}

	@Test
	public void menuLogsOutShowsTheVersionAndSendsTheLog()
	{
		DashBoardActivity dash = cameraListAfterLogin("alice@home.example", "secret123");
		// RoboMenu lets items be looked up and selected without a real action bar.
		Menu menu = new RoboMenu(dash);
		dash.onCreateOptionsMenu(menu);
		dash.onOptionsItemSelected(menu.findItem(R.id.about_item));
		assertEquals("Baby Monitor\nVersion 1.0", dialogText());

		dash.onOptionsItemSelected(menu.findItem(R.id.send_log_item));
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("SendLog", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mailed log includes the dashboard's own onStart line, proving the app's log is
		// captured.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("D/mbp: DashBoard: onStart\n"));

		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// An alert is added first, so logout's clearing of alerts can be observed.
		com.obbefen.gcm.AlertData.addNewAlert(new VoxMessage(1, null, "00:11:22:AA:BB:CC", 1, -1, "Nursery"), dir);
		dash.onOptionsItemSelected(menu.findItem(R.id.logout));
		nextStarted(LoginOrRegistrationActivity.class);
		assertNull(prefs.getString("string_TempPass", null));
		assertFalse(new SetupData().hasUpdate(dir, 0));
		assertEquals(0, com.obbefen.gcm.AlertData.getAllAlert(dir).size());
	}

	@Test
	public void uploadTokenCallsReturnTheServersTokenAndTakeTheErrorPaths() throws Exception
	{
		// The same key yields the same token, a different key a different one, and a reset issues
		// a new token for the key.
		UploadTokenResponse token = User.getUserUploadToken("key-1");
		assertTrue(token.isSucceed());
		assertEquals(User.getUserUploadToken("key-1").getData().getUpload_token(), token.getData().getUpload_token());
		assertNotEquals(User.getUserUploadToken("key-2").getData().getUpload_token(), token.getData().getUpload_token());
		assertTrue(User.resetUserUploadToken("key-1").isSucceed());
		assertNotEquals(User.getUserUploadToken("key-1").getData().getUpload_token(), token.getData().getUpload_token());

		UploadTokenResponse refused = User.getUserUploadToken("");
		assertFalse(refused.isSucceed());
		// An empty key is refused with status 401 rather than an exception.
		assertEquals(401, refused.getStatus());

		String url = PublicDefines.SERVER_URL;
		// Pointing SERVER_URL at a page that answers with something other than a token makes the
		// call return null.
		PublicDefines.SERVER_URL = "https://bms.example/BMS/phoneservice?command=reset_password&email=alice@home.example&x=";
		try
		{
			assertNull(User.getUserUploadToken("key-1"));

			// The socket accepts connections but never replies. With a 500 ms timeout, the call
			// ends in SocketTimeoutException instead of hanging.
			java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
			PublicDefines.SERVER_URL = "http://127.0.0.1:" + silent.getLocalPort();
			PublicDefines.setHttpTimeout(500);
			assertThrows(java.net.SocketTimeoutException.class, () -> User.getUserUploadToken("key-1"));
			silent.close();
		}
		finally
		{
			// SERVER_URL and the timeout are static and shared by every test, so both are restored
			// in finally.
			PublicDefines.SERVER_URL = url;
			PublicDefines.setHttpTimeout(30000);
		}
	}
}
