/*
 * Runs GbopApiClient against a local MockWebServer and checks what actually arrives: parameters,
 * signing and SDK headers, the body digest, the route flag, the choice of algorithm, pass-through
 * of error responses, a caller-supplied OkHttpClient, HTTPS and a refused connection. send queues
 * one reply, makes the call and returns the recorded request. assertSigned recomputes the HMAC
 * from that recorded request alone, so each signature is judged by what went over the wire. One
 * test pins the signing string to a vector computed with openssl.
 */
package com.jallaza.gbop.api;

import com.jallaza.gbop.api.contant.HttpContentType;
import com.jallaza.gbop.api.contant.HttpMethod;
import com.jallaza.gbop.api.sign.HmacAuthSha256Sign;
import com.jallaza.gbop.api.sign.SignMehod;
import com.jallaza.gbop.api.sign.SignUtil;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class GbopApiClientTest {

    /**
     * The secret "secret" is repeated literally in assertSigned and in the fixed vector, so
     * changing it here alone breaks those checks.
     */
    private static final GbopApiApp APP = new GbopApiApp("key", "secret");

    private final MockWebServer server = new MockWebServer();
    private GbopApiClient client;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The port is known only after start(), so the client is built here, aimed at this test's
        // own server.
        client = new GbopApiClient(APP, "http://" + server.getHostName() + ":" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private RecordedRequest send(GbopApiRequest request) throws Exception {
        // Exactly one 200 "ok" reply is queued per call, so a test that sends twice calls send
        // twice.
        server.enqueue(new MockResponse().setBody("ok"));
        GbopApiResponse response = client.syncHttpCall(request);
        assertEquals(200, response.getCode());
        assertEquals("ok", response.getBody());
        return server.takeRequest();
    }

    /**
     * 按到达的请求重建待签名串，用 secret 计算签名并与请求头比对
     */
    private static void assertSigned(RecordedRequest recorded, String algorithm) throws Exception {
        HttpUrl url = recorded.getRequestUrl();
        // For form posts the parameters travel in the body, which is parsed by using it as the
        // query of a dummy URL; clone() leaves the recorded buffer unread for later checks.
        // String.valueOf turns a missing Content-Type into "null" instead of throwing.
        if (String.valueOf(recorded.getHeader("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            url = HttpUrl.get("http://form/?" + recorded.getBody().clone().readUtf8());
        }
        // Each name maps to the list of all its values, so repeated keys are signed as lists.
        Map<String, Object> params = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameterValues(name));
        }
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : recorded.getHeaders().names()) {
            headers.put(name, recorded.getHeader(name));
        }
        String toSign = SignUtil.buildStringToSign(recorded.getMethod(), recorded.getRequestUrl().encodedPath(), headers, params);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), algorithm));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))),
                recorded.getHeader("X-Gapi-Ca-Signature"));
    }

    /**
     * Pins the layout of the signing string: parameters sorted by key, a key's values sorted (b
     * given as 2,1 is signed as b=1&b=2), an empty value kept as c=, then the access key, Date,
     * and the signed headers in the order X-Gapi-Ca-Signed-Headers lists them.
     */
    @Test
    public void signatureMatchesFixedVector() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Gapi-Ca-Access-Key", "key");
        headers.put("Date", "Thu, 17 Dec 2026 00:00:00 GMT");
        headers.put("X-Gapi-Ca-Signed-Headers", "X-Gapi-Ca-Timestamp;X-Custom");
        headers.put("X-Gapi-Ca-Timestamp", "1");
        headers.put("X-Custom", "v");
        Map<String, Object> params = new HashMap<>();
        params.put("b", Arrays.asList("2", "1"));
        params.put("a", "x");
        params.put("c", "");
        // printf 'GET\n/demo\na=x&b=1&b=2&c=\nkey\nThu, 17 Dec 2026 00:00:00 GMT\nX-Gapi-Ca-Timestamp:1\nX-Custom:v\n'
        //   | openssl dgst -sha256 -hmac secret -binary | base64
        assertEquals("KNZtwwYo00gb1UJulmY1pEK7UafDmRtIy4CyIflGmKQ=",
                HmacAuthSha256Sign.toSign("secret", "GET", "/demo", headers, params));
    }

    @Test
    public void signedGetSendsParamsAndReturnsBody() throws Exception {
        // The map is wrapped as unmodifiable, so the call fails if the client writes into the
        // caller's parameters; the array holding a null and the null value check how unusual
        // values are sent.
        Map<String, Object> params = new HashMap<>();
        params.put("name", "a b");
        params.put("ids", new String[]{"2", null, "1"});
        params.put("none", null);
        RecordedRequest recorded = send(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo")
                .params(Collections.unmodifiableMap(params)).addArrayParam("tags", Arrays.asList("y", "x")));
        HttpUrl url = recorded.getRequestUrl();
        assertEquals("a b", url.queryParameter("name"));
        // Wire order follows the array rather than sorted order, and null arrives as an empty
        // value.
        assertEquals(Arrays.asList("2", "", "1"), url.queryParameterValues("ids"));
        assertEquals(Arrays.asList("y", "x"), url.queryParameterValues("tags"));
        assertEquals("", url.queryParameter("none"));
        assertEquals("hmac-sha256", recorded.getHeader("X-Gapi-Ca-Algorithm"));
        assertEquals("1.0-SNAPSHOT", recorded.getHeader("X-Gapi-Sdk-Version"));
        assertEquals("java", recorded.getHeader("X-Gapi-Sdk-Language"));
        assertSigned(recorded, "HmacSHA256");
    }

    @Test
    public void postJsonSendsSignedBodyDigest() throws Exception {
        String json = "{\"name\":\"gbop\"}";
        RecordedRequest recorded = send(GbopApiRequest.buider().method(HttpMethod.POST).path("/demo")
                .contentType(HttpContentType.JSON)
                .body(RequestBody.create(json, MediaType.get(HttpContentType.JSON.getValue()))).signBody(json));
        // Reading consumes the recorded body; assertSigned reads it again only for form requests,
        // so that is harmless here.
        assertEquals(json, recorded.getBody().readUtf8());
        // printf '{"name":"gbop"}' | openssl md5 -binary | base64
        assertEquals("L+yvDHulbbw7aPVDkTWVtg==", recorded.getHeader("X-Gapi-Body-Digest"));
        // The body digest header joins the signed list after the timestamp.
        assertEquals("X-Gapi-Ca-Timestamp;X-Gapi-Body-Digest", recorded.getHeader("X-Gapi-Ca-Signed-Headers"));
        assertSigned(recorded, "HmacSHA256");
    }

    @Test
    public void formParamsBecomeSignedFormBody() throws Exception {
        RecordedRequest recorded = send(GbopApiRequest.buider().method(HttpMethod.POST).path("/form")
                .contentType(HttpContentType.FORM).addParam("a", "1").addArrayParam("b", Arrays.asList("3", "2"))
                .signBody("a=1&b=3&b=2"));
        // getPath includes any query string, so an exact "/form" shows the parameters left the
        // URL.
        assertEquals("/form", recorded.getPath());
        // clone() keeps the body readable for assertSigned, which rebuilds the parameters from it.
        assertEquals("a=1&b=3&b=2", recorded.getBody().clone().readUtf8());
        assertNull(recorded.getHeader("X-Gapi-Body-Digest"));
        assertSigned(recorded, "HmacSHA256");
    }

    @Test
    public void streamBodyIsSentAsGivenWithoutDigest() throws Exception {
        // Byte 255 is never valid UTF-8, so an exact match shows the body passed through
        // untouched.
        byte[] bytes = {0, 1, 2, (byte) 255};
        RecordedRequest recorded = send(GbopApiRequest.buider().method(HttpMethod.PUT).path("/file")
                .contentType(HttpContentType.STREAM)
                .body(RequestBody.create(bytes, MediaType.get(HttpContentType.STREAM.getValue()))).signBody("raw"));
        assertArrayEquals(bytes, recorded.getBody().readByteArray());
        // signBody("raw") does not match these bytes, yet no digest header is sent for STREAM, so
        // no mismatch can show.
        assertNull(recorded.getHeader("X-Gapi-Body-Digest"));
    }

    @Test
    public void customSignedHeadersAreSignedAndMustExist() throws Exception {
        RecordedRequest recorded = send(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo")
                .addHead("X-Custom", "v").addCustomSignHead("X-Custom"));
        assertEquals("X-Gapi-Ca-Timestamp;X-Custom", recorded.getHeader("X-Gapi-Ca-Signed-Headers"));
        assertSigned(recorded, "HmacSHA256");

        GbopApiRequest missing = GbopApiRequest.buider().method(HttpMethod.GET).path("/demo").addCustomSignHead("X-Missing");
        // Declaring a signed header that the request never sets makes the call throw
        // GbopApiException.
        assertThrows(GbopApiException.class, () -> client.syncHttpCall(missing));
    }

    @Test
    public void betaSetsRouteFlag() throws Exception {
        RecordedRequest recorded = send(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo").beta(true));
        assertEquals("beta", recorded.getHeader("X-Gapi-Route-Flag"));
    }

    @Test
    public void signerFollowsSignMehod() throws Exception {
        RecordedRequest recorded = send(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo")
                .addParam("a", "1").signMehod(SignMehod.HmacSha512));
        assertEquals("hmac-sha512", recorded.getHeader("X-Gapi-Ca-Algorithm"));
        assertSigned(recorded, "HmacSHA512");

        // 未指定算法时用 HmacSHA256
        recorded = send(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo").signMehod(null));
        assertEquals("hmac-sha256", recorded.getHeader("X-Gapi-Ca-Algorithm"));
    }

    @Test
    public void gatewayErrorKeepsCodeBodyAndMessage() {
        // A 401 is returned rather than thrown: the code, the body and the reason phrase all come
        // back.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 401 Unauthorized").setBody("bad signature"));
        GbopApiResponse response = client.syncHttpCall(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo"));
        assertEquals(401, response.getCode());
        assertEquals("bad signature", response.getBody());
        assertEquals("Unauthorized", response.getMessage());
    }

    @Test
    public void executeUsesTheCallersClient() throws Exception {
        // The interceptor marks each request, so X-Own on arrival proves this client, not a
        // default one, made the call.
        OkHttpClient own = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Own", "yes").build())).build();
        server.enqueue(new MockResponse().setBody("ok"));
        GbopApiClient ownClient = new GbopApiClient(APP, "http://" + server.getHostName() + ":" + server.getPort(), own);
        // execute hands back the raw OkHttp Response, which the caller must close; DELETE is sent
        // with no body.
        try (Response response = ownClient.execute(GbopApiRequest.buider().method(HttpMethod.DELETE).path("/demo"))) {
            assertEquals("ok", response.body().string());
        }
        RecordedRequest recorded = server.takeRequest();
        assertEquals("DELETE", recorded.getMethod());
        assertEquals("yes", recorded.getHeader("X-Own"));
    }

    @Test
    public void httpsAcceptsSelfSignedCertificateOfAnotherHost() throws Exception {
        // The certificate names only gateway.invalid and no known authority signed it, so the call
        // succeeds only if the client accepts both.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("gateway.invalid").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        client = new GbopApiClient(APP, "https://" + server.getHostName() + ":" + server.getPort());
        send(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo"));
    }

    @Test
    public void refusedConnectionThrows() throws Exception {
        // Shutting the server down first gets the connection refused; syncHttpCall surfaces that
        // as a RuntimeException whose cause is the ConnectException.
        server.shutdown();
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> client.syncHttpCall(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo")));
        assertTrue(e.getCause() instanceof ConnectException);
    }
}
