/*
 * Maps platform aliases to Platform values. A static block seeds default alias lists as
 * software.platform.NAME system properties. The constructor scans all such properties once, so
 * properties added after construction are not seen. resolvePlatform then does exact lookups in the
 * resulting map.
 */
package com.apple.transporter.software.common.impl;

import com.apple.transporter.iris.contentdelivery.model.Platform;
import com.apple.transporter.software.common.PlatformResolver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class DefaultPlatformResolver implements PlatformResolver {

    static {
        // Defaults only: a value the user already set is kept.
        System.getProperties().putIfAbsent("software.platform.IOS", "IOS,ios,iOS App");
        System.getProperties().putIfAbsent("software.platform.MAC_OS", "MAC_OS,macOS,osx,macOS App");
        System.getProperties().putIfAbsent("software.platform.TV_OS", "TV_OS,appletvos,tvOS App,tvos");
        System.getProperties().putIfAbsent("software.platform.VISION_OS",  "VISION_OS,visionos,visionOS App");
    }

    private final Map<String, Platform> platformAliasMap = new HashMap<>();

    public DefaultPlatformResolver() {
        // matches() requires the whole key to fit, so group() is the full property key and
        // group(1) is the platform name after the prefix, for example TV_OS.
        final Pattern regex = Pattern.compile("software\\.platform\\.(.*?$)");
        final Properties sysprops = System.getProperties();
        sysprops.stringPropertyNames()
                .stream()
                .map(regex::matcher)
                .filter(Matcher::matches)
                .forEach(matcher -> {
                    final String propertyKey = matcher.group();
                    final String propValue = sysprops.getProperty(propertyKey);
                    final String platformName = matcher.group(1);
                    // If Platform.fromValue rejects the name, a stack trace is printed and only
                    // that property is skipped; the other properties still load.
                    try {
                        final Platform platformValue = Platform.fromValue(platformName);
                        Arrays.stream(propValue.split(","))
                                .map(String::trim)
                                .filter(s -> !s.isEmpty())
                                .forEach(v -> {
                                    // Each alias is stored as written and also in lower case
                                    // unless that key is already taken, so TV_OS gives the keys
                                    // TV_OS and tv_os. When two properties list the same written
                                    // alias, the one processed last wins.
                                    this.platformAliasMap.put(v, platformValue);
                                    this.platformAliasMap.putIfAbsent(v.toLowerCase(Locale.ROOT), platformValue);
                                });
                    } catch (IllegalArgumentException iax) {

                        iax.printStackTrace(System.err);
                    }

                });
    }

    @Override
    @Nonnull
    public Platform resolvePlatform(@Nonnull final String platformAlias) throws PlatformResolver.Exception {
        Objects.requireNonNull(platformAlias, "platformAlias is required");

        // The lookup is case-sensitive: the input is trimmed but never lower-cased. So " tvos "
        // resolves, while "TVOS" resolves only if some property lists it.
        Platform platform = this.platformAliasMap.get(platformAlias);
        if (null == platform) {
            platform = this.platformAliasMap.get(platformAlias.trim());
        }

        if (null == platform) {
            throw new PlatformResolver.Exception("Unknown platform alias received: " + platformAlias);
        }

        return platform;
    }
}
