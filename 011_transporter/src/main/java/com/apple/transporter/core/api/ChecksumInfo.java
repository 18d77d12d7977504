/*
 * Exposes a checksum value together with the name of its algorithm.
 */
package com.apple.transporter.core.api;

/**
 * 校验和
 */
public interface ChecksumInfo {

    String getChecksumAlgorithm();

    String getChecksum();
}
