/*
 * Reads the HTTP transport's switches and limits from JVM system properties, querying the property
 * on every call so a value set later with System.setProperty is seen by the next read. Most
 * boolean switches go through Boolean.getBoolean and are false unless the property reads true,
 * while tcp no-delay defaults to true. Numeric settings fall back to built-in defaults, and the
 * three size getters throw IllegalArgumentException below a floor. The list-valued settings are
 * parsed from comma-separated strings into lazily evaluated streams.
 */
package com.apple.transporter.transport.http;

import com.apple.transporter.core.log.Logger;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import static com.apple.transporter.core.util.SysProps.getString;
import static java.lang.Boolean.getBoolean;
import static java.lang.Integer.getInteger;
import static java.lang.Long.getLong;
import static java.lang.System.setProperty;
import static java.util.Optional.empty;
import static java.util.Optional.of;

/**
 *  System properties relating to HTTP Transport
 *  uses the prefix 'HTTP.transport'
 */
public interface HTTPTransportProperties {

    /**
     * Every key below is built by appending a dotted suffix to this prefix, giving names such as
     * HTTP.transport.debug.
     */
    String HTTP_TRANSPORT_PREFIX = "HTTP.transport";
    String HTTP_TRANSPORT_DEBUG = HTTP_TRANSPORT_PREFIX + ".debug";
    String HTTP_TRANSPORT_TRACE = HTTP_TRANSPORT_PREFIX + ".trace";
    String HTTP_TRANSPORT_USE_VBTX = HTTP_TRANSPORT_PREFIX + ".useVBTX";
    String HTTP_TRANSPORT_VBTX_BIN = HTTP_TRANSPORT_PREFIX + ".vbtx.bin";
    String MAX_THREADS = HTTP_TRANSPORT_PREFIX + ".maxThreads";
    String MAX_THREADS_PER_CORE = HTTP_TRANSPORT_PREFIX + ".maxThreadsPerCore";
    String MIN_CONNECTIONS = HTTP_TRANSPORT_PREFIX + ".minConnections";
    String MAX_CONNECTIONS = HTTP_TRANSPORT_PREFIX + ".maxConnections";
    String MAX_UPLOAD_RETRIES = HTTP_TRANSPORT_PREFIX + ".maxUploadRetries";
    String HTTP_RETRYABLE_EXCEPTIONS = HTTP_TRANSPORT_PREFIX + ".retryableExceptions";
    String RCV_BUF_SIZE = HTTP_TRANSPORT_PREFIX + ".rcvBufSize";
    String SND_BUF_SIZE = HTTP_TRANSPORT_PREFIX + ".sndBufSize";
    String TCP_NO_DELAY = HTTP_TRANSPORT_PREFIX + ".tcpNoDelay";
    String FILE_READ_BUF_SIZE = HTTP_TRANSPORT_PREFIX + ".fileReadBufSize";
    String USE_INPUT_STREAM = HTTP_TRANSPORT_PREFIX + ".useInputStream";
    String HTTP_LOGGED_STATUS_CODES = HTTP_TRANSPORT_PREFIX + ".loggedStatusCodes";
    String HTTP_LOGGED_STATUS_CODES_LIMIT = HTTP_TRANSPORT_PREFIX + ".loggedStatusCodes.limit";
    String HTTP_VERIFY_DIAGNOSTIC =  HTTP_TRANSPORT_PREFIX + ".verifyDiagnostic";

    static boolean debug() {
        return getBoolean(HTTP_TRANSPORT_DEBUG);
    }
    static boolean trace() {
        return getBoolean(HTTP_TRANSPORT_TRACE);
    }
    static void setUseVBTX(final boolean useVbtx) {
        // Writes the value as a process-wide system property, so every later useVBTX call in the
        // JVM returns it until it is set again.
        setProperty(HTTP_TRANSPORT_USE_VBTX, String.valueOf(useVbtx));
    }
    static boolean useVBTX() {
        return getBoolean(HTTP_TRANSPORT_USE_VBTX);
    }

    static int minConnections() {
        // Integer.getInteger falls back to 6 both when the property is absent and when it is not a
        // valid decimal integer.
        return getInteger(MIN_CONNECTIONS, 6);
    }
    static int maxConnections() {
        return getInteger(MAX_CONNECTIONS, 13);
    }

    static Optional<Integer> maxThreads() {
        // An unset, unparsable or zero value all arrive here as 0 and yield an empty Optional;
        // negative values are returned unchanged.
        final int val = getInteger(MAX_THREADS, 0);
        if (0 == val) return empty();
        return of(val);
    }
    static double maxThreadsPerCore() {
        // Unlike the integer getters, a non-numeric value is not defaulted: Double.parseDouble
        // throws NumberFormatException, and only an absent property gives 1.65.
        return getString(MAX_THREADS_PER_CORE).map(Double::parseDouble).orElse(1.65);
    }

    static int maxUploadRetries() {
        return getInteger(MAX_UPLOAD_RETRIES, 3);
    }

