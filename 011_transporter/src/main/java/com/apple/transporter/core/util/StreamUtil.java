package com.apple.transporter.core.util;

import com.apple.transporter.core.api.CopyListener;
import com.apple.transporter.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.osgi.framework.Bundle;

/**
 * Utilities for working with streams and resources.
 */
@SuppressWarnings("serial")
public class StreamUtil {

    /** Exception indicating that a named resource was not found relative to the bundle. */
    public static class ResourceNotFoundException extends IOException {
        /**
         * Fixed serial version. It is only needed because IOException is Serializable.
         */
        private static final long serialVersionUID = 1L;

        public final Bundle bundle;
        public final String resourceName;

        /** Initializes a new instance with the specified bundle resource name.
         *
         * @param bundle The containing bundle; cannot be {@code null}
         * @param resourceName The missing resource name; cannot be {@code null}.
         */
        public ResourceNotFoundException( final Bundle bundle, final String resourceName ) {
            // The message calls bundle.toString(), so a null bundle throws NullPointerException
            // here and the exception is never built.
            super( "The resource: (" + resourceName + ") was not found in bundle: (" + bundle.toString() + ")" ); //NON-NLS
            this.bundle = bundle;
            this.resourceName = resourceName;
        }
    }


    /**
     * Reads all bytes from an input stream.
     *
     * @param in The input stream to read from. Cannot be {@code null}.
     * @param listener An optional listener to be notified of total bytes read as the stream progresses.
     * @return An array of bytes read.
     * @throws IOException Reading the stream produced an error.
     */
    public static byte[] readBytes( final InputStream in, final CopyListener listener )
        throws IOException {

        // The whole stream is held in memory. An empty stream yields an empty array. The stream is
        // not closed here.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStream( baos, in, listener );

        return baos.toByteArray();
    }


    /**
     * Copies an input stream to an output stream.
     *
     * @see StreamUtil#copyStream(OutputStream, InputStream, CopyListener)
     *
     * @param os Destination stream; cannot be {@code null}
     * @param is Source stream; cannot be {@code null}
     * @throws IOException An error occurred during either read or write.
     */
    public static void copyStream( final OutputStream os, final InputStream is )
        throws IOException {

        copyStream( os, is, null );
    }


    /**
     * Copies an input stream to an output stream.
     *
     * @param os The destination stream; cannot be {@code null}.
     * @param is The source stream; cannot be {@code null}.
     * @param listener An optional listener to be notified as the copy progresses.
     * @throws IOException An error occurred during either read or write.
     */
    public static void copyStream( final OutputStream os, final InputStream is, final CopyListener listener )
        throws IOException {

        // Reads in 4096-byte chunks until read returns -1. Neither stream is flushed or closed;
        // the caller owns both. The listener gets the size of each chunk, at most 4096, not a
        // running total, so a caller wanting the total must add up the calls.
        final byte[] buf = new byte[4096];

        int c;
        while( (c = is.read( buf )) >= 0 ) {
            os.write( buf, 0, c );

            if( null != listener ) {
                try {
                    listener.numberOfBytesCopied( c );
                }
                catch( final Exception e ) {
                    // A failing listener is logged and does not abort the copy.
                    Logger.error( "An error occurred while notifying the listener of copy's progress.", e ); //NON-NLS
                }
            }
        }
    }


    /**
     * Gets a stream for a bundle resource.
     *
     * @param bundle Bundle to extract; cannot be {@code null}.
     * @param resourceName Name of the resource; cannot be {@code null}.
     * @return An input stream for the bundle's resource.
     * @throws IOException Resource is not found or otherwise not accessible.
     */
    public static InputStream getResourceAsStream( @Nonnull final Bundle bundle, @Nonnull final String resourceName )
        throws IOException {

        Objects.requireNonNull( bundle, "bundle is required" ); //NON-NLS
        Objects.requireNonNull( resourceName, "resourceName is required" ); //NON-NLS

        // A null URL and a null stream both become ResourceNotFoundException, so callers catch a
        // single type for a missing resource. The caller must close the returned stream.
        final URL url = bundle.getResource( resourceName );

        InputStream stream = null;
        if( null != url ) {
            stream = url.openStream();
        }
        if( null == stream ) {
            throw new ResourceNotFoundException( bundle, resourceName );
        }

        return stream;
    }

    /**
     * Reads the whole resource as UTF-8 text and always closes its stream. A missing resource
     * throws ResourceNotFoundException.
     */
    public static String getResourceAsString( @Nonnull final Bundle bundle, @Nonnull final String resourceName ) throws IOException {
        Objects.requireNonNull( bundle, "bundle is required" ); //NON-NLS
        Objects.requireNonNull( resourceName, "resourceName is required" ); //NON-NLS

        try (final InputStream in = getResourceAsStream( bundle, resourceName )) {
            return IOUtils.toString( in, StandardCharsets.UTF_8 );
        }
    }


