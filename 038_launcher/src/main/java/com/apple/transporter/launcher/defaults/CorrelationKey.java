/*
 * Supplies one correlation UUID per JVM, kept in a system property and created on first use when
 * that property is missing or blank.
 */
package com.apple.transporter.launcher.defaults;

import java.util.UUID;

public interface CorrelationKey {
  final String KEY_NAME = "transporter.correlation.uuid";
  final String HEADER_KEY = "x-tx-correlation-key";

  public static String get() {
    System.setProperty("CorrelationKey.Key", KEY_NAME);

    String uuid = System.getProperty(KEY_NAME);
    if (null == uuid || uuid.trim().length() == 0) {
      uuid = UUID.randomUUID().toString();
      System.setProperty(KEY_NAME, uuid);
    }
    return uuid;
  }
}
