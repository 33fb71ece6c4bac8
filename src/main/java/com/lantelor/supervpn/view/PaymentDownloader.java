/*
 * Downloads one of two payment apk variants and starts the system installer, trying each VPN
 * gateway from ServiceConfig in turn. startDownload shows a progress dialog, creates a fresh
 * progress listener and runs the gateway loop on a new thread, where the first attempt that does
 * not throw ends the loop. A completed download goes to installPayment on the UI thread, which for
 * the short variant launches the installer for a result, and for the full variant also shows a
 * prompt whose continue button calls the PurchaseCallback. If every gateway throws, the progress
 * dialog is dismissed and an error toast is shown.
 */
package com.lantelor.supervpn.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.lantelor.supervpn.download.ApiClient;
import com.lantelor.supervpn.service.Config;
import com.lantelor.supervpn.service.ServiceConfig;

import java.io.File;

import zentevio.free.fast.vpn.proxy.R;

public class PaymentDownloader {
    private Activity activity;
    private Config config;
    private AlertDialog purchaseDialog;
    private ProgressDialog progressDialog;
    private PaymentProgressListener listener = null;
    /**
     * Called only from the continue button of the prompt shown after a full-variant install
     * launch.
     */
    private PurchaseCallback callback;
    
    public PaymentDownloader(Activity activity,
                             Config config,
                             PurchaseCallback callback) {
        this.activity = activity;
        this.config = config;
        this.callback = callback;
    }
    
    /**
     * shortVersion picks payment_ss.apk over payment.apk, makes the progress dialog non-cancelable
     * and makes the installer launch report back through an activity result.
     */
    public void startDownload(final boolean shortVersion) {
        if(progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(activity);
        listener = new PaymentProgressListener(progressDialog);
        progressDialog.setMessage(activity.getString(R.string.downloading));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Only the full variant can be cancelled by the user; its cancel listener sets the flag of
        // the listener handed to downloadFile.
        if(shortVersion) {
            progressDialog.setCancelable(false);
        } else {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new PaymentCancelListener());
        }
        progressDialog.show();
    
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // try each gateway until one download attempt completes without throwing
                for(String gateway : ServiceConfig.get(activity).getVpnGateways()) {
                    try{
                        ApiClient apiClient = ApiClient.create(
                                "http://" + gateway + (shortVersion ? "/apk/payment_ss.apk" : "/apk/payment.apk"));
                        // From Android 7 the apk stays in the app's own files, which the installer
                        // reads through the FileProvider; older installers read only file:// URIs.
                        File paymentFile = new File(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory()
                                : activity.getFilesDir(), "supervpn_cache/supervpnpayment.apk");
                        boolean success = apiClient.downloadFile(paymentFile, listener);
                        if (success) {
                            installPayment(paymentFile, shortVersion);
                        }
                        // Returns even when success is false, so a cancelled or incomplete
                        // download neither tries the next gateway nor shows the error toast.
                        return;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            
                // Reached only when every gateway threw.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            // Cleared so a later startDownload skips dismissing this dialog again.
                            progressDialog = null;
                        }
                        Toast.makeText(activity, R.string.download_payment_tool_error, Toast.LENGTH_LONG).show();
                    }
                });
            }
        })).start();
    }
    
    private class PaymentProgressListener implements ApiClient.ProgressCallback {
        private boolean cancelled;
        private ProgressDialog dialog;
        
        private PaymentProgressListener(ProgressDialog dialog) {
            cancelled = false;
            this.dialog = dialog;
        }
        
        @Override
        public void onProgress(final int progress, final int max) {
            if(dialog != null) {
                dialog.setIndeterminate(false);
                dialog.setMax(100);
                // Maps progress to a percentage; for 3 of 4 parts, 100.0 * 3 / 4 gives 75. The
                // double arithmetic avoids int overflow on large sizes.
                dialog.setProgress((int) (100.0 * progress / max));
            }
        }
        
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        
        public void cancel() {
            // Never reset, since each startDownload builds a new listener.
            cancelled = true;
        }
    }
    
    class PaymentCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Goes through the listener field, so it flags the listener of the most recent
            // startDownload.
            listener.cancel();
            dialog.dismiss();
        }
    }
    
    class PaymentRetryListener implements DialogInterface.OnClickListener {
        boolean shortVersion;
        PaymentDownloader owner;
    
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            owner.startDownload(shortVersion);
        }
    }
    
    private void installPayment(final File file, final boolean shortVersion) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null) progressDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file)
                        : FileProvider.getUriForFile(activity, "zentevio.free.fast.vpn.proxy.provider", file),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if(shortVersion) {
                    // Request code 202 lets the activity's onActivityResult tell this installer
                    // launch apart from others.
                    activity.startActivityForResult(intent, 202);
                } else {
                    activity.startActivity(intent);
                }
    
                // The prompt appears over the activity while the installer runs; cancelling it
                // closes it without calling the callback.
                if(!shortVersion) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.buy_continue).setMessage(R.string.buy_continue_msg);
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.buy_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            callback.onContinue();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
                    // builder.show both creates and shows the dialog and returns it for later
                    // reference.
                    purchaseDialog = builder.show();
                }
            }
        });
    }
    
    /**
     * Implemented by the caller; its onContinue runs when the user presses continue in the
     * post-install prompt.
     */
    public interface PurchaseCallback {
        void onContinue();
    }
    
}
