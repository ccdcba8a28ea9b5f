/*
 * Holds one server reply: the status code, fixed at construction, and a body that stays null until
 * setBody is called.
 */
package com.norrilia.android.api;

/**
 * Status code and body of one server reply. The body is set after the code is known.
 */
public class APIResponse {

    private int code;
    private String body;

    public APIResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // A body that was never set prints as null.
        return "APIResponse{" +
                "code=" + code +
                ", body='" + body + '\'' +
                '}';
    }
}
