/*
 * Checks a release server for a newer build of this app and, on the UI thread, offers to download
 * it or reports the outcome. doInBackground picks one of two version XML files by device model,
 * fetches it with HTTP Basic auth and parses it with a SAX handler into a ParsedDataSet.
 * onPostExecute compares that against the installed versionCode and either shows a download dialog
 * or reports NO_UPDATE. When a Handler is supplied, each run ends with exactly one message to it,
 * sent directly or from a dialog button.
 */
package com.obbefen.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.obbefen.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CheckAppVersion extends AsyncTask<String, String, ParsedDataSet> {

	/**
	 * Base location for both version XML files and for the update file that the server's XML
	 * names.
	 */
	private static final String APP_RELEASE_URL = "http://app-updates.example/ota/App_release/";

	private static final String APP_VERSION_URL = APP_RELEASE_URL + "app_version.xml";

	private static final String MBP_APP_VERSION_URL = APP_RELEASE_URL + "mbp_app_version.xml";

	private static final String MY_DEBUG_TAG = "mbp";
	
	/**
	 * Message codes sent to mHandler. NO_UPDATE covers an unreachable server, a missing context,
	 * no newer version, and the user declining the download.
	 */
	public static final int NEW_APP_AVAILABLE = 1;
	public static final int NO_UPDATE = 2;
	
	/**
	 * Joined as "user:pass" and Base64-encoded into the Basic Authorization header in
	 * doInBackground.
	 */
	private static final String user = "YOUR_USERNAME";
	private static final String pass = "YOUR_PASSWORD";	
	
	private Context mContext;
	private Handler mHandler;
	
	/**
	 * When true, a dialog also tells the user that no update exists. It defaults to false, so a
	 * routine check stays silent.
	 */
	private boolean reportNoUpdate = false;
	
	/**
	 * With no handler, results reach the user only through dialogs, and every handler message
	 * below is skipped.
	 */
	public CheckAppVersion(Context context) {
		mContext = context;
		mHandler = null;
	}
	
	public CheckAppVersion(Context context, Handler mHandler) {
		mContext = context;
		this.mHandler = mHandler;
	}
	
	@Override
	protected void onPreExecute() {
	
	}
	
	public void setReportNoUpdate(boolean report) {
		reportNoUpdate = report;
	}
	
	@Override
	protected void onPostExecute(ParsedDataSet result) {

		// A null result means doInBackground hit an exception, including connect or read timeouts,
		// so this is reported the same as having no update.
		if (result == null) {
			Log.d(MY_DEBUG_TAG, "Update Server unreachable");
			if (mHandler != null) {
				Message m = Message.obtain(mHandler, NO_UPDATE);
				// dispatchMessage runs the handler's code synchronously on this UI thread instead
				// of queueing the message.
				mHandler.dispatchMessage(m);
			}
			
		} else {
			if (mContext == null) {
				Log.d(MY_DEBUG_TAG, "mContext is NULL ");
				if (mHandler != null) {
					Message m = Message.obtain(mHandler, NO_UPDATE);
					mHandler.dispatchMessage(m);
				}
			}

			else {
				try {
					PackageInfo pinfo = mContext.getPackageManager()
							.getPackageInfo(mContext.getPackageName(), 0);
					int versionNumber = pinfo.versionCode;

					int versionNo = result.getVersionCode();
					String versionStr = result.getVersionName();

					// Only a strictly higher server versionCode counts as new. For example,
					// installed 41 and server 42 shows the dialog, while 42 against 42 falls to
					// "No update".
					if (versionNumber < versionNo) {
						String filename = result.getDownloadableFileName();

						Log.d(MY_DEBUG_TAG, "new verion: " + versionNo
								+ " - update file: " + filename);

						Dialog dialog = createDialogDownload(filename,
								versionStr);
						dialog.show();
						// Returning here skips the NO_UPDATE message below, because the dialog's
						// buttons send the handler its single message.
						return;
					} else {
						Log.d(MY_DEBUG_TAG, "No update -");

						if (reportNoUpdate) {
							Dialog dialog = createDialogNoUpdate();
							dialog.show();
						}
					}
				} catch (PackageManager.NameNotFoundException e) {
					// Neither failure rethrows. Both fall through so the handler still receives
					// NO_UPDATE.
					e.printStackTrace();
				} catch (WindowManager.BadTokenException e) {
					
				}
				if (mHandler != null) {
					Message m = Message.obtain(mHandler, NO_UPDATE);
					mHandler.dispatchMessage(m);
				}
			}

		}
	}
	
    private Dialog createDialogDownload(final String filename, final String version) {
    	
			// The version name from the server XML fills the format placeholder of the localized
			// prompt.
			String msg = String.format(
					mContext.getString(R.string.CheckAppVersion_start_dl_1), version);
		
		
		Spanned _msg = Html.fromHtml("<big>" + msg + "</big>");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		// The dialog is not cancelable, so the user must press Yes or No and the handler always
		// gets a message.
		builder.setMessage(_msg).setCancelable(false).setPositiveButton(
				mContext.getResources().getString(R.string.Yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (mHandler != null) {
							Message m = Message.obtain(mHandler, NEW_APP_AVAILABLE);
							mHandler.dispatchMessage(m);
						}
						
						// The download location is the release base URL plus the file name from
						// the XML, and AppDownloader fetches it asynchronously.
						try {
							URL app_loc = new URL(
									APP_RELEASE_URL + filename);
							AppDownloader app_dl = new AppDownloader(mContext);
							app_dl.execute(app_loc);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton(
				mContext.getResources().getString(R.string.No),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (mHandler != null) {
							Message m = Message.obtain(mHandler, NO_UPDATE);
							mHandler.dispatchMessage(m);
						}
						
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		return alert;
	}
	
	private Dialog createDialogNoUpdate() {
		Spanned _msg = Html.fromHtml("<big>" + mContext.getString(R.string.no_update_is_available)  + "</big>");
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(_msg)
			.setCancelable(false)
			.setPositiveButton(mContext.getResources().getString(R.string.OK), 
				new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
				}
				});		

		AlertDialog alert = builder.create();
		return alert;
		
	}

	/**
	 * The varargs params are not read. The URL and credentials come from the constants and
	 * Build.MODEL.
	 */
	@Override
	protected ParsedDataSet doInBackground(String... params) {
		
		String usr_pass = String.format("%s:%s", user, pass);
		ParsedDataSet parsedDataSet;
		HttpURLConnection conn = null;

		try {
			// Create a URL we want to load some xml-data from.
			URL url = null;
			
			String phoneModel = Build.MODEL;
			
			
			// Two exact Build.MODEL strings are served a separate version file. Every other model
			// gets app_version.xml.
			if ((phoneModel.equals("Home Phone MBP2000")) || (phoneModel.equals("MBP1000")) ) {
				
				url = new URL(MBP_APP_VERSION_URL);
				
				Log.d(MY_DEBUG_TAG, "check app version >>> " + MBP_APP_VERSION_URL);				
			} else {
				url = new URL(APP_VERSION_URL);
				
				Log.d(MY_DEBUG_TAG, "check app version >>> " + APP_VERSION_URL);
			}

			// Get a connection to the URL and start up
			// a SAX XML parser on the downloaded stream.
			conn = (HttpURLConnection) url.openConnection();
			// The 5-second limits make an unreachable server fail quickly into the null result.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(usr_pass.getBytes("UTF-8"), Base64.NO_WRAP));
			DataInputStream inputStream = new DataInputStream(
					new BufferedInputStream(conn.getInputStream(),
							4096));

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities from the downloaded document
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			// The content handler accumulates the parsed fields while xr.parse walks the stream,
			// and getParsedData is read only after parsing finishes.
			XmlVersionContentHandler versionHandler = new XmlVersionContentHandler();
			xr.setContentHandler(versionHandler);
			xr.parse(new InputSource(inputStream));

			parsedDataSet = versionHandler.getParsedData();

		} catch (Exception e) {
			Log.e(MY_DEBUG_TAG, e.toString());
			parsedDataSet = null;
		} finally {
			// The connection is released on every path, including after an exception.
			if (conn != null) {
				conn.disconnect();
			}
		}

		return parsedDataSet;
	}

}
