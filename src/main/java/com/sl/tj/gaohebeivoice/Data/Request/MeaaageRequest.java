/*
 * Body for NewSendData. Each constructor fills one group of fields and leaves the rest null or
 * zero; the shared Gson drops the nulls and sends the zeros as 0.
 */
package com.sl.tj.gaohebeivoice.Data.Request;

/**
 * A message of the local form flow: a text (with its recording), or the form's signature (type 4) or photos (type 5).
 */
public class MeaaageRequest {
    public String message;
    public String voice_file_path;
    /**
     * Kept as a float, while the reply's questions_type is an int; Gson writes it with a decimal
     * point, for example 3.0.
     */
    public float questions_type;
    public int result_type;
    public String farmerSign;
    public String immunizationFilePhoto;
    /**
     * Set only by the form constructor; text messages send 0.
     */
    public int type;

    /**
     * Text message; voice_file_path stays null until setVoice_file_path runs.
     */
    public MeaaageRequest(String message, float questions_type, int result_type) {
        this.message = message;
        this.questions_type = questions_type;
        this.result_type = result_type;
    }

    public MeaaageRequest(String farmerSign, String immunizationFilePhoto, float questions_type, int type) {
        this.farmerSign = farmerSign;
        this.immunizationFilePhoto = immunizationFilePhoto;
        this.questions_type = questions_type;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setVoice_file_path(String voice_file_path) {
        this.voice_file_path = voice_file_path;
    }

}
