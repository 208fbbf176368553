/*
 * Body for GetHisList; page is an Integer, so the shared Gson leaves a null page out of the JSON.
 */
package com.sl.tj.gaohebeivoice.Data.Request;

/**
 * Asks for one page of the account's sessions.
 */
public class RequestPublic {
    public String account;
    public Integer page;

    public RequestPublic(String account, Integer page) {
        this.account = account;
        this.page = page;
    }

}
