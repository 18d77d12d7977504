/*
 * Adapts Aspera session statistics to the transfer metrics interface; each value is read from the
 * wrapped stats at call time, not stored.
 */
package com.apple.transporter.transport.aspera;

import com.apple.transporter.core.transport.TransferMetrics;
import com.asperasoft.faspmanager.SessionStats;

import java.util.Optional;

public class AsperaTransferMetrics implements TransferMetrics {
	private final SessionStats stats;

	public AsperaTransferMetrics(SessionStats stats) {
		this.stats = stats;
	}

	@Override
	public String id() {
		// Prefers the session id, then the stats id, and falls back to the literal aspera when
		// both are null.
		return Optional.ofNullable(stats.getSessionId())
				.orElse(Optional.ofNullable(stats.getId()).orElse("aspera"));

	}

	@Override
	public long totalSize() {
		return stats.getPreCalcTotalBytes();
	}

	@Override
	public long previousBytesSent() {
		// Bytes written but not sent in this session, for example 1000 written minus 600
		// transferred gives 400.
		return stats.getTotalWrittenBytes() - stats.getTotalTransferredBytes();
	}

	@Override
	public long lostBytesSent() {
		return stats.getTotalLostBytes();
	}

	@Override
	public long totalBytesSent() {
		return stats.getTotalTransferredBytes();
	}

}
