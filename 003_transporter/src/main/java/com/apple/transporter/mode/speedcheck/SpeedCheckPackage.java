/*
 * Presents one file as a transportable package for a speed check, so the transport code can upload
 * it without a real package layout. Both upload queries return just that file and the removal
 * query returns nothing. The name, checksum and encryption queries return fixed values, and
 * isTestPackage reports true. The file and name given to the constructor are the only state, and
 * neither changes after construction.
 */
package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.core.transport.ChunkedFileSource;
import com.apple.transporter.core.transport.TransportCharacteristics;
import com.apple.transporter.core.transport.TransportableFile;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class SpeedCheckPackage implements TransportablePackage {

    private final TransportableFile transportableFile;
    private final String packageName;

    public SpeedCheckPackage(@Nonnull TransportableFile transportableFile, @Nonnull String packageName) {
        // Both arguments are checked up front, so later methods can dereference them; an empty
        // package name is rejected too.
        this.transportableFile = ParamCheck.requireNonNull(transportableFile, "transportableFile");
        this.packageName = ParamCheck.requireNonNullNonEmpty(packageName, "packageName");
    }

    /**
     * Returns null for any file passed in, so this package offers no chunked source.
     */
    public ChunkedFileSource chunkedFileSource(File psf) throws FileNotFoundException {
        return null;
    }

    public String encryptedFileNameForInfoFileName(String prefix) {
        return "";
    }

    public Collection<String> filesToBeRemovedFromDestination(Map<String, Map<String, Object>> transferCache,
                                                              TransportCharacteristics destinationCharacteristics) {
        // Nothing is scheduled for removal; the transfer cache and destination characteristics are
        // not consulted.
        return Set.of();
    }

    public List<File> filesToBeUploaded(Map<String, Map<String, Object>> transferCache,
                                        TransportCharacteristics destinationCharacteristics) throws Exception {
        return List.of(transportableFile.getFile());
    }

    public List<File> filesToBeUploaded(Map<String, Map<String, Object>> transferCache,
                                        TransportCharacteristics destinationCharacteristics,
                                        boolean droidUsed) throws Exception {
        return List.of(transportableFile.getFile());
    }

    /**
     * @see com.apple.transporter.core.transport.TransportablePackage#isTestPackage()
     */
    @Override
    public boolean isTestPackage() {
        return true;
    }

    public boolean isEncryptedFileName(String fileName) {
        return false;
    }

    public boolean isInfoFileName(String fileName) {
        return false;
    }

    @Override
    public String metadataFileChecksum() {
        return "";
    }

    @Override
    public String packageName() {
        return packageName;
    }

    public String packageNameWithPath() {
        // Joins the package name and the file's name with the platform separator, e.g. "pkg" and
        // "a.bin" give "pkg/a.bin" on Unix.
        return Path.of(packageName(), transportableFile.getFileName()).toString();
    }

    public List<TransportableFile> getRequestedTransportableFiles() {
        return List.of(transportableFile);
    }

    /**
     * The given list is ignored and true is returned, so getRequestedTransportableFiles keeps
     * returning the constructor's file.
     */
    public boolean setRequestedTransportableFiles(List<TransportableFile> requestedTransportableFiles) {
        return true;
    }
}
