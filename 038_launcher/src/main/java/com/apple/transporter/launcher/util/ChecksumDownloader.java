/*
 * Downloads a small text resource whose URL is the base URL with a suffix appended, and returns
 * its body as a trimmed UTF-8 string; URLDownloader does the transfer.
 */
package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.api.LaunchLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * Downloads and returns a checksum for a resource.
 * This is typically used for validating other downloaded resources.
 */
public class ChecksumDownloader extends URLDownloader {

    public ChecksumDownloader(final URL baseUri, final String suffix, final LaunchLogger logger) {
        super(() -> {
            try {
                return URI.create(baseUri.toString() + suffix).toURL();
            } catch (final MalformedURLException mal) {
                    throw new RuntimeException(mal);
            }
        }, logger);
    }

    public ChecksumDownloader(final URL baseUri, final String suffix) {
        this(baseUri, suffix, new PrintStreamLogger(true));
    }

    @SuppressWarnings("TypeMayBeWeakened")
    public String download() throws IOException {
        final ByteArrayOutputStream byteOs = new ByteArrayOutputStream(8192);
        final Supplier<OutputStream> outputStreamSupplier = () -> {
            // The shared buffer is cleared each time a stream is requested, so a repeated request
            // starts from no bytes.
            byteOs.reset();
            return byteOs;
        };
        this.download(outputStreamSupplier, 3);
        // Trimming drops surrounding whitespace such as a trailing newline.
        return new String(byteOs.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
