/*
 * Finds a .p8 private key file for a key id by probing an ordered list of readable directories,
 * then loads the first match as a JWTSigningKey. The constructor fills the shared searchPaths list
 * with three subdirectory names, first resolved through CoreFileUtil and then under the user's
 * home directory. addToSearchPath can append more directories at runtime. findApiKey and
 * getSigningKey walk the list in order, so earlier directories win. Writers and readers after
 * construction synchronize on the list itself.
 */
package com.apple.transporter.core.auth.jwt.impl;

import com.apple.transporter.core.auth.jwt.JWTSigningKey;
import com.apple.transporter.core.auth.jwt.JWTSigningKeyLocator;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

@Component(
        scope = ServiceScope.SINGLETON
)
public class DefaultJWTSigningKeyLocator implements JWTSigningKeyLocator
{
    /**
     * Ordered list of directories to probe. The component is a singleton shared by callers, so
     * addToSearchPath and findApiKey guard this list with its own monitor.
     */
    private final List<Path> searchPaths = new ArrayList<>();

    public DefaultJWTSigningKeyLocator()
    {
        //  private_keys, .private_keys and .appstoreconnect/private_keys
        //  resolved through CoreFileUtil

        List<String> searchSubPaths = List.of("private_keys", ".private_keys",".appstoreconnect" + File.separatorChar + "private_keys");
        // Directories that do not exist or cannot be read are dropped here, so the list only holds
        // paths that passed this check when they were added.
        Predicate<Path> directoryFilter = readableDirectoryFilter();
        searchSubPaths.stream()
                .flatMap(subPath -> {
                    try
                    {
                        return Stream.of(CoreFileUtil.absolutePathForPath(subPath));
                    }
                    catch(Exception ex)
                    {
                        // If one subpath fails to resolve, only that entry is dropped and
                        // construction still succeeds; null results are filtered out next.
                        return Stream.empty();
                    }
                })
                .filter(Objects::nonNull)
                .map(absolutePath -> Path.of(absolutePath))
                .filter(directoryFilter)
                .forEach(searchPaths::add);

        //  ~/private_keys
        //  ~/.private_keys
        //  ~/.appstoreconnect/private_keys

        Path homePath = Path.of(System.getProperty("user.home"));
        // Home-based entries are appended after the CoreFileUtil ones, so they are searched later.
        // A key present in both places is taken from the earlier directory.
        searchSubPaths.stream()
                .flatMap(subpath -> {
                    try
                    {
                        return Stream.of(homePath.resolve(subpath));
                    }
                    catch(InvalidPathException pex)
                    {
                        // A subpath the file system cannot represent is skipped.
                        return Stream.empty();
                    }
                })
                .filter(directoryFilter)
                .forEach(searchPaths::add);
    }
    private Predicate<Path> readableDirectoryFilter()
    {
        return p -> Files.isDirectory(p) && Files.isReadable(p);
    }
    private Predicate<Path> readableFileFilter()
    {
        return p -> Files.isRegularFile(p) && Files.isReadable(p);
    }

    @Override
    public void addToSearchPath(@Nonnull Path path)
    {
        ParamCheck.requireNonNull(path, "path");
        // A non-directory is rejected, but an existing directory that is not readable is ignored
        // without an error.
        if ( ! Files.isDirectory(path) )
        {
            throw new IllegalArgumentException("path must be a directory");
        }
        if ( readableDirectoryFilter().test(path) )
        {
            synchronized(searchPaths)
            {
                // A path that is already present throws IllegalArgumentException instead of being
                // added twice.
                if ( searchPaths.contains(path) )
                {
                    throw new IllegalArgumentException(path + " is not readable");
                }
                else
                {
                    searchPaths.add(path);
                }
            }
        }
    }


    @Override
    public JWTSigningKey getSigningKey(@Nonnull String issuerId,
                                       @Nonnull String keyId,
                                       @Nullable String keyType)
        throws IOException, NoSuchAlgorithmException, InvalidKeyException
    {
        Objects.requireNonNull(issuerId, "issuer cannot be null");
        Objects.requireNonNull(keyId, "keyId cannot be null");
        Path keyPath = findApiKey(keyId);
        // With no key type given, the type is inferred from the file found: ApiKey_ABC.p8 gives
        // individual, and AuthKey_ABC.p8 gives team.
        if ( keyType == null )
        {
            String fileName = keyPath.getFileName().toString();
            if ( fileName.startsWith("ApiKey_") )
            {
                keyType = "individual";
            }
            else
            {
                keyType = "team";
            }
        }
        return JWTSigningKey.loadFromInputStream(Files.newInputStream(keyPath), issuerId, keyId, keyType);
    }
    @Override
    public Path findApiKey(@Nonnull String apiKeyId)
        throws IOException
    {
        ParamCheck.requireNonNullNonEmpty(apiKeyId, "apiKeyId");

        // For id ABC123, each directory is probed for ApiKey_ABC123.p8 and then AuthKey_ABC123.p8
        // before the search moves to the next directory.
        String apiKeyFileName = String.format("ApiKey_%s.p8", apiKeyId);
        String authKeyFilename = String.format("AuthKey_%s.p8", apiKeyId);

        synchronized(searchPaths)
        {
            for ( Path path : searchPaths )
            {
                for (String fileName : List.of(apiKeyFileName, authKeyFilename))
                {
                    Path keyPath = path.resolve(fileName);
                    if (Files.isRegularFile(keyPath))
                    {
                        // A matching file that exists but cannot be read ends the search with an
                        // IOException, rather than falling through to later directories.
                        if (Files.isReadable(keyPath))
                        {
                            return keyPath;
                        }
                        else
                        {
                            throw new IOException("Cannot read key at path: " + keyPath);
                        }
                    }
                }
            }
        }
        throw new FileNotFoundException("Could not locate the private key file named either: " + authKeyFilename + " or " + apiKeyFileName);
    }

}
