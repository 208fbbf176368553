/*
 * Gson fills the public fields by name from the reply JSON, so a reply that omits a field leaves
 * booleans false, numbers 0 and objects null. Only myModel changes type from call to call.
 */
package com.sl.tj.gaohebeivoice.Data.Result;

import com.sl.tj.gaohebeivoice.Data.AnswerFileModel;

import java.util.List;

/**
 * The server's reply to every call, with the call's own content in myModel.
 */
public class BaseNewComResult<T> {
    public boolean isExpired;
    public boolean isSuccess;
    public String message;
    /**
     * Its type depends on the call, as ApiRetrofit declares: a list of history records, a string,
     * or a ReceiveModel.
     */
    public T myModel;
    public int session_id;
    public List<AnswerFileModel> answer_file_path;
    public int questions_type;
    public int result_type;
    public String voic_message;

    /**
     * Named getIsExpired and getIsSuccess rather than isExpired, because the fields already begin
     * with "is".
     */
    public boolean getIsExpired() {
        return isExpired;
    }

    public boolean getIsSuccess() {
        return isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public T getMyModel() {
        return myModel;
    }

    public int getSession_id() {
        return session_id;
    }

    public List<AnswerFileModel> getAnswer_file_path() {
        return answer_file_path;
    }

    public int getQuestions_type() {
        return questions_type;
    }

    public int getResult_type() {
        return result_type;
    }

    public String getVoic_message() {
        return voic_message;
    }

}
