/*
 * A single shared helper that returns a named folder under the app's files storage, creating the
 * folder first when it is missing.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public class FileUtils {
    private static final FileUtils instance = new FileUtils();

    public static FileUtils getInstance() {
        return instance;
    }

    /** The named folder under the app's internal or external files folder, created if missing. */
    public String getDirPath(Context context, String name, boolean internal) {
        // internal selects getFilesDir; otherwise getExternalFilesDir(null), the app's own
        // external root.
        File dir = new File(internal ? context.getFilesDir() : context.getExternalFilesDir(null), name);
        dir.mkdirs();
        return dir.getPath();
    }
}
