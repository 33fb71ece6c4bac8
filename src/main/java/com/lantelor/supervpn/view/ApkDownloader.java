/*
 * Downloads an apk from one URL on a background thread while a modal progress dialog is shown,
 * then hands the file to the system package installer. start builds the dialog and a fresh
 * progress listener, then launches ApkDownloadTask, which passes that listener to
 * ApiClient.downloadFile. Progress callbacks arrive on the download thread and are posted through
 * the Handler to update the dialog as a percentage. On success the task switches to the UI thread
 * to dismiss the dialog and launch the installer intent; any exception instead dismisses the
 * dialog and shows an error toast.
 */
package com.lantelor.supervpn.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lantelor.supervpn.download.ApiClient;

import java.io.File;

import zentevio.free.fast.vpn.proxy.R;

public class ApkDownloader {
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * A Handler built with no arguments uses the looper of the constructing thread, so
     * ApkDownloader has to be created on the UI thread for the posted progress updates to run
     * there.
     */
    private Handler handler = new Handler();
    /**
     * Replaced on every start; the download task reads this field when it calls downloadFile, so
     * it gets the listener of the latest start.
     */
    private ApkProgressListener listener = null;
    private String apkUrl;
    
    public ApkDownloader(Activity activity, String url) {
        this.activity = activity;
        this.apkUrl = url;
    }
    
    public void start() {
        if(progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(activity);
        listener = new ApkProgressListener(progressDialog);
        progressDialog.setMessage(activity.getString(R.string.downloading));
        // Stays indeterminate until the first progress callback switches it to a 0 to 100 bar.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        // Back presses and outside touches do not close the dialog, so the cancel listener runs
        // only if cancel() is called in code.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new ApkCancelListener());
        progressDialog.show();
        
        (new Thread(new ApkDownloadTask())).start();
    }
    
    /**
     * Feeds ApiClient progress to the dialog and reports the cancel flag through isCancelled for
     * ApiClient to check.
     */
    private class ApkProgressListener implements ApiClient.ProgressCallback {
        private boolean cancelled;
        private ProgressDialog dialog;
        
        private ApkProgressListener(ProgressDialog dialog) {
            cancelled = false;
            this.dialog = dialog;
        }
        
        @Override
        public void onProgress(final int progress, final int max) {
            if(dialog != null) {
                // Called on the download thread, so the dialog change is posted to the handler's
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setIndeterminate(false);
                        dialog.setMax(100);
                        // Rescales to a percentage; for 250 of 1000 bytes, 100.0 * 250 / 1000 =
                        // 25.0, shown as 25. The double arithmetic keeps progress * 100 from
                        // overflowing int on large files.
                        dialog.setProgress((int)(100.0 * progress / max));
                    }
                });
            }
        }
    
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        
        public void cancel() {
            cancelled = true;
        }
    }
    
    class ApkCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Flags the current listener before closing the dialog.
            listener.cancel();
            dialog.dismiss();
        }
    }
    
    class ApkDownloadTask implements Runnable {
        @Override
        public void run() {
            // From Android 7 the apk stays in the app's own files, which the installer reads
            // through the FileProvider; older installers read only file:// URIs, from shared storage.
            File cacheDir = new File(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory()
                    : activity.getFilesDir(), "file_cache");
            if(!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // The current time in milliseconds names the file, so repeated downloads write new
            // files instead of overwriting one another.
            File apkFile = new File(cacheDir, System.currentTimeMillis() + ".apk");
            try {
                ApiClient apiClient = ApiClient.create(apkUrl);
                // When this returns false, neither the installer nor the error toast runs, and the
                // dialog is left as it is.
                boolean success = apiClient.downloadFile(apkFile, listener);
    
                if(success) {
                    installApk(apkFile);
                }
            } catch(Exception e) {
                e.printStackTrace();
                // Any exception, including one from ApiClient.create, ends here; the toast needs
                // the UI thread.
                activity.runOnUiThread(new ShowDownloadError());
            }
        }
        
        class ShowDownloadError implements Runnable {
            @Override
            public void run() {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    // Cleared so a later start does not dismiss this dialog a second time.
                    progressDialog = null;
                }
                Toast.makeText(activity, R.string.download_error, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private void installApk(final File apkFile) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null) progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Below Android 7 a plain file URI; from 7 on a content URI from the FileProvider,
                // because handing a file URI to another app can throw there.
                intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(apkFile)
                        : FileProvider.getUriForFile(activity, "zentevio.free.fast.vpn.proxy.provider", apkFile),
                        "application/vnd.android.package-archive");
                // NEW_TASK lets the installer start in its own task; the read flag gives the
                // installer access to the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
            }
        });
    }
    
}
