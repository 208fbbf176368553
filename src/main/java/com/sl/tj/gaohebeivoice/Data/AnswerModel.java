/*
 * Holds one answer as a key, a message and a list of source_file strings, exposed both as public
 * fields and through matching getters and setters.
 */
package com.sl.tj.gaohebeivoice.Data;

import java.util.List;

public class AnswerModel {
    public String key;
    public String message;
    public List<String> source_file;

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getSource_file() {
        return source_file;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSource_file(List<String> source_file) {
        this.source_file = source_file;
    }

}
