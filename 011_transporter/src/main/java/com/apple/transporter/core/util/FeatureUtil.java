package com.apple.transporter.core.util;

import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.params.api.ParamCheck;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

/**
 * This class is used to check if a particular feature is disabled.
 */
public class FeatureUtil {

    public static final FeatureUtil SHARED_INSTANCE = new FeatureUtil();

    private FeatureUtil() {

    }

    /**
     * Determines if the given feature is disabled for the given OS
     * @param featureName name of the feature
     * @param osDetector osDetector detecting the current OS
     * @return whether this feature is disabled
     */
    public boolean isFeatureDisabled(@Nonnull String featureName, @Nonnull OperatingSystemDetector osDetector) {
        String trimmedFeatureName = ParamCheck.requireNonNullNonEmpty(featureName, "featureName").trim();
        ParamCheck.requireNonNull(osDetector, "osDetector");

        String disableForAll = "feature." + trimmedFeatureName + ".disabled";
        // Boolean.getBoolean reads a JVM system property, so only "-Dfeature.<name>.disabled=true"
        // (case-insensitive) disables the feature everywhere; it is checked before any OS-specific
        // property.
        boolean isDisabledForAll = Boolean.getBoolean(disableForAll);

        if(isDisabledForAll) {
            return true;
        }

        // For example, the OS family key "mac" with feature "upload" looks up
        // "feature.upload.disabled.mac".
        String disabledForOs = "feature." + trimmedFeatureName + ".disabled." + osDetector.getOsFamilyName();

        Optional<Pair<String, String>> propertyResult = SysProps.get(disabledForOs);

        // With no OS-specific property the feature stays enabled, even though an OS rule could
        // have applied.
        if(propertyResult.isEmpty()) {
            return false;
        }

        String disabledRangeString = propertyResult.get().right;

        try {
            // The value is an OSGi range such as "[10.0,11.0)", which disables 10.x up to but not
            // including 11.0.
            VersionRange disabledVersionRange = VersionRange.valueOf(disabledRangeString);

            Version osVersion = osDetector.getOsgiOsVersion();

            return disabledVersionRange.includes(osVersion);
        } catch(IllegalArgumentException iax) {
            // A malformed range is treated as a configuration error rather than silently enabling
            // or disabling the feature.
            throw new IllegalStateException("The OSGi Version Range specified in the property: " + disabledForOs + " value: " + disabledRangeString + " is invalid");
        }

    }
}
