/*
 * Shared names and defaults: header names written by the signers and read back when the
 * string-to-sign is built, the UTF-8 charset used for the key and the signed text, the line
 * separator of the string-to-sign, and HTTP timeouts.
 */
package com.jallaza.gbop.api.contant;

/**
 * header 常量
 */
public class HttpContant {
    /**
     * 默认编码
     */
    public static final String CHARSET_UTF8 = "utf-8";
    /**
     * paddingHeader only sets this header when the request does not already carry it.
     */
    public static final String HEADER_HOST = "Host";
    public static final String HEADER_DATE = "Date";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";

    /**
     * 请求时间
     */
    public static final String X_GAPI_CA_TIMESTAMP = "X-Gapi-Ca-Timestamp";
    /**
     * 签名算法
     */
    public static final String X_GAPI_CA_ALGORITHM = "X-Gapi-Ca-Algorithm";
    /**
     * SDK key
     */
    public static final String X_GAPI_CA_ACCESS_KEY = "X-Gapi-Ca-Access-Key";
    /**
     * 自定义签名
     */
    public static final String X_GAPI_CA_SIGNED_HEADERS = "X-Gapi-Ca-Signed-Headers";
    /**
     * 签名字符串
     */
    public static final String X_GAPI_CA_SIGNATURE = "X-Gapi-Ca-Signature";
    /**
     * sdk version
     */
    public static final String X_GAPI_SDK_VERSION = "X-Gapi-Sdk-Version";
    /**
     * sdk 语言
     */
    public static final String X_GAPI_SDK_LANGUAGE = "X-Gapi-Sdk-Language";

    /**
     * 流量识别
     */
    public static final String X_GAPI_ROUTE_FLAG = "X-Gapi-Route-Flag";

    /**
     * X_GAPI_BODY_DIGEST
     */
    public static final String X_GAPI_BODY_DIGEST = "X-Gapi-Body-Digest";

    /**
     * 换行符
     */
    public static final String LF = "\n";

    /**
     *  默认http超时时间
     */
    public static final int CONNETCT_TIME_OUT = 10;//连接超时时间
    /**
     * Both values are in seconds, because GbopApiClient passes them with TimeUnit.SECONDS.
     */
    public static final int TIME_OUT = 300;//读写超时时间

    /**
     * 默认版本号
     */
    public static final String DEFAULT_SDK_VERSION = "1.0-SNAPSHOT";
}
