package com.apple.transporter.transport.http.tools;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.LaunchServicesUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HTTPBundleActivator implements BundleActivator
{

    private BundleContext bundleContext;
    private Properties props;

    @Override
    public void start(final BundleContext context) throws Exception
    {
        this.bundleContext = context;
        if (OperatingSystemUtil.isOSMac())
        {
            try
            {
                // Runs only on macOS. Any failure escaping extraction leaves VBTX disabled and
                // unset rather than stopping the bundle.
                detachVBTX();

            }
            catch (final Exception e)
            {
                // Disable VBTX.
                System.setProperty("HTTP.transport.useVBTX", "false");
                System.clearProperty("HTTP.transport.vbtx.bin");
                Logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void stop(final BundleContext context) throws Exception
    {
        this.bundleContext = null;
    }

    /**
     * Extracts VBTX from a tar bundle on application launch and
     * creates symbolic link to the current version at a canonical path.
     */
    private void detachVBTX()
    {
        final URL vbtxPropertiesURL = this.bundleContext.getBundle().getResource("vbtx.properties");
        if (null == vbtxPropertiesURL)
        {
            throw new IllegalStateException("Could not find vbtx.properties resource");
        }
        final Path vbtxDir = getSymlinkPath();

        // The lock serialises processes that would otherwise delete, extract and relink the same
        // vbtx path at the same time.
        try (final AutoCloseable dirLock = DirectoryLock.lock(vbtxDir.toFile()))
        {
            this.props = new Properties();

            try (final InputStream propsStream = vbtxPropertiesURL.openStream())
            {
                this.props.load(propsStream);
            }

            // Delete old installations of VBTX or move them to a new
            // "pending-delete" directory as a last resort.
            if (Files.exists(vbtxDir, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(vbtxDir))
            {
                if (!CoreFileUtil.recursivelyDelete(vbtxDir.toFile()))
                {
                    final Path deleteTarget = getDeletePath(UUID.randomUUID());
                    Files.move(vbtxDir, deleteTarget);

                    if (Files.isDirectory(deleteTarget))
                    {
                        CoreFileUtil.recursivelyDeleteOnExit(deleteTarget.toFile());
                    }
                }
            }

            // Extract VBTX to a versioned directory within the local config home
            final Path versionPath = getPathPrefix(null);
            // An existing versioned directory is extracted over in place, which rewrites its files
            // and recheck its checksum.
            if (Files.isDirectory(versionPath))
            {
                extractToDirectory(versionPath);
            }
            else
            {
                // Use a temp directory and move it to avoid a partially extracted VBTX.
                final Path tempPath = getPathPrefix(UUID.randomUUID());
                extractToDirectory(tempPath);
                // The move happens only after extraction and checksum succeed, so the versioned
                // path exists only when complete; a failed extraction leaves just a randomly named
                // directory.
                Files.move(tempPath, versionPath);
            }

            // Register the application bundle with LaunchServices
            final Path appBundlePath = versionPath.resolve(this.props.getProperty("appBundle"));
            if (!LaunchServicesUtil.registerApplication(appBundlePath))
            {
                Logger.warn("Failed to register application with LaunchServices: " + versionPath);
            }

            // Set system properties for our location and version of VBTX
            final String vbtxExecutable = this.props.getProperty("bin");
            if (null == vbtxExecutable)
            {
                throw new IllegalStateException("bin is not set in vbtx.properties");
            }
            final Path vbtxPath = versionPath.resolve(vbtxExecutable);

            // Set before the symlink is touched and points at the versioned directory, not the
            // symlink, so the link's state does not affect this process.
            System.setProperty("HTTP.transport.vbtx.bin", vbtxPath.toString());

            // Remove old symlink if it is broken or points to a different location.
            if (Files.isSymbolicLink(vbtxDir) && (!Files.exists(vbtxDir) || !vbtxDir.toRealPath().equals(versionPath)))
            {
                Files.deleteIfExists(vbtxDir);
            }

            // Create a symlink for our VBTX installation.
            if (!Files.isSymbolicLink(vbtxDir))
            {
                // Relative target, e.g. "vbtx-2" rather than its full path, so the link keeps
                // working if the config home is moved.
                final Path relativeVersionPath = vbtxDir.getParent().relativize(versionPath);
                Files.createSymbolicLink(vbtxDir, relativeVersionPath);
            }
        }
        catch (final IOException ex)
        {
            throw new IllegalStateException("Could not configure vbtx.", ex);
        }
        catch (final Exception ex)
        {
            Logger.warn("A directory locking exception occurred.", ex);
        }
    }

    /**
     * Reads a checksum validated tar file from our jar file and extracts the
     * contents at the specified path
     *
     * @param targetDirectoryPath
     *            Path to extract VBTX to
     * @throws IOException
     *             An exception occurred while reading/uncompressing the
     *             tar/checksum file
     */
    private void extractToDirectory(final Path targetDirectoryPath) throws IOException
    {
        final String resourceName = this.props.getProperty("tarballResourceName");

        final String checksumAlgorithm = this.props.getProperty("checksumAlgorithm");

        final String checksumValue = this.props.getProperty("checksumValue");

        final VerifyingTarExtractor tarExtractor =
                new VerifyingTarExtractor(resourceName, targetDirectoryPath, checksumAlgorithm, checksumValue);
        tarExtractor.extract();
    }

    /**
     * @return Canonical Path for our VBTX installation
     */
    private Path getSymlinkPath()
    {
        return CoreFileUtil.localConfigHome().toPath().resolve("vbtx");
    }

    /**
     * @param uuid
     *            A UUID associated with a directory or file to eventually be
     *            deleted. Should not be <code>null</code>
     * @return Path to delete old VBTX installations to
     */
    private Path getDeletePath(@Nonnull final UUID uuid)
    {
        ParamCheck.requireNonNull(uuid, "uuid");
        final Path localDeletePath = CoreFileUtil.localConfigHome().toPath().resolve("pending-delete");
        // The mkdirs result is ignored; a failure surfaces when the move into this directory
        // fails.
        localDeletePath.toFile().mkdirs();
        return localDeletePath.resolve(uuid.toString());
    }

    /**
     * @param uuid
     *            A UUID associated with a directory to contain a specific version
     *            of VBTX. If this value is <code>null</code>, then a generic name
     *            with the current version is used to locate the directory.
     * @return Path to directory used to contain a specific version of VBTX.
     */
    private Path getPathPrefix(@Nullable final UUID uuid)
    {
        // A null UUID gives the final name "vbtx-" plus the version property; a UUID gives a
        // temporary sibling in the same parent, so the later move stays within one directory.
        final String dirName = Optional.ofNullable(uuid).map(UUID::toString).orElse("vbtx-" + this.props.getProperty("version"));
        return CoreFileUtil.localConfigHome().toPath().resolve(dirName);
    }
}
