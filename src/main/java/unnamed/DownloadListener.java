/*
 * FileDownloader calls these on the main thread: progress, the finished path, or the error text.
 */
package unnamed;

public interface DownloadListener {
    void onProgress(int progress);

    void onDownloaded(String filePath);

    void onFailed(String error);
}
