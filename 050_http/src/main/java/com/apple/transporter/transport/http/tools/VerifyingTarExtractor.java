/*
 * Unpacks a tar resource that ships with the class into a target directory, gunzipping it first
 * when the name says so, while hashing the raw resource bytes. getInputStream builds the stream
 * chain (resource, digest, optional gzip). extract then walks the tar entries and writes files,
 * directories and symbolic links, applying each entry's permission bits through
 * getPosixFilePermissions. Finally it compares the hash against the expected value. The
 * MessageDigest is the state the two methods share, and it is read only after the tar stream has
 * been consumed and closed.
 */
package com.apple.transporter.transport.http.tools;

import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/** Decompresses and unpacks a tar archive ensuring that the entry paths of the gzip or tar file 
    do not escape the target directory while ensuring that the provided checksum
    for the gzip or tar matches the actual checksum of the file.
    File permissions of the entries are applied to the extracted files.
 */

public class VerifyingTarExtractor
{
    private final String resourceName;
    private final Path targetDirectoryPath;
    private final String checksumAlgorithm;
    private final String checksumValue;

    public VerifyingTarExtractor(@Nonnull final String resourceName, @Nonnull final Path targetDirectoryPath, 
            @Nonnull final String checksumAlgorithm, @Nonnull final String checksumValue)
    {
        this.resourceName = ParamCheck.requireNonNullNonEmpty(resourceName, "resourceName");
        this.targetDirectoryPath = ParamCheck.requireNonNull(targetDirectoryPath, "targetDirectoryPath");
        this.checksumAlgorithm = ParamCheck.requireNonNullNonEmpty(checksumAlgorithm, "checksumAlgorithm");
        // Lower-cased here so it can be compared directly with the lower-case hex built in
        // extract; an expected value of AB12 is stored as ab12.
        this.checksumValue = ParamCheck.requireNonNullNonEmpty(checksumValue, " checksumValue").toLowerCase();
    }
    
    /**
     * The name goes to Class.getResourceAsStream, so a name without a leading slash is looked up
     * relative to this class's package.
     */
    private InputStream getInputStream(@Nonnull final MessageDigest digest) throws IOException
    {
        InputStream inputStream = getClass().getResourceAsStream(this.resourceName);
        if (null == inputStream)
        {
            throw new IOException(this.resourceName + " not found");
        }

        // The digest wraps the raw resource before any decompression, so the checksum covers the
        // bytes as stored, compressed or not.
        inputStream = new DigestInputStream(inputStream, digest);

        // Only the .tar.gz and .tgz suffixes cause gunzipping; any other name is read as a plain
        // tar.
        if (this.resourceName.endsWith(".tar.gz") || this.resourceName.endsWith(".tgz"))
        {
            inputStream = new GZIPInputStream(inputStream);
        }
        
        return inputStream;
    }
    
