package com.apple.transporter.core.util;

import com.apple.transporter.core.io.ChecksumValidationException;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Enunciates utilities for generically extracting and verifying tar files.
 */
public class TarExtractorAndVerifier {
    /** Base directory where files are extracted to. */
    final Path targetDir;

    /** Absolute path to the target. */
    final Path absoluteTargetDir;

    /** Extraction and validation properties. */
    final Properties properties;

    /** Delayed-processing for handling symlinks when they are encountered in the stream. */
    final List<TarArchiveEntry> symlinks = new ArrayList<>();


    /** Intiailizes a new verifier and extractor for the specified target.
     *
     * @param targetDir Required target for extraction.
     * @param properties Requires properties.
     */
    public TarExtractorAndVerifier( final Path targetDir, final Properties properties ) {
        // targetDir is kept as given for resolving entry names. The absolute, normalized copy
        // gives checkForEscape a fixed prefix to compare against.
        this.targetDir = targetDir;
        absoluteTargetDir = targetDir.toAbsolutePath().normalize();

        this.properties = properties;
    }


    /** Tars may contain symbolic links, which are not immediately processed but delayed until the full
     * archive is expanded.
     *
     * @param entry Attributes for the tar file's symlink. Expected to be non-{@code null} and to return {@code true} on {@code isSymbolicLink}.
     *
     * @throws IOException Symlinks cannot be processed and must be address during {@code processSymlinks}.
     */
    private void processSymLink( final TarArchiveEntry entry )
        throws IOException {

        // Links are created only after every entry is written and the whole-archive checksum has
        // passed. Deferring them also means no later entry is written through a link from this
        // same archive.
        symlinks.add( entry );
    }


    /**
     * Processes a directory type.
     *
     * @param entry Entry that is the directory to process. Expected to be non-{@code null} and to return {@code true} on {@code isDirectory}.
     * @throws IOException Directories must be permitted to create new directories.
     */
    private void processDirectory( final TarArchiveEntry entry )
        throws IOException {

        // The escape check runs before createDirectories, so a name like "../x" is rejected before
        // anything is made outside the target.
        Path directory = targetDir.resolve( entry.getName() );
        checkForEscape( directory, entry, "directory" );
        directory = Files.createDirectories( directory );
        setPermissions( directory, entry );
    }


    /**
     * Writes the entry provided by the TarArchiveInputStream to the disk. If the full write and digest are successful, the file will
     * be validated before returning control to the caller.
     *
     * @param inputStream Stream containing the arguments to extract this file to disk.
     * @param entry Entry that is the file to process.
     * @param checksumAlgorithm Algorithm used to compute the checksum. Expected to be non-{@code null}.
     * @param messageDigest A reusable messageDigest *reset* to be empty. Expected to be non-{@code null}.
     *
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws ChecksumValidationException The stated implementation, bad checksum, etc. is detected in the checksum algorithms.
     */
    private void processFile( final TarArchiveInputStream inputStream, final TarArchiveEntry entry,
                                          @Nonnull final String checksumAlgorithm, @Nonnull final MessageDigest messageDigest )
        throws IOException, NoSuchAlgorithmException {

        ParamCheck.requireNonNullNonEmpty( checksumAlgorithm, "checksumAlgorithm" );
        ParamCheck.requireNonNull( messageDigest, "messageDigest" );

        // Every file needs the property "<algorithm>.<entry name>", for example "MD5.bin/tool". If
        // it is missing, a NullPointerException is thrown before anything is written.
        final String checksumKey = checksumAlgorithm + "." + entry.getName();
        final String expectedChecksum = (String) properties.get( checksumKey );
        Objects.requireNonNull( expectedChecksum, "The expected checksum was not found for file: " + entry.getName() );

        final Path filePath = targetDir.resolve( entry.getName() );
        checkForEscape( filePath, entry, "file" );

        // Deleting first removes an existing file or symlink at this path, so the new bytes are
        // never written through an old link. The parent is non-null because the path was resolved
        // against targetDir.
        Files.deleteIfExists( filePath );
        if( Files.notExists( filePath.getParent() ) ) {
            Files.createDirectories( filePath.getParent() );
        }

        try(final OutputStream outputStream = Files.newOutputStream( filePath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING )) {
            // The copy reads only the current entry's bytes. Closing the DigestOutputStream closes
            // outputStream too, before digest() is taken, so the digest covers every byte written.
            try(final DigestOutputStream dos = new DigestOutputStream( outputStream, messageDigest ) ) {
                IOUtils.copy( inputStream, dos );
            }

            final byte[] outputChecksumBytes = messageDigest.digest();
            final String outputChecksumString = StringUtil.byteArrayToHexString( outputChecksumBytes );

            // Case is ignored so uppercase hex in the properties file matches. On a mismatch the
            // written file is left in place and the exception stops extraction.
            if( !expectedChecksum.equalsIgnoreCase( outputChecksumString ) ) {
                throw ChecksumValidationException.create( checksumAlgorithm, entry.getName(), expectedChecksum, outputChecksumString );
            }

            // Mode and times are set only for files whose checksum matched.
            setPermissions( filePath, entry );
            setLastModifiedTime( filePath, entry );
        }
    }


