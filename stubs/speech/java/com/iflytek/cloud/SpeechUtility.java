/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves and which needs a
 * microphone and a cloud service: only the members the app calls. See SpeechRecognizer. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    /**
     * Ignores the context and the params string, which the SDK uses to initialise itself, and
     * always returns a new object.
     */
    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
