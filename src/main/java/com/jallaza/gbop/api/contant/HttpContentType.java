/*
 * Fixes the three Content-Type header values the SDK can send; JSON and FORM name a UTF-8 charset,
 * while STREAM carries none.
 */
package com.jallaza.gbop.api.contant;

/**
 * Content-Type
 */
public enum HttpContentType {
    JSON("application/json; charset=utf-8"),
    FORM("application/x-www-form-urlencoded; charset=utf-8"),
    STREAM("application/octet-stream");

    private final String value;

    HttpContentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * isStream and isForm compare references, so a null argument gives false rather than throwing.
     */
    public static boolean isStream(HttpContentType contentType) {
        return contentType == STREAM;
    }

    public static boolean isForm(HttpContentType contentType) {
        return contentType == FORM;
    }
}
