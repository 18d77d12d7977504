/*
 * Process-wide transport settings held in static atomic holders: the transport supplier registry,
 * a flag that disables transport encryption, and logging levels with their accepted values for
 * Aspera and Talveno. Setters replace a value atomically and getters read the latest one, so a
 * setting written by one thread is seen by others. Setting a level does not check it against the
 * accepted values; isLogLevelValid is a separate call.
 */
package com.apple.transporter.core.transport;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TransportProperties {

    /**
     * Starts empty, so transportSupplierRegistry returns null until a registry is set.
     */
    private static final AtomicReference<TransportSupplierRegistry> TRANSPORT_SUPPLIER_REGISTRY = new AtomicReference<>();

    /**
     * Starts false, so encryption stays on unless setDisableTransportEncryption(true) is called.
     */
    private static final AtomicBoolean DISABLE_TRANSPORT_ENCRYPTION = new AtomicBoolean(false);

    public static TransportSupplierRegistry transportSupplierRegistry() {
        return TRANSPORT_SUPPLIER_REGISTRY.get();
    }

    public static void setTransportSupplierRegistry(@Nonnull TransportSupplierRegistry transportSupplierRegistry) {
        TRANSPORT_SUPPLIER_REGISTRY.set(transportSupplierRegistry);
    }

    public static boolean disableTransportEncryption() {
        return DISABLE_TRANSPORT_ENCRYPTION.get();
    }

    public static void setDisableTransportEncryption(boolean disableTransportEncryption) {
        DISABLE_TRANSPORT_ENCRYPTION.set(disableTransportEncryption);
    }

    public static class Aspera {
        /**
         * An empty Optional means no Aspera level has been configured.
         */
        private static final AtomicReference<Optional<String>> LOGGING_LEVEL = new AtomicReference<>(Optional.<String>empty());

        /**
         * The values isLogLevelValid accepts, compared without regard to case.
         */
        private static final String[] VALID_LOG_LEVEL_VALUES = { "off", "default", "debug" };

        private static final AtomicBoolean DISABLE_REGISTRY_CHECK = new AtomicBoolean(false);

        public static boolean disableRegistryCheck() {
            return DISABLE_REGISTRY_CHECK.get();
        }

        public static void setDisableRegistryCheck(boolean disableRegistryCheck) {
            DISABLE_REGISTRY_CHECK.set(disableRegistryCheck);
        }

        public static Optional<String> loggingLevel() {
            return LOGGING_LEVEL. get ();
        }
        /**
         * Null, empty or whitespace-only input clears the level; other input is stored trimmed but
         * not lowercased, e.g. " Debug " becomes "Debug".
         */
        public static void setLoggingLevel(@Nullable String asperaLoggingLevel) {
            if(null==asperaLoggingLevel) {
                LOGGING_LEVEL.set(Optional.<String>empty());
            } else {
                String s = asperaLoggingLevel.trim();
                if(s.isEmpty()) {
                    LOGGING_LEVEL.set(Optional.<String>empty());
                } else {
                    LOGGING_LEVEL.set(Optional.<String>of(s));
                }
            }
        }
        public static String[] validLogLevelValues() { return VALID_LOG_LEVEL_VALUES; }
        /**
         * Matching ignores case, so "DEBUG" is valid; null is never valid, because no entry in the
         * array is null.
         */
        public static boolean isLogLevelValid(String value) {
            for(String enumeratedValue : VALID_LOG_LEVEL_VALUES) {
                if(value==null && enumeratedValue==null || value!=null && value.equalsIgnoreCase(enumeratedValue)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True only for "debug" in any case, e.g. "Debug"; any "off" value has already failed the
         * first test.
         */
        public static boolean isFaspDebugOn(String value) {
            return !isFaspLoggingOff(value) && "debug".equalsIgnoreCase(value);
        }

        /**
         * True only for "off" in any case, and false for null.
         */
        public static boolean isFaspLoggingOff(String value) {
            return "off".equalsIgnoreCase(value);
        }
    }

    public static class Talveno {
        private static final AtomicReference<Optional<String>> LOGGING_LEVEL = new AtomicReference<>(Optional.<String>empty());
        /**
         * Talveno accepts a different set of levels from Aspera; only "off" is common to both.
         */
        private static final String[] VALID_LOG_LEVEL_VALUES = { "off", "info", "fine", "finer", "finest" };

        public static Optional<String> loggingLevel() {
            return LOGGING_LEVEL. get ();
        }
        /**
         * Follows the same rule as the Aspera setter: null or blank clears the level, and anything
         * else is stored trimmed.
         */
        public static void setLoggingLevel(@Nullable String loggingLevel) {
            if(null==loggingLevel) {
                LOGGING_LEVEL.set(Optional.<String>empty());
            } else {
                String s = loggingLevel.trim();
                if(s.isEmpty()) {
                    LOGGING_LEVEL.set(Optional.<String>empty());
                } else {
                    LOGGING_LEVEL.set(Optional.<String>of(s));
                }
            }
        }
        /**
         * Ignores case the same way as the Aspera check, and also rejects null.
         */
        public static boolean isLogLevelValid(String value) {
            for(String enumeratedValue : VALID_LOG_LEVEL_VALUES) {
                if(value==null && enumeratedValue==null || value!=null && value.equalsIgnoreCase(enumeratedValue)) {
                    return true;
                }
            }
            return false;
        }
        public static String[] validLogLevelValues() { return VALID_LOG_LEVEL_VALUES; }
    }
}
