/*
 * Five verification phase constants, each named by PhaseName as mode name, colon, constant.
 */
package com.apple.transporter.core.mode;

/** Verification Phases */
public enum VerifyPhases implements PhaseName {
    Authenticating,
    ExaminingPackage,
    ValidatingMetadata,
    DescribingAssets,
    ValidatingAssets

}