    /**
     * Applies permissions from Unix "ugo-rwx" to the path.
     *
     * @param path File to adjust. Must exist.
     * @param entry Attributes for the file.
     *
     * @throws IOException {@code path} does not exist.
     */
    private void setPermissions( final Path path, final TarArchiveEntry entry )
        throws IOException {

        final int mode = entry.getMode();
        // Splits the octal mode into three 3-bit groups. Example: 0755 (decimal 493) gives user 7,
        // group 5, other 5, which is rwxr-xr-x.
        final int user = mode >> 6 & 0x7;
        final int group = mode >> 3 & 0x7;
        final int other = mode >> 0 & 0x7;

        final boolean ownerRead = ( user & 0x4 ) > 0;
        final boolean ownerWrite = ( user & 0x2 ) > 0;
        final boolean ownerExec = ( user & 0x1 ) > 0;

        final boolean groupRead = ( group & 0x4 ) > 0;
        final boolean groupWrite = ( group & 0x2 ) > 0;
        final boolean groupExec = ( group & 0x1 ) > 0;

        final boolean otherRead = ( other & 0x4 ) > 0;
        final boolean otherWrite = ( other & 0x2 ) > 0;
        final boolean otherExec = ( other & 0x1 ) > 0;


        if( OperatingSystemUtil.isOSMac() || OperatingSystemUtil.isOSLinux() ) {
            final Set< PosixFilePermission > perms = new HashSet<>();
            if( ownerRead ) perms.add( PosixFilePermission.OWNER_READ );
            if( ownerWrite ) perms.add( PosixFilePermission.OWNER_WRITE );
            if( ownerExec ) perms.add( PosixFilePermission.OWNER_EXECUTE );

            if( groupRead ) perms.add( PosixFilePermission.GROUP_READ );
            if( groupWrite ) perms.add( PosixFilePermission.GROUP_WRITE );
            if( groupExec ) perms.add( PosixFilePermission.GROUP_EXECUTE );

            if( otherRead ) perms.add( PosixFilePermission.OTHERS_READ );
            if( otherWrite ) perms.add( PosixFilePermission.OTHERS_WRITE );
            if( otherExec ) perms.add( PosixFilePermission.OTHERS_EXECUTE );

            Files.setPosixFilePermissions( path, perms );
        }
        else {
            final File file = path.toFile();
            // java.io.File only distinguishes owner from everybody. ownerOnly is true when no
            // group or other bit is set. For 0644, read goes to everybody and write to the owner
            // only. The return values are ignored.
            file.setReadable( ownerRead || groupRead || otherRead, !groupRead && !otherRead );
            file.setWritable( ownerWrite || groupWrite || otherWrite, !groupWrite && !otherWrite );
            file.setExecutable( ownerExec || groupExec || otherExec, !groupExec && !otherExec );
        }
    }


    /**
     * Writes a file time based on the entry's modification time as the filesystem's:
     * <ol>
     *     <li>creation     time, and</li>
     *     <li>modified time.</li>
     * </ol>
     *
     * @param path Path of a file resulting from an entry.
     * @param entry Attributes describing the initial <tt>path</tt> creation.
     *
     * @throws IOException {@code path} does not exist.
     */
    private void setLastModifiedTime( final Path path, final TarArchiveEntry entry )
        throws IOException {

        // Creation time and modification time are both set to the entry's time. NOFOLLOW_LINKS
        // sets them on the path itself, not on any link target.
        final Date date = entry.getModTime();
        final FileTime lastModified = FileTime.from( date.toInstant() );

        Files.setAttribute( path, "basic:creationTime", lastModified, LinkOption.NOFOLLOW_LINKS);
        Files.setAttribute( path, "basic:lastModifiedTime", lastModified, LinkOption.NOFOLLOW_LINKS);
    }


