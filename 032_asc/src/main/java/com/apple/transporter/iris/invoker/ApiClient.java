package com.apple.transporter.iris.invoker;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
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
 * Configuration and utility class for API clients: the HTTP client, the object mapper, the base URI,
 * the request/response interceptors and the read timeout that the generated API classes pick up
 * when they are constructed.
 */
public class ApiClient {

    /**
     * Holds the builder rather than a client, so each getHttpClient call builds a new HttpClient.
     */
    private final HttpClient.Builder builder;
    private final ObjectMapper mapper;
    /**
     * Scheme, host, port and basePath are set together by updateBaseUri and read back by
     * getBaseUri.
     */
    private String scheme;
    private String host;
    private int port;
    private String basePath;
    private Consumer<HttpRequest.Builder> interceptor;
    private Consumer<HttpResponse<InputStream>> responseInterceptor;
    private Duration readTimeout;

    /**
     * Null becomes "", so a null element in a collection still adds an empty slot. An
     * OffsetDateTime keeps its offset in ISO-8601 form instead of its default toString.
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
        // Example: "a b+c" gives "a%20b%2Bc". The replace touches only the '+' made from spaces,
        // since a literal '+' is already %2B.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replaceAll("\\+", "%20");
    }

    /**
     * Convert a URL query name/value parameter to a list of encoded {@link Pair} objects.
     * A null or empty name, or a null value, gives no pair.
     *
     * @param name The query name parameter.
     * @param value The query value, which may not be a collection but may be null.
     * @return A singleton list of the {@link Pair} objects representing the input parameters, which
     *         is encoded for use in a URL. If the value is null, an empty list is returned.
     */
    public static List<Pair> parameterToPairs(String name, Object value) {
        // An empty value string still gives a pair, such as "q=". Only a null value is dropped.
        if (name == null || name.isEmpty() || value == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Pair(urlEncode(name), urlEncode(valueToString(value))));
    }

    /**
     * Convert a URL query name/collection parameter to a list of encoded {@link Pair} objects.
     *
     * @param collectionFormat The swagger collectionFormat string (csv, tsv, etc); null or empty is csv.
     * @param name The query name parameter.
     * @param values A collection of values for the given query name, which may be null.
     * @return A list of URL-encoded {@link Pair} objects: one per value for "multi", otherwise a
     *         single pair whose value joins the encoded values with the encoded delimiter. A null or
     *         empty collection gives an empty list.
     */
    public static List<Pair> parameterToPairs(String collectionFormat, String name, Collection<?> values) {
        // A null name, empty name or empty collection produces no query parameter at all, not an
        // empty one.
        if (name == null || name.isEmpty() || values == null || values.isEmpty()) {
            return Collections.emptyList();
        }

        // Example: format null with values [a, b] gives one pair "name=a%2Cb".
        String format = collectionFormat == null || collectionFormat.isEmpty() ? "csv" : collectionFormat;

        // "multi" repeats the name once per value, e.g. [1, 2] gives pairs ids=1 and ids=2. It is
        // handled before the switch, so it never reaches the exception.
        if ("multi".equals(format)) {
            return values.stream()
                    .map(value -> new Pair(urlEncode(name), urlEncode(valueToString(value))))
                    .toList();
        }

        String delimiter;
        switch (format) {
            case "csv":
                // The delimiter is encoded as well: ',' becomes "%2C", ' ' becomes "%20", '\t'
                // becomes "%09" and '|' becomes "%7C".
                delimiter = urlEncode(",");
                break;
            case "ssv":
                delimiter = urlEncode(" ");
                break;
            case "tsv":
                delimiter = urlEncode("\t");
                break;
            case "pipes":
                delimiter = urlEncode("|");
                break;
            default:
                // Any other format name fails here, before any value is encoded.
                throw new IllegalArgumentException("Illegal collection format: " + collectionFormat);
        }

        StringJoiner joiner = new StringJoiner(delimiter);
        for (Object value : values) {
            // Each value is encoded on its own before joining, so the delimiters above are the
            // only separators the joiner adds.
            joiner.add(urlEncode(valueToString(value)));
        }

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
        // Null fields are left out of request bodies instead of being written as JSON null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Fields the model does not declare are skipped. Without this, any extra server field
        // would fail deserialization.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE, false);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Both enum settings go through toString, which the TypeEnum classes override to return
        // the wire value.
        mapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        // Dates keep the offset they were sent with instead of being shifted to the mapper's time
        // zone.
        mapper.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);
        mapper.registerModule(new JavaTimeModule());
        mapper.registerModule(new Jdk8Module());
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
        // -1 when the URI has no explicit port.
        port = uri.getPort();
        // The raw path keeps percent-escapes as given. With no path it is "", so no trailing slash
        // is added.
        basePath = uri.getRawPath();
    }

    /**
     * Get an {@link HttpClient} based on the current {@link HttpClient.Builder}.
     *
     * @return The HTTP client.
     */
    public HttpClient getHttpClient() {
        return builder.build();
    }

    /**
     * Get a copy of the current {@link ObjectMapper}.
     *
     * @return A copy of the current object mapper.
     */
    public ObjectMapper getObjectMapper() {
        // A copy, so a caller changing its mapper's settings does not change this client's.
        return mapper.copy();
    }

    /**
     * @return scheme://host[:port]basePath
     */
    public String getBaseUri() {
        return scheme + "://" + host + (port == -1 ? "" : ":" + port) + basePath;
    }

    /**
     * Set a custom request interceptor. The interceptor is called just before the request is
     * built and sent; API classes read it when they are constructed.
     *
     * @param interceptor A function invoked before creating each request. A value of null resets
     *                    the interceptor to a no-op.
     * @return This object.
     */
    public ApiClient setRequestInterceptor(Consumer<HttpRequest.Builder> interceptor) {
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
     * Set a custom response interceptor, called with every response before its status is checked.
     *
     * @param interceptor A function invoked on each response, or null for none.
     * @return This object.
     */
    public ApiClient setResponseInterceptor(Consumer<HttpResponse<InputStream>> interceptor) {
        // Stored as given. Null means no response interceptor.
        this.responseInterceptor = interceptor;
        return this;
    }

    /**
     * @return The response interceptor, or null.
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
        // Stored as given. Null means no timeout of its own.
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
