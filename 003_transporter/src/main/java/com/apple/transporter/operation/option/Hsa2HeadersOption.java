/*
 * Parses a hidden option, whose value is base64 text of a JSON object, into one static header map
 * shared by every instance. process decodes the value, parses it as JSON and copies the object's
 * entries into the map while holding its lock. Callers read the map through hsa2headers, test it
 * through hsa2headersWereGiven, and empty it with clearHsa2Headers.
 */
package com.apple.transporter.operation.option;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.log.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONValue;

/**
 * Specifies a base64 encoded json Map of headers to use for HSA2
 */
public class Hsa2HeadersOption extends AuthenticationOption {
    private static final long serialVersionUID = 5464831979075464455L;
    public static final String NAME = OptionName.Hsa2Headers.getPropertyKey();

    public Hsa2HeadersOption() throws IllegalArgumentException {
        super(NAME, true,
                "The -" + NAME + " option specifies a base64 encoded json Map of headers to use for HSA2.");
        super.setHidden(true);
    }

    // The System properties are shared by other threads, so this uses a
    // synchronized Map in place of the System Properties.

    public static boolean hsa2headersWereGiven() { return !hsa2headers().isEmpty(); }

    /**
     * Returns the shared map itself rather than a copy, so later process or clear calls change
     * what a holder sees.
     */
    public static Map<String, String> hsa2headers() {
        synchronized (hsa2headers) {
            return hsa2headers;
        }
    }
    static void clearHsa2Headers() {
        synchronized (hsa2headers) {
            hsa2headers.clear();
        }
    }
    private static final Map<String, String> hsa2headers = new HashMap<>();

    @Override
    public void process(final CommandLine commandLine) {
        if (commandLine.hasOption(getOpt())) {
            final String base64jsonString = commandLine.getOptionValue(getOpt());
            // A blank or missing value returns early and leaves headers from an earlier call in
            // place.
            if (base64jsonString != null && !base64jsonString.trim().isEmpty()) {

                synchronized (hsa2headers) {
                    // Clearing before the try means a value that fails to decode or parse leaves
                    // the map empty.
                    hsa2headers.clear();

                    try {
                        final byte[] jsonBytes = Base64.decodeBase64(base64jsonString.getBytes("UTF-8"));
                        final String jsonString = new String(jsonBytes, "UTF-8");
                        Object parsed = JSONValue.parseWithException(jsonString);
                        if (parsed != null) {
                            // A JSON array is reduced to its first element, so
                            // [{"a":"1"},{"b":"2"}] yields only a=1; an empty array or a
                            // non-object value adds nothing.
                            if (parsed instanceof Collection) {
                                if (!((Collection) parsed).isEmpty()) {
                                    parsed = ((Collection) parsed).iterator().next();
                                }
                            }
                            if (parsed instanceof Map) {
                                final Map map = (Map) parsed;
                                hsa2headers.putAll(map);
                            }
                        }
                    } catch (Exception parseException) {
                        // Failures are logged, not thrown, so process returns normally with an
                        // empty map.
                        Logger.error("invalid value for the " + NAME + " option");
                    }
                }
            }
        }
    }
}
