/*
 * Signs a request with HMAC-SHA512. The steps are the same as the SHA-256 signer:
 * SignUtil.paddingHeader adds the standard headers, the algorithm header is set, and the Base64
 * MAC of SignUtil's string-to-sign becomes the signature header. The request's header map is
 * mutated and returned, so both signers produce the same header layout and differ only in
 * algorithm and digest length.
 */
package com.jallaza.gbop.api.sign;

import com.jallaza.gbop.api.GbopApiApp;
import com.jallaza.gbop.api.GbopApiRequest;
import com.jallaza.gbop.api.contant.HttpContant;
import com.jallaza.gbop.api.contant.HttpMethod;

import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * HmacSHA512签名
 */
public class HmacAuthSha512Sign implements ISigner {

    public static final String METHOD = SignMehod.HmacSha512.getMethod();

    /**
     * paddingHeader must run first, because the string-to-sign reads the access key, Date and
     * signed-header list that it writes. The signature header is stored afterwards and is not
     * itself signed.
     */
    @Override
    public Object sign(GbopApiApp app, String host,HttpMethod method, GbopApiRequest apiRequest) {
        SignUtil.paddingHeader(app,host,apiRequest);
        apiRequest.getHeaders().put(HttpContant.X_GAPI_CA_ALGORITHM, SignMehod.HmacSha512.getValue());
        apiRequest.getHeaders().put(HttpContant.X_GAPI_CA_SIGNATURE,toSign(app.getAppSecret(), method.getValue(), apiRequest.getPath(),apiRequest.getHeaders(),apiRequest.getParams()));
        return apiRequest.getHeaders();
    }

    /**
     * A fresh Mac is initialised per call with the secret's UTF-8 bytes. The 64-byte SHA-512 MAC
     * is Base64-encoded, giving 88 characters. Exceptions are wrapped in RuntimeException.
     */
    public static String toSign(String secret, String method, String path,
                                Map<String, String> headers,
                                Map<String, Object> querys)
    {
        try
        {
            Mac hmacSha512 = Mac.getInstance(SignMehod.HmacSha512.getMethod());
            byte[] keyBytes = secret.getBytes(HttpContant.CHARSET_UTF8);
            hmacSha512.init(new SecretKeySpec(keyBytes, 0, keyBytes.length, SignMehod.HmacSha512.getMethod()));
            return new String(Base64.encodeBase64(hmacSha512.doFinal(SignUtil.buildStringToSign(method,path,headers,querys).getBytes(HttpContant.CHARSET_UTF8))), HttpContant.CHARSET_UTF8);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
