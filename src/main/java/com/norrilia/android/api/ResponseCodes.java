/*
 * Maps the named cases to numeric HTTP status codes; 401 goes by the name BAD_CREDENTIALS.
 */
package com.norrilia.android.api;

/**
 * HTTP status codes the API reacts to.
 */
public enum ResponseCodes {
    OK(200),
    BAD_REQUEST(400),
    BAD_CREDENTIALS(401),
    SERVER_ERROR(500);

    private final int code;

    ResponseCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
