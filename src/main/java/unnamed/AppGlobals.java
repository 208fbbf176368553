/*
 * Process-wide static state: one Gson for all JSON work, the server base URL and a current text
 * string.
 */
package unnamed;

import com.google.gson.Gson;

public class AppGlobals {
    public static final Gson gson = new Gson();
    /**
     * Starts as an empty string.
     */
    public static String currentText = "";
    /**
     * The API and file server: the one setting that every connection and every "is this file on
     * the server" check reads. Runs and tests point it at the stand-in on this machine.
     */
    public static String serverUrl = "http://203.0.113.10:9009";
}
