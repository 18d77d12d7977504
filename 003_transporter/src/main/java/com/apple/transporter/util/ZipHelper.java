package com.apple.transporter.util;

import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

/**
 * Writes line lists as entries into a caller-owned zip stream. The stream is never closed here.
 */
public class ZipHelper {
	
	private ZipOutputStream zipOutputStream;

	public ZipHelper(@Nonnull final ZipOutputStream zipOutputStream) {
		super();
		this.zipOutputStream = ParamCheck.requireNonNull(zipOutputStream, "zipOutputStream");
	}

	/**
	 * Writes a collection of strings to the specified zip entry within the {@link ZipOutputStream} associated with this instance.
	 * @param lines Collection of strings to write
	 * @param zipEntry Entry within zip file for lines
	 * @throws IOException
	 */
	public synchronized void writeLines(@Nonnull final List<String> lines, @Nonnull final ZipEntry zipEntry) throws IOException {
		ParamCheck.requireNonNull(lines, "lines");
		ParamCheck.requireNonNull(zipEntry, "zipEntry");
		
		this.zipOutputStream.putNextEntry(zipEntry);
		try {
			for (final String line : lines) {
				// Lines are encoded with the platform default charset.
				this.zipOutputStream.write(line.getBytes());
				this.zipOutputStream.write('\n');
			}
			// Non-empty entries end with one extra blank line, and an empty list gives an empty
			// entry.
			if (!lines.isEmpty()) {
				this.zipOutputStream.write('\n');
			}
			
		} finally {
			zipOutputStream.closeEntry();
		}
		
	}
}
