/*
 * Holds the application key and secret: the signers put the key into the access-key header and use
 * the secret as the HMAC key.
 */
package com.jallaza.gbop.api;

public class GbopApiApp {
    private String appKey;
    private String appSecret;

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public GbopApiApp(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
    }
}
