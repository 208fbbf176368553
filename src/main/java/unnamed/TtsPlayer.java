/*
 * Creates one TextToSpeech engine on first use, on the application context, and sets the Chinese
 * locale once initialisation reports success. speak starts the optional VoiceAnimator and then
 * queues the text. The utterance listener posts stopAnimator to the main looper when speaking ends
 * or fails, so the animation follows the engine. stop ends speech at once; with shutdown it also
 * releases the engine and clears the singleton.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/** Speaks replies with the platform's TextToSpeech; the animator shows it while it speaks. */
public class TtsPlayer {
    private static TtsPlayer instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private VoiceAnimator animator;

    private TtsPlayer(Context context) {
        // Uses the application context so that the long-lived singleton never holds an Activity.
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.CHINA);
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                mainHandler.post(TtsPlayer.this::stopAnimator);
            }

            @Override
            public void onError(String utteranceId) {
                mainHandler.post(TtsPlayer.this::stopAnimator);
            }
        });
    }

    public static synchronized TtsPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new TtsPlayer(context);
        }
        return instance;
    }

    public void setAnimator(VoiceAnimator animator) {
        this.animator = animator;
    }

    public void speak(String text) {
        if (animator != null) {
            animator.start();
        }
        // QUEUE_FLUSH drops anything still queued, so a new reply cuts off the previous one; the
        // fixed id "reply" is the utteranceId the listener receives.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reply");
    }

    public boolean isSpeaking() {
        return tts.isSpeaking();
    }

    /** Stops speaking; with shutdown the engine is released and the next getInstance makes a new one. */
    public void stop(boolean shutdown) {
        tts.stop();
        stopAnimator();
        if (shutdown) {
            tts.shutdown();
            // Locks the same monitor that the synchronized static getInstance uses, so clearing
            // the instance cannot interleave with creating a new one.
            synchronized (TtsPlayer.class) {
                instance = null;
            }
        }
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.stop();
        }
    }
}
