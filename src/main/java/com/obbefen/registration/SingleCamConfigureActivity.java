/*
 * Walks the user through adding one camera: the phone joins the camera's own Wi-Fi, checks the
 * camera's HTTP login, picks the home router and its key, registers the camera with the account
 * server, and then has the camera join that router. Control moves by callbacks. WifiScan results
 * arrive in updateWifiScanResult and go where wifi_scan_purpose points. ConnectToNetwork,
 * VerifyNetworkKeyTask and AutoConfigureCameras report through handleMessage, and AddCameraTask
 * and RemCameraTask make the server calls. Shared state must be filled in order: cam_profile when
 * a camera is tapped, configuration in start_configure_camera, and the master key only after
 * registration succeeds.
 */
package com.obbefen.registration;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.obbefen.AutoConfigureCameras;
import com.obbefen.CamConfiguration;
import com.obbefen.CamProfile;
import com.obbefen.CameraPassword;
import com.obbefen.ChangeNameTask;
import com.obbefen.ConnectToNetwork;
import com.obbefen.ConnectToNetworkActivity;
import com.obbefen.FadeOutAnimationAndGoneListener;
import com.obbefen.IChangeNameCallBack;
import com.obbefen.IWifiScanUpdater;
import com.obbefen.NameAndSecurity;
import com.obbefen.PublicDefine;
import com.obbefen.R;
import com.obbefen.StorageException;
import com.obbefen.VerifyNetworkKeyTask;
import com.obbefen.WifiScan;
import com.obbefen.comm.HTTPRequestSendRecv;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Implements IWifiScanUpdater to receive scan results, Handler.Callback so the background tasks
 * can report through a Handler built on this activity, and IChangeNameCallBack so the rename task
 * ends the flow through update_cam_success or update_cam_failed.
 */
