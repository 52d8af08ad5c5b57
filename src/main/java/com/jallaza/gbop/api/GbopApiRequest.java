/*
 * Collects everything one API call needs: method, path, query parameters, headers, body, content
 * type, signing algorithm, custom signed header names and a beta routing flag. The builder-style
 * setters return this so calls can be chained. Parameters are normalised as they are added, so the
 * signer never sees null values: nulls and empty lists become "", and lists and object arrays
 * become lists of strings. The signer mutates the headers map in place. Any header named through
 * addCustomSignHead must therefore be added before signing. signBody must be called after
 * contentType, because it reads the content type.
 */
package com.jallaza.gbop.api;

import com.jallaza.gbop.api.contant.HttpContant;
import com.jallaza.gbop.api.contant.HttpContentType;
import com.jallaza.gbop.api.contant.HttpMethod;
import com.jallaza.gbop.api.sign.SignMehod;
import com.jallaza.gbop.api.util.Md5Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;

public class GbopApiRequest {

    private HttpMethod method;
    private String path;
    private Map<String,Object> params;
    /**
     * Created eagerly, unlike params, so addHead and the signers can write to it right after
     * construction.
     */
    private Map<String,String> headers = new HashMap<>();

    private RequestBody body;
    private HttpContentType contentType;

    private List<String> customSignHeaders;

    private SignMehod signMehod;
    /**
     * 是否指定走测试环境
     */
    private Boolean beta;

    public Boolean getBeta() {
        if(beta == null){
            return false;
        }
        return beta;
    }

    public GbopApiRequest beta(Boolean beta) {
        this.beta = beta;
        return this;
    }

    /**
     * HmacSha256 is the default algorithm, so a request signs even if signMehod is never called.
     */
    public GbopApiRequest(){
        this.params=new HashMap<>();
        customSignHeaders=new ArrayList<>();
        signMehod = SignMehod.HmacSha256;
    }

    public HttpContentType getContentType() {
        return contentType;
    }

    /**
     * Also writes the Content-Type header from the enum's value, so the header and the field
     * cannot disagree unless the header is later overwritten.
     */
    public GbopApiRequest contentType(HttpContentType contentType) {
        this.contentType = contentType;
        this.addHead("Content-Type",contentType.getValue());
        return this;
    }

    public static GbopApiRequest buider(){
        return new GbopApiRequest();
    }

    public SignMehod getSignMehod() {
        return signMehod;
    }

    public GbopApiRequest signMehod(SignMehod signMehod){
        this.signMehod=signMehod;
        return this;
    }
    public String getPath() {
        return path;
    }

    public GbopApiRequest path(String path) {
        this.path = path;
        return this;
    }

    public Map<String,Object> getParams() {
        return params;
    }

    /**
     * The caller's map is copied before normalising, so its null values are not rewritten in
     * place. Entries are merged, and a key that is already present is replaced.
     */
    public GbopApiRequest params(Map<String,Object> params) {
        if(this.params==null){
            this.params=new HashMap<>();
        }
        if(params!=null){
            this.params.putAll(removeBlankParams(new HashMap<>(params)));
        }
        return this;
    }

    public Map<String,String> getHeaders() {
        return headers;
    }

    public GbopApiRequest headers(Map<String,String> headers) {
        if(this.headers == null){
            this.headers = new HashMap<>();
        }
        if(headers!=null){
            this.headers.putAll(headers);
        }
        return this;
    }

    public RequestBody getBody() {
        return body;
    }

    public GbopApiRequest body(RequestBody body) {
        this.body = body;
        return this;
    }

    public GbopApiRequest addHead(String head,String value){
        if(headers==null){
            headers=new HashMap<>();
        }
        headers.put(head,value);
        return this;
    }

    public GbopApiRequest addParam(String key,String value){
        if(params==null){
            params=new HashMap<>();
        }
        // A null value is stored as "", so queryStringSign renders it as "key=".
        params.put(key,value==null?"":value);
        return this;
    }

    public GbopApiRequest addArrayParam(String key,List<String> value){
        if(params==null){
            params=new HashMap<>();
        }
        // A null or empty list is stored as "", which signs as a bare "key=" rather than dropping
        // the key.
        if(value==null||value.size()==0){
            params.put(key,"");
        } else {
            params.put(key,removeBlankValue(value));
        }
        return this;
    }

    /**
     * Only the name is recorded. paddingHeader later requires a header with exactly this name to
     * exist, or it throws GbopApiException. Adding the same name twice makes it appear twice in
     * the signed-headers list.
     */
    public GbopApiRequest addCustomSignHead(String head){
        customSignHeaders.add(head);
        return this;
    }

    public GbopApiRequest addCustomSignHeads(List<String> heads){
        customSignHeaders.addAll(heads);
        return this;
    }

    public GbopApiRequest method(HttpMethod method){
        this.method=method;
        return this;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public List<String> getCustomSignHeaders() {
        return customSignHeaders;
    }

    /**
     * 构建body的签名header
     * @param bodyStr
     * @return
     */
    public GbopApiRequest signBody(String bodyStr) {
        // Bodies that are empty, streamed or form-encoded get no digest header. A digest is only
        // added when Md5Util returns non-null. The digest header is then registered as a custom
        // signed header, so the signature covers it.
        if (StringUtils.isEmpty(bodyStr) || HttpContentType.isStream(contentType) || HttpContentType.isForm(contentType)) {
            return this;
        }
        String bodyMd5 = Md5Util.buildBodyMd5(bodyStr);
        if(bodyMd5 != null) {
            this.addHead(HttpContant.X_GAPI_BODY_DIGEST, bodyMd5);
            this.addCustomSignHead(HttpContant.X_GAPI_BODY_DIGEST);
        }
        return this;
    }

    /**
     * Turns each element into its toString(), with null becoming "". For example, [1, null, "x"]
     * becomes ["1", "", "x"]. An empty list is returned unchanged.
     */
    private List<String> removeBlankValue(List value){
        if(value.size()==0){
            return value;
        }
        List<String> result =new ArrayList<>();
        for(Object va:value){
            result.add(va==null?"":va.toString());
        }
        return result;
    }

    /**
     * Rewrites values in place on the map it is given, which is the copy made in params: null
     * becomes "", and lists and object arrays become lists of strings. Any other value is left as
     * it is.
     */
    private Map<String,Object> removeBlankParams(Map<String,Object> queries){
        if(queries.size()==0){
            return queries;
        }

        for(Map.Entry<String, Object> entry : queries.entrySet()) {
            if(entry.getValue() == null) {
                entry.setValue("");
            }else if(entry.getValue() instanceof  List){
                List tempV = removeBlankValue((List)entry.getValue());
                if(tempV==null||tempV.size()==0) {
                    entry.setValue("");
                } else {
                    entry.setValue(tempV);
                }
            }else if(entry.getValue().getClass().isArray()){
                List tempV = removeBlankValue(Arrays.asList((Object[])entry.getValue()));
                if(tempV==null||tempV.size()==0) {
                    entry.setValue("");
                } else {
                    entry.setValue(tempV);
                }
            }
        }
        return queries;
    }

}
