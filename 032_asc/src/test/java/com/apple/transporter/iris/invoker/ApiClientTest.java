/*
 * Checks two behaviours of the client. First, how list query parameters are encoded into pairs.
 * Second, that a non-2xx response reaches the caller as an ApiException. The second test drives a
 * real API class against a local HTTP server, so the base URI, the request interceptor and path
 * encoding are all exercised on the wire.
 */
package com.apple.transporter.iris.invoker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.transporter.iris.asc.api.AppAvailabilitiesApi;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ApiClientTest {

    @Test
    void csvQueryParameterIsOnePairWithEncodedNameValuesAndDelimiter() {
        // The three values need a space, a comma and a plus escaped, so each encoding rule is
        // visible in the single joined value.
        List<Pair> pairs = ApiClient.parameterToPairs("csv", "fields[apps]", Arrays.asList("a b", "c,d", "e+f"));

        assertEquals(1, pairs.size());
        assertEquals("fields%5Bapps%5D", pairs.get(0).getName());
        // Space becomes %20 (not +), the comma inside a value is escaped, the joining comma too.
        assertEquals("a%20b%2Cc%2Cd%2Ce%2Bf", pairs.get(0).getValue());
        // An empty list gives no pair at all, not a pair with an empty value.
        assertTrue(ApiClient.parameterToPairs("csv", "include", List.of()).isEmpty());
        // A null value also gives no pair.
        assertTrue(ApiClient.parameterToPairs("limit", null).isEmpty());
    }

    @Test
    void errorStatusBecomesApiExceptionWithStatusBodyAndInterceptedRequest() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build the base URI.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String body = "{\"errors\":[{\"status\":\"404\",\"code\":\"NOT_FOUND\"}]}";
        // The handler runs on the server's thread and stores the raw path and header here for the
        // assertions after the call.
        String[] seen = new String[2];
        server.createContext("/base/v1/appAvailabilities/", exchange -> {
            seen[0] = exchange.getRequestURI().getRawPath();
            seen[1] = exchange.getRequestHeaders().getFirst("x-test");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            ApiClient client = new ApiClient();
            // The base URI carries a /base prefix, so the request path must arrive under it.
            client.updateBaseUri("http://127.0.0.1:" + server.getAddress().getPort() + "/base");
            client.setRequestInterceptor(builder -> builder.header("x-test", "yes"));
            AppAvailabilitiesApi api = new AppAvailabilitiesApi(client);

            // The id contains a slash and must be sent as one encoded path segment.
            ApiException e = assertThrows(ApiException.class, () -> api.appAvailabilitiesGetInstance("a/b", null, null));

            assertEquals(404, e.getCode());
            assertEquals(body, e.getResponseBody());
            assertEquals("appAvailabilitiesGetInstance call failed with: 404 - " + body, e.getMessage());
            assertEquals("/base/v1/appAvailabilities/a%2Fb", seen[0]);
            assertEquals("yes", seen[1]);
        } finally {
            // Stopping with no delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
