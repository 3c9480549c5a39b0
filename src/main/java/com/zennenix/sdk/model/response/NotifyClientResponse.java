/*
 * The notify answer; only the result string is read, and Gson leaves it null when the key is
 * missing.
 */
package com.zennenix.sdk.model.response;

public class NotifyClientResponse {

    private String result;

    public String getResult() {
        return result;
    }
}
