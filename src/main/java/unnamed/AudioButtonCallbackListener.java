/*
 * Receives AudioNewRecorderButton's gesture: one start, then either a finish with the seconds held
 * or a stop.
 */
package unnamed;

public interface AudioButtonCallbackListener {
    void onRecordStart();

    /** The press was cancelled before it was released. */
    void onRecordStop();

    void onRecordFinish(float seconds);
}
