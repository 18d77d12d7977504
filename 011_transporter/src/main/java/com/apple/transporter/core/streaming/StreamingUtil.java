package com.apple.transporter.core.streaming;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.streaming.api.StreamableContent;
import com.apple.transporter.streaming.api.StreamableContentKey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.commons.io.output.CountingOutputStream;

/**
 * Utility methods for streaming content, both reading and writing.
 */
public class StreamingUtil {
    /**
     * Name passed to MessageDigest.getInstance; the same text is stored as the checksum algorithm
     * of each StreamableFile.
     */
    private static final String CHECKSUM_ALGORITHM = "MD5";
    private static final int BUFFER_SIZE = 8192;

    private StreamingUtil() {
        // Thrown even if the constructor is called by reflection, so no instance can exist.
        throw new UnsupportedOperationException(getClass().getName() + " is designed to be used statically");
    }


    /**
     * Creates a {@link StreamableContent} from a XML string.
     *
     * @param input
     * @param charset
     * @param fileName
     * @param contentType
     * @return the {@link StreamableContent}.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static StreamableContent createStreamableContentFromString(final @Nonnull String input, final @Nonnull String charset,
                                                                     final @Nonnull String fileName, final @Nonnull String contentType)
            throws IOException, NoSuchAlgorithmException {
        // Create temporary file for the input file
        Pair<OutputStream, File> output = createRandomFileOutputStream(fileName, ".xml");
        InputStream inputStream = IOUtils.toInputStream(input, charset);
        // The cast holds because createStreamableContentFromInputStream always returns a
        // StreamableFile.
        StreamableFile sf = (StreamableFile) createStreamableContentFromInputStream(inputStream, output.left, output.right, contentType, true);
        // Replaces the plain type set during creation with one that also names the charset, e.g.
        // "application/xml; charset=UTF-8".
        sf.setContentType(contentType + "; charset=" + charset);

        return sf;
    }

    /**
     * Creates a {@link StreamableContent} from a file.
     *
     * @param inputFile
     * @param contentType
     * @param compress    whether to compress the content in the stream.
     * @return the {@link StreamableContent}.
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static StreamableContent createStreamableContentFromFile(final @Nonnull File inputFile, final @Nonnull String contentType,
                                                                    final boolean compress) throws IOException, NoSuchAlgorithmException {
        // Create temporary file for the input file
        Pair<OutputStream, File> output = createRandomFileOutputStream(inputFile.getName(), "");

        // Ownership passes to createStreamableContentFromInputStream, which closes it.
        InputStream inputStream = Files.newInputStream(inputFile.toPath(), StandardOpenOption.READ);

        return createStreamableContentFromInputStream(inputStream, output.left, output.right, contentType, compress);
    }

    /**
     * Returns an open stream on a fresh temporary file; the caller must close the stream and
     * delete the file.
     */
    private static Pair<OutputStream, File> createRandomFileOutputStream(final @Nonnull String fileName, final @Nonnull String ext) throws IOException {
        assert fileName != null;
        assert ext != null;

        File outputFile = null;
        OutputStream fos = null;
        IOException saveIOX = null;
        String fileName_ = fileName.trim();

        // Up to 5 attempts to create the temporary file
        for (int i = 0; i < 5; i++) {
            try {
                // A blank name after trimming gives a file named only by the random prefix and
                // ext.
                if (fileName_.length() > 0) {
                    // The temporary file name has the specified file name in it.
                    outputFile = File.createTempFile(UUID.randomUUID().toString() + "_", fileName_ + ext);
                } else {
                    outputFile = File.createTempFile(UUID.randomUUID().toString(), ext);
                }
                // Opens the file that createTempFile just made; WRITE without CREATE fails if the
                // file is already gone.
                fos = Files.newOutputStream(outputFile.toPath(), StandardOpenOption.WRITE);
            } catch (IOException iox) {
                // Only the last failure is kept and rethrown after all 5 attempts fail.
                saveIOX = iox;
                continue;
            }
            break;
        }

        if (null == fos) {
            throw saveIOX;
        }

        return Pair.of(fos, outputFile);
    }


