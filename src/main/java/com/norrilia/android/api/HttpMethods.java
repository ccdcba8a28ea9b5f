/*
 * The four HTTP methods the API sends; each wire name equals the constant's name.
 */
package com.norrilia.android.api;

/**
 * The HTTP methods the API sends; getName is the method as it goes on the wire.
 */
public enum HttpMethods {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE");

    private final String name;

    HttpMethods(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
