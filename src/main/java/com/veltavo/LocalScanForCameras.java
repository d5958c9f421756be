/*
 * Runs an IP-server scan and a Bonjour scan side by side over the same input list and merges the
 * cameras they find by MAC address. Results reach the caller in one of two ways. In the first, an
 * inner callback that reports while the other scan's task is already FINISHED merges both results
 * and passes them to the caller's scanner. In the second, getScanResults blocks on both tasks from
 * two helper threads and merges what they return. scan_status tracks progress for isFinished and
 * waitForScanFinished. startScan must come before getScanResults, and stopScan discards both
 * tasks.
 */
package com.veltavo;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class LocalScanForCameras {
	private Context mContext;
	private Handler mHandler;
	private IScanner scanner;
	/**
	 * Set by the helper threads in getScanResults, while the _callback fields are set by the inner
	 * scanners, so the two result paths never write the same field.
	 */
	private ScanProfile[] ipsv_scan_results;
	private ScanProfile[] ipsv_scan_results_callback;
	private ScanProfile[] bj_scan_results;
	private ScanProfile[] bj_scan_results_callback;
	private IScanner ipsv_scanner;
	private IScanner bj_scanner;
	private CameraScan ipsv_scan_task;
	private CameraScan bj_scan_task;
	private Thread ipsv_thrd;
	private Thread bj_thrd;
	private ScanProfile[] merged_results;
	/**
	 * volatile because the callbacks, the result methods and stopScan write it while
	 * waitForScanFinished polls it from another thread.
	 */
	private volatile int scan_status;
	/**
	 * Cleared when startScan gets a null or empty list, so both getScanResults methods then return
	 * null without waiting.
	 */
	private boolean shouldScan;

	public static final int SUCCESS = 1;
	/**
	 * Values of scan_status: NOT_START until startScan gets a list, PROGRESS while scanning, and
	 * FINISHED after a merge or stopScan.
	 */
	public static final int SCAN_CAMERA_NOT_START = 2;
	public static final int SCAN_CAMERA_PROGRESS = 3;
	public static final int SCAN_CAMERA_FINISHED = 4;

	public LocalScanForCameras(Context c, IScanner iScanner) {
		scanner = iScanner;
		mContext = c;
		mHandler = null;
		ipsv_thrd = null;
		bj_thrd = null;
		ipsv_scan_task = null;
		bj_scan_task = null;
		shouldScan = true;
		scan_status = SCAN_CAMERA_NOT_START;
		create_scan_task();
	}

	public LocalScanForCameras(Context c, Handler h, IScanner iScanner) {
		scanner = iScanner;
		mContext = c;
		mHandler = h;
		ipsv_thrd = null;
		bj_thrd = null;
		ipsv_scan_task = null;
		bj_scan_task = null;
		shouldScan = true;
		scan_status = SCAN_CAMERA_NOT_START;
		create_scan_task();
	}

	private void create_scan_task() {
		ipsv_scanner = new IScanner() {

			// The result is kept even when null, and a null list simply adds nothing to the merge.
			public void updateScanResult(ScanProfile[] result, int errcode,
					int flag) {
				ipsv_scan_results_callback = result;
				if (ipsv_scan_results_callback != null) {
					Log.d("mbp", "IPServer scan results:");
					for (int i = 0; i < ipsv_scan_results_callback.length; i++) {
						Log.d("mbp",
								"ip: "
										+ ipsv_scan_results_callback[i]
												.get_inetAddress()
												.getHostAddress() + ", mac: "
										+ ipsv_scan_results_callback[i]
												.get_MAC());
					}
				} else {
					Log.d("mbp", "IPServer scan results: null");
				}
				// Merges here only if the Bonjour task already reports FINISHED. The Bonjour
				// callback runs the mirror check, and the caller gets the errcode and flag of
				// whichever report triggers the merge.
				if (bj_scan_task.getScanStatus() == AsyncTask.Status.FINISHED) {
					merged_results = merge_scan_results(
							ipsv_scan_results_callback, bj_scan_results_callback);
					scan_status = SCAN_CAMERA_FINISHED;
					scanner.updateScanResult(merged_results, errcode, flag);
				}
			}
		};
		bj_scanner = new IScanner() {

			public void updateScanResult(ScanProfile[] result, int errcode,
					int flag) {
				bj_scan_results_callback = result;
				if (bj_scan_results_callback != null) {
					Log.d("mbp", "Bonjour scan results:");
					for (int i = 0; i < bj_scan_results_callback.length; i++) {
						Log.d("mbp",
								"ip: "
										+ bj_scan_results_callback[i]
												.get_inetAddress()
												.getHostAddress() + ", mac: "
										+ bj_scan_results_callback[i]
												.get_MAC());
					}
				} else {
					Log.d("mbp", "Bonjour scan results: null");
				}
				// In both callbacks the IP-server results are passed first, so they take
				// precedence on duplicate MACs.
				if (ipsv_scan_task.getScanStatus() == AsyncTask.Status.FINISHED) {
					merged_results = merge_scan_results(
							ipsv_scan_results_callback, bj_scan_results_callback);
					scan_status = SCAN_CAMERA_FINISHED;
					scanner.updateScanResult(merged_results, errcode, flag);
				}
			}
		};
		// Both wrappers share the context and handler, and each gets its own inner callback so its
		// results land in separate fields.
		ipsv_scan_task = new CameraScan(mContext, mHandler, ipsv_scanner,
				CameraScan.IPSERVER);
		bj_scan_task = new CameraScan(mContext, mHandler, bj_scanner,
				CameraScan.BONJOUR);
	}

	public void startScan(ScanProfile[] scanned_profiles) {
		// A null or empty list starts nothing and makes both getScanResults methods return null at
		// once, until a later call brings a list. Both scans get the same array.
		if (scanned_profiles != null && scanned_profiles.length > 0) {
			shouldScan = true;

			scan_status = SCAN_CAMERA_PROGRESS;
			if (ipsv_scan_task != null) {
				ipsv_scan_task.startScan(scanned_profiles);
			}
			if (bj_scan_task != null) {
				bj_scan_task.startScan(scanned_profiles);
			}
		} else {
			shouldScan = false;
		}
	}

	public ScanProfile[] getScanResults() {
		if (!shouldScan) {
			return null;
		}
		ipsv_scan_results = null;
		// Each get blocks, so each scan is awaited on its own thread to let both run at once. An
		// exception is printed and leaves that result null.
		ipsv_thrd = new Thread(new Runnable() {

			public void run() {
				try {
					ipsv_scan_results = ipsv_scan_task.getScanResults();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		});
		bj_scan_results = null;
		bj_thrd = new Thread(new Runnable() {

			public void run() {
				try {
					bj_scan_results = bj_scan_task.getScanResults();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		});
		ipsv_thrd.start();
		bj_thrd.start();
		int times = 1;
		// Polls both thread states once a second instead of joining them. The loop ends only when
		// both are TERMINATED, and an interrupt during the sleep is printed and the wait goes on.
		while (true) {
			if (ipsv_thrd.getState() == Thread.State.TERMINATED
					&& bj_thrd.getState() == Thread.State.TERMINATED) {
				break;
			} else {
				Log.d("mbp", "Wait 2 threads to finish! Times: " + times);
				Log.d("mbp", "ipsv_thrd state: " + ipsv_thrd.getState()
						+ ", bj_thrd state: " + bj_thrd.getState());
				times++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// A scan that failed or returned null contributes nothing, and FINISHED is set even when
		// both failed.
		ScanProfile[] scan_results = merge_scan_results(ipsv_scan_results,
				bj_scan_results);
		scan_status = SCAN_CAMERA_FINISHED;
		return scan_results;
	}

	/**
	 * Each task gets the full timeout in milliseconds, counted from when its own thread calls get.
	 * A timed-out task keeps running, and its result stays null.
	 */
	public ScanProfile[] getScanResults(final long timeout) {
		if (!shouldScan) {
			return null;
		}
		ipsv_scan_results = null;
		ipsv_thrd = new Thread(new Runnable() {

			public void run() {
				try {
					ipsv_scan_results = ipsv_scan_task.getScanResults(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
				// The IP-server thread also waits for the Bonjour thread, so it terminates after
				// it.
				try {
					bj_thrd.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		bj_scan_results = null;
		bj_thrd = new Thread(new Runnable() {

			public void run() {
				try {
					bj_scan_results = bj_scan_task.getScanResults(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				} catch (TimeoutException e) {
					e.printStackTrace();
				}
			}
		});
		ipsv_thrd.start();
		bj_thrd.start();

		int times = 1;
		while (true) {
			if (ipsv_thrd.getState() == Thread.State.TERMINATED
					&& bj_thrd.getState() == Thread.State.TERMINATED) {
				break;
			} else {
				Log.d("mbp", "Wait 2 threads to finish! Times: " + times);
				Log.d("mbp", "ipsv_thrd state: " + ipsv_thrd.getState()
						+ ", bj_thrd state: " + bj_thrd.getState());
				times++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		ScanProfile[] scan_results = merge_scan_results(ipsv_scan_results,
				bj_scan_results);
		scan_status = SCAN_CAMERA_FINISHED;
		return scan_results;
	}

	/**
	 * Cancels both tasks and sets FINISHED, which also ends any waitForScanFinished loop.
	 */
	public void stopScan() {
		if (ipsv_scan_task != null) {
			ipsv_scan_task.stopScan();
			ipsv_scan_task = null;
		}
		if (bj_scan_task != null) {
			bj_scan_task.stopScan();
			bj_scan_task = null;
		}
		scan_status = SCAN_CAMERA_FINISHED;
	}

	public void setSilence(boolean silence) {
		// The same value goes to both scans.
		ipsv_scan_task.setSilence(silence);
		bj_scan_task.setSilence(silence);
	}

	public void setShouldGetSnapshot(boolean shouldGetSnapshot) {
		ipsv_scan_task.setShouldGetSnapshot(shouldGetSnapshot);
		bj_scan_task.setShouldGetSnapshot(shouldGetSnapshot);
	}

	public int getScanStatus() {
		return scan_status;
	}

	public boolean isFinished() {
		return scan_status == SCAN_CAMERA_FINISHED;
	}

	/**
	 * Checks every 500 ms and ignores interrupts. It returns only after a callback merge, a
	 * getScanResults call or stopScan has set FINISHED.
	 */
	public void waitForScanFinished() {
		while (true) {
			if (isFinished()) {
				break;
			} else {
				Log.d("mbp", "Scan status: " + scan_status);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * The first list is copied in order, then each entry of the second list whose MAC matches none
	 * in the first, ignoring case. For example, MACs [AA, BB] and [aa, CC] give [AA, BB, CC].
	 * Duplicates inside the first list are kept, and a null first list means the second is copied
	 * without checks.
	 */
	public ScanProfile[] merge_scan_results(ScanProfile[] cp_list_1,
			ScanProfile[] cp_list_2) {
		Log.d("mbp", "Merge scan results...");
		List<ScanProfile> cp_list = new ArrayList<ScanProfile>();
		if (cp_list != null) {
			if (cp_list_1 != null) {
				for (ScanProfile cp : cp_list_1) {
					cp_list.add(cp);
				}
				if (cp_list_2 != null) {
					// add only cameras whose MAC is not already in the first list
					for (ScanProfile cp2 : cp_list_2) {
						boolean bfound = false;
						for (ScanProfile cp : cp_list_1) {
							// Compares with the first list only, so two equal MACs inside the
							// second list both get added.
							if (cp.get_MAC().equalsIgnoreCase(cp2.get_MAC())) {
								bfound = true;
								break;
							}
						}
						if (bfound == false) {
							cp_list.add(cp2);
						}
					}
				}
			} else {
				if (cp_list_2 != null) {
					for (ScanProfile cp2 : cp_list_2) {
						cp_list.add(cp2);
					}
				}
			}
		}

		ScanProfile[] scan_results = null;
		// Two null or empty inputs give null, not an empty array, so callers must check for null.
		if (cp_list != null && cp_list.size() > 0) {
			scan_results = new ScanProfile[cp_list.size()];
			if (scan_results != null) {
				Iterator<ScanProfile> iter = cp_list.iterator();
				int i = 0;
				while (iter.hasNext()) {
					scan_results[i] = iter.next();
					i++;
				}
			}
		}
		return scan_results;
	}
}
