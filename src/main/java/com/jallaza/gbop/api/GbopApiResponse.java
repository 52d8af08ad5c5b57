/*
 * Holds the outcome of one gateway call: the HTTP status code, the body text, and a status message
 * that stays null when the two-argument constructor is used.
 */
package com.jallaza.gbop.api;

public class GbopApiResponse {
    private int code;
    private String body;
    private String message;

    public GbopApiResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public GbopApiResponse(int code, String body, String message) {
        this(code, body);
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    public String getMessage() {
        return message;
    }
}