    /**
     * Extracts the specified resource (identified relative to the bundle) to a file.
     *
     * @param bundle Containing bundle; cannot be null
     * @param resourceName Name of resource relative to the supplied bundle; cannot be null
     * @param file Destination; cannot be null
     * @param checksumAlgorithm When not {@code null}, the digest algorithm to be calculated for the copied bytes.
     * @return when {@code checksumAlgorithm} is not {@code null}, returns the digest for this operation; otherwise an empty string
     * @throws IOException An error occurred during copy (or read or write).
     * @throws NoSuchAlgorithmException when {@code checksumAlgorithm} cannot be accessed on this JRE
     */
    public static String copyResourceToFile( @Nonnull final Bundle bundle, @Nonnull final String resourceName, @Nonnull final File file,
                                           @Nullable final String checksumAlgorithm )
        throws IOException, NoSuchAlgorithmException {

        Objects.requireNonNull( bundle, "bundle is required" ); //NON-NLS
        Objects.requireNonNull( resourceName, "resourceName is required" ); //NON-NLS
        Objects.requireNonNull( file, "file is required" ); //NON-NLS

        // The file is opened before the resource, so a missing resource still leaves the file
        // created or truncated. openOutputStream creates missing parent directories. Closing runs
        // in reverse order: input first, then the file.
        try( final OutputStream out = FileUtils.openOutputStream( file ); //NB: Will not work on Directory dest.
            final InputStream in = getResourceAsStream( bundle, resourceName ) ) {

            return copyReturningChecksum( in, out, checksumAlgorithm );
        }
    }


    /**
     * Copies a resource from a bundle to the specified file.
     * Functionally equivalent to {@link StreamUtil#copyResourceToFile(Bundle, String, File, String)} with something like the following:
     * <pre>
     *   final String algorithm = null;
     *   StreamUtil.copyResourceToFile( bundle, resourceName, file, algorithm );
     * </pre>
     * <p>
     * This form elides the digest, which cannot occur in any case.
     * </p>
     *
     * @param bundle Containing bundle; cannot be {@code null}.
     * @param resourceName Name of the resource relative to the containing bundle; cannot be {@code null} or empty.
     * @param file The destination; cannot be {@code null}.
     * @throws IOException An error occurred reading the source or writing the destination.
     */
    public static void copyResourceToFile( @Nonnull final Bundle bundle, @Nonnull final String resourceName, @Nonnull final File file )
        throws IOException {

        try {
            // With a null algorithm, MessageDigest.getInstance is never called, so this exception
            // cannot arise and is ignored.
            copyResourceToFile( bundle, resourceName, file, null );
        }
        catch( final NoSuchAlgorithmException unexpectedShouldNeverHappen ) {
            //NOP
        }
    }


    /**
     * Performs a byte copy from  input stream to an output stream.
     *
     * @param in Source stream; cannot be {@code null}.
     * @param out Destination stream; cannot be {@code null}.
     * @param checksumAlgorithm An optional digest algorithm for the copied bytes.
     * @return When {@code checksumAlgorithm} is not {@code null}, returns the digest for this operation; otherwise an empty string.
     *
     * @throws IOException An error occurred during either read or write or read of the digest of the written bytes.
     * @throws NoSuchAlgorithmException {@code checksumAlgorithm} is invalid on this JRE.
     */
    public static String copyReturningChecksum( @Nonnull final InputStream in,
                                                @Nonnull final OutputStream out,
                                                @Nullable final String checksumAlgorithm )
        throws IOException, NoSuchAlgorithmException {

        // These checks run only with assertions enabled. Otherwise a null fails at first use.
        assert null != in;
        assert null != out;

        String result = "";

        if( null != checksumAlgorithm ) {
            final MessageDigest digest = MessageDigest.getInstance( checksumAlgorithm );
            // Closing the DigestOutputStream also closes out. So this branch closes the caller's
            // stream, while the else branch only flushes it. The digest is read after the close,
            // so every written byte is included.
            try(final DigestOutputStream dos = new DigestOutputStream( out, digest ) ) {
                IOUtils.copy( in, dos );
                dos.flush();
            }
            result = StringUtil.byteArrayToHexString( digest.digest() );
        }
        else {
            IOUtils.copy( in, out );
            out.flush();
        }

        return result;
    }


    //==============================================================================================
    // base64GzipToString


    /**
     * Converts an input stream to a UTF8-encoded string.
     *
     * @param in The input stream to process; cannot be {@code null}.
     * @return UTF8-encoded string.
     * @throws IOException
     */
    public static String streamToString( final InputStream in )
        throws IOException {
        return IOUtils.toString( in, StandardCharsets.UTF_8 );
    }

