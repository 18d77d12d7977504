/*
 * Maps free-form platform alias strings to Platform values. Aliases come from system properties
 * named software.platform.<NAME>, which get defaults when the class loads. The constructor scans
 * every such property once, converts the suffix with Platform.fromValue and registers each
 * comma-separated alias. resolvePlatform then only reads the resulting map.
 */
package com.apple.transporter.asc.util;

import com.apple.transporter.iris.contentdelivery.model.Platform;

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
		// The static block runs before any constructor, so these keys are always present when
		// the alias map is built, unless already set by the user; values are comma-separated aliases.
		System.getProperties().putIfAbsent("software.platform.IOS", "IOS,ios,iOS App");
		System.getProperties().putIfAbsent("software.platform.MAC_OS", "MAC_OS,macOS,osx,macOS App");
		System.getProperties().putIfAbsent("software.platform.TV_OS", "TV_OS,appletvos,tvOS App,tvos");
		System.getProperties().putIfAbsent("software.platform.VISION_OS", "VISION_OS,visionos,visionOS App");
	}

	/**
	 * Maps each alias to its platform; filled only in the constructor and only read by
	 * resolvePlatform.
	 */
	private final Map<String,Platform> platformAliasMap = new HashMap<>();

	public DefaultPlatformResolver() {
		// The reluctant group anchored at $ captures the whole rest of the key, so
		// software.platform.TV_OS yields TV_OS; keys without the prefix fail matches() and are
		// dropped.
		Pattern regex = Pattern.compile("software\\.platform\\.(.*?$)");
		Properties sysprops = System.getProperties();
		sysprops.stringPropertyNames().stream()
			.map(regex::matcher)
			.filter(Matcher::matches)
			.forEach(matcher -> {
				String propertyKey = matcher.group();
				String propValue = sysprops.getProperty(propertyKey);
				String platformName = matcher.group(1);
				try {
					Platform platformValue = Platform.fromValue(platformName);
					Arrays.stream(propValue.split(","))
						.map(String::trim)
						.filter(s -> !s.isEmpty())
						.forEach(v -> {
							platformAliasMap.put(v, platformValue);
							// Each alias is stored as written and in lowercase, e.g. tvOS App also
							// adds tvos app; putIfAbsent never overwrites an existing entry for
							// the lowercase form.
							platformAliasMap.putIfAbsent(v.toLowerCase(Locale.ROOT), platformValue);
						});
				} catch(IllegalArgumentException iax) {
					// A suffix that fromValue rejects skips that whole property after the trace is
					// printed, and construction still succeeds.
					iax.printStackTrace(System.err);
				}
			});
	}

	@Nonnull
	@Override
	public Platform resolvePlatform(@Nonnull String platformAlias) throws Exception {
		Objects.requireNonNull(platformAlias, "platformAlias is required");
		// Lookup is case-sensitive: the exact text is tried, then the trimmed text, so " IOS "
		// resolves but Ios matches only if it was registered.
		Platform platform = platformAliasMap.get(platformAlias);
		if (null == platform) {
			platform = platformAliasMap.get(platformAlias.trim());
		}
		// An unmatched alias throws the resolver's own nested Exception type, with the untrimmed
		// input in the message.
		if (null == platform)
			throw new Exception("Unknown platform alias received: " + platformAlias);

		return platform;
	}
}
