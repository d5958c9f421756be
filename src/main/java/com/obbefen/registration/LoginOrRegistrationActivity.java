/*
 * Runs the sign-in, account creation, password reset and activation screens, swapping layouts
 * inside this one activity. onStart picks the first screen from the launch extras and from the
 * credentials saved in the MBP_SETTINGS preferences; a login first runs ConnectToNetworkActivity
 * for a result and goes on in onActivityResult. Each server call is an AsyncTask that sends one
 * HTTPS GET, turns the reply into a small integer code, and passes it on the UI thread to a
 * matching success or failure method. All tasks share ssl_context and the
 * DIALOG_CONTACTING_BMS_SERVER progress dialog, which the caller shows and each result method
 * dismisses.
 */
package com.obbefen.registration;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.obbefen.ConnectToNetworkActivity;
import com.obbefen.MBP2K_NotifyService;
import com.obbefen.PublicDefine;
import com.obbefen.R;
import com.obbefen.app.AppController;
import com.obbefen.gcm.GcmIntentService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LoginOrRegistrationActivity extends Activity {
    /**
     * Result codes returned by RegisterTask and switched on in its onPostExecute. The values 17
     * and 18 are reused for the same meaning by the reset, activation and login families, so one
     * value means "unreachable" or "failed with a server description" in every task.
     */
    private static final int USER_REGISTER_SUCCESS = 1;
    private static final int USER_REGISTER_FAILED_USR_ALREADY_REGISTERED = 2;
    private static final int USER_REGISTER_FAILED_SERVER_UNDER_MAINTENANCE = 4;
    private static final int USER_REGISTER_FAILED_SERVER_UNREACHABLE = 17;
    private static final int USER_REGISTER_FAILED_WITH_DESC = 18;
    
    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to decide
     * which screen or server call comes next.
     */
    private static final int REQUEST_CONNECTIVITY_CHECK_FOR_AUTO_LOGIN = 273;
    private static final int REQUEST_CONNECTIVITY_CHECK_FOR_LOGIN = 274;
    private static final int REQUEST_CONNECTIVITY_CHECK_FOR_REGISTRATION = 275;
    private static final int READ_TERMS_OF_USE = 276;
    
    /**
     * USER_ID and EMAIL select the pattern in validate(). The str_ keys name the intent extras
     * that carry the registration form to TermOfUseActivity and back into onActivityResult.
     */
    private static final int USER_ID = 1;
    private static final int EMAIL = 2;
    public static final String str_UserId = "str_userid";
    public static final String str_UserEmail = "str_userEmail";
    public static final String str_UserPass = "str_userPass";
    /**
     * Ids for the managed dialogs built in onCreateDialog and shown with showDialog; they must
     * stay distinct from each other but may repeat the values of the result-code constants, which
     * live in a separate namespace.
     */
    private static final int DIALOG_PASSWD_DOES_NOT_MATCH = 1;
    private static final int DIALOG_CONTACTING_BMS_SERVER = 2;
    private static final int DIALOG_LOGIN_BMS_SERVER = 3;
    private static final int DIALOG_REGISTER_BMS_SERVER = 4;
    private static final int DIALOG_PASSWD_TOO_SHORT = 5;
    private static final int DIALOG_PASSWD_TOO_LONG = 6;
    private static final int DIALOG_USER_TOO_SHORT = 7;
    private static final int DIALOG_CONNECTING_TO_CAMERA_IN_DIRECT_MODE = 8;
    private static final int DIALOG_WRONG_EMAIL_FORMAT = 9;
    private static final int DIALOG_USER_REG_SUCCESS = 10;
    private static final int DIALOG_UNCHECK_CONFIRM_THE_TERM = 11;
    private static final int DIALOG_ABOUT = 12;
    private static final int DIALOG_USER_ID_IS_INVALID = 13;
    private static final int DIALOG_USER_LENGTH_OUT_OF_RANGE = 14;
    private static final int DIALOG_LOGIN_FAILED_TOO_MANY_TIMES = 15;
    private static final int DIALOG_LOGIN_PASSWD_TOO_SHORT = 16;
    
    /**
     * Result codes of ResetPwdTask; success is matched through ResetPwdTask.RESET_PWD_SUCCEED,
     * which has the same value 1.
     */
    private static final int PWD_RESET_FAILED_SERVER_UNDER_MAINTENANCE = 4;
    private static final int PWD_RESET_SUCCESS = 1;
    private static final int PWD_RESET_FAILED_SERVER_UNREACHABLE = 17;
    private static final int PWD_RESET_FAILED_WITH_DESC = 18;
    
    /**
     * Result codes of UsrActivationTask, handled in its onPostExecute.
     */
    private static final int USER_ACTIVATE_SUCCESS = 1;
    private static final int USER_ACTIVATE_FAILED_UNKNOWN = 2;
    private static final int USER_ACTIVATE_FAILED_SERVER_UNREACHABLE = 17;
    private static final int USER_ACTIVATE_FAILED_WITH_DESC = 18;
    
    /**
     * Boolean extra keys read in onStart: the first forces the registration welcome screen, the
     * second forces the manual login screen even when a saved password exists.
     */
    public static final String bool_createUserAccount = "createUserAccount";
    public static final String bool_shouldNotAutoLogin = "shouldNotAutoLogin";
    /**
     * Latest LoginTask, kept so onDestroy can cancel it; null until the first login attempt.
     */
    private LoginTask try_login;
    /**
     * Set from the launch extras; when true, a successful registration saves the credentials and
     * finishes with RESULT_OK instead of logging in here.
     */
    private boolean createUserAccountOnSetupFirstTime;
    /**
     * Reminder shown after logging in with a password under 8 characters; held so onStart can
     * dismiss it and so showPromptUserShortPassword never builds a second one while this is
     * non-null.
     */
    private AlertDialog password_warning_dialog = null;
    /**
     * Becomes true once any started activity has returned a result, so later onStart calls leave
     * the current screen alone; user_login_success sets it back to false.
     */
    private boolean checked_for_connectivity;
    /**
     * Failed logins left before the 60-second lockout; starts at 5 in onCreate and is reset to 5
     * on success or when the lockout is triggered, so it does not survive the activity being
     * recreated.
     */
    private int remaining_pass_enter;
    
    /**
     * Trust context built from the bundled key store; null when loading fails, in which case the
     * tasks keep the connection's default socket factory.
     */
    private SSLContext ssl_context;
    
    private EasyTracker easyTracker = null;
    private Tracker mTracker;
    public static final String GA_LOGIN_CATEGORY = "Login";
    
    /**
     * Only initializes state and the analytics tracker; the first layout is chosen later in
     * onStart, which must run after this has set the counters and flags.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        easyTracker = EasyTracker.getInstance();
        easyTracker.setContext(this);
        mTracker = EasyTracker.getTracker();
        try_login = null;
        createUserAccountOnSetupFirstTime = false;
        checked_for_connectivity = false;
        remaining_pass_enter = 5;
        
        // Built once here and read from the background threads of every task, so it is not
        // replaced after creation.
        ssl_context = prepare_SSL_context(this);
        mBP_clearNotification();
    }
    
    protected void onPause() {
        super.onPause();
    }
    
    protected void onStop() {
        super.onStop();
    }
    
    protected void onRestart() {
        super.onRestart();
    }
    
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Chooses the first screen, but only before any activity result has arrived; the log line
     * marks the branch where a result has already steered the flow.
     */
    protected void onStart() {
        super.onStart();
        if (checked_for_connectivity) {
            Log.d("mbp", "ON START Is called after onActivityResult() REMEMBER PLeASEEEEEE, idiot!! ");
        } else {
            // The waiting screen stays visible while ConnectToNetworkActivity runs for the
            // auto-login case.
            setContentView(R.layout.bb_is_waiting_screen);
            
            // A reminder left over from an earlier visit would otherwise sit on top of the newly
            // chosen screen.
            dismissPromptUserShortPassword();
            
            boolean shouldNotAutoLogin = false;
            
            // Extras come from the current intent, which onNewIntent replaces, so a relaunch with
            // new extras takes effect on the next start.
            Bundle extra = getIntent().getExtras();
            if (extra != null) {
                createUserAccountOnSetupFirstTime = extra.getBoolean(LoginOrRegistrationActivity.bool_createUserAccount, false);
            }
            if (createUserAccountOnSetupFirstTime) {
                Log.d("mbp", "create user account now ");
                user_registration_welcome();
            } else {
                if (extra != null) {
                    shouldNotAutoLogin = extra.getBoolean(LoginOrRegistrationActivity.bool_shouldNotAutoLogin, false);
                }
                
                SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
                String temp_usr = settings.getString("string_TempUsr", null);
                String temp_pwd = settings.getString("string_TempPass", null);
                // Auto-login needs a saved password; with none, or when the caller forbids it, the
                // manual login screen is shown. A saved user name alone is not enough, since a
                // failed login removes only the password.
                if (shouldNotAutoLogin || temp_pwd == null) {
                    user_login_or_registration();
                } else {
                    Intent entry = new Intent(this, ConnectToNetworkActivity.class);
                    // The credentials are re-read from preferences in onActivityResult once the
                    // network check returns.
                    startActivityForResult(entry, REQUEST_CONNECTIVITY_CHECK_FOR_AUTO_LOGIN);
                }
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (try_login != null)
            try_login.cancel(true);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so the extras read in onStart reflect the latest launch.
        setIntent(intent);
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.about_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only unknown items fall through to the default handler; both known items report the
        // event as handled.
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.send_log_item:
            AppController.getInstance().sendAppLog(this, true, "SendLog");
            break;
        case R.id.about_item:
            showDialog(DIALOG_ABOUT);
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * True only when Wi-Fi is enabled and the current network's SSID begins with the literal
     * prefix "Camera-"; each getConnectionInfo result is null-checked before use.
     */
    private boolean is_connected_to_BM_wifi() {
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        return wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED &&
                wm.getConnectionInfo() != null &&
                wm.getConnectionInfo().getSSID() != null &&
                wm.getConnectionInfo().getSSID().startsWith("Camera-");
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set before branching so the onStart that follows the returning activity does not rebuild
        // the screen over the one chosen here.
        checked_for_connectivity = true;
        if (requestCode == REQUEST_CONNECTIVITY_CHECK_FOR_AUTO_LOGIN) {
            SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
            String temp_usr = settings.getString("string_TempUsr", null);
            String temp_pwd = settings.getString("string_TempPass", null);
            // Both stored values must be present and the network check must have returned
            // RESULT_OK; any other outcome, including the user backing out, falls back to the
            // login form.
            if (resultCode == Activity.RESULT_OK && temp_pwd != null && temp_usr != null) {
                user_logging_in(temp_usr, temp_pwd);
            } else {
                user_login_or_registration();
            }
        } else if (requestCode == REQUEST_CONNECTIVITY_CHECK_FOR_LOGIN) {
            SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
            String temp_usr = settings.getString("string_TempUsr", null);
            String temp_pwd = settings.getString("string_TempPass", null);
            if (resultCode == Activity.RESULT_OK && temp_usr != null && temp_pwd != null) {
                user_logging_in(temp_usr, temp_pwd);
            } else {
               user_login_or_registration();
            }
        } else if (requestCode == REQUEST_CONNECTIVITY_CHECK_FOR_REGISTRATION) {
            if (resultCode == Activity.RESULT_OK) {
                user_registration();
            }
        } else if (requestCode == READ_TERMS_OF_USE) {
            // The registration form must be rebuilt before reload_user_data, which looks up that
            // layout's fields; filling them also fires the text watcher, which re-enables the
            // sign-up button.
            user_registration();
            
            Bundle userData = data.getExtras();
            
            if (userData != null) {
                String userId = userData.getString(str_UserId);
                String userEmail = userData.getString(str_UserEmail);
                String userPass = userData.getString(str_UserPass);
                
                reload_user_data(userId, userPass, userEmail);
                
                // The form is refilled whatever the result, so a user who declines the terms finds
                // their entries kept; only acceptance sends the registration.
                if (resultCode == Activity.RESULT_OK) {
                    register_user(userId, userPass, userEmail);
                }
            }
        }
    }
    
     /**
      * Called once per id by the managed-dialog mechanism; the created dialog is cached and reused
      * by later showDialog calls, so the text is fixed at first creation. Unknown ids return null.
      */
     protected Dialog onCreateDialog(int id) {
     Dialog dialog;
     switch(id) {
     case DIALOG_PASSWD_DOES_NOT_MATCH:
     {
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
    Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_passwd_1) + "</big>");
     builder.setMessage(msg)
     .setCancelable(true)
     .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
     public void onClick(DialogInterface diag, int which) {
     diag.cancel();
     }
     })
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                  @Override
     public void onCancel(DialogInterface diag) {
     }
     });
     dialog = builder.create();
     break;
     }
     // Shared indeterminate spinner shown for every server call; each result method dismisses it
     // by this id.
     case DIALOG_CONTACTING_BMS_SERVER:
     {
     ProgressDialog dialog_ = new ProgressDialog(this);
     Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_conn_bms) + "</big>");
     dialog_.setMessage(msg);
     dialog_.setIndeterminate(true);
     dialog = dialog_;
     break;
     }
     case DIALOG_LOGIN_BMS_SERVER:
     {
     ProgressDialog dialog_ = new ProgressDialog(this);
     Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_login_1) + "</big>");
     dialog_.setMessage(msg);
     dialog_.setIndeterminate(true);
     dialog = dialog_;
     break;
     }
     case DIALOG_REGISTER_BMS_SERVER:
     {
     ProgressDialog dialog_ = new ProgressDialog(this);
     Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_register_1) + "</big>");
     dialog_.setMessage(msg);
     dialog_.setIndeterminate(true);
     dialog = dialog_;
     break;
     }
     case DIALOG_PASSWD_TOO_SHORT:
     {
    Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_passwd_2) + "</big>");
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(msg)
     .setCancelable(true)
     .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
     public void onClick(DialogInterface diag, int which) {
     diag.cancel();
     }
     })
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                  @Override
     public void onCancel(DialogInterface diag) {}
     });
     dialog = builder.create();
     break;
     }
     case DIALOG_PASSWD_TOO_LONG:
     {
    Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_passwd_3) + "</big>");
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(msg)
     .setCancelable(true)
     .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
     public void onClick(DialogInterface diag, int which) {
     diag.cancel();
     }
     })
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                  @Override
     public void onCancel(DialogInterface diag) {}
     });
     dialog = builder.create();
     break;
     }
     case DIALOG_USER_TOO_SHORT:
     {
    Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_user_1) + "</big>");
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(msg)
     .setCancelable(true)
     .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
     public void onClick(DialogInterface diag, int which) {
     diag.cancel();
     }
     })
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                  @Override
     public void onCancel(DialogInterface diag) {}
     });
     dialog = builder.create();
     break;
     }
     case DIALOG_CONNECTING_TO_CAMERA_IN_DIRECT_MODE:
     {
     ProgressDialog dialog_ = new ProgressDialog(this);
     Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_conn_camera) + "</big>");
     dialog_.setMessage(msg);
     dialog_.setIndeterminate(true);
     dialog = dialog_;
     break;
     }
     
     
     
     case DIALOG_WRONG_EMAIL_FORMAT:
     {
 	String msg_content = "<big>"
    + getString(R.string.invalid_email_address_valid_email_address_is_in_the_format_someone_somedomain_sth_please_re_enter)
     + "</big>";
 		Spanned msg = Html.fromHtml(msg_content);
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(msg)
     .setCancelable(true)
     .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
 											@Override
     public void onClick(DialogInterface diag, int which) {
 						diag.dismiss();
     }
     });
     dialog = builder.create();
     break;
     }
 	// Has no buttons; user_reg_success dismisses it from a worker-driven callback after two
 	// seconds.
 	case DIALOG_USER_REG_SUCCESS:
 	{
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_user_reg_3));
     dialog = builder.create();
     break;
     }
     
 	case DIALOG_UNCHECK_CONFIRM_THE_TERM:
     {
 	Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_confirm_the_term) + "</big>");
 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(msg)
     .setCancelable(true)
     .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
     public void onClick(DialogInterface diag, int which) {
     diag.cancel();
     }
     })
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                  @Override
     public void onCancel(DialogInterface diag) {}
     });
     dialog = builder.create();
     break;
     }
     
     case DIALOG_ABOUT: {
         // Shown when the package lookup fails, so the dialog always has some version text.
         String versionName = "0.0";
         try {
             PackageInfo pinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
             versionName = pinfo.versionName;
         } catch (PackageManager.NameNotFoundException e) {
             e.printStackTrace();
         }
         
         Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.Version) + versionName + "</big>");
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(msg).setCancelable(true).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface diag, int which) {
                 diag.cancel();
             }
         });
         dialog = builder.create();
         break;
     }
         
     case DIALOG_USER_ID_IS_INVALID:
     {
     	    Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.user_id_is_invalid) + "</big>");
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(msg)
         .setCancelable(true)
         .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                    @Override
         public void onClick(DialogInterface diag, int which) {
        	 diag.cancel();      
         }
         })
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                      @Override
         public void onCancel(DialogInterface diag) {                           	
         }
         });
         dialog = builder.create();
         break;
         }
     
     case DIALOG_USER_LENGTH_OUT_OF_RANGE:
     {
     	    Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.user_length_is_out_of_range) + "</big>");
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setMessage(msg)
         .setCancelable(true)
         .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                    @Override
         public void onClick(DialogInterface diag, int which) {
        	 diag.cancel();      
         }
         })
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                      @Override
         public void onCancel(DialogInterface diag) {                           	
         }
         });
         dialog = builder.create();
         break;
         }
    	
     // Pressing OK rebuilds the login screen, whose button then stays disabled while the 60-second
     // lockout recorded by user_login_failed_with_desc is still running.
     case DIALOG_LOGIN_FAILED_TOO_MANY_TIMES:
     {
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(getResources().getString(R.string.wrong_username_or_password_too_many_times))
     .setCancelable(true)
     .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
     public void onClick(DialogInterface diag, int which) {
     diag.cancel();
     user_login_or_registration();
     }
     })
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                  @Override
     public void onCancel(DialogInterface diag) {
     }
     });
     dialog = builder.create();
     break;
     }
     
     case DIALOG_LOGIN_PASSWD_TOO_SHORT:
     {
    Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.LoginOrRegistrationActivity_passwd_4) + "</big>");
     AlertDialog.Builder builder = new AlertDialog.Builder(this);
     builder.setMessage(msg)
     .setCancelable(true)
     .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                @Override
     public void onClick(DialogInterface diag, int which) {
     diag.cancel();
     }
     })
     .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                  @Override
     public void onCancel(DialogInterface diag) {}
     });
     dialog = builder.create();
     break;
     }
     default:
     dialog = null;
     break;
     }
     return dialog;
     }
     

     
     /**
      * Scans every running service, since Integer.MAX_VALUE removes the result limit, and matches
      * the class name exactly; returns false when none match.
      */
     public static boolean isVOXServiceRunning(Context c) {
     ActivityManager manager = (ActivityManager) c.getSystemService(ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
    if ("com.obbefen.VoiceActivationService".equals(service.service.getClassName()))
    return true;
     return false;
     }

     /**
      * Applies only when Build.MODEL is one of the two listed strings; on those it stops
      * MBP2K_NotifyService if it runs and cancels every notification id in
      * GcmIntentService.PUSH_IDs.
      */
     private void mBP_clearNotification() {
         String phonemodel = Build.MODEL;
         if (phonemodel.equals("Home Phone MBP2000") || phonemodel.equals("MBP1000")) {
             if (MBP2K_NotifyService.isServiceRunning(this)) {
                 Intent recurringAlertService = new Intent(this, MBP2K_NotifyService.class);
                 stopService(recurringAlertService);
             }
             
             NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
             for (int i = 0; i < GcmIntentService.PUSH_IDs.length; ++i)
                 notificationManager.cancel(GcmIntentService.PUSH_IDs[i]);
         }
     }
     
     // Login screen
     private void user_login_or_registration() {
         // Rebuilds the login form from scratch each time it is called, so any view references
         // taken before this call are stale.
         mTracker.sendView("Login Screen");
         setContentView(R.layout.bb_is_login_screen);
         
         TextView title = (TextView) findViewById(R.id.textTitle);
         title.setText(R.string.baby_monitor);
         
         SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
         SharedPreferences.Editor editor = settings.edit();
         // Flag written on every visit to the login screen; it is committed together with nothing
         // else before the fields are filled.
         editor.putBoolean("bool_appLaunched2ndtime", true);
         
         String temp_usr = settings.getString("string_TempUsr", null);
         final String temp_pwd = settings.getString("string_TempPass", null);
         editor.commit();
         final EditText usrNameField = (EditText) findViewById(R.id.text_userName);
         final EditText usrPwdField = (EditText) findViewById(R.id.text_userPwd);
         
         // Returning false lets the keyboard action keep its default behaviour.
         usrPwdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 return false;
             }
         });
         
         // Gaining focus clears the field so a new password can be typed; leaving it empty
         // restores the password saved when the screen was built. Example: saved "abc123", user
         // taps in and leaves without typing, field shows "abc123" again.
         usrPwdField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 if (hasFocus) {
                     usrPwdField.setText("");
                 } else {
                     if (usrPwdField.getText().length() == 0) {
                         usrPwdField.setText(temp_pwd);
                     }
                 }
             }
         });
         if (temp_usr != null)
             usrNameField.setText(temp_usr);
         if (temp_pwd != null)
             usrPwdField.setText(temp_pwd);
         
         // Lockout check, run only when the screen is built. Example: blocked at time T; reopened
         // at T+30 000 ms the button is disabled; reopened at T+61 000 ms it is enabled and both
         // lockout keys are removed. The button is not re-enabled while the screen stays open.
         boolean should_allow_login = settings.getBoolean("bool_should_allow_user_login", true);
         long startTime = settings.getLong("long_block_user_from_login_start_time", -1);
         Button login = (Button) findViewById(R.id.buttonLogin);
         if (!should_allow_login) {
             if (System.currentTimeMillis() - startTime < 60000) {
                 login.setEnabled(false);
                 login.getBackground().setColorFilter(0xff575757, PorterDuff.Mode.MULTIPLY);
             } else {
                 login.getBackground().setColorFilter(0xff8eca00, PorterDuff.Mode.MULTIPLY);
                 editor = settings.edit();
                 editor.remove("bool_should_allow_user_login");
                 editor.remove("long_block_user_from_login_start_time");
                 editor.commit();
             }
         } else {
             login.getBackground().setColorFilter(0xff8eca00, PorterDuff.Mode.MULTIPLY);
         }
         
         login.setOnClickListener(new Button.OnClickListener() {
             public void onClick(View v) {
                 String userName = usrNameField.getText().toString().trim();
                 String passwrd = usrPwdField.getText().toString();
                 
                 // Login accepts any non-blank name and a password of at least 3 characters,
                 // looser than the registration rules, so older short passwords can still sign in.
                 if (userName == null || userName.length() == 0) {
                     showDialog(DIALOG_USER_TOO_SHORT);
                 } else if (passwrd == null || passwrd.length() < 3) {
                     showDialog(DIALOG_LOGIN_PASSWD_TOO_SHORT);
                 } else {
                     // Credentials are saved before the network check because onActivityResult
                     // reads them back from preferences rather than from the form.
                     SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
                     SharedPreferences.Editor editor = settings.edit();
                     editor.putString("string_TempUsr", userName);
                     editor.putString("string_TempPass", passwrd);
                     editor.commit();
                     Intent entry = new Intent(LoginOrRegistrationActivity.this, ConnectToNetworkActivity.class);
                     startActivityForResult(entry, REQUEST_CONNECTIVITY_CHECK_FOR_LOGIN);
                 }
             }
         });
         
         TextView forgetPwdText = (TextView) findViewById(R.id.forgetPwdText);
         forgetPwdText.setOnClickListener(new Button.OnClickListener() {
             public void onClick(View v) {
                 user_reset_password();
             }
         });
         
         // The whole "create account" text is underlined to look like a link.
         SpannableString createAccountText_ = new SpannableString(getResources().getString(R.string.create_account));
         createAccountText_.setSpan(new UnderlineSpan(), 0, createAccountText_.length(), 0);
         TextView createAccount = (TextView) findViewById(R.id.textView1);
         createAccount.setText(createAccountText_);
         createAccount.setVisibility(View.VISIBLE);
         createAccount.setOnClickListener(new Button.OnClickListener() {
             public void onClick(View v) {
                 user_registration_welcome();
             }
         });
     }
     
     private void user_registration_welcome() {
         // Shown on first-time setup or from the login screen; offers the registration form or a
         // way back to login.
         setContentView(R.layout.bb_is_create_account_or_connect_locally);
         TextView title = (TextView) findViewById(R.id.textTitle);
         title.setText(R.string.create_an_account);
         Button next = (Button) findViewById(R.id.button1);
         next.getBackground().setColorFilter(0xff8eca00, PorterDuff.Mode.MULTIPLY);
         next.setOnClickListener(new View.OnClickListener() {
             public void onClick(View arg0) {
                 user_registration();
             }
         });
         Button login = (Button) findViewById(R.id.button2);
         login.setOnClickListener(new View.OnClickListener() {
             public void onClick(View arg0) {
                 // Clears any earlier result so a caller waiting on this activity does not read
                 // RESULT_OK from a path that did not register.
                 setResult(RESULT_CANCELED);
                 user_login_or_registration();
             }
         });
     }
     
     private void user_registration() {
         // Builds the registration form. Field checks run when focus moves from one form field to
         // another; the full check runs on the sign-up button.
         setContentView(R.layout.bb_is_create_an_account);
         Log.d("mbp", "User REGISTRATION ");
         TextView title = (TextView) findViewById(R.id.textTitle);
         title.setText(R.string.create_an_account);
         final EditText usrNameField = (EditText) findViewById(R.id.text_userName);
         final EditText usrPwdField = (EditText) findViewById(R.id.text_userPwd);
         final EditText usrConfirmPwdField = (EditText) findViewById(R.id.text_userConfirmPwd);
         final EditText userEmailField = (EditText) findViewById(R.id.text_userEmail);
         // If the layout lacks any of the four fields, no listeners are set and the sign-up button
         // keeps its layout default.
         if (usrNameField == null || usrPwdField == null || usrConfirmPwdField == null || userEmailField == null)
         return;
         usrNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 if (hasFocus == false) {
                     // Checks run only when focus moved to another form field, so leaving the form
                     // entirely, such as to the cancel button, does not pop a dialog.
                     if(usrPwdField.isFocused() || usrConfirmPwdField.isFocused() || userEmailField.isFocused()) {
                         String userName = usrNameField.getText().toString().trim();
                         // Name must be 5 to 20 characters after trimming; "abcd" fails length,
                         // "abc de" passes length but fails the character check in validate.
                         if (userName == null || userName.length() < 5 || userName.length() > 20) {
                             showDialog(DIALOG_USER_LENGTH_OUT_OF_RANGE);
                         } else {
                             if (!validate(USER_ID, userName)) {
                                 showDialog(DIALOG_USER_ID_IS_INVALID);
                             }
                         }
                     }
                 }
             }
         });
         usrPwdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                     // Masks the password again when the keyboard moves on, since focus handling
                     // may have shown it in clear text.
                     v.setTransformationMethod(PasswordTransformationMethod.getInstance());
                 }
                 return false;
             }
         });
         
         usrPwdField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 if (hasFocus) {
                     // An empty field is shown unmasked while typing starts; once it has text it
                     // stays masked.
                     if (usrPwdField.getText().length() == 0) {
                         usrPwdField.setTransformationMethod(null);
                     }
                 } else {
                     usrPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                     if(usrNameField.isFocused() || usrConfirmPwdField.isFocused() || userEmailField.isFocused()) {
                         String passwrd = usrPwdField.getText().toString();
                         // Password rules for new accounts: 8 to 30 characters; no trimming is
                         // applied.
                         if (passwrd == null || passwrd.length() < 8) {
                             showDialog(DIALOG_PASSWD_TOO_SHORT);
                         }else if (passwrd.length() > 30) {
                             showDialog(DIALOG_PASSWD_TOO_LONG);
                         }
                     }
                 }
             }
         });
         
         usrConfirmPwdField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
             @Override
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                     v.setTransformationMethod(PasswordTransformationMethod.getInstance());
                 }
                 return false;
             }
         });
         
         usrConfirmPwdField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 if (hasFocus) {
                     if (usrConfirmPwdField.getText().length() == 0) {
                         usrConfirmPwdField.setTransformationMethod(null);
                     }
                 } else {
                     usrConfirmPwdField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                     if(usrNameField.isFocused() || usrPwdField.isFocused() || userEmailField.isFocused()) {
                         String passwrd = usrPwdField.getText().toString();
                         String confirmPwd = usrConfirmPwdField.getText().toString();
                         
                         // Compared only when focus moves to another form field; an empty
                         // confirmation against a non-empty password also triggers the mismatch
                         // dialog.
                         if (passwrd != null && confirmPwd != null && !confirmPwd.equals(passwrd)) {
                             showDialog(DIALOG_PASSWD_DOES_NOT_MATCH);
                         }
                     }
                 }
             }
         });
         
         userEmailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 if (hasFocus == false) {
                     if(usrNameField.isFocused() || usrPwdField.isFocused() || usrConfirmPwdField.isFocused()) {
                         String email = userEmailField.getText().toString();
                         // Email is checked untrimmed, so a trailing space fails the pattern.
                         if (email == null || !validate(EMAIL, email)) {
        					showDialog(DIALOG_WRONG_EMAIL_FORMAT);
                         }
                     }
                 }
             }
         });
         
         // One shared watcher listens to all four fields and re-evaluates the sign-up button after
         // any edit.
         usrNameField.addTextChangedListener(createAccountWatcher);
         usrPwdField.addTextChangedListener(createAccountWatcher);
         usrConfirmPwdField.addTextChangedListener(createAccountWatcher);
         userEmailField.addTextChangedListener(createAccountWatcher);
         
         Button signUp = (Button) findViewById(R.id.button1);
         // Starts disabled until the watcher sees all four fields non-empty.
         signUp.setEnabled(false);
         signUp.getBackground().setColorFilter(null);
         signUp.setOnClickListener(new View.OnClickListener() {
             public void onClick(View v) {
                 String userName = usrNameField.getText().toString().trim();
                 String passwrd = usrPwdField.getText().toString();
                 String confirmPwd = usrConfirmPwdField.getText().toString();
                 String email = userEmailField.getText().toString();
                 
                 
                 // Checks run in a fixed order and only the first failure is shown: name length,
                 // name characters, password length, confirmation match, then email format.
                 if (userName == null || userName.length() < 5 || userName.length() > 20) {
                     showDialog(DIALOG_USER_LENGTH_OUT_OF_RANGE);
                 } else {
	                if (!validate(USER_ID, userName)) {
	                    showDialog(DIALOG_USER_ID_IS_INVALID);
	                }else if (passwrd.length() < 8) {
                        showDialog(DIALOG_PASSWD_TOO_SHORT);
                    }else if (passwrd.length() > 30) {
                    	showDialog(DIALOG_PASSWD_TOO_LONG);
                    }else if (!confirmPwd.equals(passwrd)) {
                        showDialog(DIALOG_PASSWD_DOES_NOT_MATCH);
                    } else if (email == null || !validate(EMAIL, email)) {
                    	showDialog(DIALOG_WRONG_EMAIL_FORMAT);
                    } else {
                        // The form data goes through the terms screen and comes back in its result
                        // extras; onActivityResult registers only if the terms are accepted.
                        Intent i = new Intent(LoginOrRegistrationActivity.this, TermOfUseActivity.class);
                        i.putExtra(LoginOrRegistrationActivity.str_UserId, userName);
                        i.putExtra(LoginOrRegistrationActivity.str_UserEmail, email);
                        i.putExtra(LoginOrRegistrationActivity.str_UserPass, passwrd);
                        startActivityForResult(i, READ_TERMS_OF_USE);
                    }
                }
            }
        });
         
        Button btC = (Button) findViewById(R.id.buttonCancel);
        btC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Abandons the form; the fields are rebuilt empty on the next visit.
                user_login_or_registration();
            }
        });

        SpannableString loginText_ = new SpannableString(getResources().getString(R.string.existing_user));
        loginText_.setSpan(new UnderlineSpan(), 0, loginText_.length(), 0);
        Button login = (Button) findViewById(R.id.LoginOnTop);
        // The layout may not contain this link, so it is wired only when found.
        if (login != null) {
            login.setText(loginText_);
            login.setVisibility(View.VISIBLE);
            login.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    user_login_or_registration();
                }
            });
        }
    }
    
    /**
     * Enables the sign-up button only while every field holds some text; the real format checks
     * are left to the button handler.
     */
    private final TextWatcher createAccountWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        public void afterTextChanged(Editable s) {
            validateAndEnableSignupButtonNow();
        }
        
        // Looks the fields up again on each call, so it also works after the layout has been
        // replaced; returns false when any field is missing or empty.
        private boolean validateAndEnableSignupButtonNow() {
            boolean complete = true;
            
            EditText usrNameField = (EditText) findViewById(R.id.text_userName);
            EditText usrPwdField = (EditText) findViewById(R.id.text_userPwd);
            EditText usrConfirmPwdField = (EditText) findViewById(R.id.text_userConfirmPwd);
            EditText userEmailField = (EditText) findViewById(R.id.text_userEmail);
            
            if (usrNameField == null || usrPwdField == null || usrConfirmPwdField == null || userEmailField == null)
                complete = false;
            else {
                String userName = usrNameField.getText().toString().trim();
                String passwrd = usrPwdField.getText().toString();
                String confirmPwd = usrConfirmPwdField.getText().toString();
                String email = userEmailField.getText().toString();
                
                Button signUp = (Button) findViewById(R.id.button1);
                // Only emptiness is tested here; e.g. name "ab" with any password enables the
                // button, and the click handler then rejects the short name.
                if (userName.length() > 0 && passwrd.length() > 0 && confirmPwd.length() > 0 && email.length() > 0) {
                    signUp.setEnabled(true);
                    signUp.getBackground().setColorFilter(0xff8eca00, PorterDuff.Mode.MULTIPLY);
                } else {
                    complete = false;
                    signUp.setEnabled(false);
                    signUp.getBackground().setColorFilter(null);
                }
            }
            return complete;
        }
    };
    
    /**
     * Returns true only when the whole string matches the pattern for the given field id; unknown
     * ids return false. Every pattern needs at least one character, so an empty string is always
     * invalid.
     */
    public static boolean validate(int fieldId, String fieldContent) {
        String regularExpression = "";
        boolean isValid = false;
        switch(fieldId) {
        case USER_ID:
            // Example: "john.doe_1" matches; "john doe" fails on the space.
            regularExpression = "^[_a-zA-Z0-9\\.-]+$"; // ID contains 0-9, a-z,
            // A-Z, -, _, .
            if (fieldContent.matches(regularExpression)) {
                isValid = true;
            }
            break;
        case EMAIL:
            regularExpression = "^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)+$";
            if (fieldContent.matches(regularExpression)) {
                isValid = true;
            }
            break;
        // Ids 3 and 4 share a looser pattern that also allows apostrophes and spaces.
        case 3:
        case 4:
            regularExpression = "^[a-zA-Z0-9' \\._-]+$";
            if (fieldContent.matches(regularExpression)) {
                isValid = true;
            }
            break;
        default:
            break;
        }
        return isValid;
    }
    
    /**
     * Must run after user_registration has installed the form layout, since it looks the fields up
     * by id; the password goes into both password fields.
     */
    private void reload_user_data(String id, String pass, String email) {
        
        final EditText usrConfirmPwdField = (EditText) findViewById(R.id.text_userConfirmPwd);
        final EditText usrNameField = (EditText) findViewById(R.id.text_userName);
        final EditText usrPwdField = (EditText) findViewById(R.id.text_userPwd);
        final EditText userEmailField = (EditText) findViewById(R.id.text_userEmail);
        
        usrNameField.setText(id);
        usrPwdField.setText(pass);
        usrConfirmPwdField.setText(pass);
        userEmailField.setText(email);
    }
    
    private void register_user(String userName, String passwrd, String email) {
        // The progress dialog stays up until one of the RegisterTask result methods dismisses it.
        showDialog(DIALOG_CONTACTING_BMS_SERVER);
        RegisterTask try_register = new RegisterTask();
        try_register.execute(userName, passwrd, email);
    }
    
    /**
     * Runs on the UI thread from RegisterTask.onPostExecute; the progress dialog is dismissed
     * first in both branches.
     */
    private void user_reg_success(final String userName, final String passwrd, final String email) {
        dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        // During first-time setup the credentials are stored and the caller takes over through
        // RESULT_OK; otherwise the app logs in here itself.
        if (createUserAccountOnSetupFirstTime) {
            SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("string_PortalUsr", email);
            editor.putString("string_PortalPass", passwrd);
            editor.putString("string_PortalUsrId", userName);
            editor.putString("string_TempUsr", userName);
            editor.putString("string_TempPass", passwrd);
            editor.commit();
            setResult(RESULT_OK);
            finish();
        } else {
            showDialog(DIALOG_USER_REG_SUCCESS);
            SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("string_PortalUsr", email);
            editor.putString("string_PortalPass", passwrd);
            editor.putString("string_TempUsr", userName);
            editor.putString("string_TempPass", passwrd);
            editor.commit();
            // Waits two seconds off the UI thread so the success message can be read, then returns
            // to the UI thread to dismiss it and start the login. An interrupt only shortens the
            // wait.
            Thread worker = new Thread() {
                public void run() {
                    try {
                        sleep(2000);
                    } catch (InterruptedException e1) {
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Ignored errors cover the dialog no longer being managed by the
                                // time the delay ends.
                                dismissDialog(DIALOG_USER_REG_SUCCESS);
                            } catch (Exception e) {
                            } 
                            user_logging_in(userName, passwrd);
                        }
                    });
                }
            };
            worker.start();
        }
    }
    
    /**
     * Shows the server's description for the failure code; the form stays as it was so the user
     * can correct it.
     */
    private void user_reg_failed(String reason) {
        dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(reason).setCancelable(true).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface diag) {}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Used when registration timed out or hit an I/O error.
     */
    private void user_reg_failed_to_connect() {
        dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_user_reg_2)).setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.dismiss();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface diag) {}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * The task is stored before it runs so onDestroy can cancel it; the progress dialog is shown
     * before execute so it is up before any result can arrive.
     */
    private void user_logging_in(String userName, String passwrd) {
        try_login = new LoginTask();
        showDialog(DIALOG_CONTACTING_BMS_SERVER);
        try_login.execute(userName, passwrd);
    }
    
    /**
     * Clears any lockout state and the failure counter, stores the portal credentials, then leaves
     * for UserLoginActivity unless the short-password reminder is shown first.
     */
    private void user_login_success(String userName, String passwrd, String userEmail) {
        remaining_pass_enter = 5;
        SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("bool_should_allow_user_login");
        editor.remove("long_block_user_from_login_start_time");
        editor.commit();
        
        try {
            // dismissDialog throws if the dialog was never shown or the window is gone; both cases
            // are ignored.
            dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        } catch (IllegalArgumentException e) {
        } catch (WindowManager.BadTokenException e1) {
        }
        
        if (userName.equals("null"))
            userName = userEmail;
        
        editor = settings.edit();
        
        editor.putString("string_PortalUsr", userEmail);
        editor.putString("string_PortalUsrId", userName);
        editor.putString("string_PortalPass", passwrd);
        // A successful online login leaves offline mode.
        editor.putBoolean("bool_InfraOfflineMode", false);
        editor.commit();
        
        // Passwords of 3 to 7 characters can log in but trigger the reminder; the hand-over then
        // happens when the reminder is cancelled.
        if (passwrd != null && passwrd.length() < 8) {
            showPromptUserShortPassword();
        } else {
            Intent entry = new Intent(LoginOrRegistrationActivity.this, UserLoginActivity.class);
            entry.putExtra("isLoggedIn", true);
            entry.putExtra("userName", userEmail);
            entry.putExtra("userPwd", passwrd);
            entry.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(entry);
            finish();
        }
        // Lets the next onStart pick a screen again.
        checked_for_connectivity = false;
    }
    
    private void dismissPromptUserShortPassword() {
        // The field is cleared only after a successful dismiss of a showing dialog.
        if (password_warning_dialog != null && password_warning_dialog.isShowing()) {
            try {
                password_warning_dialog.dismiss();
                password_warning_dialog = null;
            } catch (Exception e) {
            }
        }
    }
    
    private void showPromptUserShortPassword() {
        // Builds and shows at most one reminder while the field holds one.
        if (password_warning_dialog == null) {
            Spanned msg = Html.fromHtml("<big>" + getResources().getString(R.string.prompt_user_short_password) + "</big>");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg).setTitle(R.string.reminder).setCancelable(true).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface diag, int which) {
                    // cancel, unlike dismiss, fires the cancel listener below, so OK and the back
                    // key both continue to UserLoginActivity.
                    diag.cancel();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface diag) {
                    // Reads back the credentials user_login_success stored just before showing
                    // this reminder.
                    SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
                    String userEmail = settings.getString("string_PortalUsr", null);
                    String passwrd = settings.getString("string_PortalPass", null);
                    Intent entry = new Intent(LoginOrRegistrationActivity.this, UserLoginActivity.class);
                    entry.putExtra("isLoggedIn", true);
                    entry.putExtra("userName", userEmail);
                    entry.putExtra("userPwd", passwrd);
                    entry.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(entry);
                    finish();
                }
            });
            password_warning_dialog = builder.create();
            try {
                password_warning_dialog.show();
                TextView messg = (TextView) password_warning_dialog.findViewById(android.R.id.message);
                // Lets links in the HTML message be tapped; findViewById works only after show,
                // which is why this comes second.
                messg.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e1) {
            } 
        }
    }
    
    /**
     * Shows a fixed wrong-password message and leaves the login screen as it was.
     */
    private void user_login_failed() {
        try {
            dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        } catch (IllegalArgumentException e1) {
        } catch (WindowManager.BadTokenException e2) {
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_login_2)).setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Handles a server-described login failure: counts the attempt, removes the saved password,
     * and after the fifth failure records a 60-second lockout.
     */
    private void user_login_failed_with_desc(String desc) {
        try {
            dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        } catch (IllegalArgumentException e1) {
        } catch (WindowManager.BadTokenException e2) {
        }
        
        --remaining_pass_enter;
        Log.d("mbp", "Login failed. Remaining times: " + remaining_pass_enter);
        SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("string_TempPass");  // clear the saved password after a failed login.
        
        // Example: starting at 5, failures take the counter to 4, 3, 2, 1, then 0; the fifth
        // failure stores the block flag and the current time, shows the lockout dialog and resets
        // the counter to 5.
        if (remaining_pass_enter == 0) {
            editor.putBoolean("bool_should_allow_user_login", false);
            editor.putLong("long_block_user_from_login_start_time", System.currentTimeMillis());
            editor.commit();
            try {
                showDialog(DIALOG_LOGIN_FAILED_TOO_MANY_TIMES);
            } catch (Exception e) {
            }
            remaining_pass_enter = 5;
        } else {
            // Commits the password removal on the non-lockout path; OK then rebuilds the login
            // screen without the saved password.
            editor.commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_login_3) + desc).setCancelable(true)
            .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface diag, int which) {
                    diag.cancel();
                    user_login_or_registration();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Offers to continue in offline mode when the server could not be reached after all retries.
     */
    private void user_login_failed_to_connect() {
        try {
            dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        } catch (IllegalArgumentException e) {
        } catch (WindowManager.BadTokenException e2) {
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_login_5)).setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.dismiss();
                SharedPreferences settings = getSharedPreferences("MBP_SETTINGS", 0);
                SharedPreferences.Editor editor = settings.edit();
                
                // Yes switches to offline mode and opens UserLoginActivity with isLoggedIn false
                // and no credentials; No returns to the login form.
                editor.putBoolean("bool_InfraOfflineMode", true);
                editor.commit();
                
                Intent entry = new Intent(LoginOrRegistrationActivity.this, UserLoginActivity.class);
                entry.putExtra("isLoggedIn", false);
                entry.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(entry);
                finish();
                
            }
        }).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.cancel();
                user_login_or_registration();
            }
        });
        AlertDialog alert = builder.create();
        try {
            // The window may already be gone by the time the task reports back, so the failure to
            // show is ignored.
            alert.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }
    
    /**
     * After activation the user must confirm a message before the login is retried with the same
     * credentials.
     */
    private void user_act_success(String usrName, String usrPass) {
        try {
            dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        user_activation_complete(usrName, usrPass);
    }
    
    /**
     * Shows the server's description; the activation form stays so another code can be tried.
     */
    private void user_act_failed(String desc) {
        try {
            dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_user_act_1) + desc).setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface diag) {}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Used when the activation request timed out or hit an I/O error.
     */
    private void user_act_failed_to_connect() {
        try {
            dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_user_act_2)).setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    // Activation form: the code sent by e-mail activates the account, then the login goes on.
    private void user_activation(final String usrName, final String usrPwd) {
        try {
            // Reached straight from LoginTask.onPostExecute, so the progress dialog may still be
            // up; any error from dismissing it is ignored.
            dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        } catch (Exception e) {
        }
        setContentView(R.layout.aa_setup_activation_form);
        final EditText actCode = (EditText) findViewById(R.id.text_actCode);
        ((Button) findViewById(R.id.buttonNext)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(DIALOG_CONTACTING_BMS_SERVER);
                // The code is trimmed before sending; the progress dialog is shown here and
                // dismissed by the activation result methods.
                new UsrActivationTask().execute(usrName, usrPwd, actCode.getText().toString().trim());
            }
        });
        ((Button) findViewById(R.id.buttonCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                user_login_or_registration();
            }
        });
    }
    
    private void user_activation_complete(final String usrName, final String usrPass) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_user_act_3)).setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.dismiss();
                // Logs in again with the name and password that produced the not-activated reply.
                user_logging_in(usrName, usrPass);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void user_reset_password() {
        // Builds the reset form; its cancel returns to the login screen.
        setContentView(R.layout.bb_is_forgot_pwd_screen);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.baby_monitor);
        
        final EditText usrEmail = (EditText) findViewById(R.id.text_usrEmail);
        
        Button cancel = (Button) findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                user_login_or_registration();
            }
        });
        
        Button next = (Button) findViewById(R.id.buttonResetPwd);
        next.getBackground().setColorFilter(0xff7fae00, PorterDuff.Mode.MULTIPLY);
        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check email address here!
                String usr_email = usrEmail.getText().toString();
                // Only emptiness is checked here; the address is sent as typed, untrimmed and
                // without the format check used at registration.
                if (usr_email == null || usr_email.length() == 0) {
                    showDialog(DIALOG_USER_TOO_SHORT);
                } else {
                    showDialog(DIALOG_CONTACTING_BMS_SERVER);
                    ResetPwdTask resetpwd = new ResetPwdTask();
                    resetpwd.execute(usr_email);
                }
            }
        });
    }
    
    /**
     * Shows the confirmation screen with the address the request was sent for.
     */
    private void user_reset_password_success(String email) {
        dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        setContentView(R.layout.bb_is_link_to_reset_pwd);
        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(R.string.baby_monitor);
        TextView eMail = (TextView) findViewById(R.id.t2);
        if (email != null)
            eMail.setText(email);
        
        Button btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                user_login_or_registration();
            }
        });
    }
    
    /**
     * Used when the reset request timed out or hit an I/O error.
     */
    private void user_reset_password_failed_server_down() {
        dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_login_4)).setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Reuses the activation failure prefix text before the server's description.
     */
    private void user_reset_password_failed_with_desc(String desc) {
        dismissDialog(DIALOG_CONTACTING_BMS_SERVER);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.LoginOrRegistrationActivity_user_act_1) + desc).setCancelable(true)
        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface diag, int which) {
                diag.cancel();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface diag) {}
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Builds a TLS context whose trust comes only from the key store bundled as a raw resource;
     * returns null on any failure, and callers then keep the default socket factory.
     */
    public static SSLContext prepare_SSL_context(Context mContext) {
        KeyStore trusted;
        try {
            // BKS is the key store format read by the Android security provider; the stream is
            // closed in finally even when loading fails.
            trusted = KeyStore.getInstance("BKS");
            InputStream in = mContext.getResources().openRawResource(R.raw.bms_key_store);
            try {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                in.close();
            }
        } catch(Exception e) {
            Log.d("mbp", "keystore exception:" + e.getLocalizedMessage());
            return null;
        }
        
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            
            // No key managers, so no client certificate is offered; a null random source lets the
            // provider choose its default.
            context.init(null, tmf.getTrustManagers(), null);
            return context;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the reset_password command for one address and reports success, a server-described
     * failure, or an unreachable server.
     */
    class ResetPwdTask extends AsyncTask<String, String, Integer> {
        /**
         * Same value as PWD_RESET_SUCCESS, so both name the success result.
         */
        private static final int RESET_PWD_SUCCEED = 1;
        private String usrEmail;
        private String _error_desc;
        
        
        @Override
        protected Integer doInBackground(String... params) {
            // Stored in a field so onPostExecute can show it on the success screen.
            usrEmail = params[0];
            String http_cmd = "https://bms.example/BMS/phoneservice?action=command&command=reset_password&email=";
            http_cmd += URLEncoder.encode(usrEmail);
            
            int ret = -1;
            
            URL url;
            
            try {
                url = new URL(http_cmd);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Applied only when the bundled trust context loaded; otherwise the connection
                // keeps its default trust.
                if (ssl_context != null)
                    conn.setSSLSocketFactory(ssl_context.getSocketFactory());
                
                // Ten-second limits for connecting and for waiting on the reply; exceeding either
                // raises SocketTimeoutException, reported as unreachable.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                // Only the status code matters; the reply body is never read.
                int respondeCode = conn.getResponseCode();
                if (respondeCode == 200) {
                    ret = RESET_PWD_SUCCEED;
                } else {
                    ret = PWD_RESET_FAILED_WITH_DESC;
                    _error_desc = PublicDefine.get_error_description(LoginOrRegistrationActivity.this, respondeCode);
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (SocketTimeoutException e1) {
                ret = PWD_RESET_FAILED_SERVER_UNREACHABLE;
            } catch (IOException e1) {
                e1.printStackTrace();
                ret = PWD_RESET_FAILED_SERVER_UNREACHABLE;
            }
            
            return new Integer(ret);
        }
        
        /**
         * Runs on the UI thread; any code without a case, such as the initial -1, leaves the
         * progress dialog up.
         */
        protected void onPostExecute(final Integer result) {
            switch (result.intValue()) {
            case RESET_PWD_SUCCEED:
                user_reset_password_success(usrEmail);
                break;
            case PWD_RESET_FAILED_SERVER_UNREACHABLE:
                user_reset_password_failed_server_down();
                break;
            case PWD_RESET_FAILED_WITH_DESC:
                user_reset_password_failed_with_desc(_error_desc);
                break;
            }
        }
    }
    
    /**
     * Sends the user_registration command with email, password and user name, all URL-encoded, and
     * reports the outcome to the user_reg_ methods.
     */
    class RegisterTask extends AsyncTask<String, String, Integer> {
        private String _error_desc;
        private String usrName;
        private String usrPwd;
        private String usrEmail;
        
        @Override
        protected Integer doInBackground(String... params) {
            // Parameters arrive in the order register_user passes them: name, password, email.
            usrName = params[0];
            usrPwd = params[1];
            usrEmail = params[2];
            String http_cmd = "https://bms.example/BMS/phoneservice?action=command&command=user_registration&email=";
            http_cmd += URLEncoder.encode(usrEmail) + "&pass=" + URLEncoder.encode(usrPwd) +
            "&username=" + URLEncoder.encode(usrName);
            
            int ret = -1;
            
            URL url;
            try {
                url = new URL(http_cmd);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                if (ssl_context != null)
                    conn.setSSLSocketFactory(ssl_context.getSocketFactory());
                
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                // Status 200 alone means success; any other code is turned into text by
                // PublicDefine.get_error_description.
                int respondeCode = conn.getResponseCode();
                if (respondeCode == 200) {
                    ret = USER_REGISTER_SUCCESS;
                } else {
                    ret = USER_REGISTER_FAILED_WITH_DESC;
                    _error_desc = PublicDefine.get_error_description(LoginOrRegistrationActivity.this, respondeCode);
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (SocketTimeoutException e1) {
                ret = USER_REGISTER_FAILED_SERVER_UNREACHABLE;
            } catch (IOException e1) {
                e1.printStackTrace();
                ret = USER_REGISTER_FAILED_SERVER_UNREACHABLE;
            }
            
            return new Integer(ret);
        }
        
        @Override
        protected void onPostExecute(final Integer result) {
            // Runs on the UI thread after the request ends; the stored fields carry the submitted
            // values to user_reg_success.
            switch (result.intValue()) {
            case USER_REGISTER_SUCCESS:
                user_reg_success(usrName, usrPwd, usrEmail);
                break;
            case USER_REGISTER_FAILED_SERVER_UNREACHABLE:
                user_reg_failed_to_connect();
                break;
            case USER_REGISTER_FAILED_WITH_DESC:
                user_reg_failed(_error_desc);
                break;
            }
        }
    }
    
    /**
     * Sends the user_login command and retries on network errors; a 200 reply is parsed for the
     * account's email and id.
     */
    class LoginTask extends AsyncTask<String, String, Integer> {
        private static final int USER_LOGIN_FAILED_PWD_NOT_CORRECT = 2;
        private static final int USER_LOGIN_FAILED_USR_NOT_REGISTERED = 3;
        private static final int USER_LOGIN_FAILED_SERVER_UNDER_MAINTENANCE = 4;
        private static final int USER_LOGIN_SUCCESS = 1;
        /**
         * Aliased to the registration values so the shared 17/18 codes mean the same here.
         */
        private static final int USER_LOGIN_FAILED_SERVER_UNREACHABLE = USER_REGISTER_FAILED_SERVER_UNREACHABLE;
        private static final int USER_LOGIN_FAILED_WITH_DESC = USER_REGISTER_FAILED_WITH_DESC;
        /**
         * Also the HTTP status the server returns for an account that is not yet activated; the
         * status is passed through as the result. It does not collide with the other result
         * values.
         */
        private static final int USER_LOGIN_FAILED_NOT_ACTIVATED = 623;
        private String userEmail;
        private String usrName;
        private String usrPwd;
        private String _error_desc;
        
        @Override
        protected Integer doInBackground(String... params) {
            usrName = params[0];
            usrPwd = params[1];
            String http_cmd = "https://bms.example/BMS/phoneservice?action=command&command=user_login&email=";
            // The entered name, which may be a user id or an email, is sent in the email
            // parameter, together with the password length.
            http_cmd += URLEncoder.encode(usrName) + "&pass=" + URLEncoder.encode(usrPwd) +
            "&device=android&app_type=" + "iHome" +
            "&pass_len=" + usrPwd.length();
            
            int ret = -1;
            // Loop trace: retry runs 3, 2, 1, 0, so up to four attempts. A completed HTTP exchange
            // of any status breaks out at once; an exception falls through to the retry check,
            // which breaks after the attempt made with retry at 0.
            int retry;
            userEmail = null;
            // one first attempt plus three retries
            for (retry = 3;retry >= 0;--retry) {
                try {
                    URL url = new URL(http_cmd);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    if (ssl_context != null)
                        conn.setSSLSocketFactory(ssl_context.getSocketFactory());
                    
                    // Shorter connect timeout than the other tasks, since a failed connect is
                    // retried.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    
                    int respondeCode = conn.getResponseCode();
                    if (respondeCode == 200) {
                        // Only the first line of the body is read; a body that does not start with
                        // "Email=" counts as a failure with a server description.
                        DataInputStream inputStream = new DataInputStream(new BufferedInputStream(conn.getInputStream(), 4096));
                        String response = inputStream.readLine();
                        if (response != null && response.startsWith("Email=")) {
                            ret = USER_LOGIN_SUCCESS;
                            String[] tokens = response.split("&");
                            userEmail = tokens[0].substring("Email=".length()).trim();
                            if (tokens.length == 2) {
                                String id = tokens[1].substring("Id=".length()).trim();
                                usrName = id;
                            } else {
                                usrName = userEmail;
                            }
                            
                        } else {
                            ret = USER_LOGIN_FAILED_WITH_DESC;
                            mTracker.sendEvent(GA_LOGIN_CATEGORY, "Login Task", "Login Failed - Unhandled Exception", null);
                            // The description is looked up for the fixed code 699 because the
                            // reply had no usable status of its own.
                            _error_desc = PublicDefine.get_error_description(LoginOrRegistrationActivity.this, 699);
                        }
                    } else {
                        mTracker.sendEvent(GA_LOGIN_CATEGORY, "Login Task", "Login Failed - ErrorCode " + respondeCode, null);
                        ret = USER_LOGIN_FAILED_WITH_DESC;
                        _error_desc = PublicDefine.get_error_description(LoginOrRegistrationActivity.this, respondeCode);
                        // Every non-200 status is reported with its description, except the
                        // not-activated status, which opens the activation form instead.
                        if (respondeCode == USER_LOGIN_FAILED_NOT_ACTIVATED) ret = USER_LOGIN_FAILED_NOT_ACTIVATED;
                    }
                    // Reached only after a completed exchange; the break ends the retries whatever
                    // the status was.
                    conn.disconnect();
                    break;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    ret = USER_LOGIN_FAILED_SERVER_UNREACHABLE;
                } catch (SocketTimeoutException ex) {
                    Log.d("mbp", "retry #: " + retry + " Login exception: " + ex.getLocalizedMessage());
                    ret = USER_LOGIN_FAILED_SERVER_UNREACHABLE;
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = USER_LOGIN_FAILED_SERVER_UNREACHABLE;
                } finally {
                    // A cancelled task forces retry to -1 so the check below ends the loop after
                    // the current attempt.
                    if (isCancelled()) {
                        retry = -1;
                        Log.d("mbp", "Login cancelled");
                    }
                }
                
                // Also reached after every failed attempt; with retry still above 0 the loop
                // decrements and tries again.
                if (retry <= 0)
                    break;
            }
            
            return new Integer(ret);
        }
        
        @Override
        protected void onPostExecute(final Integer result) {
            {
                // Runs on the UI thread; AsyncTask does not call it after cancel, so a destroyed
                // activity receives no result.
                switch (result.intValue()) {
                case USER_LOGIN_SUCCESS:
                    mTracker.sendEvent(GA_LOGIN_CATEGORY, "Login Task", "Login Success", null);
                    user_login_success(usrName, usrPwd, userEmail);
                    break;
                case USER_LOGIN_FAILED_PWD_NOT_CORRECT:
                    user_login_failed();
                    break;
                case USER_LOGIN_FAILED_SERVER_UNREACHABLE:
                    mTracker.sendEvent(GA_LOGIN_CATEGORY, "Login Task", "Login Failed - Server unreachable", null);
                    user_login_failed_to_connect();
                    break;
                // Passes the name and password that were sent so the activation form can log in
                // again after activation.
                case USER_LOGIN_FAILED_NOT_ACTIVATED:
                    user_activation(usrName, usrPwd);
                    break;
                case USER_LOGIN_FAILED_WITH_DESC:
                    user_login_failed_with_desc(_error_desc);
                    break;
                }
            }
        }
    }
    
    /**
     * Sends the user_activation command with the name in the email parameter and the trimmed
     * activation code as the key.
     */
    class UsrActivationTask extends AsyncTask<String, String, Integer> {
        private String _error_desc;
        private String usrName;
        private String usrPwd;
        private String activationKey;
        
        @Override
        protected Integer doInBackground(String... params) {
            usrName = params[0];
            usrPwd = params[1];
            activationKey = params[2];
            String http_cmd = "https://bms.example/BMS/phoneservice?action=command&command=user_activation&email=";
            http_cmd += URLEncoder.encode(usrName) + "&key=" + URLEncoder.encode(activationKey);
            
            int ret = -1;
            
            URL url;
            try {
                url = new URL(http_cmd);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                if (ssl_context != null)
                    conn.setSSLSocketFactory(ssl_context.getSocketFactory());
                
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                
                int respondeCode = conn.getResponseCode();
                // Only status 200 counts as activated; other codes are shown with their server
                // description.
                if (respondeCode == 200) {
                    ret = USER_ACTIVATE_SUCCESS;
                } else {
                    ret = USER_ACTIVATE_FAILED_WITH_DESC;
                    _error_desc = PublicDefine.get_error_description(LoginOrRegistrationActivity.this, respondeCode);
                }
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            } catch (SocketTimeoutException e1) {
                ret = USER_ACTIVATE_FAILED_SERVER_UNREACHABLE;
            } catch (IOException e1) {
                e1.printStackTrace();
                ret = USER_ACTIVATE_FAILED_SERVER_UNREACHABLE;
            }
            
            return new Integer(ret);
        }
        
        @Override
        protected void onPostExecute(final Integer result) {
            // Runs on the UI thread; success dismisses the progress dialog and asks the user to
            // confirm before the login is retried.
            switch (result.intValue()) {
            case USER_ACTIVATE_SUCCESS:
                user_act_success(usrName, usrPwd);
                break;
            case USER_ACTIVATE_FAILED_SERVER_UNREACHABLE:
                user_act_failed_to_connect();
                break;
            case USER_ACTIVATE_FAILED_WITH_DESC:
                user_act_failed(_error_desc);
                break;
            }
        }
    }
}
