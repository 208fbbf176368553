/*
 * Keeps the app Context and cuts file names from paths or URLs.
 */
package unnamed;

import android.content.Context;

public class CommonUtils {
    static Context appContext;

    /** Handed over by VoiceApplication when the app starts. */
    public static Context getAppContext() {
        return appContext;
    }

    /** Everything after the last '/', or the whole path when it has none. */
    public static String getFileName(String path) {
        // For "a/b/c.jpg" the last '/' is at index 3, so the name starts at 4 and is "c.jpg".
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
