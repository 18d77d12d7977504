package com.apple.transporter.transport.http.apache;

import com.apple.transporter.core.collections.ImmutableMapBuilder;
import com.apple.transporter.core.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.apache.http.conn.DnsResolver;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;

/**
 * An implementation of {@link DnsResolver} that wraps an actual instance of DnsResolver,
 * but performs a DNS lookup in a retry+backoff loop if the actual lookup fails
 * for a hostname that has been configured for retries.
 */
final class BackoffRetryDnsResolver implements DnsResolver {

    /**
     * Retries happen only for hostnames accepted by this test, and only after an
     * UnknownHostException from the delegate.
     */
    private final DnsResolver delegate;
    private final Predicate<String> shouldRetryTest;
    private final Duration backoffDuration;
    private final int maxAttempts;

    /**
     * create a {@link BackoffRetryDnsResolver} that wraps a {@link SystemDefaultDnsResolver}
     * and performs up to 5 total attempts, one second apart, when the
     * hostname matches the storage host pattern.
     */
    @Nonnull
    static BackoffRetryDnsResolver createDefault() {
        // Five total attempts one second apart means at most four sleeps, so a host that never
        // resolves costs about four seconds before the exception escapes.
        return new BackoffRetryDnsResolver(
                new SystemDefaultDnsResolver(),
                ".*\\.storage\\.vendor\\.example$",
                Duration.ofSeconds(1),
                5
        );
    }

    /**
     * Uses matches(), so the pattern must cover the whole hostname rather than any substring of
     * it.
     */
    static Predicate<String> matchPredicate(Pattern pattern) {
        return input -> {
            final Matcher matcher = pattern.matcher(input);
            return matcher.matches();
        };
    }

    /**
     *
     * @param delegate the actual {@link  DnsResolver} to use
     * @param shouldRetryPattern A string that, when compared to a hostname with
     *                      {@link Pattern#CASE_INSENSITIVE} sets, will
     *                      return false if the hostname should not be
     *                      retried.
     * @param backoffDuration the duration to sleep between attempts when the retry conditions are satisfied
     * @param maxAttempts the total number of times to call into the delegate methods
     */
    BackoffRetryDnsResolver(@Nonnull final DnsResolver delegate,
                            @Nonnull final String shouldRetryPattern,
                            @Nonnull final Duration backoffDuration,
                            final int maxAttempts) {
        // The pattern is compiled case-insensitively, so hostnames that differ only in letter case
        // retry alike.
        this(delegate,
                Pattern.compile(shouldRetryPattern, Pattern.CASE_INSENSITIVE),
                backoffDuration,
                maxAttempts
        );
    }

    /**
     * @param delegate the actual {@link DnsResolver} to use
     * @param shouldRetryPattern The compiled expression to use to compare a hostname
     *                           to see if the hostname should be retried
     * @param backoffDuration    the duration to sleep between attempts when the retry conditions are satisfied
     * @param maxAttempts        the total number of times to call into the delegate methods
     */
    BackoffRetryDnsResolver(@Nonnull final DnsResolver delegate,
                            @Nonnull final Pattern shouldRetryPattern,
                            @Nonnull final Duration backoffDuration,
                            final int maxAttempts) {
        this(delegate, matchPredicate(shouldRetryPattern), backoffDuration, maxAttempts);
    }

    /**
     * @param delegate the actual {@link DnsResolver} to use
     * @param shouldRetryTest The predicate to use to determine if a hostname should be retried
     * @param backoffDuration    the duration to sleep between attempts when the retry conditions are satisfied
     * @param maxAttempts        the total number of times to call into the delegate methods
     */
    BackoffRetryDnsResolver(@Nonnull final DnsResolver delegate,
                            @Nonnull final Predicate<String> shouldRetryTest,
                            @Nonnull final Duration backoffDuration,
                            final int maxAttempts) {
        // Null arguments fail here at construction rather than on the first failed lookup.
        this.delegate = Objects.requireNonNull(delegate);
        this.shouldRetryTest = Objects.requireNonNull(shouldRetryTest);
        this.backoffDuration = Objects.requireNonNull(backoffDuration);
        this.maxAttempts = maxAttempts;
        // A value of zero or less would mean never calling the delegate, so it is rejected.
        if (this.maxAttempts < 1) {
            throw new IllegalArgumentException("maxAttempts must be at least 1");
        }
    }

    /**
     * Resolves the supplied host name to an array of IP addresses.
     *
     * @param hostName       the hostname to perform a lookup for.
     * @return an array of IP addresses.
     * @throws UnknownHostException if the given host name cannot be resolved.
     */
    @Nonnull
    @Override
    public InetAddress[] resolve(@Nonnull final String hostName) throws UnknownHostException {
        // The count starts at one because it counts calls to the delegate, including the first.
        int attempts = 1;
        // Stays null until the first failure, so the predicate runs at most once per call and
        // never on a lookup that succeeds first time.
        Boolean shouldRetry = null;
        for (;;) {
            // Built fresh on each pass so the logged attempt count matches the attempt being made.
            final Map<String, Object> info = new ImmutableMapBuilder()
                    .put("attempts", attempts)
                    .put("maxAttempts", maxAttempts)
                    .put("backoffDuration", backoffDuration)
                    .put("hostName", hostName)
                    .build();

            try {
                final InetAddress[] addresses = delegate.resolve(hostName);
                // TRUE is set only after a failure on a retryable host, so this logs success only
                // when a retry was actually needed.
                if (shouldRetry == Boolean.TRUE) {
                    Logger.info("DNS lookup succeeded after retry. " + info);
                }
                return addresses;
            } catch (final UnknownHostException unknownHost) {
                if (shouldRetry == null) {
                    shouldRetry = shouldRetryTest.test(hostName);
                }
                // With maxAttempts of 5, the fifth failure finds attempts equal to 5 and stops
                // retrying.
                final boolean doRetry = shouldRetry && attempts < maxAttempts;
                if (doRetry) {
                    try {
                        Logger.info("DNS lookup failed, but this hostname has been configured to retry. Sleeping until retry. " + info);
                        // The sleep blocks the calling thread for the whole backoff; the count
                        // rises only after a full, uninterrupted sleep.
                        Thread.sleep(backoffDuration.toMillis());
                        ++attempts;
                    } catch (final InterruptedException interrupt) {
                        // restore the interrupt flag so the caller can see the interruption
                        Logger.warn("Interrupted while waiting for next DNS lookup attempt.");
                        // Rethrows the lookup failure rather than the interruption, so callers
                        // still see UnknownHostException.
                        Thread.currentThread().interrupt();
                        throw unknownHost;
                    }
                } else {
                    if (shouldRetry) {
                        Logger.info("DNS lookup failed, and this hostname has exceeded its max retry attempts. " + info);
                    } else {
                        Logger.info("DNS lookup failed, and this host has not been configured for retries. Throwing UnknownHostException. " + info);
                    }
                    throw unknownHost;
                }
            }
        }
    }
}
