/*
 * Wraps one camera-discovery AsyncTask, picked by a scan method string, behind start, stop, result
 * and setting calls. Each constructor stores the context, the optional handler and the callback,
 * then builds the task. A method string other than the two constants leaves no task, so start,
 * stop, get, status and the setters do nothing or return null. AsyncTask runs one execute per
 * instance, and stopScan drops the task, so one object scans at most once.
 */
package com.veltavo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class CameraScan {
	private AsyncTask<ScanProfile[], ScanProfile, ScanProfile[]> scan_task;
	private Context mContext;
	private Handler mHandler;
	private IScanner scanner;
	private String scan_method;

	public static final String IPSERVER = "ipserver";

	public static final String BONJOUR = "bonjour";

	public static final int SUCCESS = 1;

	public static final int REASON_AUTHORIZED_PWD_NEEDED = 2;

	public static final int REASON_NULL_CAM_PROFILE = 3;

	public static final int REASON_NULL_CONTENT_TYPE = 4;

	public CameraScan(Context c, IScanner iScanner) {
		mContext = c;
		mHandler = null;
		scanner = iScanner;
		scan_method = IPSERVER;
		create_scan_task();
	}

	public CameraScan(Context c, IScanner iScanner, String scan_method) {
		mContext = c;
		mHandler = null;
		scanner = iScanner;
		this.scan_method = scan_method;
		create_scan_task();
	}

	public CameraScan(Context c, Handler h, IScanner iScanner) {
		mContext = c;
		mHandler = h;
		scanner = iScanner;
		scan_method = IPSERVER;
		create_scan_task();
	}

	public CameraScan(Context c, Handler h, IScanner iScanner, String scan_method) {
		mContext = c;
		mHandler = h;
		scanner = iScanner;
		this.scan_method = scan_method;
		create_scan_task();
	}

	/**
	 * The match is case-sensitive, and any other string leaves scan_task null.
	 */
	private void create_scan_task() {
		if (scan_method.equals(BONJOUR)) {
			scan_task = new ScanForCamerasByBonjour(mContext, mHandler, scanner);
		} else if (scan_method.equals(IPSERVER)) {
			scan_task = new ScanForCameras(mContext, mHandler, scanner);
		}
	}

	public void startScan() {
		if (scan_task != null) {
			ScanProfile[] scanned_profiles = null;
			// The task is started with no list of already-scanned profiles.
			scan_task.execute(scanned_profiles);
		}
	}

	public void startScan(ScanProfile[] scanned_profiles) {
		if (scan_task != null) {
			// AsyncTask allows one execute per instance, so a second start on the same object
			// throws IllegalStateException.
			scan_task.execute(scanned_profiles);
		}
	}

	public void stopScan() {
		if (scan_task != null) {
			// cancel(true) may interrupt the running background work. Nulling the field makes
			// later start, get and status calls no-ops or null.
			scan_task.cancel(true);
			scan_task = null;
		}
	}

	public ScanProfile[] getScanResults() throws InterruptedException,
			ExecutionException {
		ScanProfile[] scanned_result = null;
		if (scan_task != null) {
			// Blocks the calling thread until the task finishes, so calling this on the UI thread
			// stalls it for the whole scan.
			scanned_result = scan_task.get();
		}
		return scanned_result;
	}

	public ScanProfile[] getScanResults(long timeout)
			throws InterruptedException, ExecutionException, TimeoutException {
		ScanProfile[] scanned_result = null;
		if (scan_task != null) {
			// timeout is in milliseconds. A TimeoutException leaves the task running.
			scanned_result = scan_task.get(timeout, TimeUnit.MILLISECONDS);
		}
		return scanned_result;
	}

	public void setSilence(boolean silence) {
		// Each cast matches the class that create_scan_task built for the same method string.
		if (scan_method.equals(BONJOUR)) {
			((ScanForCamerasByBonjour) scan_task).setSilence(silence);
		} else if (scan_method.equals(IPSERVER)) {
			((ScanForCameras) scan_task).setSilence(silence);
		}
	}

	public void setShouldGetSnapshot(boolean shouldGetSnapshot) {
		if (scan_method.equals(IPSERVER)) {
			((ScanForCameras) scan_task).setShouldGetSnapshot(shouldGetSnapshot);
		} else if (scan_method.equals(BONJOUR)) {
			((ScanForCamerasByBonjour) scan_task)
					.setShouldGetSnapshot(shouldGetSnapshot);
		}
	}

	public AsyncTask.Status getScanStatus() {
		// Null after stopScan or when the method string matched neither constant.
		return (scan_task == null) ? null : scan_task.getStatus();
	}
}
