/*
 * Drives a camera firmware upgrade from a background AsyncTask through one shared progress dialog.
 * If the check result reports a newer version, a cached image whose MD5 matches goes straight to
 * the camera; otherwise it is downloaded first, and the upload starts when the downloader reports
 * completion. The upload is a multipart HTTP POST to the camera, after which the camera's
 * burning-progress URL is polled until it reports 100, goes silent after passing 90, or the time
 * or failure limits run out. Each stage rewrites the dialog's title, message, progress and buttons
 * on the UI thread, and the button clicks either set cancel flags or start retries.
 */
package com.obbefen.firmware.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.obbefen.R;
import com.obbefen.app.AppController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;

/**
 * Runs the whole upgrade inside doInBackground and reports every outcome through the dialog rather
 * than through the task result; it registers itself as the dialog's button listener, and each
 * stage then installs its own click listeners on the buttons.
 */
public class UpgradeFirmwareTask extends AsyncTask<Void, Integer, Boolean>
        implements DialogInterface.OnClickListener {
    /**
     * Prefix stripped from each burning-progress reply, so a reply of "burning_process :55"
     * becomes "55" and is parsed as 55.
     */
    private static final String BURNING_PROCESS = "burning_process :";

    /**
     * Poll budget for the burning stage in milliseconds: 300000 + 60000 = 360000, six minutes from
     * when polling begins.
     */
    private static final int UPGRADE_WAIT_TIME = 300000 + 60000;
    /**
     * Failed burning polls tolerated before giving up; the loop quits on the 41st, and since each
     * earlier failure sleeps 2.5 s, that is at least 100 s of waiting.
     */
    private static final int MAX_FAILURE = 40;

    /**
     * Preference key set to true through AppController once the upgrade succeeds.
     */
    public static final String PREF_SHOULD_RESCAN_ON_DASHBOARD = "should_rescan_on_dashboard";

    private Activity mContext;
    private ProgressDialog mDialog;
    private Button mPositiveButton;
    private Button mNegativeButton;

    /**
     * Source of every URL, checksum, file name and version used in the flow; the expected MD5 also
     * serves as the cached file's name.
     */
    private CheckFirmwareUpdateResult mCheckFirmwareUpdateResult;

    /**
     * Byte length of the multipart body, set just before the POST runs and used as the denominator
     * for upload percentages.
     */
    private long mFwTotalSize = 0;

    /**
     * Set by the upload Cancel button on the UI thread; the next upload progress callback sees it
     * and closes the HTTP client.
     */
    private boolean mCancelUploadFw = false;
    /**
     * Set by the download Cancel button; when the downloader then reports COMPLETE, the upload is
     * skipped.
     */
    private boolean mCancelDownloadFw = false;

    /**
     * Builds and shows the dialog immediately, so construction happens on the UI thread; the
     * dialog is not cancelable, so only its buttons close it.
     */
    public UpgradeFirmwareTask(Activity context,
                               CheckFirmwareUpdateResult checkFirmwareUpdateResult) {
        mCheckFirmwareUpdateResult = checkFirmwareUpdateResult;
        mContext = context;
        mDialog = new ProgressDialog(mContext);
        mDialog.setCancelable(false);
        mDialog.setTitle(R.string.download_firmware);
        mDialog.setMessage(mContext.getString(R.string.downloading_new_firmware));
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), this);
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), this);

        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(100);
        mDialog.show();

        // The buttons are looked up after show() because the dialog creates its button views when
        // first shown; every stage method later changes these two references directly.
        mPositiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        mNegativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    private String getString(int resId) {
        return mContext.getString(resId);
    }


    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mCheckFirmwareUpdateResult.isHaveNewFirmwareVersion()) {
            if (isFirmwareCached()) {
                uploadFirmwareToCamera();
            } else {
                downloadFirmware();
            }
        }
        return false;
    }

    /**
     * Clears the download cancel flag on the calling thread before posting the UI changes, so a
     * cancel from an earlier attempt does not suppress this attempt's upload; Retry stays hidden
     * until an error.
     */
    private void showDownloadDialog() {
        mCancelDownloadFw = false;
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mDialog.setMessage(getString(R.string.downloading_new_firmware));

                mPositiveButton.setText(getString(R.string.retry));
                mPositiveButton.setVisibility(View.GONE);

                mNegativeButton.setText(R.string.Cancel);
                mNegativeButton.setVisibility(View.VISIBLE);
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCancelDownloadFw = true;
                        mDialog.dismiss();
                    }
                });

                mDialog.setProgress(0);
            }
        });
    }

    /**
     * Swaps Cancel for Retry; Retry calls downloadFirmware from the click handler, which resets
     * the dialog and creates a fresh downloader with a new observer.
     */
    private void showDownloadErrorDialog() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mDialog.setMessage(getString(R.string.download_firmware_failed));
                mNegativeButton.setVisibility(View.GONE);
                mPositiveButton.setText(getString(R.string.retry));
                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        downloadFirmware();
                    }
                });
            }
        });
    }

    /**
     * Clears the upload cancel flag and zeroes the bar on the UI thread; Cancel sets the flag and
     * dismisses the dialog, and the request itself is cut on the next progress callback.
     */
    private void showUploadFirmwareDialog() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mCancelUploadFw = false;
                mDialog.setTitle(getString(R.string.upload_firmware));
                mDialog.setMessage(getString(R.string.upload_new_firmware_to_camera));
                //Reset progressbar
                mDialog.setProgress(0);

                mPositiveButton.setVisibility(View.GONE);

                mNegativeButton.setVisibility(View.VISIBLE);
                mNegativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCancelUploadFw = true;
                        mDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Records success as soon as this runs: the rescan preference is set and the profile's
     * firmware version becomes the OTA version, before the user presses anything; OK then
     * dismisses the dialog and finishes the activity.
     */
    private void showUpgradeSucceededDialog() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mDialog.setTitle(getString(R.string.upgrading_firmware));
                mDialog.setMessage(getString(R.string.camera_upgraded_successful));

                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setText(getString(R.string.OK));
                //Notify rescan on dashboard
                AppController.getInstance().setBoolean(PREF_SHOULD_RESCAN_ON_DASHBOARD, true);
                //Set new firmware version
                mCheckFirmwareUpdateResult.getCamProfile().setFirmwareVersion(mCheckFirmwareUpdateResult.getOTAVersion());
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        mContext.finish();
                    }
                });
            }
        });
    }

    /**
     * Final failure state after burning: only OK remains, and it just dismisses the dialog,
     * leaving the activity open.
     */
    private void showUpgradeFailedDialog() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mDialog.setTitle(getString(R.string.upgrading_firmware));
                mDialog.setMessage(getString(R.string.upgrade_failed));

                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setText(R.string.OK);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
                mNegativeButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides both buttons during burning, so nothing in the dialog can interrupt the polling loop.
     */
    private void showWaitForUpgradeFirmwareCompleteDialog() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mDialog.setTitle(getString(R.string.upgrading_firmware));
                mDialog.setMessage(getString(R.string.camera_is_updating_to_new_firmware));
                mPositiveButton.setVisibility(View.GONE);
                mNegativeButton.setVisibility(View.GONE);
                mDialog.setProgress(0);
            }
        });
    }

    /**
     * Retry starts uploadFirmwareToCamera on a new thread because the click arrives on the UI
     * thread and the upload does blocking network I/O.
     */
    private void showUploadFirmwareFailedDialog() {
        mContext.runOnUiThread(new Runnable() {
            public void run() {
                mDialog.setTitle(getString(R.string.upload_firmware));
                mDialog.setMessage(getString(R.string.sending_firmware_to_camera_failed));

                mNegativeButton.setVisibility(View.GONE);
                mPositiveButton.setVisibility(View.VISIBLE);
                mPositiveButton.setText(R.string.retry);
                mPositiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                uploadFirmwareToCamera();
                            }
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * Shows the download state, then reacts to the downloader's status notifications: progress
     * goes to the bar, completion hands off to the upload, and an error offers Retry.
     */
    private void downloadFirmware() {
        try {
            showDownloadDialog();
            // The cache directory and expected MD5 passed here are the same values
            // isFirmwareCached and the upload use to locate the firmware file.
            final JDownloader downloader = new JDownloader(
                    new URL(mCheckFirmwareUpdateResult.getFirmwareDownloadLink()),
                    AppController.getInstance().getFirmwareCacheDir()
                            .getAbsolutePath(), mCheckFirmwareUpdateResult.getNewFirmwareMD5());

            downloader.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    Log.i("mbp", "Downloader status " + downloader.getStatus());
                    switch (downloader.getStatus()) {
                        // DOWNLOADING, COMPLETE and ERROR are the only statuses handled; every other
                        // status is ignored.
                        case JDownloader.DOWNLOADING:
                            // The downloader's progress is set straight onto the bar, whose
                            // maximum is 100.
                            mDialog.setProgress(downloader.getProgress());
                            break;
                        case JDownloader.COMPLETE:
                            if (!mCancelDownloadFw) {
                                // The upload, including its network call, runs on whichever thread
                                // delivered this notification.
                                uploadFirmwareToCamera();
                            }
                            break;
                        case JDownloader.ERROR:
                            showDownloadErrorDialog();
                            break;
                        default:
                            break;
                    }
                }
            });

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the cached image to the camera as a multipart POST, then either moves on to polling
     * the burn or shows the upload-failed dialog; the client is closed on every path before that
     * choice.
     */
    private void uploadFirmwareToCamera() {
        showUploadFirmwareDialog();

        boolean isUploadFirmwareOK = false;
        final SSLContext sslContext = SSLContexts.createSystemDefault();
        final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
        // Zero retries, so a failed POST is never resent automatically; the only resend is the
        // Retry button.
        final CloseableHttpClient httpClient = HttpClients.custom().setRetryHandler(
                new DefaultHttpRequestRetryHandler(0, false)).setSSLSocketFactory(
                sslsf).build();
        HttpPost httpPost = new HttpPost(mCheckFirmwareUpdateResult.getUploadFwURL());
        Log.i("mbp", "Get upload fw return " + mCheckFirmwareUpdateResult.getUploadFwURL());

        try {
            CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
                    new CustomMultiPartEntity.ProgressListener() {
                        @Override
                        public void transferred(final long num) {
                            // Percent is bytes written over total body length; for example, 512000
                            // of 2048000 bytes gives 25.
                            Log.i("mbp", "Percent completed: " + (int) (((float) num / mFwTotalSize) * 100));
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialog.setProgress((int) (((float) num / mFwTotalSize) * 100));
                                    // At 100 percent the whole body has been sent, and Cancel is
                                    // disabled for the rest of the request.
                                    if (mDialog.getProgress() == 100) {
                                        mNegativeButton.setEnabled(false);
                                    }
                                    if (mCancelUploadFw) {
                                        try {
                                            // Closing the shared client while execute is still
                                            // sending is the only way the upload's Cancel reaches
                                            // the request.
                                            httpClient.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    });

            // The cached firmware file is sent as a FileBody
            File fwFile = new File(AppController.getInstance().getFirmwareCacheDir(),
                    mCheckFirmwareUpdateResult.getNewFirmwareMD5());
            // A missing file is only logged; the POST is still attempted, and any exception it
            // raises falls into the catch below and ends in the failure dialog.
            if (fwFile.exists()) {
                Log.i("mbp", "OK, firmware file existing.");
            } else {
                Log.i("mbp", "OK, firmware file missing.");
            }
            // The file goes in as a single form part carrying the new firmware's file name.
            multipartContent
                    .addPart(
                            "Whatever",
                            new FileBody(
                                    fwFile,
                                    ContentType.MULTIPART_FORM_DATA,
                                    mCheckFirmwareUpdateResult.getNewFirmwareFileName()));

            // Measured after the part is added so the total covers the whole body, and set before
            // execute because the progress callback divides by it.
            mFwTotalSize = multipartContent.getContentLength();
            Log.i("mbp", "Total firmware size " + mFwTotalSize);

            httpPost.setEntity(multipartContent);
            CloseableHttpResponse response = httpClient.execute(httpPost);

            HttpEntity resEntity = response.getEntity();

            // Success here means a 200 response with a body; its lines are just logged.
            if (resEntity != null) {
                Log.i("mbp", "Response content length: " + resEntity.getContentLength());

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        resEntity.getContent()));
                String line = reader.readLine();
                while (line != null) {
                    Log.i("mbp", line);
                    line = reader.readLine();
                }
                reader.close();
                // The status is read only after the body has been drained and logged; a response
                // without a body leaves the flag false.
                isUploadFirmwareOK = response.getStatusLine().getStatusCode() == 200;
            }
            resEntity.consumeContent();
            response.close();

        } catch (Exception e) {
            Log.i("mbp", "ERROR HERE?");
            isUploadFirmwareOK = false;
            e.printStackTrace();
        }
        try {
            // Closed here, outside the try, so it runs whether the POST succeeded or threw.
            httpClient.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (isUploadFirmwareOK) {
            waitForUpgradingComplete();
        } else {
            showUploadFirmwareFailedDialog();
        }

    }

    /**
     * Polls the burning-progress URL every 2.5 s for up to UPGRADE_WAIT_TIME. It succeeds on a
     * reply of 100, or on no reply once a value above 90 was seen, and it fails after more than
     * MAX_FAILURE missing or -1 replies or when time runs out. Example: replies 40, 85, 95 and
     * then none give success on the fourth poll.
     */
    private void waitForUpgradingComplete() {
        showWaitForUpgradeFirmwareCompleteDialog();
        Log.i("mbp", "Burning process url : " + mCheckFirmwareUpdateResult.getBurningProgressURL());
        // The deadline is fixed at entry, so request time and sleeps all count against the six
        // minutes.
        long timeout = System.currentTimeMillis() + UPGRADE_WAIT_TIME;
        int numberOfFailed = 0;
        boolean progressNear100 = false;
        boolean upgradeSucceed = false;
        while (System.currentTimeMillis() < timeout) {
            String progressCompleted = JWebClient
                    .downloadAsStringWithoutEx(mCheckFirmwareUpdateResult.getBurningProgressURL());
            Log.i("mbp", "Upgrade completed: " + progressCompleted);
            if (progressCompleted != null) {
                progressCompleted = progressCompleted.replace(BURNING_PROCESS, "");
            }
            // No answer after progress passed 90% is taken as a finished upgrade
            if (progressNear100 && progressCompleted == null) {
                upgradeSucceed = true;
                break;
            }
            // Once progress has passed 90, missing and -1 replies no longer count as failures.
            if ((progressCompleted == null || progressCompleted.equalsIgnoreCase("-1"))
                    && !progressNear100) {
                numberOfFailed++;
            }
            // Checked before the null branch, so a run of missing replies ends the loop without
            // sleeping after the last one.
            if (numberOfFailed > MAX_FAILURE) {
                break;
            }
            if (progressCompleted == null) {
                // A missing reply waits the same 2.5 s before the next poll.
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Example: "burning_process :95" arrives here as "95", parses to 95 and sets
            // progressNear100.
            int progress = Integer.parseInt(progressCompleted);
            if (progress > 90) progressNear100 = true;

            //set current progress
            updateProgressDialog(progress);
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Checked after the sleep, so the bar sits at 100 for one 2.5 s pause before success
            // is declared.
            if (progress == 100) {
                upgradeSucceed = true;
                break;
            }
        }
        if (upgradeSucceed) {
            showUpgradeSucceededDialog();
        } else {
            showUpgradeFailedDialog();
        }
    }

    /**
     * Posts the value to the UI thread because the polling loop runs off it.
     */
    private void updateProgressDialog(final int value) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.setProgress(value);
            }
        });
    }

    /**
     * Treats the image as cached only if the file named by the expected MD5 exists and its
     * computed MD5 equals that name, ignoring case; a partial or altered file fails the check, and
     * doInBackground downloads it again.
     */
    private boolean isFirmwareCached() {
        boolean result;
        File fwFile = new File(AppController.getInstance().getFirmwareCacheDir(),
                mCheckFirmwareUpdateResult.getNewFirmwareMD5());

        if (fwFile.exists()) {
            Log.d("mbp", "Firmware file cached.");
            if (MD5FileChecksum.fileToMD5(fwFile.getAbsolutePath()).equalsIgnoreCase(
                    mCheckFirmwareUpdateResult.getNewFirmwareMD5())) {
                Log.d("mbp", "Firmware file cached and md5 is correct");
                result = true;
            } else {
                Log.d("mbp", "Firmware file cached but md5 is not correct");
                result = false;
            }
        } else {
            result = false;
            Log.d("mbp", "Firmware file did not cach.");
        }

        return result;
    }


    /**
     * Each stage installs its own listeners on the Button views, and those listeners handle the
     * clicks each stage needs.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