    /**
     * Creates a {@link StreamableContent} from an {@link InputStream}.
     * <ul>
     * <li>This method closes the InputStream (receives the InputStream).</li>
     * <li>This method closes the OutputStream (receives the OutputStream).</li>
     * </ul>
     *
     * @param inputStream
     * @param outputStream
     * @param outputFile
     * @param contentType
     * @param compress     whether to compress the InputStream content.
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     */
    public static StreamableContent createStreamableContentFromInputStream(@Nonnull InputStream inputStream,
                                                                           @Nonnull OutputStream outputStream, @Nonnull File outputFile,
                                                                           @Nonnull String contentType, boolean compress) throws IOException, NoSuchAlgorithmException {
        // Ownership of both streams passes here: the try-with-resources below closes them even
        // when the copy fails.
        BufferedInputStream is = new BufferedInputStream(inputStream, BUFFER_SIZE);
        CountingOutputStream cos = new CountingOutputStream(outputStream);
        BoundedInputStream cis;
        MessageDigest md = MessageDigest.getInstance(CHECKSUM_ALGORITHM);
        long uncompressedSize;
        // The bounded stream has no limit set here; it is used only to count the bytes read.
        try (BoundedInputStream cis1 = BoundedInputStream.builder().setInputStream(is).get();
             DigestOutputStream dos = new DigestOutputStream(cos, md)) {
            cis = cis1;
            if (compress) {
                // Closing the gzip stream writes its trailer before the digest stream closes;
                // skipping this close would leave the file and checksum incomplete.
                try (GZIPOutputStream gos = new GZIPOutputStream(dos, BUFFER_SIZE)) {
                    IOUtils.copy(cis, gos);
                    gos.flush();
                }
            } else {
                IOUtils.copy(cis, dos);
                dos.flush();
            }
            // The number of raw input bytes, before any compression.
            uncompressedSize = cis.getCount();
        }

        // getCount returns an int and overflows above 2 GB; the larger value from
        // outputFile.length() then no longer matches, and the file is deleted with an IOException.
        int compressedSize = cos.getCount();
        if (compressedSize != outputFile.length()) {
            // If delete fails, the file is marked for deletion when the JVM exits.
            if (outputFile.exists() && !outputFile.delete()) {
                outputFile.deleteOnExit();
            }
            throw new IOException("compressed file size does not match the size of outputfile");
        }
        // Hex of the digest of the written bytes, e.g. 32 hex characters for a 16-byte MD5.
        String checksumValue = StringUtil.byteArrayToHexString(md.digest());

        StreamableFile sf = new StreamableFile();
        sf.setFile(outputFile);

        // 100MB maximum file size
        sf.setMaximumFileSize(100_000_000L);
        sf.setUncompressedContentLength(uncompressedSize);
        sf.setContentType(contentType);
        sf.setChecksumAlgorithm(CHECKSUM_ALGORITHM);
        sf.setChecksumValue(checksumValue);
        if (compress) {
            // Set only for compressed content; otherwise both stay null and streamingInfoMap
            // leaves them out.
            sf.setContentEncoding("gzip");
            sf.setContentTransferEncoding("binary");
        }

        return sf;
    }

    /**
     * The file in the server side.
     *
     * @param streamableContent
     * @return
     */
    public static File getServerFile(@Nonnull StreamableContent streamableContent) {
        Objects.requireNonNull(streamableContent, "streamableContent is required");
        // The name starts with '$', so it acts as the symbolic marker that getServerFilePath stops
        // at.
        File serverRoot = new File("$MZCD_STREAMING_ROOT");
        return new File(serverRoot, streamableContent.getFileName());
    }

    /**
     * The path of the server file.
     *
     * @param streamableContent
     * @return
     */
    public static String getServerFilePath(@Nonnull StreamableContent streamableContent) {
        assert streamableContent != null;

        File serverFile = getServerFile(streamableContent);

        return getServerFilePath(serverFile);
    }

