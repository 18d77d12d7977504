/*
 * Exception carrying an exit code, put into its message and readable from exitCode.
 */
package com.apple.transporter.vbtx.api;

public class VbtxProcessException extends Exception {
    public final int exitCode;

    public VbtxProcessException(int exitCode, Throwable cause) {
        super("VBTX exited with exitCode: " + exitCode, cause);

        this.exitCode = exitCode;
    }
}
