/*
 * Shows the pending update's message with an animated wave view and, when the download button is
 * tapped, fetches the update apk and launches the system installer. The click handler checks the
 * network and storage permissions; if either is missing it requests them, otherwise it starts
 * DownloadApkTask with the update's apk link. The task streams the file into a folder chosen by
 * Android version on a worker thread and publishes percentage progress to a horizontal dialog. Its
 * progress callback, which runs on the UI thread, launches the installer once the downloaded flag
 * is set, and onPostExecute closes the dialog in every case.
 */
package com.lantelor.supervpn.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantelor.server.model.Update;
import com.lantelor.supervpn.SuperApplication;
import com.lantelor.supervpn.model.HistoryUtils;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import me.itangqi.waveloadingview.WaveLoadingView;

import zentevio.free.fast.vpn.proxy.R;

public class UpdateActivity extends AppCompatActivity {

    WaveLoadingView mWaveLoadingView;

    Button download;
    TextView updateText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);
        // Read once here; the click handler captures this same object and uses its apk link.
        Update update = HistoryUtils.getUpdate();
        updateText = findViewById(R.id.updateText);
        download = findViewById(R.id.btn_dl);
        updateText.setText(update.getMessage());
        download.setOnClickListener(new View.OnClickListener()
        {


            @Override
            public void onClick(View view) {
                // INTERNET is a normal permission granted at install time, so the storage
                // permission is what decides this branch.
                if (ContextCompat.checkSelfPermission(SuperApplication.applicationContext, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(SuperApplication.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Dexter.withActivity(UpdateActivity.this)
                            .withPermissions(
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.REQUEST_INSTALL_PACKAGES
                            ).withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {

                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                        }
                    }).check();
                }
                else
                    new DownloadApkTask().execute(update.getApkLink());
            }
        });

        mWaveLoadingView = findViewById(R.id.waveLoadingView);
        mWaveLoadingView.setShapeType(WaveLoadingView.ShapeType.SQUARE);
        mWaveLoadingView.setCenterTitleColor(Color.GRAY);
        mWaveLoadingView.setBottomTitleSize(18);
        // Fixed at 30 percent; DownloadApkTask never touches this view, so it is decoration, not
        // download progress.
        mWaveLoadingView.setProgressValue(30);
        mWaveLoadingView.setBorderWidth(0);
        mWaveLoadingView.setAmplitudeRatio(60);
        mWaveLoadingView.setTopTitleStrokeWidth(6);
        mWaveLoadingView.setAnimDuration(10000);
        mWaveLoadingView.startAnimation();


    }

    /**
     * Returns nothing: success is signalled through the downloaded flag and acted on in
     * onProgressUpdate, not in onPostExecute.
     */
    private class DownloadApkTask extends AsyncTask<String, Integer, Void> {
        ProgressDialog progressDialog; //ProgressDialog instance
        /**
         * Guards against launching the installer twice, because publishProgress(100) and any
         * earlier updates still queued can all see downloaded as true.
         */
        private boolean installed = false;
        /**
         * Volatile because it is written on the worker thread and read in onProgressUpdate on the
         * UI thread.
         */
        private volatile boolean downloaded = false;
        /**
         * Set in doInBackground and read in onProgressUpdate; it names a finished file only once
         * downloaded is true.
         */
        String apkPath;

        protected void onPreExecute() {
            super.onPreExecute();

            //Set properties of progress dialog

            progressDialog = new ProgressDialog(UpdateActivity.this);
            progressDialog.setTitle(getResources().getString(R.string.update));
            progressDialog.setMessage(getResources().getString(R.string.PleaseWaitToLoad));
            // The published values are already percentages, so the maximum stays at 100.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(String... params) {


            // From Android 7 the installer reads the apk through the FileProvider, so it stays in
            // the app's own files, out of other apps' reach; older installers read only file://
            // URIs, from shared storage.
            String path = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory() + "/android"
                    : getFilesDir().getPath()) + "/ins/";
            // If mkdirs fails, the exists check below skips the download and only logs the missing
            // folder.
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            try {
                // A malformed link lands in the outer catch; the task then ends with no download,
                // and onPostExecute just closes the dialog.
                URL link = new URL(params[0]);
                apkPath = "";

                try {

                    if (f.exists()) {
                        HttpURLConnection connection = (HttpURLConnection) link.openConnection();
                        InputStream is = connection.getInputStream();

                        String name = link.getPath();
                        // The file name is the last segment of the URL path, e.g.
                        // /files/app-release.apk gives app-release.apk; any query string is not
                        // part of getPath.
                        name = name.substring(name.lastIndexOf('/') + 1);

                        apkPath = f + "/" + name;

                        FileOutputStream fileOutputStream = new FileOutputStream(apkPath);
                        // getContentLength gives -1 when the server sends no length; progress then
                        // stays at 0 until the final 100.
                        int totalSize = connection.getContentLength();

                        byte[] buffer = new byte[1024];
                        int bufferLength = 0;
                        long total = 0;
                        int progress = 0;

                        while ((bufferLength = is.read(buffer)) != -1) {
                            total += bufferLength;

                            // Long arithmetic keeps 100 * total from overflowing int on files over
                            // about 21 MB; e.g. 512000 of 2048000 bytes gives 25.
                            progress = totalSize > 0 ? (int) (100L * total / totalSize) : 0;
                            publishProgress(progress);
                            fileOutputStream.write(buffer, 0, bufferLength);
                        }
                        is.close();

                        fileOutputStream.flush();
                        fileOutputStream.close();
                        // Set only after the file is flushed and closed, so the installer is never
                        // pointed at a partly written file.
                        downloaded = true;
                        // This final update is the one that reaches onProgressUpdate with
                        // downloaded set and triggers the installer.
                        publishProgress(100);
                    } else {

                        // Reached only when the folder still does not exist after mkdirs.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        Log.e("Error", "Not found: " + f);
                    }

                } catch (Exception e1) {
                    // Network and file errors are only logged; downloaded stays false, so no
                    // installer starts and onPostExecute closes the dialog.
                    e1.printStackTrace();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Runs on the UI thread once for every publishProgress call, in order.
         */
        protected void onProgressUpdate(Integer... progress) {
            progressDialog.setProgress(progress[0]);
            if (downloaded) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (installed)
                    return;
                installed = true;
                // Below Android 7 the installer gets a plain file URI to the copy in shared
                // storage.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // getUriForFile throws if the file lies outside the paths configured for this
                    // provider authority.
                    Uri apkUri = FileProvider.getUriForFile(SuperApplication.applicationContext, "zentevio.free.fast.vpn.proxy.provider", new File(apkPath));
                    // The intent has no data or type set yet, so the query runs on the bare
                    // ACTION_VIEW intent; every activity it returns gets read and write grants on
                    // the apk URI.
                    List<ResolveInfo> resInfoList = SuperApplication
                            .applicationContext.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        SuperApplication.applicationContext.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // The read flag carries a read grant to whichever installer actually handles
                    // the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Starting an activity from the application context rather than an activity
                    // requires NEW_TASK, which is set above.
                    SuperApplication.applicationContext.startActivity(intent);
                }

            }


        }

        protected void onPostExecute(Void result) {

            // Runs when the task ends either way, closing the dialog for failed downloads that
            // never reached the dismiss in onProgressUpdate.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }
}
