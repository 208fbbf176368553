/*
 * Body for GetNewSession and GetAnswerData.
 */
package com.sl.tj.gaohebeivoice.Data.Request;

/**
 * A session id, with the question asked in it when there is one.
 */
public class AnswerRequest {
    public int session_id;
    public AnswerRequestModel data;

    /**
     * Each constructor fills only one field, so a request built from data has session_id 0 until
     * setSession_id runs.
     */
    public AnswerRequest(int session_id) {
        this.session_id = session_id;
    }

    public AnswerRequest(AnswerRequestModel data) {
        this.data = data;
    }

    public void setSession_id(int session_id) {
        this.session_id = session_id;
    }

}
