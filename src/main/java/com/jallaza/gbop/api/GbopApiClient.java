/*
 * Sends signed API calls over OkHttp. A client is bound to one GbopApiApp and one server host, and
 * both are passed to GbopHttpBuild for every request. With the two-argument constructor, the
 * client builds its own OkHttpClient with fixed timeouts, redirects, protocol choices and TLS
 * settings. With the three-argument constructor, the caller's client is used as given.
 * syncHttpCall reads the whole response for the caller and turns failures into RuntimeException.
 * execute hands back the raw Response instead.
 */
package com.jallaza.gbop.api;

import com.jallaza.gbop.api.contant.HttpContant;
import com.jallaza.gbop.api.util.GbopHttpBuild;
import com.jallaza.gbop.api.util.GbopHttpsUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class GbopApiClient {
    private GbopApiApp app;
    private String serverHost;
    /**
     * http请求客户端
     */
    private OkHttpClient httpClient;
    /**
     * Builds the default HTTP client, so every call made through this instance shares one
     * connection pool.
     */
    public GbopApiClient(GbopApiApp app,String serverHost){
        this.app=app;
        this.serverHost=serverHost;
        initHttpClient();
    }
    /**
     * None of the defaults from initHttpClient are applied here, including the timeouts and the
     * TLS hostname verifier and socket factory; the given client is used exactly as configured.
     */
    public GbopApiClient(GbopApiApp app,String serverHost,OkHttpClient client){
        this.app=app;
        this.serverHost=serverHost;
        this.httpClient = client;
    }

    private void initHttpClient() {
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // Timeouts are whole seconds: 10 to connect, and 300 each for read and write, taken from
        // HttpContant.
        okHttpClientBuilder.connectTimeout(HttpContant.CONNETCT_TIME_OUT, TimeUnit.SECONDS); // 连接的超时时间
        okHttpClientBuilder.readTimeout(HttpContant.TIME_OUT, TimeUnit.SECONDS); // 读写的超时时间
        okHttpClientBuilder.writeTimeout(HttpContant.TIME_OUT, TimeUnit.SECONDS);
        okHttpClientBuilder.followRedirects(true); // 是否主动重定向
        okHttpClientBuilder.protocols(Arrays.asList(Protocol.HTTP_2,Protocol.HTTP_1_1));
        // 连接失败时重试
        okHttpClientBuilder.retryOnConnectionFailure(true);
        // Hostname checks and TLS trust are taken from GbopHttpsUtil instead of OkHttp's platform
        // defaults.
        okHttpClientBuilder.hostnameVerifier(GbopHttpsUtil.getHostnameVerifier());
        okHttpClientBuilder.sslSocketFactory(GbopHttpsUtil.getSSLSocketFactory(),GbopHttpsUtil.getX509TrustManager());
        this.httpClient = okHttpClientBuilder.build();
    }

    /**
     * Blocks until the server answers. The body is read fully as a string for both 2xx and non-2xx
     * codes. Only non-2xx results also carry the HTTP status message. No status code makes this
     * throw; only transport or read errors do.
     */
    public GbopApiResponse syncHttpCall(GbopApiRequest apiRequest) {
        Request request = GbopHttpBuild.buildRequest(apiRequest,app,serverHost);
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
              return new GbopApiResponse(response.code(), response.body().string());
            }
            // 网关错误，带上错误信息
            return new GbopApiResponse(response.code(), response.body().string(), response.message());
        } catch (SocketTimeoutException e){
            e.printStackTrace();
            try{
                // After a timeout, all pooled connections are dropped so the next call opens a
                // fresh one instead of reusing a connection that may be stuck. A failure here is
                // only printed, so the original timeout is still the exception that gets thrown.
                httpClient.connectionPool().evictAll();
            } catch(Exception ec){
                ec.printStackTrace();
            }
            // 超时
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
            // 请求过程异常
            throw new RuntimeException(e);
        } finally {
            // The body has already been consumed on both return paths, so closing here releases
            // the connection without losing data.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * The Response is not closed here; the caller owns it and must close it to free the pooled
     * connection.
     */
    public Response execute(GbopApiRequest apiRequest) throws IOException {
        Request request = GbopHttpBuild.buildRequest(apiRequest,app,serverHost);
        return httpClient.newCall(request).execute();
    }

    public OkHttpClient getOkHttpClient() {
        return this.httpClient;
    }
}
