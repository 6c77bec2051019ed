// Stand-in for the host platform's kd.bos.util.HttpClientUtils: POSTs a JSON body with the given headers through the
// JDK HTTP client and returns the response body. A malformed URL or failed request throws IOException.
package kd.bos.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

public class HttpClientUtils {

    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        HttpRequest.Builder request;
        try {
            request = HttpRequest.newBuilder(new URL(url).toURI()).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json;charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8));
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Invalid URL: " + url, e);
        }
        if (headers != null) {
            headers.forEach((k, v) -> {
                if (!"Content-type".equalsIgnoreCase(k)) {
                    request.header(k, v == null ? "" : v);
                }
            });
        }
        try {
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
    }
}
