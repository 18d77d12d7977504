/*
 * Unchecked exception for failures while locating, extracting or verifying the Aspera support
 * files, with an optional cause.
 */
package com.apple.transporter.asperasupport;

public class AsperaSupportException extends RuntimeException {
  private static final long serialVersionUID = 5940240551382369843L;

  public AsperaSupportException(String string) {
    super(string);
  }
  
  public AsperaSupportException(String message, Throwable cause) {
    super(message, cause);
  }
}