    /**
     * Runs only after the whole-archive checksum matched. Both the link and its target must
     * resolve inside the target directory; the target need not exist. An existing symlink is
     * replaced, but a regular file at that path makes createSymbolicLink throw.
     */
    private void processSymLinks()
        throws IOException {

        for( final TarArchiveEntry entry : symlinks ) {
            final Path link = targetDir.resolve( entry.getName() );
            checkForEscape( link, entry, "symlink target" );

            final Path src = targetDir.resolve( entry.getLinkName() );
            checkForEscape( src, entry, "symlink source" );


            final Path relativeVersionPath = targetDir.relativize( src );
            if( Files.isSymbolicLink( link ) ) {
                Files.delete( link );
            }

            Files.createSymbolicLink( link, relativeVersionPath );
        }
    }


    /**
     * Extracts an entire tar file that implements a verifable checksum implemented by the tar file name and
     * a properties instance at the time of construction.
     * <pre>
     *    example.tar
     *    example.properties
     * </pre>
     *
     * The tar checksum file must implement a {@code <algorithm>.example.tar={[a-fA-F0-9]+}} mapping in the properties file.
     *
     * @param tarResourceURL Described above. Cannot be {@code null}. First / stripped from {@code tarResourceURL}'s {@code getPath}.
     *
     * @throws IOException Failed file extraction or validation failure.
     */
    public void extract( @Nonnull final URL tarResourceURL )
        throws IOException {

        Objects.requireNonNull( tarResourceURL, "tarResourceURL cannot be null" );
        symlinks.clear();

        // Defaults to MD5. Trimmed so trailing whitespace in the properties file does not break
        // MessageDigest.getInstance.
        final String checksumAlgorithm = properties.getProperty( "checksumAlgorithm", "MD5" ).trim();

        try {
            // The property key uses the URL path minus its leading slash, including any
            // directories. Example: "/a/example.tar" becomes "a/example.tar".
            final String tarFileName = tarResourceURL.getPath().substring( 1 ); //First char is /, which isn't necessary.

            final InputStream inputStream = tarResourceURL.openStream();
            // Digests the raw bytes before gunzip, so the archive checksum covers the compressed
            // file as stored. A separate digest instance is used per file.
            final DigestInputStream dis = new DigestInputStream( inputStream, MessageDigest.getInstance( checksumAlgorithm ) ); //Used to verify the entire tar
            final GZIPInputStream gis = new GZIPInputStream( dis );

            final MessageDigest reusableDigest = MessageDigest.getInstance( checksumAlgorithm ); //reused during entire flow

            // Closing the tar stream closes the gzip, digest and URL streams beneath it.
            try(final TarArchiveInputStream tis = new TarArchiveInputStream( gis ) ) {
                // Entries that are not symlinks, directories or regular files are skipped.
                for( TarArchiveEntry entry = tis.getNextEntry(); entry != null; entry = tis.getNextEntry() ) {
                    if( entry.isSymbolicLink() ) {
                        processSymLink( entry );
                    }
                    else if( entry.isDirectory() ) {
                        processDirectory( entry );
                    }
                    else if( entry.isFile() ) {
                        processFile( tis, entry, checksumAlgorithm, reusableDigest );
                        // digest() in processFile already resets the instance. This reset keeps it
                        // empty for the next file in any case.
                        reusableDigest.reset();
                    }
                }
                // Reads any bytes left after the tar data so the archive digest covers the whole stream.
                IOUtils.skip( dis, Long.MAX_VALUE );
            }

            // Files are already on disk when this check runs. Only the symlinks wait for it.
            final byte[] checksum = dis.getMessageDigest().digest();
            final String checksumString = StringUtil.byteArrayToHexString( checksum );

            final String checksumKey = checksumAlgorithm + "." + tarFileName;
            final String expectedChecksum = (String) properties.get( checksumKey );
            Objects.requireNonNull( expectedChecksum, "The expected checksum was not found for file: " + tarFileName );

            if( !expectedChecksum.equalsIgnoreCase( checksumString ) ) {
                throw ChecksumValidationException.create( checksumAlgorithm, tarFileName, expectedChecksum, checksumString );
            }

            processSymLinks();
        }
        catch( NoSuchAlgorithmException nsax ) {
            // Wrapped unchecked because extract declares only IOException.
            throw new RuntimeException( nsax );
        }
    }


    /**
     * Normalizing removes "." and ".." before the prefix test. Example: target /t and entry
     * "../etc/x" give /etc/x, which is rejected. Path.startsWith compares whole name elements, so
     * /t2 does not count as inside /t. Symlinks on disk are not resolved.
     */
    private void checkForEscape( final Path targetPath, final TarArchiveEntry entry, final String type ) throws SecurityException {
        final Path absPath = targetPath.toAbsolutePath().normalize();
        if( !absPath.startsWith( absoluteTargetDir ) ) {
            throw new SecurityException( "An attempt to extract outside of target directory: " + entry.getName() + " (" + type + ")" );
        }
    }
}
