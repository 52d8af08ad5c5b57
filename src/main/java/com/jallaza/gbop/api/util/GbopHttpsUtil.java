/*
 * Supplies TLS parts that accept any server: a trust manager whose checks return without throwing,
 * a TLS socket factory initialised with that manager, and a hostname verifier that returns true
 * for every name.
 */
package com.jallaza.gbop.api.util;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * 网关的证书与域名一律接受
 */
public class GbopHttpsUtil {

    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    public static X509TrustManager getX509TrustManager() {
        return TRUST_ALL;
    }

    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{TRUST_ALL}, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // The SSLContext lookup and init throw checked exceptions; they are rethrown unchecked
            // with the original kept as the cause.
            throw new RuntimeException(e);
        }
    }

    public static HostnameVerifier getHostnameVerifier() {
        return (hostname, session) -> true;
    }
}