public class SingleCamConfigureActivity extends Activity 
						implements IWifiScanUpdater, Handler.Callback, IChangeNameCallBack {
	
	/**
	 * Category string attached to every analytics event that AddCameraTask sends, whether
	 * registration failed at the master-key step or at the registered-camera check.
	 */
	public static final String GA_ADD_CAMERA_CATEGORY = "Add Camera";
	private static final String TAG = "mbp";
	private boolean isOnFirstPage = false;
	/**
	 * Passed to LoginOrRegistrationActivity.validate as the kind of field being checked when the
	 * user confirms a new camera name on the end screen.
	 */
	public static final int CAMERA_NAME = 3;
	/**
	 * The ints from here to DIALOG_CAMERA_NAME_IS_INVALID, together with CONNECTING_DIALOG and
	 * ROUTER_CONNECTION_FAILED, are the ids that showDialog, dismissDialog and removeDialog hand
	 * to onCreateDialog. They must stay distinct from one another because the Activity keeps one
	 * cached Dialog per id.
	 */
	private static final int ASK_WEP_KEY_DIALOG = 1;
	private static final int ASK_WPA_KEY_DIALOG = 2;
	private static final int VERIFY_KEY_DIALOG = 4;
	private static final int CONTACTING_BMS_SERVER_DIALOG = 5;
	private static final int CONFIG_CAMERA_FAILED_DIALOG = 6;
	private static final int CONNECT_TO_CAMERA_NETWORK_FAILED_DIALOG = 7;
	private static final int ADD_TO_CAMERA_NETWORK_FAILED_DIALOG = 8;
	private static final int VERIFY_CAM_PASS_DIALOG = 9;
	private static final int CONNECTING_TO_HOME_DIALOG = 10;
	private static final int DIALOG_FAILED_TO_CONNECT_TO_CAM_NW_RESCAN = 11;
	private static final int DIALOG_STORAGE_UNAVAILABLE = 12;
	private static final int ROUTER_CONNECTION_FAILED_RETRY = 13;
	private static final int DIALOG_RENAMING_CAMERA = 14;
	private static final int DIALOG_FAILED_TO_FIND_CAM = 15;
	/***
	 * Add Other router dialog
	 */
	private static final int DIALOG_ADD_WIFI_NETWORK = 16;
	private static final int DIALOG_CAMERA_NAME_LENGTH_IS_OUT_OF_BOUNDARY = 17;
	private static final int DIALOG_CAMERA_NAME_IS_INVALID = 18;

	private static final int CONNECTING_DIALOG = 0;
	/**
	 * These are values for wifi_scan_purpose, not dialog ids. updateWifiScanResult sends a result
	 * to camera_selection for SCAN_FOR_CAMERA and to router_selection for SCAN_FOR_ALL. Any other
	 * value drops the result.
	 */
	private static final int SCAN_FOR_CAMERA = 256;
	private static final int SCAN_FOR_ALL = 257;
	private static final int ROUTER_CONNECTION_FAILED = 3;
	/**
	 * Intent extra keys for the account e-mail and password. onCreate reads them, and they are
	 * later sent to the account server and passed on to UserLoginActivity.
	 */
	public static final String str_userName = "usr";
	public static final String str_userPass = "pwd";
	/**
	 * 3 * 60 * 1000 = 180000 ms, or three minutes. checkFailedToFindCamera gives up once the
	 * camera list has stayed empty for this long without a break.
	 */
	private static final int CAMER_SEARCH_TIMEOUT = 3 * 60 * 1000; 

	/**
	 * Result codes returned by AddCameraTask.doInBackground; RemCameraTask also returns
	 * ADD_CAM_FAILED_SERVER_DOWN on a timeout. onPostExecute sends ADD_CAM_SUCCESS to
	 * add_cam_success and every other code to add_cam_failed. camera_config_failed also compares
	 * the AutoConfigureCameras error code with ADD_CAM_FAILED_WITH_DESC.
	 */
	private static final int ADD_CAM_FAILED_WITH_DESC = 3;
	private static final int ADD_CAM_FAILED_SERVER_DOWN = 17;
	private static final int ADD_CAM_SUCCESS = 1;
	private static final int ADD_CAM_FAILED_UNKNOWN = 2;

	/**
	 * Built once in onCreate and shared by every HTTPS request in this class. When it is null, the
	 * connections keep their default socket factory.
	 */
	private SSLContext ssl_context;
	/**
	 * Endpoint queried by someExtraChecks. Its first reply line is split on ';' and must give
	 * exactly 11 fields before fields 3 and 4 are compared.
	 */
	private static final String _CODE_HTTP_CHECK = "http://api.ipinfodb.com/v3/ip-city/?key=YOUR_IPINFODB_API_KEY";
	/**
	 * Converted to strings with String.valueOf and compared case-insensitively with reply fields 4
	 * and 3 in someExtraChecks.
	 */
	private static final char[] _CNAME = { 'C', 'H', 'I', 'N', 'A' };
	private static final char[] _CCODE = { 'C', 'N' };
	/**
	 * Router configuration picked by the user. It is set by setSelectedSSID, or directly by the
	 * add-network dialog. The key dialogs show its SSID with the quotes removed, and
	 * start_configure_camera copies it into configuration.
	 */
	private WifiConfiguration selectedWifiCon;
	/**
	 * Written just before each WifiScan starts and read when its result comes back. The refresher
	 * thread writes it too, so updateWifiScanResult acts on whichever value was written last.
	 */
	private int wifi_scan_purpose;
	private String cam_codec;
	private CamProfile cam_profile;
	private String user_name;
	private String user_pass;
	private String saved_ssid;
	/**
	 * Holds the AutoConfigureCameras run started by add_cam_success. onDestroy cancels it unless
	 * it has already finished.
	 */
	private AsyncTask<CamConfiguration, String, String> config_task = null;
	private VerifyNetworkKeyTask verify_task = null;
	private ConnectToNetwork connect_task = null;
	/**
	 * Set to true in onCreate. While it stays true, onDestroy starts FirstTimeActivity.
	 * update_cam_success and update_cam_failed clear it before finishing, so a completed setup
	 * goes to UserLoginActivity only.
	 */
	private boolean g_should_relogin;
	/**
	 * Checked by the worker threads in camera_setup_first_try and camera_verify_pwd so their retry
	 * loops stop once onDestroy has run.
	 */
	private boolean isActivityDestroyed = false;
	/**
	 * On API 21 and above it starts false, and only the network callback's onAvailable sets it to
	 * true. Below API 21 it is always true. The first-try worker polls it before talking to the
	 * camera.
	 */
	private boolean isWifiInterfaceAvailable;
	/**
	 * Kept as Object and cast to ConnectivityManager.NetworkCallback only in code that runs on API
	 * 21 and above. The same instance must be used for requestNetwork and
	 * unregisterNetworkCallback.
	 */
	private Object mNetworkCallback = null;
	/**
	 * Set by forceWifiInterfaceEnabled(true). forceWifiInterfaceEnabled(false) only unregisters
	 * the callback when this flag is set, so onDestroy can call it even when no request was ever
	 * made.
	 */
	private boolean isWifiNetworkRequested;
	/**
	 * True when a location provider is on, or when the API level is below 23. Below 23 the check
	 * is skipped and this is always true. The camera scan screen is built only when it is true.
	 */
	private boolean locationServiceEnabled;
	private Dialog mDlgRequestLocation = null;
	/**
	 * This flag and cameraSearchTimeout form the empty-list timer in checkFailedToFindCamera. The
	 * flag is set when the first empty list is seen, and the timeout holds the absolute deadline
	 * in epoch milliseconds.
	 */
	private boolean startCameraSearchTimer = false;
	private long cameraSearchTimeout;

	/**
	 * Google Analytic Tracker
	 */
	private EasyTracker easyTracker;
	/**
	 * Used by AddCameraTask from its background thread to log master-key failures and
	 * registered-camera check failures.
	 */
	private Tracker tracker;

	/**
	 * Wake Lock held while adding a camera
	 */
	protected PowerManager.WakeLock wl;

	/**
	 * Broadcast action to turn the Wi-Fi notification on or off; the extra
	 * WIFI_NOTIF_BOOL_VALUE carries TURN_ON or TURN_OFF.
	 */
	public static final String ACTION_TURN_WIFI_NOTIF_ON_OFF = "com.obbefen.SingleCamConfigureActivity.ACTION_TURN_OFF_WIFI_NOTIF";
	/**
	 * Extra key for the ACTION_TURN_WIFI_NOTIF_ON_OFF broadcast. A camera tap sends TURN_OFF and
	 * onDestroy sends TURN_ON, so the notification is back on whichever way the activity ends.
	 */
	public static final String WIFI_NOTIF_BOOL_VALUE = "wifi_notif_bool_value";
	public static final boolean TURN_OFF = false;
	public static final boolean TURN_ON = true;
	/**
	 * Thread that runs _camListRefresher. startAutoRefresh makes a new one only when none is
	 * alive, so at most one refresher scans at a time.
	 */
	private Thread refresh_cam_list;
	private CamListRefresher _camListRefresher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isActivityDestroyed = false;
		easyTracker = EasyTracker.getInstance();
		easyTracker.setContext(this);
		tracker = EasyTracker.getTracker();

		// The SSL context is prepared before any task runs, because RemCameraTask and
		// AddCameraTask read ssl_context from their background threads.
		ssl_context = LoginOrRegistrationActivity.prepare_SSL_context(this);
		Bundle extra = getIntent().getExtras();
		// When the intent has no extras, user_name and user_pass stay null and are sent to the
		// server that way. The keys are removed from the Bundle right after they are read.
		if (extra != null) {
			user_name = extra.getString(str_userName);
			user_pass = extra.getString(str_userPass);

			// Clear the data
			extra.remove(str_userName);
			extra.remove(str_userPass);
		}

		// Mobile data is switched off only when the device has a mobile network and data is
		// currently enabled, so devices without a mobile network skip both calls.
		if(ConnectToNetworkActivity.hasMobileNetwork(getApplicationContext()))
		{
			boolean isMobileNetworkEnabled = ConnectToNetworkActivity.isMobileDataEnabled(getApplicationContext());
			Log.d(TAG,"Prepare to setup, isMobileNetworkEnabled? " + isMobileNetworkEnabled);
			if(isMobileNetworkEnabled)
			{
				//Temporarily disable the mobile data
				Log.d(TAG,"Temporarily disable mobile data.");
				ConnectToNetworkActivity.setMobileDataEnabled(getApplicationContext(), 
																				false /*turn off*/);				
			}			
		}
				
		//Check location service is opened or not:
		String msg = getString(R.string.location_service_required_dlg);
		// Built here but shown only when location is off. Settings opens the system location
		// screen with request code 1, which onActivityResult checks again. Cancel finishes the
		// activity.
		mDlgRequestLocation = new AlertDialog.Builder(this).setMessage(msg)
			.setPositiveButton(getString(R.string.settings), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	                Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                startActivityForResult(myIntent, 1);            
	        	}
	        }).setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}			
			}
		).create();
		
		// On API 21 and above, the callback binds the whole process to the Wi-Fi network once it
		// becomes available, so sockets opened later by this process use that network. Location
		// has to be on only from API 23; below that it is taken as enabled.
		if(Build.VERSION.SDK_INT >= 21)
		{
			isWifiInterfaceAvailable = false;
			mNetworkCallback = new ConnectivityManager.NetworkCallback() {
			    @Override
			    public void onAvailable(Network network) {
			        Log.i(TAG, "Wifi network request, onAvailable called");
			        ConnectivityManager.setProcessDefaultNetwork(network);
			        isWifiInterfaceAvailable = true;
			    }
			};			
			if( Build.VERSION.SDK_INT >= 23 ){
				locationServiceEnabled = isLocationServiceEnabled();
			}else
				locationServiceEnabled = true;
		}
		else
		{
			isWifiInterfaceAvailable = true;
			locationServiceEnabled = true;
		}
		
	
		// Either the first page is built now, or the user is asked to turn location on. A failure
		// to show the dialog is ignored, which leaves the activity with no content view.
		if(locationServiceEnabled)
			setup_camera_scan();
		else
			try{mDlgRequestLocation.show();}catch(Exception e){}
		
		g_should_relogin = true;
	}
	
	/**
	 * Returns true if either the GPS provider or the network provider is enabled. An exception
	 * from either query counts that provider as off, so the method never throws for an unknown
	 * provider.
	 */
	private boolean isLocationServiceEnabled(){
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		try {
		    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {}

		try {
		    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch(Exception ex) {}

		return gps_enabled || network_enabled; 
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1 matches the location dialog's Settings button. The result code is not
        // used. The providers are queried again, setup continues if one is on, and the activity
        // finishes if both are still off.
        if(requestCode == 1){  
        	locationServiceEnabled = isLocationServiceEnabled();
        	if(locationServiceEnabled)
            	setup_camera_scan();
            else
            	finish();
        }
    }

	protected void onPause() {
		super.onPause();
	};

	protected void onStop() {
		super.onStop();
	};

	protected void onRestart() {
		super.onRestart();
	}

	protected void onResume() {
		super.onResume();
	};

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Teardown runs in this order: turn the Wi-Fi notification back on, release the wake lock,
	 * cancel the three tasks, stop the refresher, and drop the process network binding. Last, it
	 * returns to FirstTimeActivity in InfraMode unless a finished flow cleared g_should_relogin.
	 */
	protected void onDestroy() {
		super.onDestroy();
		isActivityDestroyed = true;
		Intent i = new Intent();
		i.setAction(ACTION_TURN_WIFI_NOTIF_ON_OFF);
		i.putExtra(WIFI_NOTIF_BOOL_VALUE, TURN_ON);
		sendBroadcast(i);
		// The lock is released and set to null only while it is held. A lock that was already
		// released by the success, failure or exit paths is skipped.
		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();
				wl = null;
				Log.d(TAG, "SingleCamConfigureAct onDestroy - release WakeLock");
			}
		}
		cancelVerifyNetworkKeyTask();
		cancelConfigureCameraTask();
		cancelConnectToNetworkTask();
		stopAutoRefresh();
		forceWifiInterfaceEnabled(false);
		
		if (g_should_relogin) {
			Intent intent2 = new Intent(this, FirstTimeActivity.class);
			intent2.putExtra("InfraMode", true);
			startActivity(intent2);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the first page is rebuilt on rotation, because setup_camera_scan picks its layout
		// from orientation and size. Later screens keep the layout they were built with.
		if (isOnFirstPage == true) {
			setup_camera_scan();
		}
	}

	/**
	 * Builds a new Dialog for an id. The Activity caches the result, so the text is fixed on first
	 * creation. The exceptions are the two key dialogs and the add-network dialog: they call
	 * removeDialog on cancel, so they are rebuilt each time and show the current selectedWifiCon.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			/**
			 * Connecting Dialog
			 */
		case DIALOG_RENAMING_CAMERA:{
			// Shown after ChangeNameTask starts from the end screen. The activity finishes in
			// update_cam_success or update_cam_failed without dismissing it.
			dialog = new ProgressDialog(this);
			Spanned msg = Html.fromHtml("<big>" + getString(R.string.renaming_your_camera_please_wait_)+ "</big>");
			((ProgressDialog) dialog).setMessage(msg);
			((ProgressDialog) dialog).setIndeterminate(true);
			break;			
		}
		case CONNECTING_DIALOG: {
			dialog = new ProgressDialog(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_connecting)
							+ "</big>");

			((ProgressDialog) dialog).setMessage(msg);
			// show indeterminate progress
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setCancelable(true);

			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});

			((AlertDialog) dialog).setButton(
					getResources().getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			break;
		}
		/**
		 * WEP Dialog
		 */
		case ASK_WEP_KEY_DIALOG: {

			// Asks for a WEP key for selectedWifiCon. Connect hands the key to
			// start_configure_camera, and any cancel removes the dialog so the next selection
			// builds it again.
			dialog = new Dialog(this, R.style.myDialogTheme);
			dialog.setContentView(R.layout.bb_is_router_key);
			dialog.setCancelable(true);

			String text = null;
			// The SSID is stored with quotes, and the substring drops its first and last
			// characters: "Home" with quotes becomes Home. When selectedWifiCon is null, text
			// stays null and the SSID label is left empty.
			if (selectedWifiCon != null) {
				text = selectedWifiCon.SSID.substring(1,
						selectedWifiCon.SSID.length() - 1);
			} else {
				Log.e(TAG, ">>selectedWifiCon is NULL@@");
			}

			final Dialog dialog1 = dialog;
			final TextView ssid_text = (TextView) dialog.findViewById(R.id.t0);
			ssid_text.setText(text);
			EditText pwd_text = (EditText) dialog.findViewById(R.id.text_key);
			// When the keyboard's Done action fires, the key field switches to masked display.
			// Returning false lets the default Done handling still run.
			pwd_text.setOnEditorActionListener(new OnEditorActionListener() {

				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						v.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
					}
					return false;
				}
			});

			Button connect = (Button) dialog.findViewById(R.id.connect_btn);
			connect.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					EditText text = (EditText) dialog1
							.findViewById(R.id.text_key);
					if (text != null) {
						String pass_string = text.getText().toString();

						Spinner index_spi = (Spinner) dialog1
								.findViewById(R.id.wep_opt_index);
						if (index_spi != null) {
							Spinner method_spi = (Spinner) dialog1
									.findViewById(R.id.wep_opt_method);
						}

						// Bit 0 of each set is AuthAlgorithm.OPEN, KeyMgmt.NONE and
						// GroupCipher.WEP40. NONE together with WEP40 sends start_configure_camera
						// into its WEP branch, and key slot 0 becomes key index "1". The SSID is
						// taken from the label without quotes.
						WifiConfiguration wep_conf = new WifiConfiguration();
						wep_conf.SSID = ssid_text.getText().toString();
						wep_conf.allowedAuthAlgorithms.set(0);
						wep_conf.wepTxKeyIndex = 0;
						wep_conf.allowedKeyManagement.set(0);
						wep_conf.allowedGroupCiphers.set(0);
						wep_conf.wepKeys[wep_conf.wepTxKeyIndex] = pass_string;

						start_configure_camera(wep_conf);

						dialog1.cancel();
					}
				}
			});

			Button cancel = (Button) dialog.findViewById(R.id.cancel_btn);
			cancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog1.cancel();
				}
			});
			dialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					removeDialog(ASK_WEP_KEY_DIALOG);

				}
			});
			break;
		}
		/**
		 * WPA/WPA2 dialog
		 */
		case ASK_WPA_KEY_DIALOG: {

			// Same layout as the WEP dialog, with the WEP option block hidden. The result is a WPA
			// configuration for start_configure_camera.
			dialog = new Dialog(this, R.style.myDialogTheme);
			dialog.setContentView(R.layout.bb_is_router_key);
			dialog.setCancelable(true);

			LinearLayout wep_opts = (LinearLayout) dialog.findViewById(R.id.wep_options);
			if (wep_opts != null) {
				wep_opts.setVisibility(View.GONE);
			}

			String text = null;
			if (selectedWifiCon != null) {
				text = selectedWifiCon.SSID.substring(1,
						selectedWifiCon.SSID.length() - 1);
			} else {
				Log.e(TAG, ">>selectedWifiCon is NULL@@");
			}

			final Dialog dialog1 = dialog;
			final TextView ssid_text = (TextView) dialog.findViewById(R.id.t0);
			ssid_text.setText(text);
			EditText pwd_text = (EditText) dialog.findViewById(R.id.text_key);
			pwd_text.setOnEditorActionListener(new OnEditorActionListener() {

				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						v.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
					}
					return false;
				}
			});

			Button connect = (Button) dialog.findViewById(R.id.connect_btn);
			connect.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					EditText text = (EditText) dialog1
							.findViewById(R.id.text_key);
					if (text != null) {
						String pass_string = text.getText().toString();

						// Bit 1 of allowedKeyManagement is KeyMgmt.WPA_PSK, which
						// start_configure_camera checks to choose "WPA/WPA2". The typed key goes
						// into preSharedKey without quotes and is passed on unchanged.
						WifiConfiguration wpa_conf = new WifiConfiguration();
						wpa_conf.SSID = ssid_text.getText().toString();
						wpa_conf.allowedAuthAlgorithms.set(0);
						wpa_conf.allowedKeyManagement.set(1);
						wpa_conf.preSharedKey = pass_string;
						start_configure_camera(wpa_conf);

						dialog1.cancel();
					}
				}
			});

			Button cancel = (Button) dialog.findViewById(R.id.cancel_btn);
			cancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog1.cancel();
				}
			});
			dialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					removeDialog(ASK_WPA_KEY_DIALOG);
				}
			});
			break;
		}

		case ROUTER_CONNECTION_FAILED: {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_wifi_key_err)
							+ "</big>");

			builder.setMessage(msg).setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									
								}
							});
			dialog = builder.create();
			break;

		}

		// Shown while AddCameraTask talks to the account server. add_cam_success or add_cam_failed
		// dismisses it. Cancelling closes only the dialog; the task keeps running.
		case CONTACTING_BMS_SERVER_DIALOG: {
			dialog = new ProgressDialog(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_conn_bms)
							+ "</big>");

			((ProgressDialog) dialog).setMessage(msg);

			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setCancelable(true);

			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});

			((AlertDialog) dialog).setButton(
					getResources().getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			break;
		}

		// Shown by start_configure_camera while VerifyNetworkKeyTask runs. handleMessage dismisses
		// it on KEY_VERIFIED or KEY_REFUSED.
		case VERIFY_KEY_DIALOG: {
			dialog = new ProgressDialog(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_verifying)
							+ "</big>");

			((ProgressDialog) dialog).setMessage(msg);
			// show indeterminate progress
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setCancelable(true);

			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});

			((AlertDialog) dialog).setButton(
					getResources().getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			break;
		}
		case CONFIG_CAMERA_FAILED_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_conf_cam_failed_1)
							+ "</big>");

			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									WifiScan ws = new WifiScan(
											SingleCamConfigureActivity.this,
											SingleCamConfigureActivity.this);
									wifi_scan_purpose = SCAN_FOR_CAMERA;
									Spanned msg = Html
											.fromHtml("<big>"
													+ getResources()
															.getString(
																	R.string.ManualDirectConnectActivity_search_cam)
													+ "</big>");
									ws.setDialog_message(msg);
									ws.execute("Scan now");

								}
							});
			dialog = builder.create();
			break;
		}
		// Shown when a newly added camera network cannot be found again in the configured list,
		// and when ConnectToNetwork reports CONNECT_FAILED. OK only closes it.
		case CONNECT_TO_CAMERA_NETWORK_FAILED_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_conn_cam_failed_1)
							+ "</big>");

			builder.setMessage(msg).setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			dialog = builder.create();
			break;
		}
		// Shown when the camera's network has no system configuration to connect with. OK opens
		// the system Wi-Fi settings so the user can join the camera network by hand.
		case ADD_TO_CAMERA_NETWORK_FAILED_DIALOG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_conn_cam_failed_2)
							+ "</big>");

			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									startActivity(new Intent(
											android.provider.Settings.ACTION_WIFI_SETTINGS));
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.Cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		}
		// Shown by the threads that call camera_verify_pwd. It is dismissed on the UI thread after
		// camera_verify_pwd returns, including any retry it made with a remembered password.
		case VERIFY_CAM_PASS_DIALOG: {
			dialog = new ProgressDialog(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_verifying_cam_pass)
							+ "</big>");

			((ProgressDialog) dialog).setMessage(msg);
			// show indeterminate progress
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setCancelable(true);

			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});

			((AlertDialog) dialog).setButton(
					getResources().getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			break;
		}

		case CONNECTING_TO_HOME_DIALOG: {
			dialog = new ProgressDialog(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_connecting)
							+ "</big>");

			((ProgressDialog) dialog).setMessage(msg);
			// show indeterminate progress
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setCancelable(true);

			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});

			((AlertDialog) dialog).setButton(
					getResources().getString(R.string.Cancel),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							dialog.cancel();
						}
					});

			break;
		}
		// Not cancelable, so the only way out is OK. OK starts a new camera scan whose results
		// replace the current screen.
		case DIALOG_FAILED_TO_CONNECT_TO_CAM_NW_RESCAN:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getString(R.string.failed_to_connect_to_camera_network_press_ok_to_rescan)
							+ "</big>");

			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									WifiScan ws = new WifiScan(
											SingleCamConfigureActivity.this,
											SingleCamConfigureActivity.this);
									wifi_scan_purpose = SCAN_FOR_CAMERA;
									ws.setDialog_message(getResources().getString(R.string.ManualDirectConnectActivity_search_cam));
									ws.execute("Scan now");

								}
							});
			dialog = builder.create();
			break;			
		}		
		// Shown when the password store is unavailable. OK returns to FirstTimeActivity with
		// CLEAR_TOP and finishes this activity.
		case DIALOG_STORAGE_UNAVAILABLE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getString(R.string.usb_storage_is_turned_on_please_turn_off_usb_storage_before_launching_the_application)
							+ "</big>");

			builder.setMessage(msg).setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent homeScreen = new Intent(
											SingleCamConfigureActivity.this,
											FirstTimeActivity.class);
									homeScreen
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(homeScreen);
									finish();
								}
							});
			dialog = builder.create();
			break;
		}
		// Retry scans routers again with the saved key kept, so router_selection may auto-connect
		// again. Change key clears the saved router info first, so router_selection cannot
		// auto-connect and shows the full list.
		case ROUTER_CONNECTION_FAILED_RETRY: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.SingleCamConfigureActivity_wifi_key_err)
							+ "</big>");

			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Log.d(TAG, "Retry -- using same key ");
									WifiScan ws = new WifiScan(
											SingleCamConfigureActivity.this,
											SingleCamConfigureActivity.this);
									wifi_scan_purpose = SCAN_FOR_ALL;
									ws.execute("Scan now");
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.change_network_key),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// clear existing key Ssid
									Log.d(TAG, "Change Key : - clear info ");
									clear_default_wifi_info();

									WifiScan ws = new WifiScan(
											SingleCamConfigureActivity.this,
											SingleCamConfigureActivity.this);
									wifi_scan_purpose = SCAN_FOR_ALL;
									ws.execute("Scan now");
								}
							});
			dialog = builder.create();
			break;
		}
		// Shown when the camera search times out. OK goes through update_cam_success, which also
		// opens the camera list and marks the app as launched before.
		case DIALOG_FAILED_TO_FIND_CAM: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Spanned msg = Html
					.fromHtml("<big>"
							+ getString(R.string.could_not_find_any_cameras_nearby_please_check_that_your_camera_has_been_switched_on_and_try_again)
							+ "</big>");

			builder.setMessage(msg).setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									update_cam_success();
								}
							});
			dialog = builder.create();
			break;
		}
		// Both name dialogs only inform. The end screen has already cleared the name field before
		// showing them.
		case DIALOG_CAMERA_NAME_LENGTH_IS_OUT_OF_BOUNDARY:
		{
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.camera_name_length_is_out_of_boundary)
							+ "</big>");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface diag,
										int which) {
									diag.cancel();
								}
							})
					.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface diag) {
						}
					});
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		}
		case DIALOG_CAMERA_NAME_IS_INVALID:
		{
			Spanned msg = Html
					.fromHtml("<big>"
							+ getResources()
									.getString(
											R.string.camera_name_is_invalid)
							+ "</big>");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(msg)
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface diag,
										int which) {
									diag.cancel();
								}
							})
					.setOnCancelListener(new OnCancelListener() {
						public void onCancel(DialogInterface diag) {
						}
					});
			AlertDialog alert = builder.create();
			dialog = alert;
			break;
		}
		/**
		 * Dialog to connect to other Wi-Fi Access Points
		 * Layout: bb_is_other_router.xml
		 */
			
		case DIALOG_ADD_WIFI_NETWORK: {

			// Lets the user enter an SSID and security type that did not appear in the scan. The
			// spinner order in R.array.sec_type must match the cases below: 0 is open, 1 is WEP, 2
			// is WPA.
			dialog = new Dialog(this, R.style.myDialogTheme);
			dialog.setContentView(R.layout.bb_is_other_router);
			dialog.setCancelable(true);

			final Dialog dialog1 = dialog;
			EditText pwd_text = (EditText) dialog.findViewById(R.id.text_key);
			pwd_text.setOnEditorActionListener(new OnEditorActionListener() {

				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						v.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
					}
					return false;
				}
			});
			
			Spinner spinner = (Spinner) dialog.findViewById(R.id.sec_type);		
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sec_type, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(0);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent,
						View view, int position, long id) {
					
					Log.d(TAG,"Selected item is: "+position);
                    // Position 0, open, hides the password row; any other position shows it. The
                    // hidden field's text is still read on Connect.
                    LinearLayout ll = (LinearLayout)dialog1.findViewById(R.id.linearLayout_pwd);
                    if(ll != null)
                    {
                    	if( position != 0 )
                    	{
                    		ll.setVisibility(View.VISIBLE);
                    	}else{
                    		ll.setVisibility(View.GONE);
                    	}                    	
                    }else{
                    	Log.d(TAG,"ll is nULL");
                    }
				}

				public void onNothingSelected(AdapterView<?> parent) {
					
				}				
			});

			Button connect = (Button) dialog.findViewById(R.id.connect_btn);
			connect.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					EditText ssid_ = (EditText) dialog1
							.findViewById(R.id.text_ssid);
					if (ssid_ != null) {
						String ssid_string = ssid_.getText().toString();
						
						EditText text = (EditText) dialog1
								.findViewById(R.id.text_key);
						if (text != null) {
							String pass_string = text.getText().toString();
							
							WifiConfiguration _conf = new WifiConfiguration();
							// Quotes are added here, and the configuration is marked hidden.
							// store_default_wifi_info later saves that flag, and the auto-connect
							// paths restore it.
							_conf.SSID = convertToQuotedString(ssid_string);
							_conf.hiddenSSID = true;
							
							//Get security type
							Spinner secType = (Spinner) dialog1.findViewById(R.id.sec_type);
							// Position 0 sets only KeyMgmt.NONE, which start_configure_camera
							// treats as OPEN. Position 1 adds WEP40 with key slot 0. Position 2
							// sets WPA_PSK. A position outside 0 to 2 sets no bits and also ends
							// up as OPEN.
							switch(secType.getSelectedItemPosition()){
								case 0:
									_conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
									break;
								case 1:
									_conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
									_conf.wepTxKeyIndex = 0;
									_conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
									_conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
									_conf.wepKeys[_conf.wepTxKeyIndex] = pass_string;									
									break;
								case 2:
									_conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
									_conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
									_conf.preSharedKey = pass_string;
									break;
							}
							
							// No setSelectedSSID call happens on this path, so selectedWifiCon is
							// set here. start_configure_camera copies it into configuration.
							selectedWifiCon = _conf;
							start_configure_camera(_conf);

							dialog1.cancel();
						}
					}
				}
			});

			Button cancel = (Button) dialog.findViewById(R.id.cancel_btn);
			cancel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					dialog1.cancel();
				}
			});
			dialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_ADD_WIFI_NETWORK);
				}
			});
			break;
		}
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Turns a router WifiConfiguration into the CamConfiguration for the selected camera and
	 * stores it in the field configuration. It then starts VerifyNetworkKeyTask, whose verdict
	 * comes back through handleMessage. cam_profile must already exist, because its HTTP
	 * credentials and MAC go into the configuration.
	 */
	private void start_configure_camera(WifiConfiguration conf) {
		String ssid = conf.SSID;
		// Quotes are removed only when the SSID both starts and ends with one: "Home" with quotes
		// becomes Home, while Home is left as is. Quoted and unquoted callers therefore give the
		// same SSID.
		if (ssid.indexOf("\"") == 0
				&& ssid.lastIndexOf("\"") == (ssid.length() - 1)) {
			ssid = ssid.substring(1, ssid.lastIndexOf('"'));
		}
		final CamConfiguration _selectedCon;
		// WPA_PSK or WPA_EAP gives "WPA/WPA2" with preSharedKey. NONE plus WEP40 or WEP104 gives
		// "WEP". Anything else gives "OPEN" with an empty key. All three branches then do the same
		// steps: store selectedWifiCon, set a one-camera device list, start verification and show
		// VERIFY_KEY_DIALOG.
		if (conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
				|| conf.allowedKeyManagement
						.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
			configuration = new CamConfiguration(ssid, "WPA/WPA2",
					conf.preSharedKey,
					null, null,
					null, null,
					null,
					null,
					cam_profile.getBasicAuth_usr(),
					cam_profile.getBasicAuth_pass(),
					"Camera-", "4");
			//Save this wifi configuration
			configuration.setWifiConf(selectedWifiCon);
			// The device list holds only the MAC of the camera tapped in camera_selection, so the
			// configuration targets that camera alone.
			Vector<String> dev_list = new Vector<String>(1);
			dev_list.addElement(cam_profile.get_MAC());
			configuration.setDeviceList(dev_list);

			_selectedCon = configuration;

			verify_task = new VerifyNetworkKeyTask(this, new Handler(this));
			verify_task.execute(_selectedCon);
			
			showDialog(VERIFY_KEY_DIALOG);
		} else if (conf.allowedKeyManagement
				.get(WifiConfiguration.KeyMgmt.NONE)
				&& (conf.allowedGroupCiphers
						.get(WifiConfiguration.GroupCipher.WEP104)
						|| conf.allowedGroupCiphers
								.get(WifiConfiguration.GroupCipher.WEP40))) {
			// The camera gets a 1-based key index: wepTxKeyIndex 0 becomes "1". Method is "Open"
			// when the OPEN bit is set; otherwise it is "Shared", which includes the case where no
			// auth bit is set.
			String key_index = String
					.format("%d", conf.wepTxKeyIndex + 1);
			String method;
			if (conf.allowedAuthAlgorithms
					.get(WifiConfiguration.AuthAlgorithm.OPEN)) {
				method = "Open";
			} else {
				method = "Shared";
			}


			configuration = new CamConfiguration(ssid, "WEP",
					conf.wepKeys[conf.wepTxKeyIndex], key_index, method, null,
					null, null,
					null,
					cam_profile.getBasicAuth_usr(),
					cam_profile.getBasicAuth_pass(),
					"Camera-", "4");
			//Save this wifi configuration
			configuration.setWifiConf(selectedWifiCon);
			Vector<String> dev_list = new Vector<String>(1);
			dev_list.addElement(cam_profile.get_MAC());
			configuration.setDeviceList(dev_list);

			_selectedCon = configuration;

			verify_task = new VerifyNetworkKeyTask(this, new Handler(this));
			verify_task.execute(_selectedCon);
			
			showDialog(VERIFY_KEY_DIALOG);
		} else {

			// An open router is sent with an empty key string rather than null.
			configuration = new CamConfiguration(ssid, "OPEN", "",
					null, null,
					null, null,
					null,
					null,  
					cam_profile.getBasicAuth_usr(),
					cam_profile.getBasicAuth_pass(),
					"Camera-", "4");
			//Save this wifi configuration
			configuration.setWifiConf(selectedWifiCon);
			Vector<String> dev_list = new Vector<String>(1);
			dev_list.addElement(cam_profile.get_MAC());
			configuration.setDeviceList(dev_list);

			_selectedCon = configuration;

			verify_task = new VerifyNetworkKeyTask(this, new Handler(this));
			verify_task.execute(_selectedCon);			
			showDialog(VERIFY_KEY_DIALOG);
		}
	}

	/**
	 * A cancelled scan does nothing, so the screen that started it stays as it was.
	 */
	public void scanWasCanceled() {

	}

	/**
	 * Built in start_configure_camera, saved to preferences by store_default_wifi_info on
	 * KEY_VERIFIED, and given the master key in add_cam_success. camera_config_completed sets it
	 * back to null.
	 */
	private CamConfiguration configuration;

	/**
	 * Both branches post to runOnUiThread because the handlers replace the content view. A null
	 * result list is dropped, so the current screen stays.
	 */
	public void updateWifiScanResult(final List<ScanResult> result) {
		switch (wifi_scan_purpose) {
		case SCAN_FOR_CAMERA:
			if (result != null) {
				runOnUiThread(new Runnable() {

					public void run() {
						camera_selection(result);

					}
				});
			}
			break;
		case SCAN_FOR_ALL:
			if (result != null) {
				runOnUiThread(new Runnable() {

					public void run() {
						router_selection(result);
					}
				});
			}
			break;
		}
	}

	private void check_and_reconnect_to_home() {
		// if we have a home to go back to
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (wm.getConnectionInfo() != null
				&& wm.getConnectionInfo().getSSID() != null) {
			Log.d("SingleCam",
					"check_and_reconnect_to_home(): getSSID() != null");
			final SharedPreferences settings = getSharedPreferences(
					"MBP_SETTINGS", 0);
			String homeSSID = settings.getString(
					"string_SavedSsid", null);
			Log.d("SingleCam", "homeSSID=" + homeSSID + ", getSSID()="
					+ wm.getConnectionInfo().getSSID());
			if (homeSSID != null
					&& !homeSSID.equals(wm.getConnectionInfo().getSSID())) {
				Log.d("SingleCam",
						"check_and_reconnect_to_home(): reconnect to home");
				Intent entry = new Intent(this, LoginOrRegistrationActivity.class);
				startActivity(entry);
			} else {
				Log.d("SingleCam",
						"check_and_reconnect_to_home(): go back to camera list");
				Intent entry = new Intent(this, UserLoginActivity.class);
				startActivity(entry);
			}

		}
	}

	/**
	 * Loads R.anim.fadeout_in, replaces its duration with duration_ms, and attaches
	 * FadeOutAnimationAndGoneListener to the view.
	 */
	private void fade_outin_view(final View v, int duration_ms) {
		Animation myFadeAnimation = AnimationUtils.loadAnimation(this,
				R.anim.fadeout_in);
		myFadeAnimation.setDuration(duration_ms);
		myFadeAnimation
				.setAnimationListener(new FadeOutAnimationAndGoneListener(v));
		v.startAnimation(myFadeAnimation);
	}

	/**
	 * Builds the first page. It picks the layout, starts the fade animation and records the
	 * connected SSID. Its Next button moves to the camera list and starts the refresher.
	 */
	private void setup_camera_scan() {

		Display display = getWindowManager().getDefaultDisplay();
		int width_in_pixel = display.getWidth();
		int height_in_pixel = display.getHeight();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int dpi = dm.densityDpi;
		// dp = px * 160 / dpi with integer division. For example, 1280 px at 320 dpi gives exactly
		// 640 dp and picks the w640dp layout, while 641 dp picks the generic one. Width is tested
		// in landscape and height in portrait.
		int dp_in_width = width_in_pixel * 160 / dpi;
		int dp_in_height = height_in_pixel * 160 / dpi;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (dp_in_width == 640) {
				setContentView(R.layout.bb_is_add_cam_landscape_w640dp);
			} else {
				setContentView(R.layout.bb_is_add_cam_landscape);
			}
		} else if (dp_in_height == 640) {
			setContentView(R.layout.bb_is_add_cam_potrait_w640dp);
		} else {
			setContentView(R.layout.bb_is_add_cam_potrait);
		}

		ImageView eye = (ImageView) findViewById(R.id.imageView2);
		fade_outin_view(eye, 500);

		final TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(R.string.a_quick_checklist_before_you_proceed);

		isOnFirstPage = true;
		// remember the SSID currently connected
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm.getConnectionInfo() != null
				&& wm.getConnectionInfo().getSSID() != null) {
			saved_ssid = wm.getConnectionInfo().getSSID();
			if (!saved_ssid.startsWith("\""))
				saved_ssid = '"' + saved_ssid + '"';
		}

		Button next = (Button) findViewById(R.id.connectWifi);
		next.getBackground().setColorFilter(0xFF7FAE00, PorterDuff.Mode.MULTIPLY);
		// Leaving the first page stops rotation from rebuilding it. camera_selection(null) shows
		// an empty camera list, and the refresher then fills it every few seconds.
		next.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				isOnFirstPage = false;
				camera_selection(null);
				startAutoRefresh();
			}
		});
	}

	/**
	 * Called when the user picks a router, or when router_selection finds the saved SSID in a
	 * scan. A router other than the saved one gets a system configuration and a key prompt. The
	 * saved router is rebuilt from preferences without asking and goes straight to
	 * autoConnectToOldWifi.
	 */
	private void on_router_item_selected(NameAndSecurity ns) {
		String ssid = ns.name;
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		String saved_wifi_nw = settings.getString(
				"string_SavedSsid", null);
		String saved_wifi_sec = settings.getString(
				"string_SavedWFSec", null);
		Boolean saved_wifi_hidden_ssid = settings.getBoolean("string_SavedHiddenSsid", false);

		String saved_wifi_pass = settings.getString(
				"string_SavedSsidPass", null);
		// ns.name is compared with the saved SSID, which is stored without quotes. When nothing is
		// saved, the two never match and the key is always asked for.
		if (!ns.name.equals(saved_wifi_nw)) {
			// Get the selected configuration
			WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> wcs = w.getConfiguredNetworks();
			String checkSSID = '"' + ssid + '"';

			// find an existing wifi configuration if any
			boolean foundExisting = false;
			WifiConfiguration selectedConfiguration = null;
			// A configuration with the same quoted SSID is kept only when its key management bits
			// equal the scanned ones. Others are removed, so the system keeps one entry for this
			// SSID with the right security.
			for (WifiConfiguration wc : wcs) {
				if (wc != null && wc.SSID != null && wc.SSID.equals(checkSSID)) {
					if (wc.allowedKeyManagement.equals(ns.getKeyManagement())) {
						foundExisting = true;
						selectedConfiguration = wc;
					} else {
						w.removeNetwork(wc.networkId); // remove an old one with different security
					}
				}
			}

			// The new entry is added and saved, and the in-memory object is used as the selection.
			// Its networkId is not read back.
			if (!foundExisting) {
				WifiConfiguration newWC = new WifiConfiguration();
				newWC.hiddenSSID = false;
				newWC.SSID = checkSSID;
				newWC.status = WifiConfiguration.Status.ENABLED; 
	            newWC.hiddenSSID = false;
	            newWC.allowedAuthAlgorithms = ns.getAuthAlgorithm();
	            newWC.allowedGroupCiphers = ns.getGroupCiphers();
	            newWC.allowedKeyManagement = ns.getKeyManagement();
	            newWC.allowedPairwiseCiphers = ns.getPairWiseCiphers();
	            newWC.allowedProtocols = ns.getProtocols();

				w.addNetwork(newWC);
				Log.d(TAG," save: "+w.saveConfiguration());
				selectedConfiguration = newWC;
			}
			setSelectedSSID(ns.name, ns.security, selectedConfiguration);

			// "WEP" must match exactly, while any value starting with "WPA" asks for a WPA key.
			// Both dialogs read the selectedWifiCon set just above. Any other security starts
			// configuration at once with no key.
			if (ns.security.equals("WEP")) {
				showDialog(ASK_WEP_KEY_DIALOG);

			} else if (ns.security.startsWith("WPA")) {
				showDialog(ASK_WPA_KEY_DIALOG);

			} else {
				// no pass required
				WifiConfiguration open_conf = new WifiConfiguration();
				// The SSID is set without quotes. start_configure_camera strips quotes only when
				// present, so both forms reach the camera the same way.
				open_conf.SSID = ssid;
				open_conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

				start_configure_camera(open_conf);
			}
		} else {
			// Saved-router branch: a WifiConfiguration is rebuilt from the saved security,
			// password, WEP auth method, key index and hidden flag, and stored as the selection
			// before autoConnectToOldWifi runs.
			Log.d(TAG, "skip enter wifi password, rebuild new WifiConf ");
			if (saved_wifi_sec.equalsIgnoreCase("WEP")) {
				String auth_method = settings.getString(
						"string_SavedWFSecAuth", "Open");
				String key_index = settings.getString(
						"string_SavedWFSecKeyIdx", "1");
				WifiConfiguration wep_conf = new WifiConfiguration();
				wep_conf.SSID = '"' + saved_wifi_nw + '"';
				wep_conf.hiddenSSID = saved_wifi_hidden_ssid;
				if (auth_method.equals("Open")) {
					wep_conf.allowedAuthAlgorithms
							.set(WifiConfiguration.AuthAlgorithm.OPEN);
				} else if (auth_method.equals("Shared")) {
					wep_conf.allowedAuthAlgorithms
							.set(WifiConfiguration.AuthAlgorithm.SHARED);
				}
				wep_conf.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
				wep_conf.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP40);

				// Truncate to zero-based index of array
				wep_conf.wepTxKeyIndex = Integer.parseInt(key_index) - 1;
				wep_conf.wepKeys[wep_conf.wepTxKeyIndex] = saved_wifi_pass;
				setSelectedSSID(saved_wifi_nw, saved_wifi_sec, wep_conf);
			} else if (saved_wifi_sec.startsWith("WPA")) {
				
				WifiConfiguration wpa_conf = new WifiConfiguration();
				wpa_conf.SSID = '"' + saved_wifi_nw + '"';
				wpa_conf.hiddenSSID = saved_wifi_hidden_ssid;
				wpa_conf.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wpa_conf.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wpa_conf.preSharedKey = saved_wifi_pass;
				setSelectedSSID(saved_wifi_nw, saved_wifi_sec, wpa_conf);
			} else {
				WifiConfiguration open_conf = new WifiConfiguration();
				open_conf.SSID = '"' + saved_wifi_nw + '"';
				open_conf.hiddenSSID = saved_wifi_hidden_ssid;
                open_conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				setSelectedSSID(saved_wifi_nw, saved_wifi_sec, open_conf);
			}
			// autoConnectToOldWifi reads the key from preferences again and builds its own
			// configuration. The one built above is used only as selectedWifiCon.
			autoConnectToOldWifi(saved_wifi_nw, saved_wifi_sec);
		}
	}

	/**
	 * Decides whether router selection can be skipped. Skipping happens only when complete router
	 * info is saved and the phone was on that router when the first page opened. Otherwise it
	 * either asks only for the key of the saved SSID or shows the full router list.
	 */
	private void router_selection(List<ScanResult> results) {
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		String saved_wifi_nw = settings.getString("string_SavedSsid", null);
		String saved_wifi_sec = settings.getString("string_SavedWFSec", null);
		String saved_wifi_pass = settings.getString("string_SavedSsidPass", null);
		Boolean saved_wifi_hidden_ssid = settings.getBoolean("string_SavedHiddenSsid", false); 

		// The saved info is incomplete when the SSID or security is missing, or a non-open
		// security has no password. If the SSID is known, the scan is searched for it. If that
		// SSID is not in the scan, nothing happens and the current screen stays.
		if (saved_wifi_nw == null || saved_wifi_sec == null
				|| (!saved_wifi_sec.equalsIgnoreCase("OPEN") && saved_wifi_pass == null)
				|| results == null) {
			if (saved_wifi_nw != null) {
				NameAndSecurity _ns = null;
				for (ScanResult result : results) {
					if (result.SSID != null && result.SSID.equals(saved_wifi_nw)) {
						_ns = new NameAndSecurity(result.SSID, result.capabilities, result.BSSID);
						_ns.setHideMac(true);
						break;
					}
				}
				if (_ns != null) {
					runOnUiThread(new Runnable() {
						private NameAndSecurity ns;

						// setData lets the anonymous Runnable carry the found entry into run,
						// which runs later on the UI thread.
						public Runnable setData(final NameAndSecurity ns) {
							this.ns = ns;
							return this;
						}

						public void run() {
							Log.d(TAG, "Found SSID only, ask for key now");
							on_router_item_selected(ns);
						}
					}.setData(_ns));
				}
			} else {
				router_selection_with_layout(results);
			}
			return;
		}

		// search for the ssid
		String checkSSID = '"' + saved_wifi_nw
				+ '"';
		WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		Log.d(TAG, "in the old wifi before: "
				+ w.getConnectionInfo().getSSID());
		List<WifiConfiguration> wcs = w.getConfiguredNetworks();

		boolean foundExisting = false;
		boolean inTheOldWifi = false;
		WifiConfiguration selectedConfiguration = null;
		for (WifiConfiguration wc : wcs) {
			if (wc != null && wc.SSID != null && wc.SSID.equals(checkSSID)) {
				foundExisting = true;
				selectedConfiguration = wc;
			}
		}
		if (saved_ssid.equals(checkSSID)) {
			inTheOldWifi = true;
		}
		
		// A visible saved router auto-connects only when the system still has an entry for it and
		// the phone was on it at the start; otherwise the list is shown. For a hidden router only
		// the second condition counts, and a fresh configuration is rebuilt from preferences.
		if(!saved_wifi_hidden_ssid)
		{
			if (foundExisting&&inTheOldWifi)
			{
				setSelectedSSID(saved_wifi_nw, saved_wifi_sec,
						selectedConfiguration);
				autoConnectToOldWifi(saved_wifi_nw, saved_wifi_sec);
			}else{
				router_selection_with_layout(results);
			}
		}else {
			if(!inTheOldWifi)
			{
				router_selection_with_layout(results);
			}else {
				if (saved_wifi_sec.equalsIgnoreCase("WEP")) {
					
					String auth_method = settings.getString(
							"string_SavedWFSecAuth", "Open");
					String key_index = settings.getString(
							"string_SavedWFSecKeyIdx", "1");
					WifiConfiguration wep_conf = new WifiConfiguration();
					wep_conf.SSID = '"' + saved_wifi_nw + '"';
					wep_conf.hiddenSSID = saved_wifi_hidden_ssid;
					if (auth_method.equals("Open")) {
						wep_conf.allowedAuthAlgorithms
								.set(WifiConfiguration.AuthAlgorithm.OPEN);
					} else if (auth_method.equals("Shared")) {
						wep_conf.allowedAuthAlgorithms
								.set(WifiConfiguration.AuthAlgorithm.SHARED);
					}
					wep_conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.NONE);
					wep_conf.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.WEP40);
					
					
					
					// Truncate to zero-based index of array
					wep_conf.wepTxKeyIndex = Integer.parseInt(key_index) - 1;
					wep_conf.wepKeys[wep_conf.wepTxKeyIndex] = saved_wifi_pass;
					setSelectedSSID(saved_wifi_nw, saved_wifi_sec, wep_conf);
				} else if (saved_wifi_sec.startsWith("WPA")) {
					WifiConfiguration wpa_conf = new WifiConfiguration();
					wpa_conf.SSID = '"' + saved_wifi_nw + '"';
					wpa_conf.hiddenSSID = saved_wifi_hidden_ssid;
					wpa_conf.allowedAuthAlgorithms
							.set(WifiConfiguration.AuthAlgorithm.OPEN);
					wpa_conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wpa_conf.preSharedKey = saved_wifi_pass;
					setSelectedSSID(saved_wifi_nw, saved_wifi_sec, wpa_conf);
				} else {
					// no pass required
					WifiConfiguration open_conf = new WifiConfiguration();
					open_conf.SSID = '"' + saved_wifi_nw + '"';
					open_conf.hiddenSSID = saved_wifi_hidden_ssid;
					open_conf.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.NONE);
					setSelectedSSID(saved_wifi_nw, saved_wifi_sec, open_conf);
				}
				autoConnectToOldWifi(saved_wifi_nw, saved_wifi_sec);
			}
		}
		
	}

	/**
	 * Builds the router configuration from the saved preferences and calls start_configure_camera
	 * directly, skipping the key dialogs. The SSID is passed without quotes, which
	 * start_configure_camera accepts. WEP keeps the saved auth method and 1-based key index.
	 */
	private void autoConnectToOldWifi(String saved_wifi_nw,
			String saved_wifi_sec) {

		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		if (saved_wifi_sec.equalsIgnoreCase("WEP")) {
			String auth_method = settings.getString(
					"string_SavedWFSecAuth", "Open");
			String key_index = settings.getString(
					"string_SavedWFSecKeyIdx", "1");
			String pass_string = settings.getString(
					"string_SavedSsidPass", null);
			Boolean saved_wifi_hidden_ssid = settings.getBoolean("string_SavedHiddenSsid", false);
			WifiConfiguration wep_conf = new WifiConfiguration();
			wep_conf.SSID = saved_wifi_nw;
			wep_conf.hiddenSSID = saved_wifi_hidden_ssid;
			if (auth_method.equals("Open")) {
				wep_conf.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
			} else if (auth_method.equals("Shared")) {
				wep_conf.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);
			}
			wep_conf.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);
			wep_conf.allowedGroupCiphers
					.set(WifiConfiguration.GroupCipher.WEP40);

			// Truncate to zero-based index of array
			wep_conf.wepTxKeyIndex = Integer.parseInt(key_index) - 1;
			// Same 1-based to 0-based conversion as in on_router_item_selected: a stored "2" fills
			// key slot 1, and start_configure_camera later reports it to the camera as "2".
			wep_conf.wepKeys[wep_conf.wepTxKeyIndex] = pass_string;
			start_configure_camera(wep_conf);

		} else if (saved_wifi_sec.startsWith("WPA")) {
			// WPA/WPA2 dialog
			String pass_string = settings.getString(
					"string_SavedSsidPass", null);
			Boolean saved_wifi_hidden_ssid = settings.getBoolean("string_SavedHiddenSsid", false);
			WifiConfiguration wpa_conf = new WifiConfiguration();
			wpa_conf.SSID = saved_wifi_nw; 
			wpa_conf.hiddenSSID = saved_wifi_hidden_ssid;
			wpa_conf.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wpa_conf.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wpa_conf.preSharedKey = pass_string;
			start_configure_camera(wpa_conf);
		} else {
			// open sec
			Boolean saved_wifi_hidden_ssid = settings.getBoolean("string_SavedHiddenSsid", false);
			WifiConfiguration open_conf = new WifiConfiguration();
			open_conf.SSID = saved_wifi_nw;
			open_conf.hiddenSSID = saved_wifi_hidden_ssid;
			open_conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			start_configure_camera(open_conf);
		}
	}

	/**
	 * Shows the router picker. Scan entries whose SSID starts with "Camera" are left out, so
	 * camera access points cannot be picked as the home router. With null results only the Rescan
	 * button is wired.
	 */
	private void router_selection_with_layout(List<ScanResult> results) {
		setContentView(R.layout.bb_is_wifi_selection);
		final TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(R.string.connect_camera_to_wi_fi);

		Button rescan = (Button) findViewById(R.id.buttonRescan);
		rescan.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				WifiScan ws = new WifiScan(SingleCamConfigureActivity.this,
						SingleCamConfigureActivity.this);
				wifi_scan_purpose = SCAN_FOR_ALL;
				ws.execute("Scan now");
			}
		});

		if (results != null) {

			ListView wifi_list = (ListView) findViewById(R.id.wifi_list);

			ArrayList<NameAndSecurity> ap_list = new ArrayList<NameAndSecurity>(
					results.size());
			for (ScanResult result : results) {
				// This filter drops every SSID starting with "Camera", a wider test than the
				// "Camera-" prefix camera_selection uses to list cameras.
				if (!result.SSID.startsWith("Camera")) {
					NameAndSecurity _ns = new NameAndSecurity(result.SSID,
							result.capabilities, result.BSSID);
					_ns.setLevel(result.level);
					_ns.setHideMac(true);
					ap_list.add(_ns);
				}
			}

			AccessPointAdapter ap_adapter = new AccessPointAdapter(this, ap_list );
			wifi_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			wifi_list.setAdapter(ap_adapter);
			wifi_list.setOnItemClickListener(new OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// A tap on the adapter's last position opens DIALOG_ADD_WIFI_NETWORK instead
					// of selecting an entry. Every other position passes its NameAndSecurity to
					// on_router_item_selected.
					if (position == (parent.getCount() - 1)) {
						// show dialog for specify other network
						showDialog(DIALOG_ADD_WIFI_NETWORK);
					} else {
						NameAndSecurity ns = (NameAndSecurity) parent
								.getItemAtPosition(position);						
						on_router_item_selected(ns);
					}
				}
			});
		}
	}
	
	/**
	 * Tracks how long the camera list has been empty. Example: the first empty list at time 10000
	 * ms sets the deadline to 190000 ms, and any non-empty list clears it. A check at or after the
	 * deadline stops the refresher and shows DIALOG_FAILED_TO_FIND_CAM. Only non-null scans reach
	 * here, roughly every 3 s.
	 */
	private void checkFailedToFindCamera(ArrayAdapter<?> accessPointsArrayAdapter){
		if(accessPointsArrayAdapter.isEmpty()){
			if(startCameraSearchTimer == false){				
				startCameraSearchTimer = true;
				cameraSearchTimeout = System.currentTimeMillis() + CAMER_SEARCH_TIMEOUT;
			}
		}else{
			startCameraSearchTimer = false;
			cameraSearchTimeout = 0;
		}
			
		
		if(startCameraSearchTimer && System.currentTimeMillis()>= cameraSearchTimeout){
			stopAutoRefresh();
			showDialog(DIALOG_FAILED_TO_FIND_CAM);
		}		
	}

	/**
	 * Rebuilds the whole camera screen on every refresh, so list state and scroll position are
	 * reset each time. Only SSIDs starting with "Camera-" are listed. Null results leave an empty
	 * screen with no list wiring.
	 */
	private void camera_selection(List<ScanResult> results) {
		setContentView(R.layout.bb_is_camera_selection_form);
		final TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(R.string.select_a_camera);

		if (results != null) {
			ListView wifi_list = (ListView) findViewById(R.id.cam_list);
			LinearLayout searchCamRoot = (LinearLayout) findViewById(R.id.cameraSearchRoot);
			ArrayAdapter<NameAndSecurity> accessPointsArrayAdapter = new ArrayAdapter<NameAndSecurity>(
					this, R.layout.bb_access_point_list_item);
			for (ScanResult result : results) {				
				if (result.SSID != null
						&& result.SSID.startsWith("Camera-")) {
					NameAndSecurity _ns = new NameAndSecurity(result.SSID,
							result.capabilities, result.BSSID);
					_ns.setShowSecurity(false);
					_ns.setHideMac(true);
					accessPointsArrayAdapter.add(_ns);
					// The search indicator is hidden as soon as one camera is listed.
					// startAutoRefresh is what shows it again.
					if(searchCamRoot != null)
						searchCamRoot.setVisibility(View.INVISIBLE); 
				}
			}
			
			//Check if we failed to find camera
			checkFailedToFindCamera(accessPointsArrayAdapter);

			wifi_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			wifi_list.setAdapter(accessPointsArrayAdapter);
			wifi_list.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// A tap commits to this camera: the refresher stops so later scans cannot
					// rebuild the screen, and the Wi-Fi notification is turned off. The wake lock
					// taken next stays until the success, failure or exit paths, or onDestroy,
					// release it.
					stopAutoRefresh();
					// turn off to stop Wi-Fi notification
					Intent intent = new Intent();
					intent.setAction(ACTION_TURN_WIFI_NOTIF_ON_OFF);
					intent.putExtra(WIFI_NOTIF_BOOL_VALUE, TURN_OFF);
					sendBroadcast(intent);

					// Wake Lock
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					Log.d(TAG, "Turn screen on for a bit");
					@SuppressWarnings("deprecation")
					int flag = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE;
					// Not reference counted, so a single release frees it however many times it
					// was acquired. Each tap replaces wl with a new lock.
					wl = pm.newWakeLock(flag, "TURN ON Because of error");
					wl.setReferenceCounted(false);
					wl.acquire();
					Log.d(TAG, "Acquire WakeLock for adding camera.");

					NameAndSecurity ns = (NameAndSecurity) parent
							.getItemAtPosition(position);
					// Get the selected configuration
					String ssid = ns.name;
					String checkSSID = '"' + ssid + '"';
					String checkBSSID = ns.BSSID;
					WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);

					List<WifiConfiguration> wcs = w.getConfiguredNetworks();
					WifiConfiguration selectedConfiguration = null;

					boolean foundExisting = false;

					// A configuration is reused only when SSID, BSSID and key management all
					// match. Others with the same SSID are removed, so cameras sharing an SSID are
					// told apart by BSSID.
					for (WifiConfiguration wc : wcs) {
						if (wc != null && wc.SSID != null
								&& wc.SSID.equals(checkSSID)){
							if(wc.BSSID!=null && wc.BSSID.equalsIgnoreCase(checkBSSID)&&
									wc.allowedKeyManagement.equals(ns.getKeyManagement())) {							
								foundExisting = true;
							} else {
								w.removeNetwork(wc.networkId); // remove an old one with different security
							}
						}
					}

					// After adding the entry, the configured list is read again to confirm it. A
					// failure shows a dialog but the code below still runs and makes its own
					// search.
					if (!foundExisting) {
						WifiConfiguration newWC = new WifiConfiguration();
						newWC.hiddenSSID = false;
						newWC.SSID = checkSSID;
						newWC.BSSID = checkBSSID;
						newWC.status = WifiConfiguration.Status.ENABLED; 
			            newWC.hiddenSSID = false;
			            newWC.allowedAuthAlgorithms = ns.getAuthAlgorithm();
			            newWC.allowedGroupCiphers = ns.getGroupCiphers();
			            newWC.allowedKeyManagement = ns.getKeyManagement();
			            newWC.allowedPairwiseCiphers = ns.getPairWiseCiphers();
			            newWC.allowedProtocols = ns.getProtocols();
			            
						w.addNetwork(newWC);
						
						Log.d(TAG," save: "+w.saveConfiguration());
						// try to pin point the added network again
						wcs = w.getConfiguredNetworks();
						foundExisting = false;
						for (WifiConfiguration wc : wcs) {
							if (wc != null && wc.SSID != null && wc.SSID.equals(checkSSID)) {
								foundExisting = true;
							}
						}
						if (foundExisting) {
							Log.d(TAG, "added network successfully.");
						} else {
							showDialog(CONNECT_TO_CAMERA_NETWORK_FAILED_DIALOG);
						}
					}

					InetAddress default_inet_address = null;
					String default_cam_name = ns.name;

					try 
					{
						default_inet_address = InetAddress.getByName("192.168.2.1");
					} catch (UnknownHostException e) {
						Log.d(TAG, "exception: " + getClass().getName());
						e.printStackTrace();
					}

					// The BSSID becomes the profile's MAC. That MAC is later used for the password
					// store, the server registration and the device list. If the address lookup
					// fails, the profile gets a null address.
					cam_profile = new CamProfile(default_inet_address, checkBSSID);
					cam_profile.setName(default_cam_name);

					w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					w.getConfiguredNetworks();

					connect_task = new ConnectToNetwork(
							SingleCamConfigureActivity.this,
							new Handler(SingleCamConfigureActivity.this));
					connect_task.setIgnoreBSSID(true);

					wcs = w.getConfiguredNetworks();
					selectedConfiguration = null;
					boolean found = false;

					// The final search picks the entry handed to ConnectToNetwork. It reports
					// CONNECTED or CONNECT_FAILED through handleMessage. If no entry is found, the
					// user is sent to the Wi-Fi settings dialog instead.
					for (WifiConfiguration wc : wcs) {
						if (wc.SSID != null && wc.SSID.equals(checkSSID)) {
							selectedConfiguration = wc;
							found = true;
							break;
						}
					}

					if (found) {
						connect_task.execute(selectedConfiguration);

					} else {
						showDialog(ADD_TO_CAMERA_NETWORK_FAILED_DIALOG);
					}

				}
			});

		}
	}

	/**
	 * Start auto-refresh camera list
	 */
	private void startAutoRefresh() {
		// Starts a refresher only when none is running, and shows the search indicator that
		// camera_selection hides once a camera appears.
		if(refresh_cam_list == null || !refresh_cam_list.isAlive())
		{
			Log.d(TAG,"startAutoRefresh() now");	
			
			LinearLayout searchCamRoot = (LinearLayout) findViewById(R.id.cameraSearchRoot);
			if(searchCamRoot != null)
				searchCamRoot.setVisibility(View.VISIBLE);	
			
			_camListRefresher = new CamListRefresher();
			refresh_cam_list = new Thread(_camListRefresher, "Refresh Cam List");
			refresh_cam_list.start();
		}
	}
		
	/**
	 * Stop auto-refresh camera list
	 */
	private void stopAutoRefresh(){
		// stop() sets the loop flag and cancels the running scan. The interrupt wakes the thread
		// from its sleep so the loop ends without waiting for the 3 s delay to pass.
		if(refresh_cam_list != null && refresh_cam_list.isAlive())
		{
			Log.d(TAG,"stopAutoRefresh() now");
			LinearLayout searchCamRoot = (LinearLayout) findViewById(R.id.cameraSearchRoot);
			if(searchCamRoot != null)
				searchCamRoot.setVisibility(View.INVISIBLE);
			_camListRefresher.stop();
			refresh_cam_list.interrupt();
		}
	}

	/**
	 * Verifies the camera with its default credentials: camera IP
	 * 192.168.2.1, HTTP port 80, HTTP username "camera", HTTP password
	 * "000000".
	 */
	private void camera_setup_first_try() {
		// Runs when ConnectToNetwork reports CONNECTED. It does nothing unless the phone reports a
		// BSSID. The password "000000" is the value camera_verify_pwd treats as no password set,
		// which makes it look up a remembered one. The work runs on a thread because
		// camera_verify_pwd sleeps between retries.
		WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (w.getConnectionInfo() != null
				&& w.getConnectionInfo().getBSSID() != null) {
			String checkBSSID = w.getConnectionInfo().getBSSID();
			final String camPassString = "000000";

			cam_profile.setBasicAuth_usr("camera");
			cam_profile.setBasicAuth_pass(camPassString);

			final Runnable worker = new Runnable() {

				@Override
				public void run() {

					
					if(Build.VERSION.SDK_INT >= 21)
					{
						forceWifiInterfaceEnabled(true);
						
						// Up to 10 waits of 1.5 s, about 15 s in all, for onAvailable to bind the
						// process to Wi-Fi. After that the check goes ahead whether or not the
						// network became available.
						int retry = 10;
						while(retry-- > 0 && !isActivityDestroyed && !isWifiInterfaceAvailable)
						{
							Log.i(TAG, "Wifi interface is still not available, waiting...");
							try{Thread.sleep(1500);}catch(Exception e){}
						}
					}
					
					camera_verify_pwd();

					// The dialog is dismissed on the UI thread only after camera_verify_pwd has
					// returned, so it stays up for every retry.
					runOnUiThread(new Runnable() {
						public void run() {
							SingleCamConfigureActivity.this
									.dismissDialog(VERIFY_CAM_PASS_DIALOG);
						}
					});
				}
			};
			showDialog(VERIFY_CAM_PASS_DIALOG);
			new Thread(worker, "Verify PWD").start();
		}else{
			Log.d(
					TAG,
					"w.getConnectionInfo() == null || w.getConnectionInfo().getBSSID() == null  in camera_password");
		}
	}
	
	/**
	 * 
	 * @param isEnabled is true if mark Wifi interface as force enabled
	 * notice that, require minApi 21 - Android Lollipop
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void forceWifiInterfaceEnabled(boolean isEnabled)
	{
		// true requests a Wi-Fi network with the shared callback, whose onAvailable binds the
		// process to it. false undoes that only when a request is active: it unregisters the
		// callback, clears the process binding and resets both flags. The flow enables it before
		// the camera checks and disables it on CONFIGURED, FAILED and onDestroy.
		if( Build.VERSION.SDK_INT >= 21){
			
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	
			if(isEnabled){			
				Log.i(TAG, "Using Android Lollipop or higher, force enable Wifi interface");
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest request = builder.build();
				cm.requestNetwork(request, (ConnectivityManager.NetworkCallback)mNetworkCallback);
				isWifiNetworkRequested = true;
			}
			else if(isWifiNetworkRequested)
			{
				Log.i(TAG, "Using Android Lollipop or higher, force disable Wifi interface");
				cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback)mNetworkCallback);
				ConnectivityManager.setProcessDefaultNetwork(null);
				isWifiInterfaceAvailable = false;
				isWifiNetworkRequested = false;
			}
		}
	}

	/**
	 * Shown when neither the default nor a remembered password gets through. The name field is
	 * filled from the profile and the password from the store, keyed by the current BSSID. Next
	 * accepts exactly 6 characters other than "000000": "123456" passes, while "12345" or "000000"
	 * shows an error. Cancel returns to the first page.
	 */
	private void camera_setup_name_and_password() {

		WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (w.getConnectionInfo() != null
				&& w.getConnectionInfo().getBSSID() != null) {
			String checkBSSID = w.getConnectionInfo().getBSSID();

			setContentView(R.layout.bb_setup_camera_setup);

			final EditText cam_name = (EditText) findViewById(R.id.cam_name);
			cam_name.setText(cam_profile.getName());

			final EditText cam_pass = (EditText) findViewById(R.id.cam_pass);
			String camPassString;
			
			try {
				// A storage failure ends this screen setup right away with
				// DIALOG_STORAGE_UNAVAILABLE, leaving the layout shown with no buttons wired.
				camPassString = CameraPassword.getPasswordforCam(this.getExternalFilesDir(null), checkBSSID);
			} catch (StorageException e1) {
				Log.d(TAG, e1.getLocalizedMessage());
				showDialog(DIALOG_STORAGE_UNAVAILABLE);
				return;
			}

			if (camPassString != null) {
				cam_pass.setText(camPassString);
				cam_pass.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
			}
			cam_pass.setOnEditorActionListener(new OnEditorActionListener() {

				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						v.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
					}
					return false;
				}
			});

			Button next = (Button) findViewById(R.id.buttonNext);
			next.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					cam_profile.setName(cam_name.getText().toString());

					String cam_auth_pass_str = cam_pass.getText().toString();

					if (cam_auth_pass_str != null
							&& cam_auth_pass_str.length() == 6
							&& (!cam_auth_pass_str.equalsIgnoreCase("000000"))) {
						cam_profile.setBasicAuth_usr("camera");
						cam_profile.setBasicAuth_pass(cam_auth_pass_str);

						final Runnable worker = new Runnable() {

							@Override
							public void run() {
								camera_verify_pwd();
								runOnUiThread(new Runnable() {
									public void run() {
										SingleCamConfigureActivity.this
												.dismissDialog(VERIFY_CAM_PASS_DIALOG);
									}
								});
							}
						};
						showDialog(VERIFY_CAM_PASS_DIALOG);
						new Thread(worker, "Verify PWD").start();
					} else {
						dismissDialog(VERIFY_CAM_PASS_DIALOG);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SingleCamConfigureActivity.this);
						builder.setMessage(
								getResources()
										.getString(
												R.string.SingleCamConfigureActivity_pwd_cam_2))
								.setCancelable(true)
								.setPositiveButton(
										getResources().getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			});
			Button cancel = (Button) findViewById(R.id.buttonCancel);
			cancel.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					setup_camera_scan();
				}

			});
		} else {
			Log.d(
					TAG,
					"w.getConnectionInfo() == null || w.getConnectionInfo().getBSSID() == null  in camera_password");

		}
	}

	@SuppressWarnings("unused")
	private void camera_change_pwd(final CamProfile cp) {

		final Dialog dialog = new Dialog(this, R.style.myDialogTheme);
		dialog.setContentView(R.layout.bb_camera_change_pwd_form);
		dialog.setCancelable(true);

		final EditText pwd_text = (EditText) dialog.findViewById(R.id.text_key);
		pwd_text.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					v.setTransformationMethod(PasswordTransformationMethod
							.getInstance());
				}
				return false;
			}
		});

		Button connect = (Button) dialog.findViewById(R.id.pwd_change_btn);
		connect.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				final Thread worker_ = new Thread() {
					public void run() {
						String pwd = pwd_text.getText().toString();
						
						if (pwd != null && pwd.length() >= 3
								&& pwd.length() <= 12
								& (!pwd.equalsIgnoreCase("000000"))) {
							String http_addr = String
									.format("%1$s%2$s%3$s%4$s",
											"http://192.168.2.1:80",
											"/?action=command&command=",
											"save_http_usr_passwd&setup=",
											cp.getBasicAuth_usr() + ':' + pwd);
							
							// Send user name and pass to camera
							HTTPRequestSendRecv
									.sendRequest_block_for_response(http_addr,
											cp.getBasicAuth_usr(),
											cp.getBasicAuth_pass());
							cp.setBasicAuth_pass(pwd);
							camera_verify_pwd();
							dismissDialog(VERIFY_CAM_PASS_DIALOG);
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									dismissDialog(VERIFY_CAM_PASS_DIALOG);
									AlertDialog.Builder builder = new AlertDialog.Builder(
											SingleCamConfigureActivity.this);
									builder.setMessage(
											getResources()
													.getString(
															R.string.SingleCamConfigureActivity_pwd_cam_2))
											.setCancelable(true)
											.setPositiveButton(
													getResources()
															.getString(
																	R.string.OK),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.dismiss();
															camera_change_pwd(cp);
														}
													});
									AlertDialog alert = builder.create();
									alert.show();
								}
							});

						}
					}
				};
				showDialog(VERIFY_CAM_PASS_DIALOG);
				worker_.start();

				dialog.cancel();
			}
		});

		dialog.show();
	}

	/**
	 * Runs on a worker thread and calls the camera over HTTP with cam_profile's credentials. It
	 * reads the model (10 tries), then firmware (5), then codec (5), 2 s apart. A loop ends at the
	 * first call that does not throw. A usable codec leads to the router scan, and a missing codec
	 * leads to the password fallbacks.
	 */
	private void camera_verify_pwd() {
		String model = null;
		final String addr = PublicDefine.CAM_AP_HOST;
		String port = PublicDefine.CAM_AP_PORT;

		int attempt = 10;

		// attempt-- > 0 runs the body with attempt at 9 down to 0, so this loop makes at most 10
		// calls, about 20 s, and exits early once onDestroy sets isActivityDestroyed.
		while (attempt-- > 0 && !isActivityDestroyed) { // try attempt times
			try {
				model = HTTPRequestSendRecv.getModel(addr, port,
						cam_profile.getBasicAuth_usr(), cam_profile.getBasicAuth_pass());
				break;
			} catch (ConnectException e) {
				e.printStackTrace();
			} catch (SocketException e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}

		// If every try fails, the model and firmware stay null and are stored that way.
		// someExtraChecks treats a null firmware as not needing the extra checks.
		cam_profile.setModel(model); // may return null

		attempt = 5;
		String fw_version = null;
		while (attempt-- > 0 && !isActivityDestroyed) {
			try {
				fw_version = HTTPRequestSendRecv.getFirmwareVersion(addr, port,
						cam_profile.getBasicAuth_usr(), cam_profile.getBasicAuth_pass());
				break;
			} catch (SocketException e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}

		cam_profile.setFirmwareVersion(fw_version); // may return null

		attempt = 5;
		String codec_str = null;
		while (attempt-- > 0 && !isActivityDestroyed) {

			try {
				codec_str = HTTPRequestSendRecv.getCodecsSupport(addr, port,
						cam_profile.getBasicAuth_usr(), cam_profile.getBasicAuth_pass());
				break;
			} catch (SocketException e) {
				// Inside the body attempt has already been decremented, so it reaches 0 on the
				// fifth failure. Only then does the method stop and ask for a rescan. Earlier
				// failures sleep and try again.
				e.printStackTrace();
				// last attempt failed
				if (attempt == 0) {
					Log.d(TAG, "Connection error while authenticating");
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								showDialog(DIALOG_FAILED_TO_CONNECT_TO_CAM_NW_RESCAN);
							} catch (Exception e) {
							}
						}
					});
					return;
				}
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}

		// A codec answer means the camera accepted these credentials. The mapping is: -1, 0 and 1
		// become MJPEG; 2 and 3 become H264; any other number falls back to MJPEG. For example,
		// "3" gives H264. AddCameraTask later sends this codec to the server.
		if (codec_str != null) {
			int codec_int_value = Integer.parseInt(codec_str);
			switch (codec_int_value) {
			case -1:
			case 0:
			case 1:
				cam_profile.setCodec("MJPEG");
				break;
			case 2:
			case 3:
				cam_profile.setCodec("H264");
				break;
			default:
				cam_profile.setCodec("MJPEG"); // Default
			}
			// save password
			try {
				CameraPassword.overWriteCamPassword(this.getExternalFilesDir(null), cam_profile.get_MAC(),
						cam_profile.getBasicAuth_usr(), cam_profile.getBasicAuth_pass());
			} catch (StorageException e) {
				Log.d(TAG, e.getLocalizedMessage());
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showDialog(DIALOG_STORAGE_UNAVAILABLE);
					}
				});
				return;
			}
			runOnUiThread(new Runnable() {

				public void run() {
					// Scan for router
					WifiScan ws = new WifiScan(
							SingleCamConfigureActivity.this,
							SingleCamConfigureActivity.this);
					wifi_scan_purpose = SCAN_FOR_ALL;
					ws.execute("Scan now");
				}
			});

		} else { // codec_string == null
			// No codec came back. When the default "000000" was tried, a remembered password is
			// fetched. If none is stored, or it is also the default, the user is asked. Otherwise
			// the method calls itself with that password, and since it is not the default, a
			// second failure takes the erase branch, so the recursion ends.
			if (cam_profile.getBasicAuth_pass().equalsIgnoreCase("000000")) {
				// 000000 means user has not specified the camera password,
				// there may be a password in the remembered db
				String camPassString;
				
				try {
					camPassString = CameraPassword
							.getPasswordforCam(this.getExternalFilesDir(null), cam_profile.get_MAC());
				} catch (StorageException e1) {
					Log.d(TAG, e1.getLocalizedMessage());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showDialog(DIALOG_STORAGE_UNAVAILABLE);
						}
					});
					return;
				}

				if (camPassString == null || camPassString.equalsIgnoreCase("000000")) {
					runOnUiThread(new Runnable() {
						public void run() {
							camera_setup_name_and_password();
						}
					});
				} else {
					cam_profile.setBasicAuth_pass(camPassString);
					camera_verify_pwd();
				}
			} else { // cam_pass != 000000 and can't access the camera
				// wrong/expired password
				// erase the saved password
				try {					
					CameraPassword.erasePasswordforCam(this.getExternalFilesDir(null), cam_profile.get_MAC());
				} catch (StorageException e) {
					Log.d(TAG, e.getLocalizedMessage());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showDialog(DIALOG_STORAGE_UNAVAILABLE);
						}
					});
					return;
				}

				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								SingleCamConfigureActivity.this);
						builder.setMessage(
								getResources()
										.getString(
												R.string.SingleCamConfigureActivity_pwd_cam_3))
								.setCancelable(true)
								.setPositiveButton(
										getResources().getString(R.string.OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												camera_setup_name_and_password();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
			}
		}
	}

	/**
	 * Shown after AutoConfigureCameras reports CONFIGURED. First-time hints appear while
	 * bool_appLaunched2ndtime is false. configuration is cleared because the camera now has its
	 * settings. The name field is filled from cam_profile for an optional rename.
	 */
	private void camera_config_completed() {
		setContentView(R.layout.bb_is_add_cam_end_screen);
		final TextView title = (TextView) findViewById(R.id.textTitle);
		title.setText(R.string.baby_monitor_setup);

		// check if it is the first time running setup
		final SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		boolean isNotFirstTime = settings.getBoolean(
				"bool_appLaunched2ndtime", false);
		if (!isNotFirstTime) {
			TextView t1 = (TextView) findViewById(R.id.t1);
			if (t1 != null) {
				t1.setVisibility(View.VISIBLE);
			}

			RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.linearLayout3);
			if (layout3 != null) {
				layout3.setVisibility(View.VISIBLE);
			}
		}

		configuration = null;
		
		TextView currentName = (TextView) findViewById(R.id.renameCam);
		if(currentName != null && cam_profile != null)
			currentName.setText(cam_profile.getName());
			
		
		Button finish_btn = (Button) findViewById(R.id.connect_btn);
		finish_btn.getBackground().setColorFilter(
	            0xFF8ECA00, PorterDuff.Mode.MULTIPLY);
		finish_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText newName = (EditText) findViewById(R.id.renameCam);
				final String newCameraName = newName.getText().toString().trim();
				// The trimmed name must be 3 to 15 characters: "  ab " trims to "ab" and is
				// rejected, while "Nursery" passes. It must then pass validate. Either rejection
				// clears the field and stays on this screen.
				if(newCameraName.length() < 3 || newCameraName.length() > 15)
				{
					showDialog(DIALOG_CAMERA_NAME_LENGTH_IS_OUT_OF_BOUNDARY);
					newName.setText("");
					return;
				}
				if (!LoginOrRegistrationActivity.validate(CAMERA_NAME, newCameraName)) {
					showDialog(DIALOG_CAMERA_NAME_IS_INVALID);
					newName.setText("");
					return;	
				}
				
				setContentView(R.layout.bb_is_setup_finish_screen);
				final TextView titleFinish = (TextView) findViewById(R.id.textTitle);
				titleFinish.setText(R.string.your_baby_monitor_is_now_setup_);
				
				Button btnStart = (Button) findViewById(R.id.btnStart);
				btnStart.getBackground().setColorFilter(
			            0xFF8ECA00, PorterDuff.Mode.MULTIPLY);
				
				btnStart.setOnClickListener(new View.OnClickListener() {
					
					// Start releases the wake lock and saves the portal credentials and the
					// auto-show flag. It sends a rename only when the name changed, and that
					// result arrives in update_cam_success or update_cam_failed. newName still
					// points to the EditText from the replaced layout, which keeps the typed text.
					public void onClick(View v) {
					// Release wl
					if (wl != null) {
						if (wl.isHeld()) {
							wl.release();
							wl = null;
							Log.d(TAG, "Add cam success - release WakeLock");
						}
					}
					final SharedPreferences settings = SingleCamConfigureActivity.this
							.getSharedPreferences("MBP_SETTINGS", 0);

					final SharedPreferences.Editor editor = settings.edit();
					editor.putString("string_PortalUsr", user_name);
					editor.putString("string_PortalPass", user_pass);
					editor.putBoolean("bool_autoShowCamList", true);
					editor.commit();

					// send request to rename
					// then go back to home screen
					final String _newName = newName.getText().toString().trim();
					if(cam_profile!= null && !_newName.equals(cam_profile.getName()))
					{
						ChangeNameTask rename = new ChangeNameTask( SingleCamConfigureActivity.this, 
																	SingleCamConfigureActivity.this);
						rename.execute(user_name, user_pass, _newName, cam_profile.get_MAC());
						showDialog(DIALOG_RENAMING_CAMERA);
					}else{
						update_cam_success();
					}			
				}
			});
		}
		});
	}
	
	@Override
	public void update_cam_success() {
		Log.d(TAG, "Change Name success");
		Intent entry = new Intent(this, UserLoginActivity.class);
		entry.putExtra("isLoggedIn", true);
		entry.putExtra("userName", user_name);
		entry.putExtra("userPwd", user_pass);
		entry.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(entry);

		final SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("bool_appLaunched2ndtime", true);
		editor.commit();

		g_should_relogin = false;
		finish();
	}

	@Override
	public void update_cam_failed() {
		Log.d(TAG, "Change Name failed");
		// Deal with this silently, user can always rename camera name in
		// control panel
		Intent entry = new Intent(this, UserLoginActivity.class);
		entry.putExtra("isLoggedIn", true);
		entry.putExtra("userName", user_name);
		entry.putExtra("userPwd", user_pass);
		entry.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		g_should_relogin = false;
		startActivity(entry);
		finish();
	}

	/**
	 * errCode comes from the AutoConfigureCameras FAILED message. Every code except
	 * ADD_CAM_FAILED_WITH_DESC starts RemCameraTask, because registration on the server already
	 * succeeded by this point. Codes with their own messages get the code added in hex: 8741 is
	 * shown as "(2225).".
	 */
	private void camera_config_failed(int errCode) {
		Log.d(TAG, String.format("Add camera error code: %x", errCode));
		if (errCode != ADD_CAM_FAILED_WITH_DESC) {
			// configure cam failed, then remove camera from bms server
			RemCameraTask remove = new RemCameraTask();
			remove.execute(user_name, cam_profile.get_MAC(), user_pass);
		}
		
		String strMessage;
		switch(errCode)
		{				
			case	ADD_CAM_FAILED_WITH_DESC:
				strMessage = "This camera is not registered. Setup camera failed";
				break;
			case	8741:
				strMessage = getString(R.string.start_scan_failed);
				strMessage = String.format("%s (%x).", strMessage, errCode);
				break;
			case	8742:
				strMessage = getString(R.string.connect_to_camera_failed);
				strMessage = String.format("%s (%x).", strMessage, errCode);
				break;
			case	8743:
				strMessage = getString(R.string.send_data_to_camera_failed);
				strMessage = String.format("%s (%x).", strMessage, errCode);
				break;
			case	8744:
				strMessage = getString(R.string.connect_to_homw_wifi_failed);
				strMessage = String.format("%s (%x).", strMessage, errCode);
				break;
			case	8745:
				strMessage = getString(R.string.scan_camera_failed);
				strMessage = String.format("%s (%x).", strMessage, errCode);
				break;
			case	8752:
				strMessage = getString(R.string.camera_cannot_locate_router_please_move_camera_close_to_the_router_switch_off_and_on_the_camera_and_try_to_add_again_);
				strMessage = String.format("%s (%x).", strMessage, errCode);
				break;
			default:
				strMessage = getString(R.string.SingleCamConfigureActivity_conf_cam_failed_1);
				break;
		}

		// The message dialog's OK starts a new camera scan, so the user can pick the camera again.
		// The wake lock is released right after, whatever the user chooses.
		showDialogMessage(strMessage);

		// Release wl
		if (wl != null) {
			if (wl.isHeld()) {
				wl.release();
				wl = null;
				Log.d(TAG, "Camera config failed - release WakeLock");
			}
		}
	}

	/**
	 * Removes the saved router keys, so router_selection finds incomplete info and shows the
	 * router list. Pending edits are written with commit.
	 */
	private void clear_default_wifi_info() {
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("string_SavedWFSec");
		editor.remove("string_SavedSsidPass");
		editor.remove("string_SavedWFSecAuth");
		editor.remove("string_SavedWFSecKeyIdx");
		editor.remove("string_SavedSsid");
		editor.commit();
	}

	/**
	 * Called on KEY_VERIFIED. It first clears, then writes the router SSID without quotes, the
	 * security, the hidden flag and the key. WEP also stores the 1-based key index and auth
	 * method. Open routers store no password, which router_selection accepts. It is synchronized
	 * on the activity, the same lock setSelectedSSID uses.
	 */
	private synchronized void store_default_wifi_info() {
		clear_default_wifi_info();

		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();

		if (configuration != null) {
			String ssid_no_quote = configuration.ssid();
			// Any quote in the SSID makes it keep the text between index 1 and the last quote:
			// "Home" with quotes becomes Home.
			if (ssid_no_quote.contains("\"")) {
				ssid_no_quote = ssid_no_quote.substring(1,
						ssid_no_quote.lastIndexOf('"'));
			}
			String current_security_type = configuration.security_type();

			editor.putString("string_SavedWFSec", current_security_type);
			editor.putString("string_SavedSsid", ssid_no_quote);
			editor.putBoolean("string_SavedHiddenSsid", (configuration.wc()!=null)?configuration.wc().hiddenSSID:false);

			if (current_security_type.startsWith("WPA")) {
				String pwd_no_quote = configuration.pass_string();
				editor.putString("string_SavedSsidPass", pwd_no_quote);
			} else if (current_security_type.startsWith("WEP")) {
				String pwd_no_quote = configuration.pass_string();
				editor.putString("string_SavedWFSecKeyIdx", configuration.key_index());
				editor.putString("string_SavedSsidPass", pwd_no_quote);
				editor.putString("string_SavedWFSecAuth", configuration.auth_method());
			}
		}
		editor.commit();

	}

	
	/**
	 * Handles results from ConnectToNetwork, AutoConfigureCameras and VerifyNetworkKeyTask. The
	 * Handlers are built with this callback when each task is created. It always returns false.
	 */
	public boolean handleMessage(Message message) {
		switch(message.what){
			case ConnectToNetwork.CONNECTED:
				camera_setup_first_try();
				break;
			// Shows the failure, then starts a camera scan right away. The scan's results replace
			// the camera list when they arrive.
			case ConnectToNetwork.CONNECT_FAILED:
			{	
				Log.d(TAG, "Connect to camera NW failed");
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							showDialog(CONNECT_TO_CAMERA_NETWORK_FAILED_DIALOG);
						} catch (Exception e) {
						}
					}
				});

				WifiScan ws = new WifiScan(this, this);
				wifi_scan_purpose = SCAN_FOR_CAMERA;
				ws.setDialog_message(getResources().getString(
						R.string.ManualDirectConnectActivity_search_cam));
				ws.execute("Scan now");
				break;
			}
			// The forced Wi-Fi binding is dropped before the next step in both outcomes, so the
			// rename request and later screens no longer use the camera network binding.
			case AutoConfigureCameras.CONFIGURED:
			{
				forceWifiInterfaceEnabled(false);
				camera_config_completed();
				break;
			}
			case AutoConfigureCameras.FAILED: // error code in arg1
			{
				forceWifiInterfaceEnabled(false);
				camera_config_failed(message.arg1);			
				break;
			}
			// Router info is saved before registration, so Retry, or the next run, can skip key
			// entry. AddCameraTask receives the codec that camera_verify_pwd stored in
			// cam_profile.
			case VerifyNetworkKeyTask.KEY_VERIFIED:
			{
				dismissDialog(VERIFY_KEY_DIALOG);
				Log.d(TAG, "KEY_VERIFY_PASSED - ");
				store_default_wifi_info();
				AddCameraTask try_addCam = new AddCameraTask(cam_profile);
				try_addCam.execute(user_name, user_pass,
						cam_profile.get_MAC(), cam_profile.getName(),
						cam_profile.getCodec());
				showDialog(CONTACTING_BMS_SERVER_DIALOG);
				break;
			}
			// dismissDialog throws if the dialog was never shown, so it is wrapped. The retry
			// dialog then lets the user keep or clear the saved key.
			case VerifyNetworkKeyTask.KEY_REFUSED:
			{
				Log.d(TAG, "KEY_VERIFY_FAILED -popup sth here ..");
				try {
					dismissDialog(VERIFY_KEY_DIALOG);
				} catch (Exception e) {}

				runOnUiThread(new Runnable() {
					public void run() {
						try {
							showDialog(ROUTER_CONNECTION_FAILED_RETRY);
						} catch (Exception e) {
						}
					}
				});
				break;
			}
		default:
			break;
		}
		return false;
	}

	/**
	 * Deletes the camera from the account after a failed configuration. The parameters are e-mail,
	 * MAC and password, in that order. The MAC has its colons stripped and is uppercased. 202
	 * gives 2, 200 gives 1, a timeout gives ADD_CAM_FAILED_SERVER_DOWN, and anything else gives
	 * -1. onPostExecute ignores the result.
	 */
	class RemCameraTask extends AsyncTask<String, String, Integer> {
		private String usrName;
		private String macAddress;
		private String usrPass;

		@Override
		protected Integer doInBackground(String... params) {
			usrName = params[0];
			macAddress = PublicDefine.strip_colon_from_mac(params[1]).toUpperCase();
			usrPass = params[2];

			String http_cmd = "https://bms.vendor.example"
					+ "/BMS/phoneservice?action=command&command=delete_cam&"
					+ "email=" + URLEncoder.encode(usrName) + "&macaddress=" + macAddress;

			int ret = -1;

			String usr_pass = String.format("%s:%s", usrName, usrPass);
			URL url;
			try {
				url = new URL(http_cmd);

				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();

				if (ssl_context != null) {
					conn.setSSLSocketFactory(ssl_context.getSocketFactory());
				}

				conn.addRequestProperty("Authorization",
						"Basic " + Base64.encodeToString(
								(usr_pass).getBytes("UTF-8"), Base64.NO_WRAP));
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(10000);

				// The body is opened and closed without reading so the request is sent before the
				// status is taken. An error status makes getInputStream throw, which lands in the
				// IOException branch with ret left at -1.
				DataInputStream inputStream = new DataInputStream(
						new BufferedInputStream(conn.getInputStream(), 4 * 1024));
				inputStream.close();

				int respondeCode = conn.getResponseCode();
				if (respondeCode == 202) {
					ret = 2; // delete cam soon
				} else if (respondeCode == 200) {
					ret = 1; // delete cam succeed
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				ret = ADD_CAM_FAILED_SERVER_DOWN;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return new Integer(ret);
		}

		@Override
		protected void onPostExecute(Integer result) {
		}
	}
	
	/**
	 * Scans for cameras in a loop: sleep 3 s, start a silent WifiScan marked SCAN_FOR_CAMERA, then
	 * block on get() until it finishes. Scans therefore never overlap. Results reach
	 * camera_selection through updateWifiScanResult.
	 */
	private class CamListRefresher implements Runnable{
		private WifiScan ws = null;
		private boolean isRunning = true;

		CamListRefresher( ){
			this.ws = null;
		}	

		public void run() {
			while ( isRunning ) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					// An interrupt while isRunning is still true moves straight on to the next
					// scan instead of ending the loop.
					if (!isRunning)
						return;
				}
				ws = new WifiScan(SingleCamConfigureActivity.this, SingleCamConfigureActivity.this);
				wifi_scan_purpose = SCAN_FOR_CAMERA;		
				ws.setSilence(true);
				ws.execute("Scan now");	
				try{
				ws.get();
				}catch(Exception e){e.printStackTrace();}
			}
		}

		/**
		 * Clears the loop flag and cancels the scan in progress, which releases the blocking
		 * get(). stopAutoRefresh then interrupts the sleep.
		 */
		public void stop(){
			isRunning = false;
			if(ws != null)
				ws.cancel(true);
		}
	}
	

	/**
	 * Registers the camera with the account server. The parameters are e-mail, password, MAC, name
	 * and codec, in that order. someExtraChecks runs first. If it returns 0, add_cam is sent and a
	 * 64-character master key must come back. onPostExecute then calls add_cam_success or
	 * add_cam_failed.
	 */
	class AddCameraTask extends AsyncTask<String, String, Integer> {
		private String usrName;
		private String macAddress;
		private String usrPass;
		private String camName;
		private String camCodec;
		private CamProfile cp;

		private String _error_desc;
		private String _master_key;

		public AddCameraTask(CamProfile cp) {
			this.cp = cp;
		}


		/**
		 * Runs only for firmware versions starting with "08". The lookup reply must match both
		 * code and name; only then is the server asked whether the MAC is registered, and a
		 * non-200 answer fails with ADD_CAM_FAILED_WITH_DESC. A failed lookup counts as no match
		 * and returns 0. It relies on doInBackground having set usrName, usrPass and macAddress
		 * first.
		 */
		private int someExtraChecks() {
			int ret = 0;
			String version_str = cp.getFirmwareVersion();

			// Only check firmware Version 08* !!
			if (version_str != null && version_str.startsWith("08")) {
				String code = String.valueOf(_CCODE);
				String name = String.valueOf(_CNAME);
				Log.d(TAG,"Check code "+code+" name: "+name);

				URL url;
				//check 1st
				String http_cmd = _CODE_HTTP_CHECK;
				
			  	boolean isCountryMatched = false;
				int countryCode_idx = 3;
				int countryName_idx = 4;
				int respondeCode;
				try {
					url = new URL(http_cmd);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(20000);

					respondeCode = conn.getResponseCode();
					
					if( respondeCode == 200 ){
						DataInputStream inputStream = new DataInputStream(
								new BufferedInputStream(conn.getInputStream(), 4 * 1024));
						String response = inputStream.readLine();
						
						String[] tokens = response.split(";");
						Log.d(TAG,"Check cam response: "+response);
						// Only a reply of exactly 11 fields is compared. Any other shape leaves
						// isCountryMatched false, so the MAC check is skipped and the method
						// returns 0.
						if(tokens.length == 11)
						{
							Log.d(TAG,"tokens[countryCode_idx]"+tokens[countryCode_idx] +
									" tokens[countryName_idx]"+ tokens[countryName_idx]);
							if( tokens[countryCode_idx].equalsIgnoreCase(code) && 
								tokens[countryName_idx].equalsIgnoreCase(name)  )
							{
								isCountryMatched = true;
							}
						}					
					}
					conn.disconnect();	
				} catch (IOException e) {
					ret = 0;
					isCountryMatched = false;
					e.printStackTrace();
				}
				Log.d(TAG,"isCountryMatched "+isCountryMatched);
				
				boolean shouldFailed = false;
				
				if (isCountryMatched) {
					// 2nd check
					http_cmd = "https://bms.vendor.example"
							+ "/BMS/phoneservice?"
							+ "action=command&command=maccheck&mac="
							+ macAddress;
					Log.d(TAG,"mac registerd cmd: "+http_cmd);
					String usr_pass = String.format("%s:%s", usrName, usrPass);
					try {
						HttpsURLConnection conn = (HttpsURLConnection) new URL(
								http_cmd).openConnection();

						if (ssl_context != null) {
							conn.setSSLSocketFactory(ssl_context
									.getSocketFactory());
						}

						conn.addRequestProperty("Authorization", "Basic "
								+ Base64.encodeToString(
										(usr_pass).getBytes("UTF-8"),
										Base64.NO_WRAP));
						conn.setConnectTimeout(20000);
						conn.setReadTimeout(20000);

						respondeCode = conn.getResponseCode();
						if (respondeCode != 200) {
							shouldFailed = true;
						}
						Log.d(TAG,"respondeCode: "+respondeCode);
					} catch (IOException e) {
						e.printStackTrace();
						shouldFailed = true;
					}
				}
				Log.d(TAG,"shouldFailed "+shouldFailed);
				if( shouldFailed ) 
				{
					ret = ADD_CAM_FAILED_WITH_DESC;
					_error_desc = "This camera is not registered. Setup camera failed.";
				}
			}
			return ret;
		}

		@Override
		protected Integer doInBackground(String... params) {
			usrName = params[0];
			usrPass = params[1];
			macAddress = params[2];
			camName = params[3];
			camCodec = params[4];

			// The MAC is normalized before the extra checks and the add_cam request, so both use
			// the same colon-free uppercase form.
			macAddress = PublicDefine.strip_colon_from_mac(macAddress)
					.toUpperCase();
			int ret = someExtraChecks();
			if( ret == 0 )
			{
				// E-mail, password and name are URL-encoded. MAC and codec are added as they are,
				// which works because the MAC is colon-free hex and the codec is "MJPEG" or
				// "H264".
				String http_cmd = "https://bms.vendor.example"
						+ "/BMS/phoneservice?action=command&command=add_cam&"
						+ "email=" + URLEncoder.encode(usrName) + "&pass="
						+ URLEncoder.encode(usrPass) + "&macaddress=" + macAddress + "&cam_name="
						+ URLEncoder.encode(camName) + "&codec=" + camCodec;
				
				Log.d(TAG, "Add camera " + camName + " to account.");
	
				String usr_pass = String.format("%s:%s", usrName, usrPass);
				try {
					URL url = new URL(http_cmd);
	
					HttpsURLConnection conn = (HttpsURLConnection) url
							.openConnection();
	
					if (ssl_context != null) {
						conn.setSSLSocketFactory(ssl_context.getSocketFactory());
					}
	
					conn.addRequestProperty("Authorization", "Basic "
							+ Base64.encodeToString(
									(usr_pass).getBytes("UTF-8"),
									Base64.NO_WRAP));
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
	
					int respondeCode = conn.getResponseCode();
					if (respondeCode == 200) {
	
						DataInputStream inputStream = new DataInputStream(
								new BufferedInputStream(conn.getInputStream(),
										4 * 1024));
						// Parse Master_key
						String response = inputStream.readLine();
						inputStream.close();
	
						String master_key = "Master_key=";
						int master_key_idx;
						
						_master_key = null;
						if (response != null) {
							// indexOf must be greater than 0, so a reply that starts with the
							// token counts as no key. Everything after the token is taken:
							// "status=ok Master_key=" followed by 64 characters gives the key. Any
							// length other than 64 fails with the description for 699.
							master_key_idx = response.indexOf(master_key);
							if (master_key_idx > 0) {
								master_key_idx += master_key.length();
								master_key = response.substring(master_key_idx);
	
								_master_key = master_key;
							}
						} else {
							Log.d(TAG, "Master key response from server: null");
						}			
	
						if (_master_key == null || _master_key.length() != 64) {
							tracker.sendEvent(
									GA_ADD_CAMERA_CATEGORY, "Get Masterkey Failed",
									"Unhandled Exception", null);
							ret = ADD_CAM_FAILED_UNKNOWN;
							_error_desc = PublicDefine.get_error_description(SingleCamConfigureActivity.this,
									699);
						} else {
							ret = ADD_CAM_SUCCESS;
						}
	
					} else {
						// A non-200 status is a failure with a description, taken from
						// PublicDefine for that status code.
						tracker.sendEvent(GA_ADD_CAMERA_CATEGORY,
								"Get Masterkey Failed",
								"Masterkey ErrorCode " + respondeCode, null);
						ret = ADD_CAM_FAILED_WITH_DESC;
						_error_desc = PublicDefine.get_error_description(SingleCamConfigureActivity.this,
								respondeCode);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					tracker.sendEvent(GA_ADD_CAMERA_CATEGORY,
							"Get Masterkey Failed", "MalformedURLException",
							null);
					// Malformed URL, timeout and other I/O errors all map to
					// ADD_CAM_FAILED_SERVER_DOWN. onPostExecute replaces the description with the
					// timeout text for that code.
					ret = ADD_CAM_FAILED_SERVER_DOWN;
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					tracker.sendEvent(GA_ADD_CAMERA_CATEGORY,
							"Get Masterkey Failed", "SocketTimeoutException", null);
					ret = ADD_CAM_FAILED_SERVER_DOWN;
				} catch (IOException e) {
					e.printStackTrace();
					tracker.sendEvent(GA_ADD_CAMERA_CATEGORY,
							"Get Masterkey Failed", "IOException", null);
					ret = ADD_CAM_FAILED_SERVER_DOWN;
				}
			}
			else{
				tracker.sendEvent(GA_ADD_CAMERA_CATEGORY,
						"Registered Cam Check Failed", "Cam Check Failed - MAC: "+macAddress, null);
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread, so it can show and dismiss dialogs directly.
			if (result.intValue() == ADD_CAM_SUCCESS) {
				add_cam_success(_master_key);
			}else {
				if(result.intValue() == ADD_CAM_FAILED_SERVER_DOWN)
				{
					_error_desc = getResources().getString(R.string.server_connection_timeout);
					
				}
				add_cam_failed(_error_desc);
			}
		}
	}// end of add_cam_task class

	/**
	 * Attaches the master key to the configuration built in start_configure_camera, then starts
	 * AutoConfigureCameras to send it to the camera. The result comes back as CONFIGURED or FAILED
	 * through handleMessage. configuration must still be non-null here, since
	 * camera_config_completed clears it.
	 */
	private void add_cam_success(String master_key) {
		dismissDialog(CONTACTING_BMS_SERVER_DIALOG);
		configuration.setMasterKey(master_key);
		config_task = new AutoConfigureCameras(this, new Handler(this));
		config_task.execute(configuration);
	}

	/**
	 * Retry runs AddCameraTask again with the same profile and shows the server dialog again. Exit
	 * releases the wake lock and finishes, and onDestroy then returns to FirstTimeActivity because
	 * g_should_relogin is still true.
	 */
	private void add_cam_failed(String error_desc) {

		try {
			dismissDialog(CONTACTING_BMS_SERVER_DIALOG);
		} catch (Exception e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = String
				.format(getResources()
						.getString(
								R.string.SingleCamConfigureActivity_add_cam_failed_1),
						error_desc);
		builder.setMessage(message)
				.setCancelable(true) 
				.setPositiveButton(
						getResources().getString(
								R.string.SingleCamConfigureActivity_retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface diag, int which) {
								diag.cancel();
								AddCameraTask try_addCam = new AddCameraTask(
										cam_profile);
								try_addCam.execute(user_name, user_pass,
										cam_profile.get_MAC(),
										cam_profile.getName(),
										cam_profile.getCodec());
								showDialog(CONTACTING_BMS_SERVER_DIALOG);
							}
						})
				.setNegativeButton(
						getResources().getString(
								R.string.SingleCamConfigureActivity_exit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface diag, int which) {
								if (wl != null) {
									if (wl.isHeld()) {
										wl.release();
										wl = null;
										Log.d(TAG, "release WakeLock");
									}
								}
								finish();
								diag.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Wraps the text in <big> for display. OK starts a silent-dialog-free camera scan with the
	 * search message, so the user can start over from the camera list.
	 */
	private void showDialogMessage(String _msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Spanned msg = Html
				.fromHtml("<big>" + _msg + "</big>");

		builder.setMessage(msg)
				.setCancelable(true)
				.setPositiveButton(
						getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								WifiScan ws = new WifiScan(
										SingleCamConfigureActivity.this,
										SingleCamConfigureActivity.this);
								// Scan for camera at first
								wifi_scan_purpose = SCAN_FOR_CAMERA;
								Spanned msg = Html.fromHtml("<big>"
										+ getResources().getString(
												R.string.ManualDirectConnectActivity_search_cam)
										+ "</big>");
								ws.setDialog_message(msg);
								ws.execute("Scan now");
							}
						});
		Dialog alert = builder.create();
		alert.show();
	}// end of showDialogMessage

	/**
	 * Synchronize to be thread safe - Update value of:
	 * 
	 * @param newSSID
	 * @param securityType
	 * @param w
	 *            CurrentSSID CurrentNwSec selectedWifiCon
	 */
	private void setSelectedSSID(String newSSID, String securityType,
			WifiConfiguration w) {
		// Any security starting with "WPA" is saved as "WPA/WPA2", and other values are saved as
		// given. The current SSID and security keys are written, then the given WifiConfiguration
		// becomes selectedWifiCon. It locks the activity, the same monitor store_default_wifi_info
		// uses.
		synchronized (SingleCamConfigureActivity.this) {
			String security_type;
			if (securityType.startsWith("WPA")) {
				security_type = "WPA/WPA2";
			} else {
				security_type = securityType;
			}
			SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("string_CurrentSSID", newSSID);
			editor.putString("string_CurrentNwSec", security_type);
			editor.commit();
			selectedWifiCon = w;
		}
	}

	/**
	 * The verify task is cancelled only while RUNNING. The other two tasks are cancelled whenever
	 * they are not FINISHED, which covers tasks still PENDING.
	 */
	private void cancelVerifyNetworkKeyTask() {
		if (verify_task != null) {
			if (verify_task.getStatus() == AsyncTask.Status.RUNNING) {
				verify_task.cancel(true);
			}
		}
	}

	private void cancelConfigureCameraTask() {
		if (config_task != null) {
			if (config_task.getStatus() != AsyncTask.Status.FINISHED) {
				config_task.cancel(true);
			}
		}
	}

	private void cancelConnectToNetworkTask() {
		if (connect_task != null) {
			if (connect_task.getStatus() != AsyncTask.Status.FINISHED) {
				connect_task.cancel(true);
			}
		}
	}

	/**
	 * Removes surrounding quotes only when the text both starts and ends with one: "Cam" with
	 * quotes becomes Cam, and Cam or a half-quoted string comes back unchanged. null comes back as
	 * null.
	 */
	public static String convertToNoQuotedString(String string) {
		String no_quoted_str = string;
		if (string != null) {
			if (string.indexOf("\"") == 0
					&& string.lastIndexOf("\"") == (string.length() - 1)) {
				no_quoted_str = string.substring(1, string.lastIndexOf('"'));
			}
		}
		return no_quoted_str;
	}

	/**
	 * Always adds quotes, even to text that already has them. A null argument becomes the quoted
	 * text null, because string concatenation renders null that way.
	 */
	public static String convertToQuotedString(String string) {
		String string_with_quote;
		string_with_quote = '"' + string + '"';
		return string_with_quote;
	}
}
