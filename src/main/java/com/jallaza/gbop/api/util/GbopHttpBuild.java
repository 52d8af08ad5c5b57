/*
 * Converts a GbopApiRequest into an OkHttp Request. Signing runs first and its return value is not
 * used, so anything it records on the request already exists when the headers are copied below.
 * Parameters then go either into the URL query or into a form body, and the body is chosen from
 * the method and the content type.
 */
package com.jallaza.gbop.api.util;

import com.jallaza.gbop.api.GbopApiApp;
import com.jallaza.gbop.api.GbopApiRequest;
import com.jallaza.gbop.api.contant.HttpContant;
import com.jallaza.gbop.api.contant.HttpContentType;
import com.jallaza.gbop.api.contant.HttpMethod;
import com.jallaza.gbop.api.sign.SignerManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

public class GbopHttpBuild {

    /**
     * 签名并构建 okhttp 请求
     * @param serverHost 网关地址，带协议，如 http://127.0.0.1:8080
     */
    public static Request buildRequest(GbopApiRequest apiRequest, GbopApiApp app, String serverHost) {
        HttpMethod method = apiRequest.getMethod();
        SignerManager.lookup(apiRequest.getSignMehod()).sign(app, serverHost, method, apiRequest);

        HttpUrl.Builder url = HttpUrl.get(serverHost + apiRequest.getPath()).newBuilder();
        RequestBody body = apiRequest.getBody();
        // FORM 且未设置 body 时，参数作为表单 body
        FormBody.Builder form = body == null && method != HttpMethod.GET
                && HttpContentType.isForm(apiRequest.getContentType()) ? new FormBody.Builder() : null;
        // Parameters become a form body only when the content type is FORM, no body is preset and
        // the method is not GET (DELETE included); in every other case they become query
        // parameters.
        for (Map.Entry<String, Object> param : apiRequest.getParams().entrySet()) {
            if (StringUtils.isBlank(param.getKey())) {
                continue;
            }
            // Only a java.util.List is expanded into repeated keys, in list order; any other
            // value, null included, counts as one entry, and a null entry is sent as an empty
            // value, so none=null goes out as none=.
            List<?> values = param.getValue() instanceof List ? (List<?>) param.getValue() : Collections.singletonList(param.getValue());
            for (Object value : values) {
                String str = value == null ? "" : value.toString();
                if (form != null) {
                    form.add(param.getKey(), str);
                } else {
                    url.addQueryParameter(param.getKey(), str);
                }
            }
        }

        Request.Builder builder = new Request.Builder().url(url.build());
        // header() replaces earlier values of the same name, so the two SDK headers set next
        // override any caller header with those names.
        for (Map.Entry<String, String> header : apiRequest.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        builder.header(HttpContant.X_GAPI_SDK_VERSION, HttpContant.DEFAULT_SDK_VERSION);
        builder.header(HttpContant.X_GAPI_SDK_LANGUAGE, "java");

        if (form != null) {
            body = form.build();
        } else if (body == null && method != HttpMethod.GET && method != HttpMethod.DELETE) {
            // POST、PUT、PATCH 必须有 body
            HttpContentType contentType = apiRequest.getContentType();
            // OkHttp rejects POST, PUT and PATCH without a body, so an empty one is supplied here,
            // typed with the request's content type when one is set and untyped otherwise.
            body = RequestBody.create(new byte[0], contentType == null ? null : MediaType.get(contentType.getValue()));
        }
        // GET is always sent without a body, because OkHttp forbids one there; a body the caller
        // set on a GET is dropped, while DELETE may pass null.
        return builder.method(method.getValue(), method == HttpMethod.GET ? null : body).build();
    }
}
