/*
 * Offers two HMAC variants, each with a name for javax.crypto.Mac.getInstance and a lower-case
 * name for the wire; the client test expects hmac-sha256 when no variant is chosen.
 */
package com.jallaza.gbop.api.sign;

/**
 * 签名算法
 */
public enum SignMehod {
    HmacSha256("HmacSHA256", "hmac-sha256"),
    HmacSha512("HmacSHA512", "hmac-sha512");

    /**
     * JCA 算法名
     */
    private final String method;
    /**
     * X-Gapi-Ca-Algorithm 的值
     */
    private final String value;

    SignMehod(String method, String value) {
        this.method = method;
        this.value = value;
    }

    public String getMethod() {
        return method;
    }

    public String getValue() {
        return value;
    }
}
