/*
 * Entry point that turns a software download request into download results.
 */
package com.apple.transporter.download.software.api;

import com.apple.transporter.download.api.DownloadResults;

import javax.annotation.Nonnull;

public interface SoftwareDownloadService {
	DownloadResults download(@Nonnull SoftwareDownloadRequest downloadRequest);
}
