package com.apple.transporter.misc;

import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;

/**
 * ChecksumDownloader - Given a URL to a file, and another URL to a checksum for that file,
 * download the file and verify the checksum.
 */
public class ChecksumDownloader {
	private final URL downloadURL;
	private final URL checksumURL;

	private final String algorithm;

	private String checksum;

	/**
	 * Constructor 
	 * @param downloadURL
	 * @param checksumURL
	 */
	public ChecksumDownloader(URL downloadURL, URL checksumURL) {
		this.downloadURL = downloadURL;
		this.checksumURL = checksumURL;

		// Only a ".sha256" path, in any case, selects SHA-256; every other checksum URL is read as
		// MD5.
		if (checksumURL.getPath().toLowerCase().endsWith(".sha256")) {
			algorithm = "SHA-256";
		} else {
			algorithm = "MD5";
		}
	}

	/**
	 * Download a file and validate it
	 * @param file The local path to write the file to
	 * @throws IOException Unable to download file or match checksum
	 * @throws NoSuchAlgorithmException Unable to create checksum digest
	 */
	public void downloadTo(Path file) throws IOException, NoSuchAlgorithmException {
		// Query the checksum
		getChecksum();

		try (InputStream is = downloadURL.openStream();
				OutputStream os = Files.newOutputStream(file, StandardOpenOption.CREATE,
						StandardOpenOption.TRUNCATE_EXISTING)) {
			// The digest is computed while copying, so the file is read only once.
			byte checksumBytes[] = FileUtil.copyStreamReturningDigest(is, os, algorithm);

			String computedChecksum = StringUtil.byteArrayToHexString(checksumBytes);

			// On mismatch the written file stays on disk; callers must discard it themselves.
			if (!computedChecksum.equalsIgnoreCase(checksum)) {
				throw new IOException("checksum mismatch for: " + downloadURL.toString());
			}
		}
	}

	// Get the MD5/SHA-256 checksum value for the URL resource
	private String getChecksum() throws IOException {
		if (null != checksum) {
			return checksum;
		}

		try (InputStream in = checksumURL.openStream()) {
			checksum = checksumString(in);
			// Trim whitespace
			checksum = checksum.trim();

			return checksum;
		}
	}

	private String checksumString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	// Copy an InputStream to an OutputStream until EOF is reached on the InputStream
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		
		for (;;) {
			int bytesRead = in.read(buffer);
			if (bytesRead < 0) {
				break;
			}
			out.write(buffer, 0, bytesRead);
		}
	}
}
