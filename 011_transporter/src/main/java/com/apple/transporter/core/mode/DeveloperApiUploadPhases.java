/*
 * Single phase constant; getPhaseName yields the mode name, a colon and GeneratingPackage.
 */
package com.apple.transporter.core.mode;

public enum DeveloperApiUploadPhases implements PhaseName{
    GeneratingPackage
}
