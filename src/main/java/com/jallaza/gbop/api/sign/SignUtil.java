/*
 * Builds the text that the HMAC signers sign, together with the headers it depends on.
 * paddingHeader must run before buildStringToSign. It writes the timestamp, access key, Date and
 * Host headers, and the semicolon-separated signed-header list. That list always starts with the
 * timestamp header and is read back to pick header lines. queryStringSign makes the parameter line
 * order-independent by sorting keys, and the values inside each list.
 */
package com.jallaza.gbop.api.sign;

import com.jallaza.gbop.api.GbopApiApp;
import com.jallaza.gbop.api.GbopApiException;
import com.jallaza.gbop.api.GbopApiRequest;
import com.jallaza.gbop.api.contant.HttpContant;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SignUtil {

    /**
     * 1、格式化日期为GMT
     */
    public static String formatDate(Date date)
    {
        // A new formatter is made on each call because SimpleDateFormat holds mutable state. The
        // pattern and Locale.US give English day and month names in GMT, as in the HTTP Date
        // header format.
        final SimpleDateFormat greenwichDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        greenwichDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        return greenwichDate.format(date);
    }

    /**
     * Custom signed headers must already be present, or a GbopApiException is thrown before any
     * header is written. The timestamp header (epoch milliseconds) and the Date header come from
     * the same Date, so both describe one instant.
     */
    public static void paddingHeader(GbopApiApp app, String host,GbopApiRequest apiRequest){
        StringBuilder sb=new StringBuilder(HttpContant.X_GAPI_CA_TIMESTAMP);
        for(String customHeader:apiRequest.getCustomSignHeaders()){
            if(!apiRequest.getHeaders().containsKey(customHeader)){
                throw new GbopApiException("自定义的签名header不存在：header="+customHeader);
            }
            sb.append(";").append(customHeader);
        }
        Date date=new Date();
        apiRequest.getHeaders().put(HttpContant.X_GAPI_CA_TIMESTAMP,String.valueOf(date.getTime()));
        apiRequest.getHeaders().put(HttpContant.X_GAPI_CA_ACCESS_KEY,app.getAppKey());
        apiRequest.getHeaders().put(HttpContant.X_GAPI_CA_SIGNED_HEADERS,sb.toString());
        apiRequest.getHeaders().put(HttpContant.HEADER_DATE,formatDate(date));
        // 从域名中获取host参数
        String serverHost = host.toLowerCase().replaceFirst("(http|https)://", "");
        if(!apiRequest.getHeaders().containsKey(HttpContant.HEADER_HOST))
        {
            apiRequest.getHeaders().put(HttpContant.HEADER_HOST, serverHost);
        }

        if (apiRequest.getBeta()) {
            apiRequest.getHeaders().put(HttpContant.X_GAPI_ROUTE_FLAG, "beta");
        }
    }

    /**
     * Layout: the uppercased method, the path, the query line, the access key and the Date value,
     * each followed by a newline. Then comes one "name:value" line per entry in the signed-header
     * list. For example, GET on /v1/a with params {b=2, a=1} gives "GET\n/v1/a\na=1&b=2\n" plus
     * the key line, the Date line and "X-Gapi-Ca-Timestamp:<millis>\n".
     */
    public static String buildStringToSign(String method, String path,
                                           Map<String, String> headers,
                                           Map<String, Object> querys) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        sb.append(method.toUpperCase()).append(HttpContant.LF)
                .append(path).append(HttpContant.LF)
                .append(queryStringSign(querys)).append(HttpContant.LF)
                .append(headers.get(HttpContant.X_GAPI_CA_ACCESS_KEY)).append(HttpContant.LF)
                .append(headers.get(HttpContant.HEADER_DATE)).append(HttpContant.LF);

        // 自定义签名头部
        String custHeaders = headers.get(HttpContant.X_GAPI_CA_SIGNED_HEADERS);
        String[] header = custHeaders.split(";");
        for(String item : header) {
            sb.append(item).append(":");
            // A listed header that has no value still contributes its "name:" line, so the number
            // of lines always matches the list.
            if(null != headers.get(item)) {
                sb.append(headers.get(item));
            }
            sb.append(HttpContant.LF);
        }

        return sb.toString();
    }

    /**
     * Keys are sorted with TreeMap's natural String order, which is case-sensitive, so "B" sorts
     * before "a". Blank keys are skipped. A null or blank scalar yields "key=". Each element of a
     * list value is converted with toString, sorted, and emitted as its own pair. For example,
     * {tags=[b, a], id=7} becomes "id=7&tags=a&tags=b".
     */
    public static String queryStringSign(Map<String, Object> querys) throws Exception {
        StringBuilder sb = new StringBuilder();
        // 所有请求参数都必选，都严格大小写敏感
        Map<String, Object> sortMap = new TreeMap<String, Object>();
        if (null != querys)
        {
            for (Map.Entry<String, Object> query : querys.entrySet())
            {
                if(!StringUtils.isBlank(query.getKey())) {
                    sortMap.put(query.getKey(), query.getValue());
                }
            }
        }

        StringBuilder sbParam = new StringBuilder();
        for (Map.Entry<String, Object> item : sortMap.entrySet())
        {
            if (!StringUtils.isBlank(item.getKey()))
            {
                if (0 < sbParam.length())
                {
                    sbParam.append("&");
                }

                if(item.getValue()==null){
                    sbParam.append(item.getKey()).append("=");
                } else if(item.getValue() instanceof  List){
                    // Elements are sorted as strings, so [10, 9] signs as "k=10&k=9".
                    List<String> valueStrs= (List<String>) ((List) item.getValue()).stream().map(e->e.toString()).collect(Collectors.toList());
                    Collections.sort(valueStrs);
                    for(int i=0;i<valueStrs.size();i++){
                        sbParam.append(item.getKey()).append("=");
                        sbParam.append(valueStrs.get(i));
                        if(i<valueStrs.size()-1){
                            sbParam.append("&");
                        }
                    }
                } else {
                    if (!StringUtils.isBlank(item.getValue().toString())) {
                        sbParam.append(item.getKey()).append("=");
                        sbParam.append(item.getValue().toString());
                    }else {
                        sbParam.append(item.getKey()).append("=");
                    }
                }
            }
        }

        if (0 < sbParam.length())
        {
            sb.append(sbParam);
        }

        return sb.toString();
    }
}
