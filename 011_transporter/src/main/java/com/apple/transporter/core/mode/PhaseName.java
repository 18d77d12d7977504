package com.apple.transporter.core.mode;

/**
 * This serves as a methodology to standardize naming of Enums that will be used to determine the current phase display name of a ModeOperation.
 *
 *
 */
public interface PhaseName {
    /**
     * Get the name of this enum
     * @return the {@link String} name of the enum
     */
    public String name();

    /**
     * Get the name of a phase
     * @param modeName: name of the {@link ModeOperation} to which this phase applies
     * @return the {@link String} phase name.
     */
    public default String getPhaseName(String modeName) {
        // Example: modeName "upload" and phase Uploading give "upload:Uploading".
        return modeName + ":" + this.name();
    }
    /**
     * Get the name of a phase
     * @return the {@link String} phase name.
     */
    public default String getPhaseName() {
        // Reads the mode from system property "m"; if that is unset the result starts with
        // "null:".
        String modeName = System.getProperty("m");
        return modeName + ":" + this.name();
    }
}
