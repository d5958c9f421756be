/*
 * Listens on UDP port 51110 for short alarm datagrams from cameras on the local network, but only
 * on two device models; on any other model the service starts nothing of its own. onCreate may
 * take a partial wake lock, then starts the listener thread and registers a Wi-Fi receiver;
 * onDestroy undoes these and waits for the thread to end. For each packet the listener reads a
 * prefix and a camera MAC and checks them against camera profiles reloaded from external storage.
 * For a known camera it answers over TCP port 51111 and passes the alert to showNotification on a
 * new thread. showNotification stores the alert, rebuilds the per-camera notifications, and may
 * wake the screen or start a recurring sound; a bound client registers through the Messenger, and
 * its status is mirrored in the MBP_SETTINGS preferences.
 */
package com.obbefen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.obbefen.gcm.AlertData;
import com.obbefen.gcm.GcmIntentService;
import com.obbefen.registration.FirstTimeActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class VoiceActivationService extends Service {
	
	public static final String GA_NOTIFICATION_CATEGORY = "Notifications";
	
	/**
	 * Receiver for Wi-Fi state changes; non-null only while registered, so
	 * stopWifiBroadcastReceiver can safely run more than once.
	 */
	private WifiBroadcastReceiverVoiceActivationService wr;
	/**
	 * Partial wake lock, held only on a supported model when bool_VoxShouldTakeWakelock is set;
	 * released in onDestroy and briefly dropped in showNotification.
	 */
	private PowerManager.WakeLock keep_cpu_running;
	
    /**
     * VOX_ID is the notification cancelled by hideSOL; VOX_STORAGE_UNAVAILABLE_ID is used for the
     * notice posted when the profiles cannot be read from storage.
     */
    private static final int VOX_ID = 1;
    private static final int VOX_STORAGE_UNAVAILABLE_ID = 2;
    
    /**
     * Camera profiles from the last successful restore; written and read by the listener thread
     * and by the per-alert notification threads, hence volatile.
     */
    private volatile CamProfile[] restored_profiles;
    /**
     * Time in ms of the last successful restore, passed to SetupData.hasUpdate so profiles are
     * read again only when it reports a change since then.
     */
    private volatile long lastTimeRead = 0;
    
    /**
     * Broadcast and gateway addresses of the current Wi-Fi network, refreshed by getAddresses each
     * time a receive times out.
     */
    private InetAddress broadcast, gateWay;
    
    private EasyTracker easyTracker;
    
    /**
     * Listener thread and its runnable; both stay null on unsupported models, which keeps
     * onStartCommand and onDestroy from touching them.
     */
    private Thread mServerThread;
    private UDPSocketRunnable mUdpListener;
    
    private Tracker tracker;
    
    /**
     * Values stored under str_client_status in MBP_SETTINGS: CLIENT_CREATED while a client is
     * registered, CLIENT_NOT_CREATED otherwise.
     */
    public static final int CLIENT_NOT_CREATED = 0x1;
    private static final int CLIENT_NOTIFYING = 0x2;
    public static final int CLIENT_CREATED = 0x3;
    
    public static final String str_client_status = "Client_Status";
    private int client_status = CLIENT_NOT_CREATED;
    
    /** The currently registered client. */
    Messenger mClients;
    
    /**
     * Public no-argument constructor, which the platform needs to instantiate the service.
     */
    public VoiceActivationService() {
    }
    
    /**
     * The name argument is ignored.
     */
    public VoiceActivationService(String name) {
    }
    
    /** Handler of incoming messages from clients. */
    class IncomingHandler extends Handler {
        /**
         * Runs on the main thread, because the handler is created while the service object itself
         * is being built.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REGISTER_CLIENT:
            	// A register replaces any earlier client, so only one client receives updates; the
            	// lock keeps the field and the stored status changing together with the unregister
            	// branch.
            	synchronized (VoiceActivationService.this) {
                    mClients = msg.replyTo;
                    
                    SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
    	    		SharedPreferences.Editor editor = settings.edit();
    	    		editor.putInt(str_client_status, CLIENT_CREATED);
    	    		editor.commit();
                }
                break;
            case MSG_UNREGISTER_CLIENT:
            	synchronized (VoiceActivationService.this) {
                    mClients = null;
                    
                    SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
    	    		SharedPreferences.Editor editor = settings.edit();
    	    		editor.putInt(str_client_status, CLIENT_NOT_CREATED);
    	    		editor.commit();
                }
                break;
            // The not-ready message is accepted and ignored, so it never reaches the default
            // handling.
            case MSG_ACTIVITY_NOT_READY:
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
    
    /**
     * The register, unregister and not-ready codes come in from clients; MSG_VOX_TRIGGER_MAC goes
     * out from sendMessageToUI, with the MAC, IP and type in its data bundle.
     */
    public static final int MSG_REGISTER_CLIENT = 0x101;
    public static final int MSG_UNREGISTER_CLIENT = 0x102;
    public static final int MSG_VOX_TRIGGER_MAC = 0x103;
    public static final int MSG_ACTIVITY_NOT_READY = 0x104;
    
    /** Target we publish for clients to send messages to IncomingHandler. */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    /**
     * Every binding receives the same Messenger, so all clients talk to the one IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {return mMessenger.getBinder();}

	@Override
	public void onCreate() {
		super.onCreate();
		

        // Analytics is set up on every model, before the model check.
        easyTracker = EasyTracker.getInstance();
        easyTracker.setContext(this);
        
        tracker = EasyTracker.getTracker();
        
		String phonemodel = Build.MODEL;
		// Only these two model strings start the listener; on any other device the service stays
		// idle, and onDestroy finds no thread or receiver to stop.
		if (phonemodel.equals("Home Phone MBP2000") || phonemodel.equals("MBP1000")) {
			SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
	    	boolean shouldGetWl = settings.getBoolean("bool_VoxShouldTakeWakelock", false);
	    	// Any lock still held is released before a new one is created, so at most one partial
	    	// lock belongs to the service.
	    	if(shouldGetWl){
	    		if(keep_cpu_running!=null&&keep_cpu_running.isHeld()){
	        		keep_cpu_running.release();
	        	}
	    		PowerManager pm=(PowerManager)this.getSystemService(POWER_SERVICE);
			    keep_cpu_running=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KEEP CPU RUNNING");
	    		keep_cpu_running.acquire();
	    	}
	        
			// The runnable binds the UDP socket in its constructor, so the port is claimed here on
			// the calling thread before the listener starts.
			mUdpListener = new UDPSocketRunnable();
			mServerThread = new Thread(mUdpListener, "VoxServerThread");
	        mServerThread.start();
	        
	        // A fresh service has no bound client yet, so the stored status is reset.
	        SharedPreferences.Editor editor = settings.edit();
    		editor.putInt(str_client_status, CLIENT_NOT_CREATED);
    		editor.commit();
	        
	        startWifiBroadcastReceiver();
		}
		else
			Log.d("mbp", "NOT iHome - Dont start this service");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (keep_cpu_running != null && keep_cpu_running.isHeld()) {
			Log.d("mbp", "VOX releasing wakelock");
			keep_cpu_running.release();
		}
		
		stopWifiBroadcastReceiver();
		hideSOL();
		// The listener sees running=false after at most one 2 s receive timeout plus a 500 ms
		// sleep, so the 5 s join normally returns with the thread finished; the loop repeats only
		// when the join is interrupted.
		boolean retry = true;
		if (mServerThread != null) {
	        mUdpListener.stop();
	        while(retry) {
	            try {
	            	mServerThread.join(5000);
	                retry = false;
	            } catch (InterruptedException e) {
	            }
	        }
	        mServerThread = null;
	    }
		
	}
	
	 @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarts the listener only if it was started once and has since ended, for instance
        // because port 51110 could not be bound; on unsupported models mServerThread is null and
        // nothing starts.
        if (mServerThread != null && !mServerThread.isAlive()) {
            mUdpListener = new UDPSocketRunnable();
            mServerThread = new Thread(mUdpListener, "VoxServerThread");
            mServerThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }
	
	private void showSOL() {
	}
	
	/**
	 * Cancels the notification posted under VOX_ID.
	 */
	private void hideSOL() {
	    NotificationManager mNM = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNM.cancel(VOX_ID);
	}
	
	/**
	 * Listens for Wi-Fi state, network and supplicant changes plus the app's own
	 * ACTION_TURN_OFF_WIFI_NOTIF action, all delivered to a receiver built with this service.
	 */
	private void startWifiBroadcastReceiver(){
    	Log.d("VoiceActivationService", "WifiBroadcastReceiver");
  		wr = new WifiBroadcastReceiverVoiceActivationService(this);
  		IntentFilter iFilter = new IntentFilter();
  		iFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
  		iFilter.addAction("android.net.wifi.STATE_CHANGE");
  		iFilter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
  		iFilter.addAction("com.obbefen.SingleCamConfigureActivity.ACTION_TURN_OFF_WIFI_NOTIF");
  		
  		this.registerReceiver(wr, iFilter);
  	}
  	
  	/**
  	 * Unregisters only when registered, then clears the field so a second call does nothing.
  	 */
  	private void stopWifiBroadcastReceiver(){
  		if(wr!=null){
  			this.unregisterReceiver(wr);
	  		wr = null;
  		}
  	}
	
	/**
	 * Posts a plain notification under the fixed ID 11111, so each call replaces the previous one;
	 * the content intent is empty, and the notification clears itself when tapped.
	 */
	public void noficationMessage(String message){
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = R.drawable.cam_icon;
	    long when = java.lang.System.currentTimeMillis();
	    Notification notification = new Notification(icon, message, when);
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults = Notification.DEFAULT_ALL;
	    
	    Context context = getApplicationContext();
	    CharSequence contentTitle = getResources().getString(R.string.app_name);
	    CharSequence contentText = message;
	    Intent notificationIntent = new Intent();;
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    
	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    mNotificationManager.notify(11111, notification);
	}
	
	/**
	 * Posts a notice under notifId whose tap opens FirstTimeActivity with VoxInfraMode set;
	 * CLEAR_TOP closes any activities above an existing instance.
	 */
	private void sendNotificationWithSound(String message, int notifId){
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    int icon = R.drawable.cam_icon;
	    CharSequence tickerText = message;
	    long when = java.lang.System.currentTimeMillis();

	    Notification notification = new Notification(icon, tickerText, when);
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    notification.defaults = Notification.DEFAULT_ALL;
	    
	    Context context = getApplicationContext();
	    CharSequence contentTitle = getResources().getString(R.string.app_name);
	    CharSequence contentText = message;
	    Intent notificationIntent = new Intent(this, FirstTimeActivity.class);
	    notificationIntent.putExtra("VoxInfraMode", true);
	    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	    mNotificationManager.notify(notifId, notification);
	}
	
	  /**
	   * Runs on its own thread for each alert. Profiles are reloaded if needed, and the alert is
	   * dropped if its MAC matches no profile or its camera is being viewed. Otherwise the alert
	   * is recorded and all notifications are rebuilt. During a call, if allowed, the screen is
	   * woken and VoxActivity opened; outside a call the recurring sound service may start.
	   */
	  private void  showNotification(VoxMessage newVox) {
		  String macAddr = newVox.getTrigger_mac();
		  if (macAddr == null) {
			  Log.d("mbp", "Mac in vox data is null ");
		  }
		  else {
			  SetupData savedData = new SetupData();
			  boolean found = false;
			  SharedPreferences setting = this.getSharedPreferences("MBP_SETTINGS", 0);
			  Boolean readFlag=setting.getBoolean("READ_WRITE", false);
			  
			  // The reload is skipped while READ_WRITE is true or when no update since
			  // lastTimeRead is reported; the cached profiles are used instead.
			  if(!readFlag&&savedData.hasUpdate(this.getExternalFilesDir(null), lastTimeRead)) {
				  try {
					  if (savedData.restore_session_data(this.getExternalFilesDir(null))) {
	        				restored_profiles = savedData.get_CamProfiles();
	        				lastTimeRead = java.lang.System.currentTimeMillis();
	        			}
				  } catch (StorageException e) {
					  Log.d("mbp", e.getLocalizedMessage());
					  String msg = getResources().getString(R.string.service_has_stopped_due_to_usb_storage_turned_on);
					  sendNotificationWithSound(msg, VOX_STORAGE_UNAVAILABLE_ID);
					  stopSelf();
				  }
			  }
			  
			  if (restored_profiles != null) {
				  // The MAC comparison ignores case, so upper- and lower-case hex forms of the
				  // same address match.
				  for (int i = 0; i < restored_profiles.length; i++) {
					  if (restored_profiles[i] != null) {
						  if (restored_profiles[i].get_MAC() != null) {
							  if (restored_profiles[i].get_MAC().equalsIgnoreCase(macAddr)) {
								  found = true;
								  break;
							  }
						  }
					  }
				  }
			  }
			  
			  if(found) {
				  SharedPreferences settings = this.getSharedPreferences("MBP_SETTINGS", 0);
      			  String cameraViewedNow = settings.getString("string_CameraBeingViewed", null);
      			  // No notification when this MAC is the camera named in string_CameraBeingViewed.
      			  if (cameraViewedNow != null && cameraViewedNow.equalsIgnoreCase(macAddr)) {
      				  Log.d("mbp", "Camera is in view -- ignore it");
      			  }
      			  else {
      				  // The trigger time is reset to now before storing, so the notification's
      				  // timestamp is when the alert was handled here.
      				  newVox.setTrigger_time(java.lang.System.currentTimeMillis());
      				  // The alert is stored first and the full stored list is read back, so the
      				  // rebuilt notifications cover earlier stored alerts too.
      				  AlertData.addNewAlert(newVox, getExternalFilesDir(null));
	      			
	      			ArrayList<VoxMessage> messages = AlertData.getAllAlert(getExternalFilesDir(null));
	      			
	      			generateNotifications(this, messages);
      				  
					// During a call the alarm goes ahead only when bool_vox_alarm_enabled_on_call
					// is set; otherwise it is only logged, after the notification has been posted.
					if(isOnCall()){
						boolean isEnabledWhileOnCall = settings.getBoolean("bool_vox_alarm_enabled_on_call", false);
						if(isEnabledWhileOnCall){
							// The partial lock is released around the full wake lock and taken
							// back only if it was held before, so its held state is the same
							// afterwards.
							boolean cpuKeptRunning = keep_cpu_running!=null&&keep_cpu_running.isHeld();
							if(cpuKeptRunning)
    			        		keep_cpu_running.release();
    			        	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    						if(!pm.isScreenOn()){
    							// ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock times out by
    							// itself after 10 s.
    							PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "My Tag");
    							wl.setReferenceCounted(false);
    							wl.acquire(10000);
    						}
    						if(cpuKeptRunning)
    							keep_cpu_running.acquire();
							Intent entry_intent = new Intent(this, VoxActivity.class);
						    // NEW_TASK is needed to start an activity from a service context.
						    entry_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						    entry_intent.putExtra("string_DeviceMac", newVox.getTrigger_mac());
						    startActivity(entry_intent);
						}
						else
							Log.d("mbp", "Ignore alert because Settings is not enabled ");
					}
					else{
						// Outside a call, the recurring sound starts only if
						// bool_vox_alarm_is_recurring is set.
						boolean isRecurring = settings.getBoolean("bool_vox_alarm_is_recurring", false);
						if(isRecurring){
							Log.d("mbp", "Start recurring sound.. ");
							Intent recurringAlertService = new Intent(this, MBP2K_NotifyService.class);
							startService(recurringAlertService);
						}
					}
				}
			  }
		  }
	  }
	
	/**
	 * Builds the notification for the newest alert. It uses the full default sound, vibration and
	 * lights, and a tap opens VoxActivity for this camera. Dismissing it opens
	 * ClearNotificationActivity through its delete intent.
	 */
	private Notification build_notification_with_sound(Context context, VoxMessage newVox, Notification old_notif) {
		int icon = R.drawable.cam_icon;
		long when = newVox.getTrigger_time();
		
		String title = newVox.getTrigger_name();
		
		Intent notificationIntent = new Intent(context, VoxActivity.class);
	    notificationIntent.putExtra("string_DeviceMac", newVox.getTrigger_mac());
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP // If set, and the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent. 
	    		| Intent.FLAG_ACTIVITY_SINGLE_TOP // If set, the activity will not be launched if it is already running at the top of the history stack.
	    		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    // The MAC's hashCode is the request code, so each camera gets its own PendingIntent; with
	    // flags 0 an existing matching PendingIntent is reused unchanged, so a shared code would
	    // keep the first camera's MAC extra.
	    PendingIntent intent = PendingIntent.getActivity(context, newVox.getTrigger_mac().hashCode(), notificationIntent, 0);
	    
	    Intent deleteIntent = new Intent(context, ClearNotificationActivity.class);
	    deleteIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP // If set, the activity will not be launched if it is already running at the top of the history stack.
	    		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Request code 0 for every camera, so all notifications share one delete PendingIntent.
	    PendingIntent deletePIntent = PendingIntent.getActivity(context, 0, deleteIntent, 0);
	    
		Notification notification;
		
		if (old_notif == null) {
			notification = new Notification(icon, title, when);
			notification.setLatestEventInfo(context, title, newVox.toString(), intent);
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    notification.defaults = Notification.DEFAULT_ALL;	    
		}
		else {
			notification = new Notification(icon, title, when);
			notification.setLatestEventInfo(context, title, newVox.toString(), intent);
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    notification.defaults = Notification.DEFAULT_ALL;	 
		}
		
		notification.deleteIntent = deletePIntent;
		return notification;
	}
	
	/**
	 * Like build_notification_with_sound, but with vibration and lights only, no sound and no
	 * delete intent; generateNotifications uses it for every message but the last.
	 */
	private Notification build_notification(Context context, VoxMessage newVox, Notification old_notif) {
		int icon = R.drawable.cam_icon;
		long when = newVox.getTrigger_time();
		
		String title = newVox.getTrigger_name();
		
		Intent notificationIntent = new Intent(context, VoxActivity.class);
	    notificationIntent.putExtra("string_DeviceMac", newVox.getTrigger_mac());
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP // If set, and the activity being launched is already running in the current task, then instead of launching a new instance of that activity, all of the other activities on top of it will be closed and this Intent will be delivered to the (now on top) old activity as a new Intent. 
	    		| Intent.FLAG_ACTIVITY_SINGLE_TOP // If set, the activity will not be launched if it is already running at the top of the history stack.
	    		| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    PendingIntent intent = PendingIntent.getActivity(context, newVox.getTrigger_mac().hashCode(), notificationIntent, 0);
	    
		Notification notification;
		
		if (old_notif == null) {
			notification = new Notification(icon, title, when);
			notification.setLatestEventInfo(context, title, newVox.toString(), intent);
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		}
		else {
			notification = new Notification(icon, title, when);
			notification.setLatestEventInfo(context, title, newVox.toString(), intent);
		    notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
		}
		
		return notification;
	}
	
	/**
	 * Posts one notification per camera. For each MAC the map keeps the notification built from
	 * that camera's latest message, and only the very last message gets the sound version.
	 * Example: messages [A, B, A] leave A's entry built with sound from the third message and B's
	 * silent entry from the second, posted under two IDs from PUSH_IDs.
	 */
	private void generateNotifications(Context context, ArrayList<VoxMessage> messages) {
		NotificationManager notificationManager =
	            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		HashMap<String, Notification> notification_map = new HashMap<String, Notification>();
		Notification notif = null;
		
		messages.iterator();
		Iterator<VoxMessage> iter = messages.iterator();
		while(iter.hasNext()) {
			VoxMessage mesg = iter.next();
			notif = notification_map.get(mesg.getTrigger_mac());
			
			if (iter.hasNext()) {
				notif = build_notification(context, mesg, notif);
			}
			else {// iter has no more item
				notif = build_notification_with_sound(context, mesg, notif);
			}
			
			notification_map.put(mesg.getTrigger_mac(), notif);
		}
		
		Set<String> devices = notification_map.keySet();
		Iterator<String> iter2 = devices.iterator();
		// IDs are taken from GcmIntentService.PUSH_IDs in HashMap key order, which is not tied to
		// the order of the messages; cameras beyond the array's length are not posted.
		for (int i=0; iter2.hasNext() && (i < GcmIntentService.PUSH_IDs.length); i++) {
			int current_id = GcmIntentService.PUSH_IDs[i];
			
			notif = notification_map.get(iter2.next());
			notificationManager.notify(current_id, notif);
		}
	}
	
	/**
	 * Sends the alert's MAC, IP and type to the registered client, if any; a RemoteException from
	 * a client that has gone is ignored.
	 */
	private void sendMessageToUI(VoxMessage newVox) {
		if (mClients != null) {
			try {
				Bundle b = new Bundle();
				b.putString("string_DeviceMac", newVox.getTrigger_mac());
				b.putString("string_DeviceIp", newVox.getTrigger_ip());
				b.putInt("int_VoxType", newVox.getVoxType());
			    Message msg = Message.obtain(null, MSG_VOX_TRIGGER_MAC);
				msg.setData(b);
				mClients.send(msg);
			} catch (RemoteException e) {
			}
		}
	}
	
	private void getAddresses() throws IOException{
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		int broadcast_addr = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast_addr >> k * 8) & 0xFF);
		
		broadcast = InetAddress.getByAddress(quads);
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((dhcp.gateway >> k * 8) & 0xFF);
		
		gateWay = InetAddress.getByAddress(quads);
	}
	
	/**
	 * Body of VoxServerThread: receives one datagram at a time and checks running between packets.
	 */
	private class UDPSocketRunnable
	implements Runnable
    {
		/**
		 * Bound to port 51110 with broadcast enabled; null if binding failed.
		 */
		private DatagramSocket mSSocket;
		/**
		 * Cleared by stop from another thread; volatile so the loop sees the change.
		 */
		private volatile boolean running=true;
        
        public UDPSocketRunnable()
        {
            try
            {
                // A bind failure is only printed, leaving mSSocket null for run to retry.
                mSSocket = new DatagramSocket(51110);
                mSSocket.setBroadcast(true);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        public void stop() {
        	running=false;
        }

        public void run()
        {
        	// One more bind attempt in case the constructor's failed; if it fails again the thread
        	// ends, and a later onStartCommand may start a new one.
        	if (mSSocket == null) {
        		Log.d("mbp", "mSSocket = null -- recreate");
        		try
                {
                    mSSocket = new DatagramSocket(51110);
                    mSSocket.setBroadcast(true);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        	}
        	if (mSSocket == null) {
        		Log.d("mbp", "port 51110 unavailable -- listener not started");
        		return;
        	}
            // The 2 s timeout lets the loop check running and refresh the network addresses even
            // when no packets arrive.
            try {mSSocket.setSoTimeout(2000);}catch (SocketException e1) {}
	            while (running) {
	            	// A new 30-byte buffer per packet, so bytes from an earlier packet never
	            	// remain behind a shorter one.
	            	byte[] buf = new byte[30];
	                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
	                boolean retry;
	                
	                do{
	                	retry = false;
		                try
		                {
		                	mSSocket.receive(pkt);
		                }
		                catch (SocketTimeoutException e)
		                {
		                  // Each timeout refreshes the broadcast and gateway addresses; failures
		                  // are only logged.
		                  try {
		                	  getAddresses();
		                  } catch(IOException ee) {
		                	  Log.d("mbp", "send a broadcast exception - ignore:" + ee.getLocalizedMessage());
		                  }
		                  retry = true;
		                }
		                catch (IOException e)
		                {
		                    // Any other I/O error ends the inner loop without a packet; the
		                    // still-zeroed buffer matches no prefix below, so nothing is reported.
		                    e.printStackTrace();
		                }
		                
		                // The 500 ms sleep follows every receive, including successful ones, so
		                // packets are handled at most about twice a second.
		                try { Thread.sleep(500); } catch(InterruptedException e) {}
	            	} while(running && retry);
	                
	                if(!running)
	            		break;
	                
	                String trigger_device_mac = null;
	                String signature = null;
	                String deactivate_msg = null;
	                try
	                {
	                    // Only the first 27 bytes are decoded: the longest prefix, "TEMP_HIGH:",
	                    // is 10 characters and the MAC 17, so 27 covers it exactly.
	                    signature = new String(pkt.getData(), 0, 27, "UTF-8");
	                }
	                catch (UnsupportedEncodingException e)
	                {
	                    e.printStackTrace();
	                }
	                
	                // The alarm type prefix is followed by the 17-character MAC address of the camera
	                if (signature.startsWith("VOX:")) {
	                	// Example: "VOX:" followed by a 17-character MAC such as 00:11:22:33:44:55
	                	// yields the characters at indices 4 to 20; the reply to the camera is the
	                	// same prefix plus "deactivate".
	                	trigger_device_mac = signature.substring("VOX:".length(), "VOX:".length()+17);
	                	deactivate_msg = "VOX:deactivate";
	                }
	                else if (signature.startsWith("TEMP_HIGH:")) {
	                	trigger_device_mac = signature.substring("TEMP_HIGH:".length(), "TEMP_HIGH:".length()+17);
	                	deactivate_msg = "TEMP_HIGH:deactivate";
	                }
	                else if (signature.startsWith("TEMP_LOW:")) {
	                	trigger_device_mac = signature.substring("TEMP_LOW:".length(), "TEMP_LOW:".length()+17);
	                	deactivate_msg = "TEMP_LOW:deactivate";
	                }
	                
	                // With an unknown prefix, trigger_device_mac stays null,
	                // equalsIgnoreCase(null) is false, and found stays false.
	                SetupData savedData = new SetupData();
	    			  boolean found = false;
	    			  String cameraName = "camera";
	    			  SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
				  boolean readFlag=settings.getBoolean("READ_WRITE", false);
				  // Same reload rule as showNotification: skipped while READ_WRITE is set or when
				  // no update since lastTimeRead is reported.
				  if(!readFlag&&savedData.hasUpdate(VoiceActivationService.this.getExternalFilesDir(null), lastTimeRead)) {
					  try {
						  if (savedData.restore_session_data(VoiceActivationService.this.getExternalFilesDir(null))) {
		        				restored_profiles = savedData.get_CamProfiles();
		        				lastTimeRead = java.lang.System.currentTimeMillis();
		        			}
					  } catch (StorageException e) {
						  // On a storage failure the listener posts the notice and asks the
						  // service to stop, but still handles this packet with the cached
						  // profiles.
						  Log.d("mbp", e.getLocalizedMessage());
						  String msg = getResources().getString(R.string.service_has_stopped_due_to_usb_storage_turned_on);
						  sendNotificationWithSound(msg, VOX_STORAGE_UNAVAILABLE_ID);
						  stopSelf();
					  }
				  }
				  
				  if (restored_profiles != null) {
					  // The first profile whose MAC matches decides: found is set only if that
					  // profile has this alert type enabled, and the break after the checks ends
					  // the search either way.
					  for (int i = 0; i < restored_profiles.length; i++) {
						  if (restored_profiles[i] != null) {
							  if (restored_profiles[i].get_MAC() != null) {
								  if (restored_profiles[i].get_MAC().equalsIgnoreCase(trigger_device_mac)) {
									  if (signature.startsWith("VOX:")) {
										  if (restored_profiles[i].isSoundAlertEnabled()) {
											  found = true;
											  cameraName = restored_profiles[i].getName();
											  break;
										  }
									  }
									  else if (signature.startsWith("TEMP_HIGH:")) {
										  if (restored_profiles[i].isTempHiAlertEnabled()) {
											  found = true;
											  cameraName = restored_profiles[i].getName();
											  break;
										  }
									  }
									  else if (signature.startsWith("TEMP_LOW:")) {
										  if (restored_profiles[i].isTempLoAlertEnabled()) {
											  found = true;
											  cameraName = restored_profiles[i].getName();
											  break;
										  }
									  }
									  
									  break;
								  }
							  }
						  }
					  }
				  }
				  
				  // Only an alert for a known camera with that alert type enabled is answered and
				  // reported.
				  if(found) {
					  // The camera is answered at its own address on TCP port 51111; connection
					  // errors are printed and the alert still goes on.
					  try (Socket bm_sock = new Socket(pkt.getAddress(), 51111))
		                {
		                    OutputStream os = bm_sock.getOutputStream();
		                    os.write(deactivate_msg.getBytes("UTF-8"));
		                    os.flush();
		                    os.close();
		                    bm_sock.close();
		                }
		                catch (UnknownHostException e)
		                {
		                    e.printStackTrace();
		                }
		                catch (IOException e)
		                {
		                    e.printStackTrace();
		                }
				  
		                // Type codes per prefix: 1 for VOX, 2 for TEMP_HIGH, 4 for TEMP_LOW, each
		                // built with the sender's address, the MAC, the current time and the
		                // profile's name.
		                VoxMessage incoming = null;
		                if (signature.startsWith("VOX:")) {
		                	incoming = new VoxMessage(1, pkt.getAddress(), trigger_device_mac, 
		                			java.lang.System.currentTimeMillis(), -1, cameraName);
		                }
		                else if (signature.startsWith("TEMP_HIGH:")) {
		                	incoming = new VoxMessage(2, pkt.getAddress(), trigger_device_mac, 
		                			java.lang.System.currentTimeMillis(), -1, cameraName);
		                }
		                else if (signature.startsWith("TEMP_LOW:")) {
		                	incoming = new VoxMessage(4, pkt.getAddress(), trigger_device_mac, 
		                			java.lang.System.currentTimeMillis(), -1, cameraName);
		                }
		                
		                // Only messages accepted by the VoxMessageFilter singleton go on; each
		                // runs showNotification on a new thread, so storage and notification work
		                // do not hold up the receive loop.
		                if(incoming!=null&&VoxMessageFilter.getInstance().checkIncomingVoxMesage(incoming)) {
		                	Log.d("mbp", "new Notification .. vox msg: " + incoming + " :fr:" + incoming.getTrigger_mac());
		                	final VoxMessage _incoming = incoming;
		                	Runnable notify = new Runnable() {
		                		public void run() {
		                			showNotification(_incoming);
		                		}
		                	};
		                	( new Thread( notify )).start();
		                }
	                }
            	}
            // Reached once running is false; closing frees port 51110 so a later runnable can bind
            // it.
            mSSocket.close();
        }
    }
	
	/**
	 * True only in CALL_STATE_OFFHOOK, when a call is active or being dialed; a ringing phone does
	 * not count.
	 */
	private boolean isOnCall() {
	    TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
	 }

	}
