/*
 * Carries one history record in both directions: ApiRetrofit sends it as the GetOneHistory
 * request, and lists of it come back from GetHisList and GetOneHistory.
 */
package com.sl.tj.gaohebeivoice.Data;

/**
 * One record of a session: the question, its answer, its recording (on the server and on the phone) and the answer's files as a JSON string.
 */
public class HistoryInfoModel {
    public int session_id;
    public String message;
    public String result_message;
    public String time_updated;
    public String voice_file_path;
    /**
     * The only field with a setter, so it is the one changed on the phone after the record
     * arrives.
     */
    public String locd_voice_file_path;
    public String answer_file_path;

    /**
     * Sets only the session id; the shared Gson leaves the null fields out of the request JSON.
     */
    public HistoryInfoModel(int session_id) {
        this.session_id = session_id;
    }

    public int getSession_id() {
        return session_id;
    }

    public String getMessage() {
        return message;
    }

    public String getResult_message() {
        return result_message;
    }

    public String getTime_updated() {
        return time_updated;
    }

    public String getVoice_file_path() {
        return voice_file_path;
    }

    public String getLocd_voice_file_path() {
        return locd_voice_file_path;
    }

    public String getAnswer_file_path() {
        return answer_file_path;
    }

    public void setLocd_voice_file_path(String locd_voice_file_path) {
        this.locd_voice_file_path = locd_voice_file_path;
    }

}
