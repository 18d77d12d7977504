/*
 * Checks whether the software-update channel selected in SoftwareUpdateProperties appears in its
 * comma-separated list of available channels.
 */
package com.apple.transporter.launcher.asu;

import java.util.Arrays;
import java.util.Optional;

public class AsuUtils {
	private AsuUtils() {}

	public static Optional<Boolean> isSelectedChannelAvailable() {
		String selectedChannel = SoftwareUpdateProperties.ASU_CHANNEL_SELECTED.getValue();
		String availableChannels = SoftwareUpdateProperties.ASU_CHANNELS_AVAILABLE.getValue();

		if (null != selectedChannel && null != availableChannels) {
			// Entries and the selection are trimmed and compared ignoring case, so a list "a,
			// Beta" with selection "beta" gives true.
			return Optional.of(Arrays.stream(availableChannels.split(","))
					.map(String::trim)
					.anyMatch(available -> available.equalsIgnoreCase(selectedChannel.trim())));
		}

		return Optional.empty();
	}
}
