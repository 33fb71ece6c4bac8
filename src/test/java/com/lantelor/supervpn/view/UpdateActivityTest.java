/*
 * Checks UpdateActivity's download path. setUp stores an Update whose apk link points at the local
 * test server's port. One test sees the permission request when no permission is granted; with
 * permissions granted, the others follow the download until the installer is started with the
 * saved file. The second download test repeats this against a plain server that sends the same
 * bytes, which by the test's name come without a Content-Length.
 */
package com.lantelor.supervpn.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.lantelor.server.model.Update;
import com.lantelor.supervpn.StubServer;
import com.lantelor.supervpn.model.HistoryUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zentevio.free.fast.vpn.proxy.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Update update = new Update();
        update.setMessage("Version 2 is out");
        // The value StubServer.start returns is used as the port in the link, so the download
        // reaches that server.
        update.setApkLink("http://127.0.0.1:" + StubServer.start(app) + "/apk/update.apk");
        HistoryUtils.setUpdate(update);
    }

    @Test
    public void asksForPermissionsBeforeDownloading() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals("Version 2 is out", ((TextView) activity.findViewById(R.id.updateText)).getText().toString());

        activity.findViewById(R.id.btn_dl).performClick();

        // Without granted permissions, the click must open the permission library's activity
        // instead of downloading.
        assertEquals("com.karumi.dexter.DexterActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Downloads through the update screen and checks that the installer gets the whole apk, kept in
     * the app's own files.
     */
    private void downloadAndInstall() throws Exception {
        // Granting both permissions up front lets the click go straight to the download.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();

        activity.findViewById(R.id.btn_dl).performClick();

        final Intent[] installer = new Intent[1];
        StubServer.waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The provider path ins/update.apk maps to the same path under getFilesDir, and that file
        // must hold exactly the served bytes.
        assertEquals("content://zentevio.free.fast.vpn.proxy.provider/ins/update.apk", installer[0].getData().toString());
        File apk = new File(app.getFilesDir(), "ins/update.apk");
        assertArrayEquals(StubServer.fetch("/apk/update.apk"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void downloadsTheUpdateAndOpensTheInstaller() throws Exception {
        downloadAndInstall();
    }

    @Test
    public void updateWithoutAContentLengthIsInstalledOnceComplete() throws Exception {
        // ISO-8859-1 maps each byte from 0 to 255 to one char and back, so the apk passes through
        // the String unchanged.
        StubServer.proxyToPlainServer(new String(StubServer.fetch("/apk/update.apk"), StandardCharsets.ISO_8859_1));
        try {
            downloadAndInstall();
        } finally {
            StubServer.start(app);
        }
    }
}
