/*
 * Holds the two fields the adapter uses: name as the link text and url as the value a tap passes
 * on.
 */
package com.sl.tj.gaohebeivoice.Data;

/**
 * A report file that comes with an answer: its name and its URL on the file server.
 */
public class AnswerFileModel {
    public String name;
    public String url;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

}
