/*
 * Shows the user's saved cameras as a grid and keeps each camera's local or remote state current.
 * On start it reloads the saved session, draws the list, then starts a local network scan; the
 * scanner reports through updateScanResult and through Handler messages that reach
 * updateScanResultForEachCamera. Both update the shared restored_profiles and restored_channels
 * arrays and redraw the list. The buttons on each row open the camera view or its settings, and
 * the options menu handles logout, about, log sending, update check and quick view. The
 * SharedPreferences file MBP_SETTINGS holds login, offline mode, video quality and wake-lock
 * flags, which this activity both reads and writes.
 */
package com.obbefen;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltavo.LocalScanForCameras;
import com.veltavo.ScanProfile;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.obbefen.app.AppController;
import com.obbefen.app.CheckUserLoginTask;
import com.obbefen.app.IAsyncTaskCommonHandler;
import com.obbefen.comm.HTTPRequestSendRecv;
import com.obbefen.gcm.AlertData;
import com.obbefen.gcm.GcmIntentService;
import com.obbefen.registration.FirstTimeActivity;
import com.obbefen.registration.LoginOrRegistrationActivity;
import com.obbefen.registration.SingleCamConfigureActivity;
import com.obbefen.update.CheckAppVersion;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class DashBoardActivity extends Activity implements ICameraScanner, android.os.Handler.Callback 
{
	
	public static final String string_voxDeviceAddr = "vox_device_mac_address";
	public static final int DIALOG_STORAGE_UNAVAILABLE = 24;
	
	static final private int REQUEST_START_CAMERA_MENU = 512;
	static final private int REQUEST_ADD_CAMERA_WHEN_USING_3G = 512 + 1;
	static final private int REQUEST_VIEW_LOCAL_CAMERA = 512 + 2;
	static final private int REQUEST_VIEW_REMOTE_CAMERA = 512 + 3;

	// rescan camera in local network when return from viewCamera
	public static final int DONT_RESCAN_CAMERA = 100;
	public static final int RESCAN_CAMERA = DONT_RESCAN_CAMERA + 1;	
	
	/**
	 * Replaced each time setup_camera_list runs, because that method calls setContentView again;
	 * updateScanResultForEachCamera redraws through it, so it must already be set before the first
	 * scan message arrives.
	 */
	private GridView cam_list;
	/**
	 * Starts at 1 in onCreate and is then overwritten by the value read in restore_session_data;
	 * it is written back unchanged in save_session_data.
	 */
	private int access_mode;
	/**
	 * The channel and profile arrays loaded from the session file. The scan callbacks and the row
	 * buttons all update or read these same objects, and save_session_data writes them back.
	 */
	private CamChannel[] restored_channels;
	private CamProfile[] restored_profiles;
	/**
	 * Stays null until the first scan starts in onStart, which is why every caller checks it
	 * before calling stopScan.
	 */
	private LocalScanForCameras scan_task;
	/**
	 * The channel whose view was last opened; setup_camera_list cancels its remote connection and
	 * clears it each time the list is rebuilt.
	 */
	private CamChannel selected_channel;
	/**
	 * Starts true in onCreate and is changed only by onActivityResult, so onStart reloads and
	 * rescans on every start until a camera view returns DONT_RESCAN_CAMERA.
	 */
	private boolean shouldRescan;
	/**
	 * Built at most once for each activity instance, because it is only created while null and is
	 * never set back to null.
	 */
	private AlertDialog lowMemWarning = null;	
	
	private static final int DIALOG_NO_CAM_IN_THIS_ACCOUNT = 19;
	private static final int DIALOG_NEED_TO_LOGIN = 22;
	private static final int DIALOG_NO_OFFLINE_DATA = 23;
	private static final int DIALOG_MAX_CAM_IN_THIS_ACCOUNT = 26;
	private static final int DIALOG_CONNECT_TO_WIFI_NETWORK_TO_ADD_THE_CAMERA = 35;
	private static final int DIALOG_WARNING_LOW_MEMORY = 36;
	
	private boolean show_add_cam_dialog_once;

	public static final String CAMCHANNEL_SHOWING_CHANNEL = "camera_channel";
	private EasyTracker easyTracker;
	private Tracker tracker;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        // The tracker set up here is used by onStart for the screen view and by the remote-view
        // button for its events.
        easyTracker = EasyTracker.getInstance();
        easyTracker.setContext(this);
        tracker = EasyTracker.getTracker();
        
        
        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        selected_channel = null;
        access_mode = 1;
        
        // Every onCreate clears these three keys, so a stored user name, password and connection
        // mode never last past a new dashboard instance.
        SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("string_UserName", null);
		editor.putString("string_Passwd", null);
		editor.putInt("int_ConnectionMode", -1);
		editor.commit();
		
		show_add_cam_dialog_once = false;
		
		// Forces the first onStart to load the session and scan.
		shouldRescan = true;
	}
	
	@Override
	public void onStart() 
	{
        super.onStart();
        // Sent on every onStart, so coming back from another screen counts as another view.
        tracker.sendView("Camera List Screen");
        
		Log.d("mbp", "DashBoard: onStart");
		
		// Runs before anything else is built, so the low-memory dialog can show even when no
		// session data exists.
		checkMemoryUsage();
		
		
		// MBP2000 / MBP1000 only
        String phonemodel = android.os.Build.MODEL;
        // Only two exact Build.MODEL strings take this branch; there any running camera detector
        // service is stopped and the voice activation service is started.
        if(phonemodel.equals("Home Phone MBP2000") || phonemodel.equals("MBP1000"))
        {
        	if(FirstTimeActivity.isCamDetectServiceRunning(this))
        	{
		        Log.d("mbp", "Stop Cam Detector");
				Intent i = new Intent(this, CameraDetectorService.class);
				stopService(i);
        	}
        	startVoxService();
        }
		
        
		if(shouldRescan)
		{
			// If the session cannot be loaded, no list is drawn and the no-offline-data dialog
			// closes the activity once it is dismissed.
			if(restore_session_data())
			{
				// The local scan runs only when the phone has no internet through another medium;
				// on mobile data every camera is marked as not local through
				// updateScanResult(null, ...).
				if(ConnectToNetworkActivity.haveInternetViaOtherMedia(this) == false)
				{
					// The saved list is drawn first, so rows appear before any scan result
					// arrives.
					setup_camera_list(restored_channels);
					
					// The thread only posts back to the UI thread, so the scanner and its Handler
					// are created on the main thread, after onStart returns.
					Thread t = new Thread(new Runnable()
					{
					    public void run()
					    {
					    	DashBoardActivity.this.runOnUiThread(new Runnable()
							{
					    	    public void run()
					    	    {
					    	    	// The Handler is built with this activity as its Callback, so
					    	    	// per-camera results reach handleMessage, while full results
					    	    	// reach updateScanResult through the ICameraScanner interface.
					    	    	scan_task = new LocalScanForCameras(DashBoardActivity.this, new Handler(DashBoardActivity.this), DashBoardActivity.this); 
					    	    	scan_task.setShouldGetSnapshot(true);
					    	    	scan_task.startScan(restored_profiles);
					    	    }
					    	});
	
					    }
					 });
					t.start();
				}
				else
				{
					// A null result list takes the branch that marks every channel's profile as
					// not local and then redraws.
					updateScanResult(null, 1, -1);
				}
			}
			else
			{
				showDialog(DIALOG_NO_OFFLINE_DATA);
			}
		}
		
		
	}
	
	/**
	 * Compares available memory to total memory and warns once the ratio falls below 5%; if it
	 * rises again, an open warning is dismissed.
	 */
	private void checkMemoryUsage()
	{
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);
	    // Despite the name, availMem is in bytes, so totalMegs is also turned into bytes below
	    // before the two are divided.
	    long availableMegs = mi.availMem;
	   

	    try
	    {
	    	 long totalMegs = 0;
	    	 // Only the first line of /proc/meminfo is read, which holds the total memory in kB.
	    	 BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/meminfo")), 1024);
	    	 String totalMem_str = reader.readLine();
	    	 reader.close();

		     if(totalMem_str != null)
		     {
		    	 String delims = "\\s +";
	    		 // Runs of whitespace are squeezed to one space before splitting, so a line such
	    		 // as "MemTotal: 2048000 kB" gives the three parts "MemTotal:", "2048000" and
	    		 // "kB".
	    		 String[] str_array = totalMem_str.replaceAll(delims, " ").split(" ");
	    		 if(str_array != null && str_array.length >= 3)
	    		 {
	    			 try
	    			 {
	    				 // If the number cannot be parsed, totalMegs stays 0, and the ratio check
	    				 // below is skipped.
	    				 totalMegs = Long.parseLong(str_array[1]);
	    			 }
	    			 catch(NumberFormatException e)
	    			 {
	    				 e.printStackTrace();
	    			 }
	    			 
	    			 // For example, 2048000 kB becomes 2097152000 bytes.
	    			 totalMegs *= 1024; // Kb to bytes
	    			 
	    			 Log.d("mbp", "total mem: " + totalMegs + ", available mem: " + availableMegs);
	    			 
	    			 if(totalMegs != 0)
	    			 {
	    				 // With 2097152000 bytes in total, 104857600 bytes available gives exactly
	    				 // 0.05, which is not below the limit, so no warning appears; one byte
	    				 // less would trigger it.
	    				 double ratio = ((double)availableMegs)/totalMegs;
	    				 if(ratio < 0.05)
	    				 {
	    					 // < 5%, low memory
	    					 SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
	    					 // Set by the dialog's checkbox, so a user who chose not to see it
	    					 // again is never warned.
	    					 boolean should_skil = settings.getBoolean("bool_dont_show_mem_warning_again", false);
	    					 if(should_skil == false)
	    					 {
	    						 if(lowMemWarning == null)
	    						 {
	    							 AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    							 LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

	    							 LinearLayout layout1 = (LinearLayout) inflater.inflate(R.layout.bb_dont_ask_me_again, null);
	    							 final CheckBox dontShowAgain = (CheckBox) layout1.findViewById(R.id.skip);
	    							 // The checkbox text is only set if the layout has a view with
	    							 // that id; its state is read again when OK is pressed.
	    							 if(dontShowAgain != null)
	    							 {
	    								 dontShowAgain.setText(R.string.dont_show_again);
	    							 }


	    							 Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.warning_system_memory_is_more_than_95_this_may_impact_performance_on_application) + "</big>");

	    							 builder.setMessage(msg)
	    							 .setView(layout1)
	    							 .setCancelable(true)
	    							 .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
	    							 {
	    								 public void onClick(DialogInterface dialog, int id) 
	    								 {
	    									 dialog.dismiss();
	    									 // The choice is saved only when OK is pressed with
	    									 // the box ticked; cancelling the dialog saves
	    									 // nothing.
	    									 if(dontShowAgain.isChecked())
	    									 {
	    										 SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
	    										 SharedPreferences.Editor editor = settings.edit();
	    										 editor.putBoolean("bool_dont_show_mem_warning_again", true);
	    										 editor.commit();
	    									 }
	    								 }
	    							 });

	    							 lowMemWarning = builder.create();
	    							 try
	    							 {
	    								 lowMemWarning.show();
	    								 // Finding the message view only works after show(),
	    								 // because the dialog's views do not exist before then; a
	    								 // failure is logged and the dialog stays up.
	    								 TextView view = (TextView)lowMemWarning.findViewById(android.R.id.message);
	    								 view.setMovementMethod(LinkMovementMethod.getInstance());
	    							 }
	    							 catch( Exception e)
	    							 {
	    								 e.printStackTrace();
	    							 }
	    						 }
	    					 }
	    				 }
	    				 else
	    				 {
	    					 // Memory has recovered, so a warning still on screen is dismissed;
	    					 // failures from dismiss are ignored.
	    					 if(lowMemWarning != null)
	    					 {
	    						 if(lowMemWarning.isShowing())
	    						 {
	    							 try{
	    								 lowMemWarning.dismiss();
	    							 }
	    							 catch(Exception e)
	    							 {
	    							 }
	    						 }
	    					 }
	    				 }
	    			 }
	    		 }
		    }
	    }
	    catch (IOException e)
	    {
			e.printStackTrace();
		}
	}
	
	
    
    @Override
	public void onStop()
    {	
    	Log.d("mbp", "DashBoard: onStop");
        super.onStop();
        
        // Starts the voice activation service, if it is not already running, each time the
        // dashboard leaves the screen, on every device model.
        startVoxService();
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }
    
    @Override 
    public void onConfigurationChanged(Configuration newConfig) 
    {
	  super.onConfigurationChanged(newConfig);
	  
	  // The list is rebuilt only if its root view is on screen, so rotation picks the matching
	  // title view and drops the old grid.
	  View v = (View) this.findViewById(R.id.cam_list_root_view);
	  if(v != null && v.isShown())
	  {
		  setup_camera_list(restored_channels);
	  }
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
		// Only the two camera-view request codes change shouldRescan; a result for
		// REQUEST_START_CAMERA_MENU matches no branch and changes nothing.
		if (requestCode == REQUEST_VIEW_LOCAL_CAMERA)
		{
			// RESCAN_CAMERA counts only when the phone has no internet through another medium; on
			// mobile data it leaves the flag unchanged, while DONT_RESCAN_CAMERA always turns
			// rescanning off.
			if(ConnectToNetworkActivity.haveInternetViaOtherMedia(this) == false)
            { 
				if(resultCode == DashBoardActivity.RESCAN_CAMERA)
				{
		            shouldRescan = true;
				}
            } 
			
			if(resultCode == DashBoardActivity.DONT_RESCAN_CAMERA)
			{
	            shouldRescan = false;
			}
		}
		else if (requestCode == REQUEST_VIEW_REMOTE_CAMERA)
		{
			if(ConnectToNetworkActivity.haveInternetViaOtherMedia(this) == false)
            { 
				if(resultCode == DashBoardActivity.RESCAN_CAMERA)
				{
		            shouldRescan = true;
				} 
			}
			
			if(resultCode == DashBoardActivity.DONT_RESCAN_CAMERA)
			{
	            shouldRescan = false;
			}
		}
		else if(requestCode == REQUEST_ADD_CAMERA_WHEN_USING_3G)
		{
			// Returned by ConnectToNetworkActivity, which is started from the Wi-Fi dialog; any
			// result other than RESULT_OK closes the dashboard.
			if(resultCode == RESULT_OK)
			{
				Log.d("mbp", "DashBoard, connect to WiFi network succeeded");
			}
			else
			{
				Log.d("mbp", "DashBoard, connect to WiFi network failed, exit");
				this.finish();
			}
		}
		
		
	}
    
    /**
     * Counts the profiles that are on the local network and not upgrading firmware; a null array
     * counts as 0.
     */
    private int numberOfLocalAvailableCamera(CamProfile[] cps)
    {
    	int count = 0;
    	
    	
    	if(cps != null)
    	{
	    	for(int j=0; j<cps.length; j++)
	    	{
	    		// A camera in the middle of a firmware upgrade is not counted, even when it is
	    		// local.
	    		if(cps[j].isInLocal() && (cps[j].isUpgradingFirmware() == false))
    			{
	    			count++;
    			}
	    	}
    	}
    	return count;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	MenuItem scan_item = menu.findItem(R.id.scan);
    	if(scan_item != null)
    	{
    		// Runs each time the menu opens, so the scan item reappears once a scan finds two or
    		// more usable local cameras; onCreateOptionsMenu only hides it.
    		if(numberOfLocalAvailableCamera(restored_profiles) <= 1)
    		{
    			scan_item.setVisible(false);
    			scan_item.setEnabled(false);
    		}
    		else
    		{
    			scan_item.setVisible(true);
    			scan_item.setEnabled(true);
    		}
    	}
    	
    	return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.account_logout_menu, menu);
       
       // With one usable local camera or none, quick view has nothing to compare, so the item
       // starts hidden.
       if(numberOfLocalAvailableCamera(restored_profiles) <= 1)
       {
    	   MenuItem scan_item = menu.findItem(R.id.scan);
    	   scan_item.setVisible(false);
    	   scan_item.setEnabled(false);
       }
       
       SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
       boolean offlineMode = settings.getBoolean("bool_InfraOfflineMode", false);
       // In offline mode there is no account to log out of, so the logout item is hidden.
       if(offlineMode == true)
       {
    	   MenuItem logout_item = menu.findItem(R.id.logout);
    	   logout_item.setVisible(false);
    	   logout_item.setEnabled(false);
       }
       
       
       return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean isHandled = false;
    	Log.e("onOptionsItemSelected", item.getTitle().toString());
    	switch(item.getItemId())
       	{
	       	case R.id.logout:
	       		// onUserLogout finishes the activity when online and shows the login dialog when
	       		// offline; in both cases the voice activation service is then stopped and a GCM
	       		// unregister request is sent.
	       		onUserLogout();
	       		
	       		stopVoxService(); 
		       		
	       		unregisterWithGCM();
	       		
	       		isHandled = true;
	       		break;
	       	case R.id.about_item:
	       		onInfo();
	       		isHandled = true;
	       		break;
	       	case R.id.send_log_item:
	       		AppController app = (AppController)this.getApplication();
	       		app.sendAppLogByEmail(this);
	       		isHandled = true;
	       		break;
	       	case R.id.check_sw_item:
	       		// setReportNoUpdate(true) makes a manual check report a result even when no update
	       		// exists.
	       		CheckAppVersion checkApp = new CheckAppVersion(this);
	       		checkApp.setReportNoUpdate(true);
	       		checkApp.execute();
	       		isHandled = true;
	       		break;
	       	case R.id.scan:
	       		// Checked again at selection, because the menu item might be out of date when it
	       		// is tapped.
	       		if(numberOfLocalAvailableCamera(restored_profiles) > 1)
	       		{
	       			Intent quickView = new Intent(this, QuickViewCameraActivity.class);
	       		    startActivity(quickView);
	       		}
	       		isHandled = true;
	       		break;
       	}
    	if(isHandled == false)
    	{
    		isHandled = super.onOptionsItemSelected(item);
    	}
        return isHandled; 
    }  
    
    /**
     * Managed dialogs: showDialog calls this once for each id and then reuses the dialog it
     * returns; ids not listed here return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	AlertDialog dialog = null;
    	switch (id) 
    	{    
            // Shown at most once per activity instance; setup_camera_list guards it with
            // show_add_cam_dialog_once.
            case DIALOG_NO_CAM_IN_THIS_ACCOUNT:
            {    
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
          
            	Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.EntryActivity_no_bm_in_acccount) + "</big>");
            	builder.setMessage(msg)
            	.setCancelable(true)
            	.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
            	{
            		public void onClick(DialogInterface dialog, int id) 
            		{
            			dialog.dismiss();
            		}
            	});
            	dialog = builder.create();
                break;
            }	
            case DIALOG_NEED_TO_LOGIN:
            {    
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
          
            	Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.EntryActivity_not_login) + "</big>");
            	builder.setMessage(msg)
            	.setCancelable(true)
            	.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
            	{
            		public void onClick(DialogInterface dialog, int id) 
            		{
            			dialog.dismiss();
            		}
            	});
            	dialog = builder.create();
                break;
            }
            case DIALOG_NO_OFFLINE_DATA:
            {    
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
          
            	Spanned msg = Html.fromHtml("<big>" + this.getString(R.string.no_offline_data_found_please_try_to_login_to_server_) + "</big>");
            	builder.setMessage(msg)
            	.setCancelable(true)
            	.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
            	{
            		public void onClick(DialogInterface dialog, int id) 
            		{
            			dialog.dismiss();
            			// Without session data the dashboard has nothing to show, so OK closes it.
            			DashBoardActivity.this.finish();
            		}
            	});
            	dialog = builder.create();
                break;
            } 
            case DIALOG_STORAGE_UNAVAILABLE:
            {    
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
          
            	Spanned msg = Html.fromHtml("<big>" + this.getString(R.string.usb_storage_is_turned_on_please_turn_off_usb_storage_before_launching_the_application) + "</big>");
            	builder.setMessage(msg)
            	.setCancelable(true)
            	.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
            	{
            		public void onClick(DialogInterface dialog, int id) 
            		{
            			dialog.dismiss();
            			
            			// CLEAR_TOP brings back an existing FirstTimeActivity and clears the
            			// screens above it, then the dashboard finishes.
            			Intent homeScreen = new Intent(DashBoardActivity.this, FirstTimeActivity.class); 
						homeScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						DashBoardActivity.this.startActivity(homeScreen);
            			DashBoardActivity.this.finish();
            		}
            	});
            	dialog = builder.create();
                break;
            }   
            case DIALOG_MAX_CAM_IN_THIS_ACCOUNT:
            {    
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
          
            	Spanned msg = Html.fromHtml("<big>" + this.getString(R.string.please_remove_one_camera_from_the_current_list_before_adding_the_new_one) + "</big>");
            	builder.setMessage(msg)
            	.setCancelable(true)
            	.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() 
            	{
            		public void onClick(DialogInterface dialog, int id) 
            		{
            			dialog.dismiss();
            		}
            	});
            	dialog = builder.create();
                break;
            }  
            case DIALOG_CONNECT_TO_WIFI_NETWORK_TO_ADD_THE_CAMERA:
            {    
            	AlertDialog.Builder builder_addCam = new AlertDialog.Builder(this);
          
            	Spanned msg = Html.fromHtml("<big>" + this.getString(R.string.please_connect_to_wifi_network_to_add_the_camera) + "</big>");
            	// Not cancelable, so the user must choose Yes or No; Yes opens the network screen
            	// for a result, and onActivityResult closes the dashboard if that screen does not
            	// return RESULT_OK.
            	builder_addCam.setMessage(msg)
            	.setCancelable(false)
    				.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() 
    				{
            			public void onClick(DialogInterface dialog, int id) 
            			{
            				dialog.dismiss();
            				
            				Intent intent = new Intent(DashBoardActivity.this, ConnectToNetworkActivity.class); 
            				
            				intent.putExtra("ConnectToNetworkActivity_bool_AddCameraWhenUsing3G", true);
            				
            				// The extra tells ConnectToNetworkActivity that it was opened to add a
            				// camera while on mobile data.
            				DashBoardActivity.this.startActivityForResult(intent, REQUEST_ADD_CAMERA_WHEN_USING_3G);
            			}
            		})
            		.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int id) 
            			{
            				dialog.dismiss();
            			}
            		});

            	dialog = builder_addCam.create();
                break;
            }
            default: 
            	break;       
        }
        return dialog;

    }
    
    /**
     * Rebuilds the whole screen from the given channels, which drops every earlier listener, and
     * then sets up the header buttons for online or offline mode. Called after each full scan
     * result, on rotation, and from onStart before scanning.
     */
    private void setup_camera_list(CamChannel[] chs)
    {
    	// setContentView replaces the old view tree, so cam_list and every button must be looked
    	// up and wired again below.
    	setContentView(R.layout.bb_is_camera_channel_selection_form);
    	this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
    	// Any remote connection left open by the last viewed channel is cancelled before the list
    	// is rebuilt.
    	if(selected_channel != null)
    	{
    		Log.d("mbp", "setup_list_cam_xxxx; cancelRemoteConnection");
    		selected_channel.cancelRemoteConnection();
    	}
    	selected_channel = null;
    	
    	CamChannelListAdapter cam_list_adaptor = new CamChannelListAdapter(this, chs);
		cam_list = (GridView) this.findViewById(R.id.cam_list);
		cam_list.setAdapter(cam_list_adaptor);
        
        // The adapter decides which channels count as valid; if none do, the no-camera dialog
        // appears once per activity instance.
        if(cam_list_adaptor.getValidChannelCount() == 0)
        {
        	if(show_add_cam_dialog_once == false)
        	{
        		Log.d("mbp", "No camera in account");
        		showDialog(DIALOG_NO_CAM_IN_THIS_ACCOUNT);
        		show_add_cam_dialog_once = true;
        	}
        }
        
        SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
        boolean offlineMode = settings.getBoolean("bool_InfraOfflineMode", false);
        // Online mode shows the user id, the refresh button and an add button that checks network
        // and camera count; offline mode shows the offline group, and its add button only asks the
        // user to log in.
        if(offlineMode == false)
        {
        	TextView usrId = (TextView)this.findViewById(R.id.textTitle);
        	
        	ImageView lowerBar = (ImageView)this.findViewById(R.id.lower_bar);
        	lowerBar.setVisibility(View.INVISIBLE);
        	
        	// Orientation is tested with bit masks: with LANDSCAPE = 2 and PORTRAIT = 1, a value
        	// of 2 takes the first branch and a value of 1 takes the second. The matching title
        	// view is shown and the other hidden.
        	if((this.getResources().getConfiguration().orientation & Configuration.ORIENTATION_LANDSCAPE) == Configuration.ORIENTATION_LANDSCAPE)
			{
				TextView normal = (TextView)this.findViewById(R.id.textTitle);
				normal.setVisibility(View.INVISIBLE);
				usrId = (TextView)this.findViewById(R.id.textTitle_landscape);
				usrId.setVisibility(View.VISIBLE);
			}
			else if((this.getResources().getConfiguration().orientation & Configuration.ORIENTATION_PORTRAIT) == Configuration.ORIENTATION_PORTRAIT)
			{
				TextView wide = (TextView)this.findViewById(R.id.textTitle_landscape);
				wide.setVisibility(View.INVISIBLE);
				usrId = (TextView)this.findViewById(R.id.textTitle);
				usrId.setVisibility(View.VISIBLE);
			}
        	
        	
        	if(usrId != null)
    		{
    			// The title shows the stored portal user id, or no text when none is stored.
    			String saved_usr = settings.getString("string_PortalUsrId", null);
    			usrId.setText(saved_usr);
    		}
        	
        	// Refresh stops any scan and reopens FirstTimeActivity with InfraMode and CLEAR_TOP,
        	// so the whole flow starts over; onResume can trigger it through performClick.
        	ImageButton buttoRefresh = (ImageButton)this.findViewById(R.id.buttonRefreshDevice);
    		buttoRefresh.setVisibility(View.VISIBLE);
    		buttoRefresh.setOnClickListener(new View.OnClickListener() 
    		{
    	            public void onClick(View v) 
    	            {
    	            	if(scan_task != null)
    	            	{
    	            		scan_task.stopScan();
    	            	}
    	            	
    	            	Intent intent = new Intent(DashBoardActivity.this, FirstTimeActivity.class); 
    	            	intent.putExtra("InfraMode", true);
    	            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	            	DashBoardActivity.this.startActivity(intent);
    	            }
    		});
    		ImageButton buttonAdd = (ImageButton)this.findViewById(R.id.buttonAdd);
    		buttonAdd.setVisibility(View.VISIBLE);
    		buttonAdd.setOnClickListener(new View.OnClickListener() 
    		{
				public void onClick(View v) 
				{
					// The checks go in order: mobile data first, then the camera limit of four,
					// and only then is the camera setup screen opened.
					boolean have3GConnection = ConnectToNetworkActivity.haveInternetViaOtherMedia(getApplicationContext());
					if(have3GConnection)
					{
						showDialog(DIALOG_CONNECT_TO_WIFI_NETWORK_TO_ADD_THE_CAMERA);
					}
					else if(restored_profiles.length == 4)
					{
						// Shown when the restored list already holds four profiles.
						showDialog(DIALOG_MAX_CAM_IN_THIS_ACCOUNT);
					}
					else
					{
						if(scan_task != null)
		            	{
		            		scan_task.stopScan();
		            	}
						
						SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
						// The stored portal credentials go to the setup screen, and the dashboard
						// finishes, so it is built again after setup.
						String saved_usr = settings.getString("string_PortalUsr", null);
						String saved_pwd = settings.getString("string_PortalPass", null);
						
						Intent cam_conf = new Intent(DashBoardActivity.this, SingleCamConfigureActivity.class); 
						cam_conf.putExtra("usr", saved_usr);
						cam_conf.putExtra("pwd", saved_pwd);
						DashBoardActivity.this.startActivity(cam_conf);
						DashBoardActivity.this.finish();
					}
				}
    		});
        }
        else
        {
        	// Check Now opens the login screen with auto login allowed, so the user can leave
        	// offline mode.
        	RelativeLayout offlineModeRoot = (RelativeLayout) this.findViewById(R.id.offline_mode_grp);
        	if(offlineModeRoot != null)
        	{
        		offlineModeRoot.setVisibility(View.VISIBLE);
        		
        		Button checkNow = (Button) offlineModeRoot.findViewById(R.id.buttonCheckNow);
        		if(checkNow != null)
        		{
        			checkNow.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							Intent new_login = new Intent(DashBoardActivity.this, LoginOrRegistrationActivity.class);
        					new_login.putExtra("shouldNotAutoLogin", false); 
        		    		new_login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			        startActivity(new_login);
        			        DashBoardActivity.this.finish();
						}
					});
        		}
        	}
        	
        	// Offline mode always uses the portrait title view and puts the offline-mode label in
        	// it.
        	TextView title = (TextView)this.findViewById(R.id.textTitle);
        	ImageView lowerBar = (ImageView)this.findViewById(R.id.lower_bar);
        	lowerBar.setVisibility(View.INVISIBLE);
        	if(title != null)
        	{
        		title.setText(this.getResources().getString(R.string.EntryActivity_offline_mode));
        	}
        	ImageButton buttoRefresh = (ImageButton)this.findViewById(R.id.buttonRefreshDevice);
        	buttoRefresh.setVisibility(View.INVISIBLE);
        	
        	// In offline mode adding a camera only shows the need-to-login dialog.
        	ImageButton buttonAdd = (ImageButton)this.findViewById(R.id.buttonAdd);
			buttonAdd.setVisibility(View.VISIBLE);
			buttonAdd.setOnClickListener(new View.OnClickListener() 
			{
			        public void onClick(View v) 
			        {
			        	DashBoardActivity.this.showDialog(DIALOG_NEED_TO_LOGIN);
			        } 
			}); 
        }
        
        
    }

	/**
	 * Merges a full scan result into the restored profiles, saves the session, records whether any
	 * camera uses voice activation, and redraws the list. A null or empty-profile call instead
	 * marks every channel's profile as not local.
	 */
	public void updateScanResult(ScanProfile[] results, int status, int index) 
	{
		Log.d("mbp", "Update scan results...");
		boolean voxShouldHoldWakeLock = false;
		
		// The local-merge branch needs both a result array and at least one restored profile; an
		// empty result array still takes it and marks every profile that has not been updated as
		// not local.
		if(results != null && restored_profiles != null && restored_profiles.length > 0)
		{	
			for(int i=0; i<restored_profiles.length; i++)
			{
				// A profile whose location was already updated keeps its state, so a full result
				// cannot undo a per-camera result that came in earlier.
				if(restored_profiles[i] != null && (restored_profiles[i].hasUpdatedLocation() == false))
				{
					// Reset first, so only a camera found in this scan ends up marked local.
					restored_profiles[i].setInLocal(false);
					for(int j=0; j<results.length; j++)
					{
						// MACs are compared without regard to case, so "AA:BB" and "aa:bb" match;
						// the first matching result supplies address, port and voice activation
						// state.
						if(restored_profiles[i].get_MAC().equalsIgnoreCase(results[j].get_MAC()))
						{
							restored_profiles[i].setInLocal(true);
							restored_profiles[i].setInetAddr(results[j].get_inetAddress());
							restored_profiles[i].setPort(results[j].get_port());
							
							restored_profiles[i].setVoxEnabled(results[j].isVoxEnabled());
							
							
							break;
						}
					}
				}
			}
			
			// Each channel is pointed at the profile object in restored_profiles that equals its
			// current profile, and that profile is linked back and bound, so both arrays share the
			// same objects before saving.
			for(int i=0; i<restored_channels.length; i++)
			{
				if(restored_channels[i].getCamProfile() != null)
				{
					for(int j=0; j<restored_profiles.length; j++)
					{
						if(restored_channels[i].getCamProfile().equals(restored_profiles[j]))
						{
							restored_channels[i].setCamProfile(restored_profiles[j]);
							restored_profiles[j].setChannel(restored_channels[i]);
							restored_profiles[j].bind(true);
							break;
						}
					}
				}
			}
			
			// Saves the merged state before the list is redrawn, so the next restore_session_data
			// reads these locations.
			save_session_data();
			
			// MBP2000 / MBP1000 only
	        String phonemodel = android.os.Build.MODEL;
	        // On the two listed models the SSID of the current Wi-Fi network is stored as the home
	        // network for camera alerts.
	        if(phonemodel.equals("Home Phone MBP2000") || phonemodel.equals("MBP1000"))
	        {
				SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
				WifiManager w = (WifiManager)this.getSystemService(WIFI_SERVICE); 
				
				if(w != null && w.isWifiEnabled() && (w.getConnectionInfo() != null))
				{
					String _wifi_name = w.getConnectionInfo().getSSID();
					Log.d("mbp", "EntryAct: Store default wifi for camera alert : " + _wifi_name);
					
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("string_camera_home_wifi", _wifi_name); 
					editor.commit();
				}
	        }
	        
	        // One camera with voice activation enabled is enough to set the wake-lock flag.
	        for(int i=0; i<restored_profiles.length; i++)
			{
	        	if(restored_profiles[i] != null && restored_profiles[i].isVoxEnabled())
	        	{
	        		voxShouldHoldWakeLock = true;
	        	}
			}
	        
		}
		else
		{
			// Reached when no results came in or there are no profiles; every channel's profile is
			// marked as not local.
			for(int i=0; i<restored_channels.length; i++)
			{
				if(restored_channels[i] != null && restored_channels[i].getCamProfile() != null)
				{
					restored_channels[i].getCamProfile().setInLocal(false);
				}
			}
		}
		
		// The flag is written on every call, so a call with null results stores false.
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("bool_VoxShouldTakeWakelock", voxShouldHoldWakeLock); 
		editor.commit();
		
		setup_camera_list(restored_channels);
	}
	
	/**
	 * Applies one camera's result from the scanner's Handler message, then relinks the channels
	 * and redraws the grid rows without rebuilding the layout. Unlike updateScanResult it does not
	 * save the session.
	 */
	private synchronized void updateScanResultForEachCamera(ScanProfile result)
	{
		if(result != null && restored_profiles != null && restored_profiles.length > 0)
		{
			for(int i=0; i<restored_profiles.length; i++)
			{
				// Only the first profile whose MAC matches, ignoring case, is updated.
				if(restored_profiles[i] != null && restored_profiles[i].get_MAC().equalsIgnoreCase(result.get_MAC()))
				{
					// A profile whose location was already updated ends the whole method, so
					// neither the relinking nor the redraw happens for this result.
					if(restored_profiles[i].hasUpdatedLocation())
					{
						return;
					}
					else
					{
						// The local flag is copied from the result rather than forced to true, so
						// a single result can also mark a camera as not local.
						restored_profiles[i].setInLocal(result.isInLocal());
						restored_profiles[i].setInetAddr(result.get_inetAddress());
						restored_profiles[i].setPort(result.get_port());
						restored_profiles[i].setVoxEnabled(result.isVoxEnabled());
						break;
					}
				}
			}
			
			// Same relinking pass as in updateScanResult, keeping channels and profiles pointed at
			// the same objects.
			for(int i=0; i<restored_channels.length; i++)
			{
				if(restored_channels[i].getCamProfile() != null)
				{
					for(int j=0; j<restored_profiles.length; j++)
					{
						if(restored_channels[i].getCamProfile().equals(restored_profiles[j]))
						{
							restored_channels[i].setCamProfile(restored_profiles[j]);
							restored_profiles[j].setChannel(restored_channels[i]);
							restored_profiles[j].bind(true);
							break;
						}
					}
				}
			}
			
			// invalidateViews redraws the existing rows; it needs cam_list, which
			// setup_camera_list sets before the scan starts.
			this.cam_list.invalidateViews();
		}
	}
	
	/**
	 * Wires the settings button of one grid row; for a camera upgrading its firmware no listener
	 * is set.
	 */
	public void setupSettingButton(final CamChannel channel, View itemView)
	{
		final CamProfile camera = channel.getCamProfile();
		
		if(camera.isUpgradingFirmware() == false)
		{
			ImageButton camSettings = (ImageButton)itemView.findViewById(R.id.camSettingBtn);
			// A local camera also passes its host:port address and the in-local flag; a remote
			// camera is sent by MAC and name only.
			if(camera.isInLocal())
			{
				// Read while the rows are built, so a later change of address does not reach this
				// listener until the list is rebuilt.
				final String camera_url = camera.get_inetAddress().getHostAddress() + ":" + camera.get_port();
				final String camera_mac = camera.get_MAC();
				final String camera_name = camera.getName();
				
				camSettings.setOnClickListener(new View.OnClickListener() 
				{
				        public void onClick(View v) 
				        {
				        	if(scan_task != null)
			            	{
			            		scan_task.stopScan();
			            	}
				        	SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
				    		String saved_usr = settings.getString("string_PortalUsr", null);
				    		String saved_pwd = settings.getString("string_PortalPass", null);
				    		boolean offlineMode = settings.getBoolean("bool_InfraOfflineMode", false);
				    		
				        	Intent i = new Intent(DashBoardActivity.this, CameraMenuActivity.class);
				    		i.putExtra("CameraMenuActivity_bool_isLoggedIn", (offlineMode == false));
				    		i.putExtra("CameraMenuActivity_str_UserName", saved_usr); 
				    		i.putExtra("CameraMenuActivity_str_UserPwd", saved_pwd);
				    		i.putExtra("CameraMenuActivity_str_deviceUrl", camera_url); 
				    		i.putExtra("CameraMenuActivity_str_deviceMac", camera_mac);
				    		i.putExtra("CameraMenuActivity_str_deviceName", camera_name); 
				    		i.putExtra("CameraMenuActivity_bool_shouldGotoShortSubmenu", true);
				    		i.putExtra("CameraMenuActivity_bool_cameraInLocal", true);
				    		// The scan is stopped before leaving, and the logged-in extra is the
				    		// opposite of the stored offline-mode flag.
				    		startActivityForResult(i, REQUEST_START_CAMERA_MENU);
				        } 
				}); 
			}
			else
			{
				// The remote variant leaves out the device URL and the in-local extra.
				final String camera_mac = camera.get_MAC();
				final String camera_name = camera.getName();
				
				camSettings.setOnClickListener(new View.OnClickListener() 
				{
				        public void onClick(View v) 
				        {
				        	if(scan_task != null)
			            	{
			            		scan_task.stopScan();
			            	}
				        	SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
				    		String saved_usr = settings.getString("string_PortalUsr", null);
				    		String saved_pwd = settings.getString("string_PortalPass", null);
				    		boolean offlineMode = settings.getBoolean("bool_InfraOfflineMode", false);
				        	
				    		Intent i = new Intent(DashBoardActivity.this, CameraMenuActivity.class);
				    		i.putExtra("CameraMenuActivity_bool_isLoggedIn", (offlineMode == false));
				    		i.putExtra("CameraMenuActivity_str_UserName", saved_usr);
				    		i.putExtra("CameraMenuActivity_str_UserPwd", saved_pwd);
				    		i.putExtra("CameraMenuActivity_str_deviceMac", camera_mac);
				    		i.putExtra("CameraMenuActivity_str_deviceName", camera_name); 
				    		i.putExtra("CameraMenuActivity_bool_shouldGotoShortSubmenu", true);
				    		startActivityForResult(i, REQUEST_START_CAMERA_MENU);
				        } 
				}); 
			}
		}
	}
	
	/**
	 * Sets the color and enabled state of a row's view button and wires it to open
	 * ViewCameraActivity, locally after asking the camera's resolution, or remotely.
	 */
	public void setupViewButton(final CamChannel channel, View itemView)
	{
		final CamProfile camera = channel.getCamProfile();
		
		Button buttonView = (Button)itemView.findViewById(R.id.buttonView);
		// The background is tinted with a multiply filter; the second color below replaces it when
		// the button is disabled.
		buttonView.getBackground().setColorFilter(0xFF7FAE00, PorterDuff.Mode.MULTIPLY);
		// Disabled only when the camera is neither local nor reachable remotely and is not
		// upgrading, so an upgrading camera keeps an enabled button.
		if(camera.isInLocal() == false && camera.isReachableInRemote() == false && camera.isUpgradingFirmware() == false)
		{
			buttonView.setEnabled(false); 
			buttonView.getBackground().setColorFilter(0xFF575757, PorterDuff.Mode.MULTIPLY);
		}
		buttonView.setOnClickListener(new View.OnClickListener() 
		{
        	public void onClick(View arg0) 
        	{
        		// The channel is read again at click time, so a profile set after the row was
        		// built is used.
        		CamChannel s_channel = channel;
        		if(s_channel.getCamProfile() != null)
        		{
	        		// The scan is stopped first, so it does not keep running while the camera view
	        		// is open.
	        		if(scan_task != null)
	            	{
	            		scan_task.stopScan();
	            	}
	        		// A local camera is opened only after its resolution is read; a remote one
	        		// skips that request and uses quality 1.
	        		if(s_channel.getCamProfile().isInLocal())
	        		{
	        			selected_channel = s_channel;
	        			
	        			// The camera is asked on a worker thread; the view opens on the UI thread.
	        			new Thread(new Runnable()
	        			{
	        				public void run()
	        				{
			        			String device_address_port = s_channel.getCamProfile().get_inetAddress().getHostAddress() + ":" + s_channel.getCamProfile().get_port();
			        			// Builds the command URL from the scheme, the camera's host:port
			        			// and the resolution command.
			        			String http_addr = String.format("%1$s%2$s%3$s%4$s", "http://", device_address_port, "/?action=command&command=", "value_resolution");
			        			String response = HTTPRequestSendRecv.sendRequest_block_for_response(http_addr, s_channel.getCamProfile().getBasicAuth_usr(), s_channel.getCamProfile().getBasicAuth_pass());
			        			// Quality 1 is the default when the camera does not answer or the
			        			// reply does not start with the expected key.
			        			int img_res = 1;
			        			if(response != null)
			        			{
			        				if(response.startsWith("value_resolution"))
		        					{
			        					// Skips the key and the two characters after it; a reply
			        					// of "value_resolution: 3" leaves "3", which is parsed as
			        					// 3.
			        					String str_value = response.substring("value_resolution".length() + 2);
			        					img_res = Integer.parseInt(str_value);
		        					}
			        			}
	        			
			        			// The resolution is stored before the view starts, so
			        			// ViewCameraActivity can read it from the preferences.
			        			SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
			        			SharedPreferences.Editor editor = settings.edit();
			        			editor.putInt("int_VideoQuality", img_res);
			        			editor.commit();
	        			
			        			final Intent viewCam = new Intent(DashBoardActivity.this, ViewCameraActivity.class);	            				
			        			viewCam.putExtra(DashBoardActivity.CAMCHANNEL_SHOWING_CHANNEL, channel); 
	        					runOnUiThread(new Runnable()
	        					{
	        						public void run()
	        						{
	        							DashBoardActivity.this.startActivityForResult(viewCam, REQUEST_VIEW_LOCAL_CAMERA);
	        						}
	        					});
	        				}
	        			}).start();
	        		}
	        		else
	        		{
	        			SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
	        			boolean offlineMode = settings.getBoolean("bool_InfraOfflineMode", false);
	        			// Remote viewing needs a login, so offline mode only shows the
	        			// need-to-login dialog.
	        			if(offlineMode == true)
	        			{
	        				DashBoardActivity.this.showDialog(DIALOG_NEED_TO_LOGIN);
	        			}
	        			else
	        			{
	        				// The analytics event is tagged by connection type: mobile data when
	        				// internet comes through another medium, Wi-Fi otherwise.
	        				if(ConnectToNetworkActivity.haveInternetViaOtherMedia(DashBoardActivity.this)) { 
	        					tracker.sendEvent("View Remote Camera", "View Remote Cam Total", "View Remote Cam - Mobile Data", null);
	        				}
	        				else {
	        					tracker.sendEvent("View Remote Camera", "View Remote Cam Total", "View Remote Cam - WiFi", null);
	        				}
	        				
	        				selected_channel = s_channel;
		        			
		        			// Remote viewing always stores quality 1 without asking the camera.
		        			SharedPreferences.Editor editor = settings.edit();
		        			editor.putInt("int_VideoQuality", 1); 
		        			editor.commit();
		        			
		        			Intent viewCam = new Intent(DashBoardActivity.this, ViewCameraActivity.class);	            				
		        			viewCam.putExtra(DashBoardActivity.CAMCHANNEL_SHOWING_CHANNEL, channel); 
							DashBoardActivity.this.startActivityForResult(viewCam, REQUEST_VIEW_REMOTE_CAMERA);
	        			}
	        		}
        		}
        	}
		});
	}
	
	
	/**
	 * Sets the voice and temperature alert icons of one row from the alert stored for the camera's
	 * MAC.
	 */
	public void updateAlertForChannel(final CamChannel camChannel, View itemView)
	{
		CamProfile camera = camChannel.getCamProfile();
		int alertType = AlertData.getAlertForCamera(camera.get_MAC(), this.getExternalFilesDir(null));
		// Zero hides both icons; any other value only turns icons on, so an icon whose bit is
		// clear keeps its current visibility.
		if(alertType == 0)
		{
			final ImageView imageView = (ImageView) itemView.findViewById(R.id.camAlertVoice);
			imageView.setVisibility(View.INVISIBLE);
			
			final ImageView imageView1 = (ImageView) itemView.findViewById(R.id.camAlertTemp);
			imageView1.setVisibility(View.INVISIBLE);
		}
		else
		{
			// bit 1: voice alert
			if((alertType & 1) == 1)
			{
				// For example, a value of 5 has bits 1 and 4 set and shows both icons, while 6
				// shows only the temperature icon.
				final ImageView imageView = (ImageView) itemView.findViewById(R.id.camAlertVoice);
				imageView.setVisibility(View.VISIBLE);
			}
			// bits 2 and 4: temperature alerts
			if(((alertType & 4) == 4) || ((alertType & 2) == 2))
			{
				final ImageView imageView = (ImageView) itemView.findViewById(R.id.camAlertTemp);
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Receives Handler messages from the local scanner on the main thread; only what == 3 with a
	 * non-null obj is handled.
	 */
	public boolean handleMessage(Message msg) 
	{
		switch (msg.what)
		{	
			// single camera scan result
			case 3:
				if(msg.obj != null)
				{
					ScanProfile scan_result = (ScanProfile)msg.obj;
					
					updateScanResultForEachCamera(scan_result);
				}
			break;
		}
		// Returning false lets the Handler also run its own handleMessage for every message.
		return false;
	}
	
	/**
	 * Writes the current channels and profiles to external storage, with READ_WRITE set to true
	 * for the duration of the write.
	 */
	private void save_session_data()
	{
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Committed before the write starts, so READ_WRITE reads true while the file is being
		// written.
		editor.putBoolean("READ_WRITE", true); 
		editor.commit();
		
		// The second argument is always "NA" here.
		SetupData savedData = new SetupData(access_mode, "NA", restored_channels, restored_profiles);
		savedData.save_session_data(getExternalFilesDir(null));
		
		// The same editor is reused after commit; it is cleared to false once the write returns.
		editor.putBoolean("READ_WRITE", false); 
		editor.commit();
	}
	
	/**
	 * Loads channels, profiles and access mode from the session file and returns whether that
	 * worked. On a StorageException it shows the storage dialog and returns false, so onStart then
	 * also shows the no-offline-data dialog.
	 */
	private boolean restore_session_data()
	{
		// Keeps the channels from before the reload, so their session data can be carried over to
		// the new objects.
		CamChannel[] temp = restored_channels;
		SetupData savedData = new SetupData();
		try {
			if(savedData.restore_session_data(this.getExternalFilesDir(null)) == true)
			{
				access_mode = savedData.get_AccessMode();
				restored_channels = savedData.get_Channels();
				restored_profiles = savedData.get_CamProfiles();
				// Every old channel is copied into every new non-null channel; two old and three
				// new channels mean six copySessionData calls.
				if(temp != null)
				{
					for(int i=0; i<temp.length; i++)
					{
						if(temp[i] != null)
						{
							for(int j=0; j<restored_channels.length; j++)
							{
								if(restored_channels[j] != null)
								{
									CamChannel.copySessionData(temp[i], restored_channels[j]);
								}
							}
						}
					}
				}
				
				// True only when the file loaded; a failed load without an exception falls through
				// to false.
				return true;
			}
		} catch (StorageException e) {
			e.printStackTrace();
			// The storage dialog sends the user back to FirstTimeActivity once it is dismissed.
			showDialog(DIALOG_STORAGE_UNAVAILABLE);
		}
		
		return false;
	}
		
		/**
		 * Starts VoiceActivationService only if it is not already running, so onStart and onStop
		 * can both call it.
		 */
		private void startVoxService()
		{
			if(LoginOrRegistrationActivity.isVOXServiceRunning(this) == false)
			{
					Intent i = new Intent(this, VoiceActivationService.class);
					this.startService(i); 
					Log.d("mbp", "VoiceActivationService started..");
			}
		}
		
		/**
		 * Stops the service only when it is running; called on logout from the menu.
		 */
		private void stopVoxService()
		{
			if(LoginOrRegistrationActivity.isVOXServiceRunning(this) == true)
			{
					Intent i = new Intent(this, VoiceActivationService.class);
					this.stopService(i);
					Log.d("mbp", "VoiceActivationService stopped..");
			}
		}

	/**
	 * Sends the GCM unregister request as a service intent, with a PendingIntent broadcast under
	 * "app" that tells the receiver which app is asking.
	 */
	private void unregisterWithGCM()
	{
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); 
		// From API level 21 the platform rejects implicit service intents, so the package is set
		// there.
		if (android.os.Build.VERSION.SDK_INT >= 21)
	    {
			unregIntent.setPackage("com.google.android.gms");
	    }
		this.startService(unregIntent); 
	}

	/**
	 * When online, clears the login state, session data, alerts and notifications, opens the login
	 * screen and finishes; in offline mode it only shows the need-to-login dialog.
	 */
	private void onUserLogout()
	{
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		boolean offlineMode = settings.getBoolean("bool_InfraOfflineMode", false);
		// Offline mode has no account to leave, so nothing is cleared.
		if(offlineMode == false)
		{
			SharedPreferences.Editor editor = getSharedPreferences("MBP_SETTINGS", 0).edit();
			editor.putBoolean("bool_VoxShouldTakeWakelock", false);
			// The wake-lock flag and the temporary password are cleared before anything else.
			editor.remove("string_TempPass"); 
	        editor.commit();
	        
	        Intent new_login = new Intent(DashBoardActivity.this, LoginOrRegistrationActivity.class);
	        new_login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(new_login);
	        
	        // The unregister request is sent from here as well as from the logout menu item.
	        unregisterWithGCM(); 
	        
	        // delete all existing session data
	        SetupData savedData = new SetupData();
			// Deletes the saved session, so the next dashboard start shows the no-offline-data
			// dialog until the user logs in again.
			savedData.clear_session_data(this.getExternalFilesDir(null));
			
			Log.d("mbp", "Delete all unread alerts & clear notifications");
			
			// Passing null as the camera list purges every stored alert.
			AlertData.purgeAlertsNotFromCameras(null, DashBoardActivity.this.getExternalFilesDir(null)); 
			
			
	        NotificationManager notificationManager = (NotificationManager)(DashBoardActivity.this.getSystemService(NOTIFICATION_SERVICE)); 
			// Cancels each notification id that GcmIntentService uses for push alerts.
			for(int i =0; i<GcmIntentService.PUSH_IDs.length; i++)
			{
				int current_id = GcmIntentService.PUSH_IDs[i];
				notificationManager.cancel(current_id);
			}
					
			this.finish();
		}
		else
		{
			// Also reached from onResume when the login check fails while offline mode is set.
			DashBoardActivity.this.showDialog(DIALOG_NEED_TO_LOGIN); 
		}
	}
	
	/**
	 * Either handles a pending rescan request by clicking refresh, or checks in the background
	 * that the stored portal login is still valid.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The app-wide flag is cleared before it is acted on, so the rescan happens only once.
		if(AppController.getInstance().getBoolean("should_rescan_on_dashboard") == true)
		{
			AppController.getInstance().setBoolean("should_rescan_on_dashboard", false);
			
			final ImageButton buttonRefresh = (ImageButton) DashBoardActivity.this.findViewById(R.id.buttonRefreshDevice);
			if(buttonRefresh != null)
			{
				// The click stops the scan and reopens FirstTimeActivity, and the return skips the
				// login check; if the button is not on screen, the login check runs instead.
				buttonRefresh.performClick();
				return;
			}
		}
		
		
		
		// Any result that is not an Integer is ignored, and so is a cancelled task, which leaves
		// the user logged in.
		CheckUserLoginTask task = new CheckUserLoginTask( new IAsyncTaskCommonHandler()
		{
			public void onPreExecute(){
			}
			
			public void onPostExecute(Object result) 
			{	
				if(result instanceof Integer)
				{
					Integer val = (Integer)result;
					// 1: login succeeded, 17: auto login
					if (val != 1 && val != 17)
					{
						Log.i("mbp", "Login failed, logout");
						onUserLogout();
					}
					else
					{
						Log.i("mbp", "User still login succeeded, do nothing."); 
					}
				} 
			}
			
			public void onCancelled(){
			}
		});
		
		SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
		String usr = settings.getString("string_PortalUsr", null);
		String pwd = settings.getString("string_PortalPass", null);
		
		// The check runs only when both a portal user and a password are stored.
		if(usr != null && pwd != null)
		{
			task.execute(usr, pwd);
		}
	}
	
	/**
	 * Shows a plain About dialog with the app's version name, built fresh on each call rather than
	 * as a managed dialog.
	 */
	private void onInfo() 
	{ 
		 String message = "";  
		 String app_version = "";
        try
        {
        	PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	app_version = pinfo.versionName;  
        } catch (PackageManager.NameNotFoundException e) 
        {
                e.printStackTrace();
                // If the package info cannot be read, the dialog shows "Unknown" as the version.
                app_version = "Unknown";
        }
		

        
		 // The version is put into the string resource's format placeholder.
		 message = String.format(this.getResources().getString(R.string.EntryActivity_about_info), app_version);  
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface _dialog, int id) {
                    	_dialog.dismiss();
                    }
                    });
         // Not cached, so each tap of About builds and shows a new dialog.
         builder.create().show();
		 
	} 
	
	private void checkVoxStatus(CamProfile camProfile)
	{
		if(camProfile != null)
		{
			String device_address_port = camProfile.get_inetAddress().getHostAddress() + ":" + camProfile.get_port();
			String http_addr = String.format("%1$s%2$s%3$s", "http://", device_address_port, "/?action=command&command=vox_get_status");
			String res = HTTPRequestSendRecv.sendRequest_block_for_response(http_addr, camProfile.getBasicAuth_usr(), camProfile.getBasicAuth_pass());
			if(res != null)
			{
				if(res.startsWith("vox_get_status"))
			    {
	        		String str_value = res.substring("vox_get_status".length() + 2);
	        		int vox_status = Integer.parseInt(str_value);
	        		if(vox_status == 0) // off
	        		{
	        			camProfile.setVoxEnabled(false);
	        		}
	        		else
	        		{
	        			camProfile.setVoxEnabled(true);
	        		}
			    }
			}
		}
	}
}