    /**
     * First gunzips and then converts a <tt>base64Gzip</tt>-encoded string to
     * a UTF8-encoded string.
     *
     * @param base64Gzip Base64-encoded GZIP string. Decodes and inflates to UTF8 string.
     * @return Decoded and decompressed text (UTF8 string).
     */
    public static String base64GzipToString( final String base64Gzip )
        throws IOException {

        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped text decodes. The basic decoder runs only if the MIME decoder throws. An
        // empty string decodes to no bytes, and GZIPInputStream then fails reading the header.
        final byte[] bytes = base64Gzip.getBytes( StandardCharsets.UTF_8 );
        byte[] decoded;
        try {
            //  Try the MIME decoder first.
            decoded = Base64.getMimeDecoder().decode( bytes );
        }
        catch( final IllegalArgumentException iax ) {
            //  MIME decoding failed, fall back to the basic decoder.
            decoded = Base64.getDecoder().decode( bytes );
        }

        try (final GZIPInputStream gis = new GZIPInputStream( new ByteArrayInputStream( decoded ) )) {
            final String result = IOUtils.toString( gis, StandardCharsets.UTF_8 );

            // Both sizes are UTF-8 byte counts of text: the Base64 input and the inflated result.
            // Neither is the compressed size.
            Logger.extreme( "Inflated " + base64Gzip.getBytes( StandardCharsets.UTF_8 ).length //NON-NLS
                            + " bytes to " + result.getBytes( StandardCharsets.UTF_8 ).length ); //NON-NLS
            return result;
        }
    }


    /**
     * Gunzips and decodes base64Gzip to outputStream
     *
     * @param base64Gzip Base 64 Gzip string to decode and decompress
     * @return true unless the decompressed length exceeds Integer.MAX_VALUE, false otherwise
     * @throws IOException
     */
    public static boolean base64GzipToStream( final String base64Gzip, final OutputStream out )
        throws IOException {

        // Only the basic decoder is used here, so line breaks in the input throw
        // IllegalArgumentException, unlike base64GzipToString.
        final byte[] decoded = Base64.getDecoder().decode( base64Gzip.getBytes( StandardCharsets.UTF_8 ) );

        final int count;
        try( final GZIPInputStream gis = new GZIPInputStream( new ByteArrayInputStream( decoded ) ) ) {

            // IOUtils.copy returns -1 when more than Integer.MAX_VALUE bytes were copied. The copy
            // still completes, so false only means the count did not fit in an int. out is left
            // open.
            count = IOUtils.copy( gis, out );

            Logger.extreme( "Inflated " + base64Gzip.getBytes( StandardCharsets.UTF_8 ).length + " bytes to " + count ); //NON-NLS
            return count != -1;
        }
    }
    //==============================================================================================
    // bytesToBase64Gzip

    /**
     * Compresses <tt>bytes</tt> via GZIP and converts the compressed payload to a Base64-encoded GZIP string.
     *
     * @param bytes Data to compress; cannot be {@code null}.
     * @return GZIP'd, Base64 encoded string.
     * @throws IOException Compressing the bytes failed.
     */
    public static String bytesToBase64Gzip( final byte[] bytes )
        throws IOException {

        // Starts the buffer at 60% of the input, at least 32 bytes; it grows as needed. Example:
        // 1000 bytes gives 600, and 10 bytes gives 32. Above about 715 million bytes, 3 * length
        // overflows to a negative number and 32 is used.
        final int minOutputCapacity = Math.max( 32, 3 * bytes.length / 5 );
        final ByteArrayOutputStream baos = new ByteArrayOutputStream( minOutputCapacity );
        try (final GZIPOutputStream gos = new GZIPOutputStream( baos )) {
            gos.write( bytes );
            // finish() writes the GZIP trailer into baos. Without it, toByteArray would capture an
            // incomplete stream that cannot be inflated.
            gos.finish();

            final byte[] outputBytes = baos.toByteArray();
            final byte[] base64 = Base64.getEncoder().encode( outputBytes );

            // The logged output size is the Base64 length, about 4/3 of the compressed bytes.
            Logger.extreme( "Deflated " + bytes.length + " bytes to " + base64.length ); //NON-NLS

            return new String( base64, StandardCharsets.UTF_8 );
        }
    }


    /**
     * Converts, compresses, and then encodes <tt>data</tt> in GZIP-Base64 encoding. This process
     * creates a UTF8 string as output.
     *
     * @param data String to compress, encoded as UTF8 before compression.
     * @return GZIP'd, Base64 encoded string.
     * @throws IOException
     */
    public static String stringToBase64Gzip( final String data )
        throws IOException {
        // UTF-8 here matches the decoding in base64GzipToString, so the round trip returns the
        // original string.
        return bytesToBase64Gzip( data.getBytes( StandardCharsets.UTF_8 ) );
    }



}
