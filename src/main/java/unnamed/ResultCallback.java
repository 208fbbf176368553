/*
 * FileTransfer and ImageProcessor call exactly one of these per job.
 */
package unnamed;

/** Result of a background job, delivered on the main thread. */
public interface ResultCallback {
    void onSuccess(String response);

    void onFailure(String error);
}
