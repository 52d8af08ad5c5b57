/*
 * Produces a Base64 MD5 digest of a string; the client test expects L+yvDHulbbw7aPVDkTWVtg== for
 * {"name":"gbop"} in X-Gapi-Body-Digest.
 */
package com.jallaza.gbop.api.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class Md5Util {

    /**
     * body 的 MD5（UTF-8），Base64 编码
     */
    public static String buildBodyMd5(String bodyStr) {
        return Base64.encodeBase64String(DigestUtils.md5(bodyStr));
    }
}
