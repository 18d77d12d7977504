package com.apple.transporter.core.transport;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Provides the transportable nature of files used by the {@link TransportAgent} for processing.
 */
public interface TransportablePackage {
    /**
     * Default name of the metadata file inside a package.
     */
    String DEFAULT_METADATA_FILE_NAME = "metadata.xml";

    /**
     * These strings name notifications; the receiver matches on them exactly, so changing a value
     * breaks that match.
     */
    String PackageUploadSucceededNotification = "PackageUploadSucceeded";
    String PackageUploadFailedNotification = "PackageUploadFailed";
    String PackageProcessingWillStartNotification = "PackageProcessingWillStart";

    /**
     * Provides a {@link ChunkedFileSource} over the contents of a file in this package.
     *
     * @param fileName The file whose contents should be opened.
     * @return A <tt>ChunkedFileSource</tt> for the contents of <tt>fileName</tt>.
     * @throws FileNotFoundException Thrown if the file to be opened is not provided within this package.
     */
    ChunkedFileSource chunkedFileSource(File fileName) throws FileNotFoundException;

    /**
     * Defines the file name used to reference the encrypted name for <code>name</code>.
     *
     * @param name The name for which to retrieve the encrypted file name.
     * @return A string containing the encrypted file name for the file named <code>name</code>.
     */
    String encryptedFileNameForInfoFileName(String name);

    /**
     * Provides the list of zero or more file names that will need to be removed from the metadata by the remote server
     * before the upload begins.
     *
     * @param info The checksum and size information for the files.
     * @param transportCharacteristics The {@link TransportCharacteristics} for this package.
     * @return String array of the file names that need to be removed form the server.
     */
    Collection<String> filesToBeRemovedFromDestination(Map<String, Map<String, Object>> info, TransportCharacteristics transportCharacteristics);

    /**
     * Returns list of files at the lowest granularity that are going to get uploaded to the transport. The parameter
     * represents the closure for information about the files which are copied into the intermediate folder and about
     * the files which will have xattr checksums. It is expected that all these files checksum and sizes are computed but
     * passed in from outside, rather than computing them, frees this method to focus on providing the complete files
     * list of files that will be uploaded.
     *
     * @param info The checksum and size information for the files.
     * @param transportCharacteristics The {@link TransportCharacteristics} for this package.
     * @return List of files that are expected to be uploaded to the transport.
     * @throws Exception Generated if the intermediate package cannot be created.
     */
    List<File> filesToBeUploaded(Map<String, Map<String, Object>> info, TransportCharacteristics transportCharacteristics) throws Exception;

    /**
     * Returns list of files at the lowest granularity that are going to get uploaded to the transport. The parameter
     * represents the closure for information about the files which are copied into the intermediate folder and about
     * the files which will have xattr checksums. It is expected that all these files checksum and sizes are computed but
     * passed in from outside, rather than computing them, frees this method to focus on providing the complete files
     * list of files that will be uploaded.
     *
     * @param info The checksum and size information for the files.
     * @param transportCharacteristics The {@link TransportCharacteristics} for this package.
     * @param encrypt Use encryption
     * @return List of files that are expected to be uploaded to the transport.
     * @throws Exception Generated if the intermediate package cannot be created.
     */
    List<File> filesToBeUploaded(Map<String, Map<String, Object>> info, TransportCharacteristics transportCharacteristics, boolean encrypt) throws Exception;

    /**
     * The default reads the file's length on disk, which is 0 when the file is missing. A null
     * argument throws NullPointerException.
     */
    default long getFileSize(File fileName) {
        return fileName.length();
    }

    /**
     * Packages are not test packages unless an implementation overrides this.
     */
    default boolean isTestPackage() {
        return false;
    }

    /**
     * Determines whether or not a given file name would be an encrypted file name as decided by the specific implementation.
     *
     * @param name The name of the file to be inspected.
     * @return <code>true</code> if <code>name</code> would be viewed as an encrypted file name by this interface. <code>false</code> otherwise.
     */
    boolean isEncryptedFileName(String name);

    /**
     * Determines whether or not a given file name would be an info file name as decided by the specific implementation.
     *
     * @param name The name of the file to be inspected.
     * @return <code>true</code> if <code>name</code> would be viewed as an info file name by this interface. <code>false</code> otherwise.
     */
    boolean isInfoFileName(String name);

    /**
     * Returns the SHA on the metadata file.
     *
     * @return The sha. Can be {@code null}
     */
    String metadataFileChecksum();

    /**
     * Retrieves the package name. By default this is the last path component in the URL.
     *
     * @return The name of the package.
     */
    String packageName();

    /**
     * Retrieves the full path and package name.
     *
     * @return The name of the package including the full path.
     */
    String packageNameWithPath();

    /**
     * Get the list of {@link TransportableFile} that were originally requested to be uploaded.
     *
     * @return requested transportable files
     */
    List<TransportableFile> getRequestedTransportableFiles();

    /**
     * Set the list of {@link TransportableFile} to be uploaded
     *
     * @param transportableFiles the list of transportable files to upload
     * @return true after setting the list on the package
     */
    boolean setRequestedTransportableFiles(List<TransportableFile> transportableFiles);
}