    @SuppressWarnings("unchecked")
    static Stream<Class<? extends Exception>> retryableExceptions() {
        final Optional<String> v = getString(HTTP_RETRYABLE_EXCEPTIONS);
        if (v.isEmpty()) return Stream.empty();

        // Each comma-separated entry is trimmed and loaded with Class.forName; the stream is lazy,
        // so class loading and the warnings happen when the caller consumes it, and again on each
        // call.
        final String[] names = v.get().split(",");
        return Arrays.stream(names).<Class<? extends Exception>>map(name -> {
            name = name.trim();
            try {
                final Class<?> klass = Class.forName(name);
                // Only classes assignable to Exception are kept; e.g. "java.io.IOException,
                // java.lang.String" yields IOException and logs a warning for String, whose null
                // is removed by the final filter.
                if (Exception.class.isAssignableFrom(klass)) {
                    return (Class<? extends Exception>) klass;
                } else {
                    Logger.warn("retryableExceptions: " + name + " does not extend the class Exception");
                    return null;
                }
            } catch (ClassNotFoundException cnfe) {
                Logger.warn("retryableExceptions: could not find a Class Definition for " + name);
                return null;
            }
        }).filter(Objects::nonNull);
    }

    static int receiveBufferSize() {
        final int defSize = (32 * 1024);
        final int bufferSize = getInteger(RCV_BUF_SIZE, defSize);
        final int minSize = defSize;
        // The default doubles as the floor: 32768 is accepted and 16384 throws, while a value
        // above 1048576, such as 2097152, is only warned about and still returned.
        if (bufferSize < minSize) {
            throw new IllegalArgumentException(RCV_BUF_SIZE + " is too small, use a value greater than 32 KB");
        }
        final int maxSize = 1 * 1024 * 1024;
        if (bufferSize > maxSize) {
            Logger.warn(RCV_BUF_SIZE + " is too large, please use a value less than 1 MB");
        }
        return bufferSize;
    }
    static int sendBufferSize() {
        final int defSize = 2 * 1024 * 1024;
        final int bufferSize = getInteger(SND_BUF_SIZE, defSize);
        // The floor is 524288 and the ceiling 3145728 around the 2097152 default; a value below
        // the floor throws, and one above the ceiling only logs a warning.
        final int minSize = (512 * 1024);
        if (bufferSize < minSize) {
            throw new IllegalArgumentException(SND_BUF_SIZE + " is too small, use a value greater than 0.5 MB");
        }
        final int maxSize = 3 * 1024 * 1024;
        if (bufferSize > maxSize) {
            Logger.warn(SND_BUF_SIZE + " is too large, please use a value less than 3 MB");
        }
        return bufferSize;
    }
    static boolean tcpNoDelay() {
        // Defaults to true when unset; once set, only a case-insensitive "true" enables it and any
        // other text disables it.
        return getString(TCP_NO_DELAY).map(Boolean::valueOf).orElse(true);
    }

    static long transferRateMaxKBs() {
        // Reads the unprefixed long property k; an absent or unparsable value gives 100000000000.
        return getLong("k", 100000000000L);
    }

    static int fileReadBufferSize() {
        final int defSize = 16 * 1024;
        final int bufferSize = getInteger(FILE_READ_BUF_SIZE, defSize);
        final int minSize = 4 * 1024;
        // Values under 4096 throw; there is no upper bound, so any larger size is returned as
        // given.
        if (bufferSize < minSize) {
            throw new IllegalArgumentException(FILE_READ_BUF_SIZE + " is too small, use a value greater than 4 KB");
        }
        return bufferSize;
    }

    static boolean useInputStream() {
        return getBoolean(USE_INPUT_STREAM);
    }

    static boolean verifyDiagnostic() {
        return getBoolean(HTTP_VERIFY_DIAGNOSTIC);
    }

    static boolean verifyDiagnosticIsDisabled() {
        return !verifyDiagnostic();
    }


    /**
     * Values inclusive of 300 and 599 that can be logged.
     * @return The list of <code>HTTPStatusCode</code> codes for response codes we want to log
     */
    static Stream<Integer> loggableStatusCodes() {
        final Optional<String> v = getString(HTTP_LOGGED_STATUS_CODES);
        if (v.isEmpty()) return Stream.empty();

        // Entries that fail to parse become -1 and are dropped along with everything outside 300
        // to 599; e.g. "404, abc, 200, 503" yields 404 and 503.
        return Arrays.stream(v.get().split(",")).map(String::trim).map(code -> {
            try {
                return Integer.parseInt(code);
            } catch (NumberFormatException nfx) {
                return -1;
            }
        }).filter(code -> code > 299 && code < 600);
    }

    /**
     * Limit the number of errors that we log for each HTTP status
     * so that we don't fill up a log with duplicated messages.
     * A value less than 0 is considered the same as the default.
     * A value larger than what we currently set as the limit is
     * dropped down to the upper limit.
     */
    static int loggedStatusCodesLimit() {
        final int defaultValue = 10;
        final int limit = getInteger(HTTP_LOGGED_STATUS_CODES_LIMIT, defaultValue);
        // Zero passes through as 0; e.g. -5 gives 10, and 50 is capped to 24.
        if (limit < 0) return defaultValue;
        return Math.min(limit, 24);
    }
}
