/*
 * Flattens an HttpOperation into public fields: method, URI and headers, plus the part number,
 * offset and length from its file part info. expires is filled from the first X-Amz-Date query
 * parameter, or set to an empty string when there is none. The query is found by splitting the
 * URI's query into decoded keys and values. from does not set entityTag.
 */
package com.apple.transporter.transport.http.vbtx;

import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.transport.http.api.HttpOperation;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class VbtxOperation {

    public String method;

    public URI uri;

    public Map<String, String> headers;

    public Long partNumber;

    public Long offset;

    public Long length;

    public String expires;

    public String entityTag;

    @Nonnull
    public static VbtxOperation from(@Nonnull HttpOperation operation) {
        VbtxOperation out = new VbtxOperation();
        out.method = operation.getMethod();
        out.uri = operation.getURI();
        out.headers = operation.getHeaders();

        final Map<String, List<String>> queryParams = splitQuery(operation.getURI());
        final FilePartInfo fpi = operation.getFilePartInfo();
        out.partNumber = fpi.getPartNumber();
        out.offset = fpi.getOffset();
        out.length = fpi.getSize();
        // Repeated keys keep their first value because grouping preserves order, so
        // "X-Amz-Date=A&X-Amz-Date=B" gives "A"; a URI without a query yields an empty map and
        // therefore "".
        out.expires = Optional.ofNullable(queryParams.get("X-Amz-Date")).map(List::getFirst).orElse("");

        return out;
    }

    /**
     * Splits on '&' and groups values by key into a LinkedHashMap. Keys stay in first-seen order,
     * and a repeated key collects all of its values in a list.
     */
    private static Map<String, List<String>> splitQuery(URI uri) {
        final String query = uri.getQuery();
        if (null == query) {
            return Collections.emptyMap();
        }
        return Pattern.compile("&")
            .splitAsStream(query)
            .map(VbtxOperation::splitQueryParameter)
            .collect(Collectors.groupingBy(Pair::getKey, LinkedHashMap::new,
                Collectors.mapping(Pair::getValue, Collectors.toList())));
    }

    /**
     * Splits one item at its first '=': "a=b=c" gives key "a" and value "b=c", and both "a=" and
     * "a" give value "". "=x", whose '=' sits at index zero, keeps the whole "=x" as the key with
     * an empty value. Both parts pass through URLDecoder, which also turns '+' into a space.
     */
    public static Pair<String, String> splitQueryParameter(String it) {
        final int idx = it.indexOf("=");
        final String key = idx > 0 ? it.substring(0, idx) : it;
        final String value = idx > 0 && it.length() > idx + 1 ? it.substring(idx + 1) : "";
        return Pair.of(URLDecoder.decode(key, StandardCharsets.UTF_8),
            URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
}
