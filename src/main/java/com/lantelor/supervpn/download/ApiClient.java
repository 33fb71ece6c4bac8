/*
 * Builds and runs a single HTTP exchange: a caller creates it with a URL, may add form parameters
 * and mark it cancellable, then calls send for a text body or downloadFile for a file. Both paths
 * go through open, which posts the collected form if there is one and checks the status. They then
 * go through copy, which streams the body and reports progress to an optional callback. The form
 * buffer is shared state, so every parameter must be added before send or downloadFile is called.
 */
package com.lantelor.supervpn.download;

import com.lantelor.supervpn.exception.HttpStatusException;
import com.lantelor.supervpn.exception.NetworkException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One HTTP request to a gateway: a form POST when it has parameters, else a GET.
 */
public class ApiClient {
    /**
     * Ten seconds, used for both the connect and the read timeout; requests not marked cancellable
     * keep the connection's default timeouts.
     */
    private static final int CANCEL_TIMEOUT = 10000;

    private String url;
    /**
     * Holds name=value pairs, already URL-encoded and joined by '&'; whether it is empty decides
     * between POST and GET in open.
     */
    private StringBuilder form = new StringBuilder();
    private boolean cancellable;

    public interface ProgressCallback {
        void onProgress(int progress, int max);

        boolean isCancelled();
    }

    private ApiClient(String url) {
        this.url = url;
    }

    public static ApiClient create(String url) {
        return new ApiClient(url);
    }

    public void addParam(String name, String value) {
        try {
            // A separator goes only between pairs, so adding a=1 and then b=2 gives "a=1&b=2" with
            // no leading '&'.
            if (form.length() > 0) {
                form.append('&');
            }
            // A null value is sent as an empty one, e.g. "key="; URLEncoder turns spaces into '+'.
            form.append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A request that may be cancelled gives up after CANCEL_TIMEOUT instead of waiting on a
     * gateway that doesn't answer.
     */
    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    /**
     * Returns the response body; a status outside 2xx throws HttpStatusException and a failed
     * connection throws NetworkException.
     */
    public String send() {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // No callback is passed, so copy never cancels and always returns true here; the whole
            // body is held in memory before decoding.
            copy(open(), body, null);
            return body.toString("UTF-8");
        } catch (IOException e) {
            throw new NetworkException();
        }
    }

    /**
     * Downloads into file, creating its folder. Returns false, with the file deleted, when the
     * callback cancels.
     */
    public boolean downloadFile(File file, ProgressCallback callback) throws IOException {
        // open has already checked the status, so a non-2xx reply throws before any folder or file
        // is created.
        HttpURLConnection connection = open();
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        boolean done;
        try {
            done = copy(connection, out, callback);
        } finally {
            out.close();
        }
        // A cancelled copy leaves a partial file behind, which is removed so callers never find
        // half a download.
        if (!done) {
            file.delete();
        }
        return done;
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only cancellable requests get the bounded timeouts.
        if (cancellable) {
            connection.setConnectTimeout(CANCEL_TIMEOUT);
            connection.setReadTimeout(CANCEL_TIMEOUT);
        }
        // Only a request with parameters writes a body; setDoOutput makes HttpURLConnection send
        // it as a POST, otherwise the request stays a GET.
        if (form.length() > 0) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            writer.write(form.toString());
            writer.close();
        }
        // getResponseCode sends the request and reads the status line; e.g. 404 disconnects and
        // throws HttpStatusException with message "HTTP 404".
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            connection.disconnect();
            throw new HttpStatusException(status);
        }
        return connection;
    }

    private static boolean copy(HttpURLConnection connection, OutputStream out, ProgressCallback callback)
            throws IOException {
        // -1 when the server sends no Content-Length, as with a chunked reply, and that value is
        // passed on to onProgress unchanged as max.
        int max = connection.getContentLength();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is checked after each read but before the chunk is written, so at
                // most one fetched buffer is dropped once cancelled.
                if (callback != null && callback.isCancelled()) {
                    return false;
                }
                out.write(buffer, 0, read);
                total += read;
                if (callback != null) {
                    callback.onProgress(total, max);
                }
            }
            return true;
        } finally {
            in.close();
        }
    }
}
