/*
 * A plain, mutable row model that SpeechNewMsgAdapter reads. It checks nothing, so any field may
 * be null or zero. The answer files and the form model are kept exactly as passed in.
 */
package com.sl.tj.gaohebeivoice.Data;

import java.util.List;

/**
 * One row of a conversation: type 1 is the user's question, type 0 a reply. showMessage is the
 * shown text and boBaoMessage the spoken one; a row loaded from the history has getHistoryForNet 1.
 */
public class Msg {
    public String message;
    public int type;
    /**
     * The recording's path on the phone and on the server; both are null until their setters run.
     */
    public String loclPath;
    public String httpPath;
    public String boBaoMessage;
    public String showMessage;
    /**
     * Stays 0 unless it is set.
     */
    public int getHistoryForNet;
    /**
     * Has no getter or setter; only the five-argument constructor sets it.
     */
    public int resultType;
    /**
     * Null means no files, and the adapter then shows no links.
     */
    public List<AnswerFileModel> answer_file_path;
    /**
     * Read only for replies while the adapter is in mode 0.
     */
    public ReceiveModel getModel;

    public Msg() {
    }

    public Msg(String message, int type) {
        this.message = message;
        this.type = type;
    }

    /**
     * For a reply: message is the raw text, showMessage the text to display, and boBaoMessage the
     * text to speak.
     */
    public Msg(String message, int type, String boBaoMessage, String showMessage, int resultType) {
        this.message = message;
        this.type = type;
        this.boBaoMessage = boBaoMessage;
        this.showMessage = showMessage;
        this.resultType = resultType;
    }

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public String getLoclPath() {
        return loclPath;
    }

    public String getHttpPath() {
        return httpPath;
    }

    public String getBoBaoMessage() {
        return boBaoMessage;
    }

    public String getShowMessage() {
        return showMessage;
    }

    public int getGetHistoryForNet() {
        return getHistoryForNet;
    }

    public List<AnswerFileModel> getAnswer_file_path() {
        return answer_file_path;
    }

    public ReceiveModel getGetModel() {
        return getModel;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLoclPath(String loclPath) {
        this.loclPath = loclPath;
    }

    public void setHttpPath(String httpPath) {
        this.httpPath = httpPath;
    }

    public void setBoBaoMessage(String boBaoMessage) {
        this.boBaoMessage = boBaoMessage;
    }

    public void setShowMessage(String showMessage) {
        this.showMessage = showMessage;
    }

    public void setGetHistoryForNet(int getHistoryForNet) {
        this.getHistoryForNet = getHistoryForNet;
    }

    public void setAnswer_file_path(List<AnswerFileModel> answer_file_path) {
        this.answer_file_path = answer_file_path;
    }

    public void setGetModel(ReceiveModel getModel) {
        this.getModel = getModel;
    }

}