    /**
     * Gets the <b>relative</b> path of the server file.
     *
     * @param serverFile server file.
     * @return a '/'-separated path starting at the nearest symbolic marker (a name beginning with '$'),
     *         e.g. $MZCD_STREAMING_ROOT/OSX/XBaseApp.IPA.tmp
     * @throws IllegalArgumentException when serverFile leading or trailing space anywhere in its path but work OK if space in the middle
     */
    static String getServerFilePath(@Nonnull File serverFile) {
        assert serverFile != null;

        Stack<String> stack = new Stack<>();
        File parent = serverFile;
        // Walks from the file toward the root, pushing names so that popping rebuilds the path
        // top-down.
        for (; null != parent; ) {
            String name = parent.getName();

            String trimmedName = name.trim();
            // A name with leading or trailing spaces is rejected even if it has none elsewhere.
            if (trimmedName.length() < name.length()) {
                throw new IllegalArgumentException(
                        "serverFile is invalid (embedded leading or trailing spaces in the path): " + serverFile.getPath());
            }

            // Skip blank names.
            if (!name.isEmpty()) {
                stack.push(name);
            }

            // The first '$' name found while walking up ends the path; anything above it is
            // dropped.
            if (name.startsWith("$")) {
                if (name.length() == 1) {
                    throw new IllegalArgumentException("serverFile is invalid (symbolic marker is too short): " + serverFile.getPath());
                }
                break;
            }

            parent = parent.getParentFile();
        }
        // Reached with a null parent when no marker exists before the root.
        if (null == parent || !parent.getName().startsWith("$")) {
            throw new IllegalArgumentException("serverFile is invalid: " + serverFile.getPath());
        }

        // At least the marker and one name under it, e.g. "$MZCD_STREAMING_ROOT/file.xml".
        if (stack.size() < 2) {
            throw new IllegalArgumentException("serverFile is invalid, should have at least 2 levels. " + serverFile.getPath());
        }

        final char unixSeparator = '/';
        StringBuilder sb = new StringBuilder();
        // Always uses '/' whatever the platform separator, e.g. "$R/OSX/a.ipa" on Windows too.
        while (!stack.isEmpty()) {
            sb.append(stack.pop());
            if (stack.isEmpty()) {
                break;
            }
            sb.append(unixSeparator);
        }
        return sb.toString();
    }

    /**
     * Returns the content metadata.
     * <p>
     * The content metadata include:
     * </p>
     * <ul>
     * <li>Checksum algorithm</li>
     * <li>Checksum value</li>
     * <li>Content encoding</li>
     * <li>Content length</li>
     * <li>Content transfer encoding</li>
     * <li>Content type</li>
     * <li>File name</li>
     * <li>Server side file path</li>
     * <li>Uncompressed content length</li>
     * </ul>
     *
     * @param streamableContent represents the content to be streamed.
     * @return the Map of metadata of the StreamableContent.
     */
    public static Map<String, Object> streamingInfoMap(final @Nonnull StreamableContent streamableContent) {
        // Optional fields are added only when not null; file name and file path are always
        // present.
        Map<String, Object> result = new HashMap<>();

        String tmp = streamableContent.getChecksumAlgorithm();
        if (null != tmp) {
            result.put(StreamableContentKey.CHECKSUM_ALGORITHM.name(), tmp);
        }

        tmp = streamableContent.getChecksumValue();
        if (null != tmp) {
            result.put(StreamableContentKey.CHECKSUM_VALUE.name(), tmp);
        }

        tmp = streamableContent.getContentEncoding();
        if (null != tmp) {
            result.put(StreamableContentKey.CONTENT_ENCODING.name(), tmp);
        }

        Long lval = streamableContent.getContentLength();
        if (null != lval) {
            result.put(StreamableContentKey.CONTENT_LENGTH.name(), lval);
        }

        tmp = streamableContent.getContentTransferEncoding();
        if (null != tmp) {
            result.put(StreamableContentKey.CONTENT_TRANSFER_ENCODING.name(), tmp);
        }

        tmp = streamableContent.getContentType();
        if (null != tmp) {
            result.put(StreamableContentKey.CONTENT_TYPE.name(), tmp);
        }

        result.put(StreamableContentKey.FILE_NAME.name(), streamableContent.getFileName());

        // Throws IllegalArgumentException when the file name has leading or trailing spaces.
        result.put(StreamableContentKey.FILE_PATH.name(), getServerFilePath(streamableContent));

        lval = streamableContent.getUncompressedContentLength();
        if (null != lval) {
            result.put(StreamableContentKey.UNCOMPRESSED_CONTENT_LENGTH.name(), lval);
        }

        return result;
    }
}
