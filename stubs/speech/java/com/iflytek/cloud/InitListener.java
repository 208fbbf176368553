/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves and which needs a
 * microphone and a cloud service: only the members the app calls. See SpeechRecognizer. */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
