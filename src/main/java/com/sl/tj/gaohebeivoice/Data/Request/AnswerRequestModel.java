/*
 * Nested as AnswerRequest.data; with AppGlobals.gson, a null voice_file_path is left out of the
 * JSON.
 */
package com.sl.tj.gaohebeivoice.Data.Request;

/**
 * A question and the server URL of its recording, null when it has none.
 */
public class AnswerRequestModel {
    public String message;
    public String voice_file_path;

    public AnswerRequestModel(String message, String voice_file_path) {
        this.message = message;
        this.voice_file_path = voice_file_path;
    }

}
