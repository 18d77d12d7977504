package com.apple.transporter.core.mode;

/**
 * Asset upload phases
 */
public enum UploadPhases implements PhaseName {
    /** Determining what type of transfer to use. */
    DeterminingTransport,
    /** Uploading assets. */
    Uploading,
    /** Finalizing the upload */
    Finalizing
}
