/* Stand-in for the iFlytek speech SDK (com.iflytek.cloud), which no registry serves and which needs a
 * microphone and a cloud service: only the members the app calls. There is no microphone here, so a
 * run tells the recognizer what is said with say(). startListening reports the beginning of speech
 * and the first word as a partial result, and writes a short silent WAV to "asr_audio_path";
 * stopListening reports the remaining words as the last result. Every callback comes on the main
 * thread, and each result is in the SDK's JSON form {"ws":[{"cw":[{"w":"..."}]}]}. */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {
    private static final int SAMPLE_RATE = 16000;
    private static String said = "";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private RecognizerListener listener;
    private String rest = "";

    /** What the user says next; the words are split at the first space. */
    public static void say(String words) {
        said = words;
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        // Always reports code 0, success, on the next main-looper turn, whatever the context; the
        // SDK passes an error code when initialisation fails.
        recognizer.mainHandler.post(() -> initListener.onInit(0));
        return recognizer;
    }

    /** "params" with null clears every parameter. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public int startListening(RecognizerListener recognizerListener) {
        listener = recognizerListener;
        int cut = said.indexOf(' ');
        String first = cut < 0 ? said : said.substring(0, cut);
        rest = cut < 0 ? "" : said.substring(cut);
        if (parameters.get("asr_audio_path") != null) {
            try {
                // Writes half a second of silence (8000 samples at 16 kHz), where the SDK saves
                // the audio it actually recorded.
                writeWav(parameters.get("asr_audio_path"), SAMPLE_RATE / 2);
            } catch (IOException e) {
                mainHandler.post(() -> recognizerListener.onError(new SpeechError()));
            }
        }
        // This stub never calls onVolumeChanged or onEvent, unlike the SDK, which reports the
        // volume while it listens.
        mainHandler.post(() -> {
            recognizerListener.onBeginOfSpeech();
            recognizerListener.onResult(result(first), false);
        });
        return 0;
    }

    public void stopListening() {
        RecognizerListener recognizerListener = listener;
        listener = null;
        if (recognizerListener != null) {
            String words = rest;
            mainHandler.post(() -> {
                recognizerListener.onEndOfSpeech();
                recognizerListener.onResult(result(words), true);
            });
        }
    }

    public void cancel() {
        listener = null;
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private static RecognizerResult result(String words) {
        return new RecognizerResult(new Gson().toJson(Map.of("ws", List.of(Map.of("cw", List.of(Map.of("w", words)))))));
    }

    /** A mono 16-bit PCM WAV of the given number of silent samples. */
    private static void writeWav(String path, int samples) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
              .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
              .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(header.array());
            out.write(new byte[samples * 2]);
        }
    }
}
