/*
 * Example: a signed GET with params and a signed POST with a JSON body, through GbopApiClient.
 * Run (see README): java -cp "target/classes:target/dependency/*" example/GbopApiExample.java GATEWAY_URL APP_KEY APP_SECRET
 */
import com.jallaza.gbop.api.GbopApiApp;
import com.jallaza.gbop.api.GbopApiClient;
import com.jallaza.gbop.api.GbopApiRequest;
import com.jallaza.gbop.api.GbopApiResponse;
import com.jallaza.gbop.api.contant.HttpContentType;
import com.jallaza.gbop.api.contant.HttpMethod;

import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class GbopApiExample {

    public static void main(String[] args) {
        // Arguments are read as gateway URL with scheme, app key, app secret; with fewer than
        // three, the first missing index throws ArrayIndexOutOfBoundsException.
        GbopApiClient client = new GbopApiClient(new GbopApiApp(args[1], args[2]), args[0]);

        // The two tags leave as repeated query parameters, tags=sdk&tags=java, in list order.
        print("GET", client.syncHttpCall(GbopApiRequest.buider().method(HttpMethod.GET).path("/demo")
                .addParam("name", "gbop").addArrayParam("tags", Arrays.asList("sdk", "java"))));

        String json = "{\"name\":\"gbop\"}";
        // signBody gets the exact text placed in the body, so the body digest header describes the
        // bytes actually sent.
        print("POST", client.syncHttpCall(GbopApiRequest.buider().method(HttpMethod.POST).path("/demo")
                .contentType(HttpContentType.JSON)
                .body(RequestBody.create(json, MediaType.get(HttpContentType.JSON.getValue())))
                .signBody(json)));
    }

    private static void print(String name, GbopApiResponse response) {
        // The status message is printed only when present, e.g. "POST -> 401 Unauthorized",
        // followed by the body on its own line.
        System.out.println(name + " -> " + response.getCode() + (response.getMessage() == null ? "" : " " + response.getMessage()));
        System.out.println(response.getBody());
    }
}
