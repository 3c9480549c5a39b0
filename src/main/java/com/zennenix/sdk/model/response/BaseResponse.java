package com.zennenix.sdk.model.response;

/**
 * An answer kept as the text the server sent, for callers that read it themselves.
 */
public class BaseResponse {

    private final String response;

    public BaseResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }
}
