package com.apple.transporter.iris.corella.invoker;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;

/**
 * Configuration and utility class for the Corella API classes: the HTTP client, the object mapper,
 * the base URI, the interceptors and the read timeout that an API class picks up when it is
 * constructed.
 */
public class ApiClient {

    private final HttpClient.Builder builder;
    private final ObjectMapper mapper;
    private String scheme;
    private String host;
    private int port;
    private String basePath;
    private Consumer<HttpRequest.Builder> interceptor;
    private Consumer<HttpResponse<InputStream>> responseInterceptor;
    private Duration readTimeout;

    /**
     * Null becomes an empty string. ISO_OFFSET_DATE_TIME always prints the seconds and the offset,
     * whereas OffsetDateTime's toString can drop zero seconds.
     */
    private static String valueToString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }
        return value.toString();
    }

    /**
     * URL encode a string in the UTF-8 encoding; spaces become "%20" rather than "+".
     *
     * @param s String to encode.
     * @return URL-encoded representation of the input string.
     */
    public static String urlEncode(String s) {
        // Every remaining "+" stands for a space, because a literal plus is already %2B; "a b+c"
        // gives "a%20b%2Bc".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replaceAll("\\+", "%20");
    }

    /**
     * Convert a URL query name/value parameter to a list of encoded {@link Pair} objects.
     * A null or empty name, or a null value, gives no pair.
     *
     * @param name The query name parameter.
     * @param value The query value, which may not be a collection but may be null.
     * @return A singleton list holding the encoded pair, or an empty list.
     */
    public static List<Pair> parameterToPairs(String name, Object value) {
        // A non-null value that renders as an empty string still gives a pair, with an empty
        // value.
        if (name == null || name.isEmpty() || value == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Pair(urlEncode(name), urlEncode(valueToString(value))));
    }

    /**
     * Convert a URL query name/collection parameter to one encoded {@link Pair} whose value joins
     * the encoded values with an encoded comma, for example {@code filter%5BvendorId%5D=a%2Cb}.
     *
     * @param collectionFormat The collection format; the Corella API classes only use "csv".
     * @param name The query name parameter.
     * @param values A collection of values for the given query name, which may be null.
     * @return A singleton list holding the encoded pair; a null or empty collection gives an
     *         empty list.
     */
    public static List<Pair> parameterToPairs(String collectionFormat, String name, Collection<?> values) {
        if (name == null || name.isEmpty() || values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        // The format is checked only after the empty test, so a null or empty collection never
        // throws, whatever the format.
        if (!"csv".equals(collectionFormat)) {
            throw new IllegalArgumentException("Illegal collection format: " + collectionFormat);
        }

        // The separator is "%2C", and a null element becomes empty; ["a", "b c", null] gives
        // "a%2Cb%20c%2C".
        StringJoiner joiner = new StringJoiner(urlEncode(","));
        for (Object value : values) {
            joiner.add(urlEncode(valueToString(value)));
        }
        // The name is encoded too: "filter[vendorId]" becomes "filter%5BvendorId%5D".
        return Collections.singletonList(new Pair(urlEncode(name), joiner.toString()));
    }

    /**
     * Create an instance of ApiClient with the default HTTP client, object mapper and base URI.
     */
    public ApiClient() {
        this.builder = HttpClient.newBuilder();
        this.mapper = createDefaultObjectMapper();
        updateBaseUri("http://localhost");
    }

    private static ObjectMapper createDefaultObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Null fields are left out on writing; unknown properties and invalid subtypes do not make
        // reading fail.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Enums are written and read by toString, so each model enum's toString must return its
        // wire value.
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        // Keeps the offset given in the JSON instead of shifting values to the mapper's time zone.
        mapper.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }

    /**
     * Sets scheme, host, port and base path from a URI such as "https://host/iris/provider/x".
     *
     * @param baseUri the new base URI; it should not end with a slash
     */
    public void updateBaseUri(String baseUri) {
        URI uri = URI.create(baseUri);
        scheme = uri.getScheme();
        host = uri.getHost();
        port = uri.getPort();
        basePath = uri.getRawPath();
    }

    /**
     * Get an {@link HttpClient} based on the current {@link HttpClient.Builder}.
     *
     * @return The HTTP client.
     */
    public HttpClient getHttpClient() {
        // Builds a new client on every call, so each API object gets its own.
        return builder.build();
    }

    /**
     * Get a copy of the current {@link ObjectMapper}.
     *
     * @return A copy of the current object mapper.
     */
    public ObjectMapper getObjectMapper() {
        // This is a copy, so mapper changes made by one API object do not affect this client or
        // any other API object.
        return mapper.copy();
    }

    /**
     * @return scheme://host[:port]basePath
     */
    public String getBaseUri() {
        return scheme + "://" + host + (port == -1 ? "" : ":" + port) + basePath;
    }

    /**
     * Set a custom request interceptor, called with each request builder just before the request
     * is built and sent; API classes read it when they are constructed.
     *
     * @param interceptor A function invoked before creating each request, or null for none.
     * @return This object.
     */
    public ApiClient setRequestInterceptor(Consumer<HttpRequest.Builder> interceptor) {
        // Set this before constructing the API classes, because an API object already built keeps
        // the interceptor it read.
        this.interceptor = interceptor;
        return this;
    }

    /**
     * @return The request interceptor, or null.
     */
    public Consumer<HttpRequest.Builder> getRequestInterceptor() {
        return interceptor;
    }

    /**
     * @return The response interceptor, or null; nothing sets one on the Corella client.
     */
    public Consumer<HttpResponse<InputStream>> getResponseInterceptor() {
        return responseInterceptor;
    }

    /**
     * Set the read timeout for each HTTP request; null means no timeout of its own.
     *
     * @param readTimeout The read timeout used by each request, or null.
     * @return This object.
     */
    public ApiClient setReadTimeout(Duration readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * @return The read timeout, or null.
     */
    public Duration getReadTimeout() {
        return readTimeout;
    }
}
