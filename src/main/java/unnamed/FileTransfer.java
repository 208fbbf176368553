/*
 * Moves bytes between local files and the server with HttpURLConnection, on a new thread for each
 * transfer. transfer picks the direction from the source string and streams through copy. It posts
 * the outcome through the shared mainHandler, so callbacks may touch views. open only sets the
 * method, and check turns any status but 200 into an IOException. delete blocks its caller
 * instead.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Moves files to and from the file server at AppGlobals.serverUrl: PUT uploads, GET downloads,
 * DELETE deletes. Transfers run off the main thread and report on it.
 */
public class FileTransfer {
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread,
     * whichever worker thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A local path is uploaded to the remote path "to" and reports its http URL; an http URL is
     * downloaded to the local path "to" and reports that path. image marks a JPEG upload.
     */
    public static void transfer(boolean image, String from, String to, ResultCallback callback) {
        new Thread(() -> {
            try {
                String result;
                // Any source beginning with "http", "https" included, is a download; everything
                // else is read as a local file path.
                if (from.startsWith("http")) {
                    HttpURLConnection connection = open(from, "GET");
                    File file = new File(to);
                    // Creates missing parent folders so that FileOutputStream does not fail in a
                    // folder that does not exist yet.
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    result = to;
                } else {
                    // The remote path is appended to the server URL unchanged, so "to" should
                    // begin with '/'; "/files/a.jpg" is reported as serverUrl + "/files/a.jpg".
                    result = AppGlobals.serverUrl + to;
                    HttpURLConnection connection = open(result, "PUT");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", image ? "image/jpeg" : "application/octet-stream");
                    try (InputStream in = new FileInputStream(from); OutputStream out = connection.getOutputStream()) {
                        copy(in, out);
                    }
                    // Reading the response code completes the upload request and turns a refusal
                    // by the server into an IOException.
                    check(connection);
                }
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (IOException e) {
                // Every IOException, a non-200 upload included, reaches the callback as failure
                // text with the exception message appended.
                mainHandler.post(() -> callback.onFailure("文件传输失败：" + e.getMessage()));
            }
        }).start();
    }

    /** Deletes a file on the server; runs on the calling thread. */
    public static boolean delete(boolean image, String url) {
        try {
            check(open(url, "DELETE"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The server folder that uploads go under. */
    public static String getRootPath() {
        return "/files";
    }

    public static String getDateTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    public static String getFilePrefix() {
        return "IMG_";
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static void check(HttpURLConnection connection) throws IOException {
        if (connection.getResponseCode() != 200) {
            throw new IOException(connection.getResponseCode() + " " + connection.getURL());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Writes only the n bytes each read filled, and stops once read returns no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