    public void extract() throws IOException
    {
        try
        {                    
            // The absolute, normalized form lets the startsWith check below compare paths of the
            // same shape.
            final Path targetDirectoryAbsPath = this.targetDirectoryPath.toAbsolutePath().normalize();
            
            // An unknown algorithm name throws NoSuchAlgorithmException, which the outer catch
            // wraps in an IOException.
            final MessageDigest digest = MessageDigest.getInstance(this.checksumAlgorithm);
            
            try(TarArchiveInputStream tarInputStream = new TarArchiveInputStream(getInputStream(digest)))
            {
                for (TarArchiveEntry entry = tarInputStream.getNextEntry(); entry != null; entry = tarInputStream.getNextEntry())
                {                            
                    // Normalizing collapses .. segments; with target /opt/t, an entry named ../x
                    // becomes /opt/x.
                    final Path extractTo = targetDirectoryAbsPath.resolve(entry.getName()).normalize();
                    
                    // Path.startsWith compares whole name elements, so /opt/x fails against /opt/t
                    // and extraction stops with an IOException.
                    if (!extractTo.startsWith(targetDirectoryAbsPath))
                    {
                        throw new IOException(extractTo + " does not start with " + targetDirectoryAbsPath);
                    }
                    
                    // Computed for every entry, though the symbolic-link branch never applies it.
                    final Set<PosixFilePermission> permissions = getPosixFilePermissions(entry.getMode());
                    
                    // Entries that are not symbolic links, regular files or directories match no
                    // branch and are skipped.
                    if (entry.isSymbolicLink())
                    {
                        // The link target is used exactly as written in the archive, whether
                        // relative or absolute.
                        final Path linkSourcePath = Paths.get(entry.getLinkName());
                        
                        try
                        {
                            Files.createSymbolicLink(extractTo, linkSourcePath);
                        }
                        catch (final java.nio.file.FileAlreadyExistsException e)
                        {
                            // An existing path at the link location is removed and the link is
                            // created again, so extracting into an existing version directory does
                            // not fail here.
                            Files.delete(extractTo);
                            Files.createSymbolicLink(extractTo, linkSourcePath);
                        }
                    }
                    else if (entry.isFile())
                    {
                        // Parents are created on demand because an archive may list a file before
                        // its directory entry, or without one.
                        final Path parent = extractTo.getParent();
                        if (parent != null && !Files.exists(parent))
                        {
                            Files.createDirectories(parent);
                        }
                    
                        // The tar stream reports end of input at the end of the current entry, so
                        // copy writes only this entry's bytes and leaves the stream at the next
                        // header.
                        Files.copy(tarInputStream, extractTo, StandardCopyOption.REPLACE_EXISTING);
                        // On file systems without POSIX attributes this throws
                        // UnsupportedOperationException, which the outer catch turns into an
                        // IOException.
                        Files.setPosixFilePermissions(extractTo, permissions);
                    }
                    else if (entry.isDirectory())
                    {
                        if (!Files.exists(extractTo))
                        {
                            Files.createDirectories(extractTo);
                        }
                        
                        // Permissions are applied again even when the directory already existed.
                        Files.setPosixFilePermissions(extractTo, permissions);
                    }
                }
            }
            
            // This runs after try-with-resources has closed the stream, so every byte the tar
            // reader consumed has been hashed.
            final String checksum = HexFormat.of().withLowerCase().formatHex(digest.digest());
            if (!checksum.equals(this.checksumValue))
            {
                throw new IOException(
                        this.checksumAlgorithm + " values do not match, computed vs expected: " + checksum + " != " + this.checksumValue);
            }
        }
        catch (final IOException e)
        {
            // Rethrown as is, so callers see the original I/O failure rather than a wrapped one.
            throw e;
        }
        catch (final Exception e)
        {
            // Any other failure, such as NoSuchAlgorithmException or
            // UnsupportedOperationException, reaches the caller as an IOException with the same
            // message.
            throw new IOException(e.getMessage(), e);
        }
    }
    
    /**
     * Turns the low nine mode bits into a permission set; mode 0755 splits into user 7, group 5
     * and other 5, giving rwxr-xr-x. Higher bits such as setuid are masked off.
     */
    private Set<PosixFilePermission> getPosixFilePermissions(final int mode) throws IOException
    {
        final int user  = (mode & 0700) >> 6;
        final int group = (mode & 0070) >> 3;
        final int other = (mode & 0007);

        final StringBuilder sb = new StringBuilder();

        IntStream.of(user, group, other).forEach(val ->
	    {
	        // Within each three-bit group, 4 is read, 2 is write and 1 is execute.
	        sb.append((val & 4) == 0 ? '-' : 'r');
	        sb.append((val & 2) == 0 ? '-' : 'w');
	        sb.append((val & 1) == 0 ? '-' : 'x');
	    });
	
	    return PosixFilePermissions.fromString(sb.toString());
	}
}
