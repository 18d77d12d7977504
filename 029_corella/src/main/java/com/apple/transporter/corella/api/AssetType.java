package com.apple.transporter.corella.api;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Represents the types of assets that are supported by the Corella service.
 *
 */
public enum AssetType {

    /**
     * Audiobooks
     */
    AUDIOBOOK("audiobook");

    /**
     * The string representation of this asset type
     */
    final String rawValue;

    /**
     * Creates an instance of a type enum with the string representation of the given value.
     * @param type String representation of the value
     */
    AssetType(String type) {
        // The value is kept exactly as given, so lookup by fromRawValue depends on it being unique
        // ignoring case.
        rawValue = type;
    }

    /**
     * Gets the string representation of this type.
     * @return the string representation of this type
     */
    public @Nonnull String getRawValue() {
        return rawValue;
    }

    /**
     * Searches for a type that corresponds to the given value, ignoring case.
     * @param value The string to convert to a type enum.
     * @return Enum type value, else an empty Optional.
     */
    public static Optional<AssetType> fromRawValue(@Nonnull String value) {
        // A linear scan over the constants is enough for so few values; the first match in
        // declaration order wins.
        for (AssetType atype : AssetType.values()) {
            if (atype.rawValue.equalsIgnoreCase(value)) {
                return Optional.of(atype);
            }
        }
        // Unknown or differently spelled values yield empty rather than throwing, so callers must
        // handle the absent case.
        return Optional.empty();
    }

}
