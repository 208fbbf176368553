/*
 * Builds a target path in the app's external Downloads folder from the URL's file name, hands the
 * download to FileTransfer, and relays the outcome to the listener. setListener and setUrl must be
 * called before start, since start reads both fields.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Downloads a file into the app's Downloads folder and reports its path on the main thread. */
public class FileDownloader {
    private DownloadListener listener;
    private String url;

    public FileDownloader(Context context) {
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void start(Context context) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CommonUtils.getFileName(url));
        FileTransfer.transfer(false, url, file.getPath(), new ResultCallback() {
            @Override
            public void onSuccess(String path) {
                // Reports 100 only once, at the end, because FileTransfer gives no progress while
                // it copies.
                listener.onProgress(100);
                listener.onDownloaded(path);
            }

            @Override
            public void onFailure(String error) {
                listener.onFailed(error);
            }
        });
    }
}
