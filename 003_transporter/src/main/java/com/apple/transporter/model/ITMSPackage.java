package com.apple.transporter.model;

import com.apple.transporter.CompareFilesBySizesAndPaths;
import com.apple.transporter.WebService;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.log.DefaultProgressLogger;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.ChunkedFileSource;
import com.apple.transporter.core.transport.TransportCharacteristics;
import com.apple.transporter.core.transport.TransportableFile;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.util.FileChunkUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.log.SilentErrorReporter;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;
import org.xml.sax.SAXException;

/**
 * This class represents an iTunes-ready package, including all files in it and any related info.
 * 
 */
public class ITMSPackage implements TransportablePackage
{
    /**
     * Default name of the metadata file in a package.
     */
    public static final String DEFAULT_METADATA_FILE_NAME = "metadata.xml";

    /**
     * Array of extensions for filetypes that indicate that they are related to compression.
     */
    private static final List<String> compressionExtensions = new ArrayList<>();

    /**
     * Array of extensions for filetypes that are treated as gzipped.
     */
    private static final List<String> gzippedExtensions = new ArrayList<>();

    /**
     * Array of names for filetypes that indicate that they should be ignored.
     */
    private static final List<String> ignoredFileNames = new ArrayList<>();

    /**
     * Array of extensions for filetypes that indicate that they are related to encryption.
     */
    private static final List<String> encryptedExtensions = new ArrayList<>();

    /**
     * Array of extensions for filetypes that indicate that they are related to playlists or album bundles.
     */
    private static final List<String> infoExtensions = new ArrayList<>();

    /**
     * Key for a dictionary that is used to store the filename of a package file.
     */
    protected static final String FILENAME_KEY = "Filename";

    /**
     * Key for a dictionary that is used to store the filesize of a package file.
     */
    protected static final String FILE_SIZE_KEY = "FileSize";

    /**
     * Key for a dictionary that is used to store the calculated checksum for a file.
     */
    protected static final String CLIENT_CHECKSUM_CALCULATED_CHECKSUM_KEY = "CalculatedChecksum";

    /**
     * Key for a dictionary that is used to store the time it takes to calculate the checksum for a file.
     */
    protected static final String CLIENT_CHECKSUM_CALCULATION_TIME_KEY = "CalculationTime";

    /**
     * Key for a dictionary that is used to store the last modified date of a file.
     */
    protected static final String CLIENT_CHECKSUM_FILE_LAST_MODIFIED_KEY = "FileLastModified";

    /**
     * Extension lookups lower-case the extension first, so every entry here must be lower case.
     */
    static
    {
        ITMSPackage.compressionExtensions.add("gz");
        ITMSPackage.gzippedExtensions.add("wav");
        ITMSPackage.ignoredFileNames.add("playlist info"); // ignored so that it is not uploaded
        ITMSPackage.encryptedExtensions.add("aes");
        ITMSPackage.infoExtensions.add("info");
    }

    // actual package file with path info
    protected File packageFile;
    // the metadata file name as it is cased in the package
    private String metadataCaseSensitiveFileName;
    // capture the content of the metadata.xml; so we can check when it changes on disk
    private String metadataFileContents;
    // value represents the checksum value of the content of the metadata.xml; so we can check when it changes on disk
    private String metadataFileChecksum;
    // cache the packageFiles array
    protected List<File> packageFiles;

    private boolean haveOutdatedFilesBeenDeleted;

    // this array may have fewer items than the filesArray array since it is the files requested by Apple
    private List<File> filesRequestedByApple;

    private String newPackageName;

    private final ConcurrentLinkedQueue<Map<String, Object>> checksumInfo = new ConcurrentLinkedQueue<>();

    /**
     * Array of TransportableFiles requested by Apple.
     */
    private List<TransportableFile> requestedTransportableFiles;

    /**
     * Constructs a new package that is based on a specified package path.
     * 
     * @param pkg - the file that represents the package
     * @throws IOException when anything goes wrong with the file or its contents
     */
    public ITMSPackage(File pkg) throws IOException
    {
        super();

        // check that all parts are OK
        if (pkg == null)
        {
            final String msg = "A File for the package must be specified.";

            Logger.error(msg);

            throw new IOException(msg);
        }
        if (!isValidITMSPackageName(pkg.getName()))
        {
            final String msg = pkg.getName() + " is NOT a valid package name.";

            Logger.error(msg);

            throw new IOException(msg);
        }
        if (!pkg.exists())
        {
            final String msg = pkg.getPath() + " does NOT exist.";

            Logger.error(msg);

            throw new IOException(msg);
        }
        if (!pkg.canRead())
        {
            final String msg = pkg.getPath() + " is NOT readable.";

            Logger.error(msg);

            throw new IOException(msg);
        }
        if (!pkg.isDirectory())
        {
            final String msg = pkg.getPath() + " must be a directory which contains files to be uploaded.";

            Logger.error(msg);

            throw new IOException(msg);
        }
        // listFiles() returns null when the folder cannot be listed; an empty directory still
        // passes this test.
        if (pkg.listFiles() == null)
        {
            final String msg = pkg.getPath() + " must contain files in it that need to be uploaded.";

            Logger.error(msg);

            throw new IOException(msg);
        }

        // remember the package so other methods can use it
        this.packageFile = pkg;
        this.haveOutdatedFilesBeenDeleted = false;
    }

    protected ITMSPackage()
    {
    }

    /**
     * Looks for valid iTMSP packages in the given path.
     * <p>
     * A valid iTMSP package must meet the following criteria. It must:
     * <ul>
     * <li>have a .itmsp file path extension <em>or</em>,
     * <li>be a directory which contains one or more files with the .itmsp extension.
     * </ul>
     * 
     * @param aDirPath A full path to a directory that may contain iTMSP packages or a single directory that may be a single iTMSP package.
     * @return A list of file paths that represent valid iTMSP packages.
     *
     */
    public static Optional<List<File>> validItmspFilesForDirectoryPath(String aDirPath)
    {
        List<File> result = new ArrayList<>();
        if (aDirPath == null || aDirPath.trim().isBlank())
        {
            return Optional.empty();
        }

        File aDir = new File(aDirPath);
        if (!aDir.exists())
        {
            Logger.error(aDirPath + " does NOT exist.");
            return Optional.empty();
        }
        if (!aDir.isDirectory())
        {
            Logger.error(aDirPath + " is NOT a directory.");
            return Optional.empty();
        }
        if (!aDir.canRead())
        {
            Logger.error(aDirPath + " does NOT have read access.");
            return Optional.empty();
        }

        // A directory whose own name ends in .itmsp is returned alone, and its contents are not
        // scanned.
        if (isValidITMSPackageName(aDir.getName()))
        {
            result.add(aDir);
            return Optional.of(result);
        }

        File[] filesArray = aDir.listFiles();
        if (filesArray == null)
        {
            return Optional.empty();
        }

        for (File aFile : filesArray)
        {
            if (ITMSPackage.isValidITMSPackageName(aFile.getName()))
            {
                result.add(aFile);
            }
            else
            {
                Logger.debug("Ignoring file: " + aFile.getPath() + " because it is NOT an iTMS package.");
            }
        }

        // An empty result is still returned as a present Optional, so callers must check the list
        // themselves.
        if (result.isEmpty())
        {
            Logger.error("The directory: " + aDir.getPath() + " does NOT have any valid iTMS packages.");
        }

        return Optional.of(result);
    }

    /**
     * Looks for invalid files that are in a directory that may contain valid packages.
     *
     * @param aDirPath A full path to a directory that may contain invalid packages.
     * @return A list of file paths that are invalid. If the directory is NOT an iTMSP package, empty/nil is returned if no invalid files are
     *         found.
     */
    public static List<File> invalidItmspFilesForDirectoryPath(String aDirPath)
    {
        List<File> result = new ArrayList<>();
        if (aDirPath == null || aDirPath.isBlank())
        {
            return null;
        }

        File aDir = new File(aDirPath);
        if (!aDir.exists())
        {
            Logger.error(aDirPath + " does NOT exist. CANNOT check for invalid packages within it.");
            return null;
        }
        if (!aDir.isDirectory())
        {
            Logger.error(aDirPath + " is NOT a directory. CANNOT check for invalid packages within it.");
            return null;
        }
        if (!aDir.canRead())
        {
            Logger.error(aDirPath + " does NOT have read access. CANNOT check for invalid packages within it.");
            return null;
        }

        // An itmsp directory itself yields null rather than an empty list.
        if (ITMSPackage.isValidITMSPackageName(aDir.getName()))
        {
            return null;
        }

        File[] itmspFilesArray = aDir.listFiles();
        if (itmspFilesArray == null)
        {
            return null;
        }

        validItmspFilesForDirectoryPath(aDirPath).ifPresent(validItmspFilesList -> {
            for (File aItmspFile : itmspFilesArray)
            {
                boolean aItmspFileIsUnknown = !validItmspFilesList.contains(aItmspFile);
                // Names that begin with a dot are left out, so hidden files are never reported as
                // invalid.
                boolean aItmspFileIsNotPrivate = aItmspFile.getName().indexOf('.') != 0;
                if (aItmspFileIsUnknown && aItmspFileIsNotPrivate)
                {
                    result.add(aItmspFile);
                }
            }
        });

        return result;
    }

    /**
     * Supports validation of a String that represents the name of the an iTMS package.
     * <p>
     * Note: this only verifies that the file extension of a name is 'itmsp'.
     * 
     * @param aName - the name of a potential package
     * @return true if the name is a valid iTMS package name, otherwise false
     */
    public static boolean isValidITMSPackageName(String aName)
    {
        if (aName == null || aName.isBlank())
        {
            return false;
        }

        // The match is case-sensitive, so a name ending in ".ITMSP" is rejected.
        return NSPathUtilities.pathExtension(aName).equals("itmsp");
    }

    /**
     * Fetches a lower cased version of the name of the metadata.xml file.
     * 
     * @return the name of the metadata.xml file
     */
    public String metadataFileNameLowerCased()
    {
        String fileName = metadataFileName();
        if (fileName == null)
        {
            return null;
        }

        return fileName.toLowerCase();
    }

    /**
     * Fetches the name of the metadata.xml file.
     * 
     * @return the name of the metadata.xml file
     */
    public String metadataFileName()
    {
        if (metadataCaseSensitiveFileName != null)
        {
            return metadataCaseSensitiveFileName;
        }

        Logger.debug("Getting case-sensitive metadata xml filename...");

        if (this.metadataCaseSensitiveFileName == null || this.metadataCaseSensitiveFileName.isEmpty())
        {
            // The lookup runs against allPackageFiles(), so a hidden or filtered file is never
            // found, and the last case-insensitive match wins.
            this.metadataCaseSensitiveFileName = this.caseSensitiveFileNameForFileName(DEFAULT_METADATA_FILE_NAME);
        }
        Logger.debug("  Case-sensitive metadata filename is: " + this.metadataCaseSensitiveFileName);

        return this.metadataCaseSensitiveFileName;
    }

    /**
     * Gets contents of metadata file.
     * 
     * @return string or null.
     */
    public String metadataFileContents()
    {
        if (this.metadataFileContents != null)
        {
            return this.metadataFileContents;
        }

        // The contents are read once and cached; metadataFileHasChanged() reads the disk again and
        // compares against this cached copy.
        this.metadataFileContents = this.fileContentsForFileName(this.metadataFileName());

        return this.metadataFileContents;
    }

    /**
     * Gets the checksum of the contents of metadata file.
     * 
     * @return string or null.
     */
    @Override
    public String metadataFileChecksum()
    {
        if (this.metadataFileChecksum != null)
        {
            return this.metadataFileChecksum;
        }

        if ((this.metadataFileContents() == null) || this.metadataFileContents().isBlank())
        {
            return null;
        }

        try
        {
            this.metadataFileChecksum = StringUtil.byteArrayToHexString(CoreFileUtil.md5(new ByteArrayInputStream(
                    this.metadataFileContents().getBytes(StandardCharsets.UTF_8))));
        }
        catch (Exception e)
        {
            Logger.warn("Failed to md5 metadata.xml", e);
        }

        return this.metadataFileChecksum;
    }

    /**
     * Verifies that the metadata file contents have been changed.
     * <p>
     * The current metadata file is checked against the prior metadata file contents.
     * 
     * @return <code>true</code> if changes are detected, <code>false</code> otherwise.
     */
    public boolean metadataFileHasChanged()
    {
        String currentMetadataFileContents = this.fileContentsForFileName(this.metadataFileName());

        if ((currentMetadataFileContents == null) || currentMetadataFileContents.isBlank())
        {
            // An empty or unreadable file counts as a change only if non-empty contents were
            // cached before.
            return (this.metadataFileContents() != null) && (!this.metadataFileContents().isBlank());
        }

        String currentMetadataFileChecksum;
        try
        {
            currentMetadataFileChecksum = StringUtil.byteArrayToHexString(CoreFileUtil.md5(new ByteArrayInputStream(
                    currentMetadataFileContents.getBytes(StandardCharsets.UTF_8))));
        }
        catch (Exception e)
        {
            Logger.warn("Failed to md5 metadata.xml", e);

            return !this.metadataFileContents().equalsIgnoreCase(currentMetadataFileContents);
        }

        if (currentMetadataFileChecksum.isBlank())
        {
            return (this.metadataFileChecksum() != null) && (!this.metadataFileChecksum().isBlank());
        }

        // metadataFileChecksum() may be null if the cached contents were empty, and then this call
        // throws.
        return !this.metadataFileChecksum().equalsIgnoreCase(currentMetadataFileChecksum);
    }

    /**
     * Checks if the metadata.xml file in the package is well-formed.
     * 
     * @return true if the metadata.xml file is well formed, otherwise false
     */
    public boolean isMetadataWellFormed()
    {
        String metadataString = this.metadataFileContents();
        if (metadataString == null || metadataString.isEmpty())
        {
            Logger.error("  The metadata.xml file in " + this.packageNameWithPath() + " doesn't exist or is empty.");

            return false;
        }

        // check if metadata.xml was properly cased in the package before running xml well formed check.
        if (!this.isMetadataFilenameProperlyCased())
        {
            Logger.error("  The XML file: " + this.metadataFileName() + " in " + this.packageNameWithPath()
                    + " is NOT properly cased.  It needs to be all lower case.");

            return false;
        }

        return this.isXMLWellFormed(this.metadataFileName());
    }

    private boolean isMetadataFilenameCaseCheckDisabled() {
        String disabled = System.getProperty("DisableMetadataCaseCheck");
        // Only the value "true", in any case, turns the check off; any other value keeps it on.
        if(disabled != null) {
            boolean isOff = false;
            try{
                isOff = Boolean.parseBoolean(disabled);
            } catch (Exception e) {}

            return isOff;
        } else {
            return false;
        }
    }

    private boolean isMetadataFilenameProperlyCased()
    {
       
        // allow ability to disable metadata.xml case check
        if(isMetadataFilenameCaseCheckDisabled()){
            return true;
        }

        String filename = this.metadataFileName();
        String lowercaseFilename = this.metadataFileNameLowerCased();

        // if either filename or lower cased filename is null that is OK.
        if (filename == null || lowercaseFilename == null)
        {
            return true;
        }

        if (filename.equals(lowercaseFilename))
        {
            return true;
        }

        // at this point the metadata.xml file is not lower cased.
        String lowercaseSource = filename.toLowerCase();
        if (lowercaseSource.equals(lowercaseFilename))
        {
            return false;
        }

        return true;
    }

    /**
     * Fetches the name of this package.
     * <p>
     * Note: This has no path information, if you want that see {@link #packageNameWithPath()}.
     * 
     * @return the name of this package
     */
    @Override
    public String packageName()
    {
        return this.packageFile.getName();
    }

    /**
     * Fetches the name of this package including the entire path.
     * 
     * @return the name of this package with the path
     */
    public String packageNameWithPath()
    {
        return this.packageFile.getPath();
    }

    /**
     * Fetches the new name of this package, if any.
     * 
     * @return the name for this package or null if it should remain the same
     */
    public String newPackageName()
    {
        return this.newPackageName;
    }

    /**
     * Sets the new name of this package.
     * 
     * @param newPackageName name for this package or null if it should remain the same
     */
    public void setNewPackageName(String newPackageName)
    {
        this.newPackageName = newPackageName;
    }

    /**
     * Fetches all files in the package; only invokes file retrieval once.
     * <p>
     * This returns an array of File objects that represent files in the package that should be uploaded. Hidden files, compression,
     * encryption and info related files, and ignored files (such as playlist info) are excluded.
     * 
     * @return array of all files that represent the package (if they exist)
     */
    public List<File> allPackageFiles()
    {
        if (this.packageFiles != null)
        {
            return this.packageFiles;
        }

        // listFiles() returns null on an I/O error; an empty list is used instead, so the package
        // is treated as holding no files.
        List<File> tempFilesList = Optional.ofNullable(this.packageFile.listFiles()).map(List::of).orElse(new ArrayList<>());

        // let's now gather the list of files that are valid
        Logger.info("Gathering the list of valid files from the package ...");

        List<File> tempArray = new ArrayList<>();

        for (File oneFileInPkg : tempFilesList)
        {
            String fileExtension = NSPathUtilities.pathExtension(oneFileInPkg.getName()).toLowerCase();
            String lowerCaseFileName = oneFileInPkg.getName().toLowerCase();
            String fileName = oneFileInPkg.getName();

            // filter out hidden files
            if (oneFileInPkg.getName().indexOf('.') == 0)
            {
                Logger.info("  " + fileName + " will be ignored.");
                continue;
            }
            // filter out files that we don't want to upload based on their file extensions
            else if (ITMSPackage.encryptedExtensions.contains(fileExtension) || ITMSPackage.compressionExtensions.contains(fileExtension)
                    || ITMSPackage.infoExtensions.contains(fileExtension))
            {
                Logger.debug("  " + fileName
                        + " is a compression or encryption related filetype; NOT added to the valid files list");
                continue;
            }
            // filter out files that we don't want to upload based on their file names
            else if (ITMSPackage.ignoredFileNames.contains(lowerCaseFileName))
            {
                Logger.debug("  " + fileName + " is an ignored filetype; NOT added to the valid files list");
                continue;
            }
            // any other file is treated as a file to be uploaded
            else
            {
                Logger.debug("  " + fileName
                        + " will be verified by Apple's web service to determine if it is a valid file.");

                tempArray.add(oneFileInPkg);
            }
        }

        // The result is cached for the life of the instance; files added to the folder later are
        // not seen unless the field is reset.
        this.packageFiles = tempArray;

        Logger.info("Finished gathering the list of valid files from the package.");

        return this.packageFiles;
    }

    /**
     * Fetches the files that were requested by Apple for upload.
     * <p>
     * This returns an array of File objects that represent files in the package that Apple requested be uploaded.
     * 
     * @return array of file instances that represent the files to upload based on what Apple returned to the client or <code>null</code>
     *         (which means all files should be uploaded)
     */
    public List<File> filesRequestedByApple()
    {
        // this may be null; if so it will be understood to mean that all files should be uploaded
        return this.filesRequestedByApple;
    }

    /**
     * Fetches the transportable files that were requested to be uploaded.
     * 
     * @return transportable files
     */
    public List<TransportableFile> getRequestedTransportableFiles()
    {
        return this.requestedTransportableFiles;
    }

    /**
     * Sets the transportable files requested by the server to the specified collection of transportable files
     * 
     * @param transportableFiles array of files to be uploaded
     * @return <code>true</code> if the file list was set successfully, <code>false</code> otherwise
     */
    public boolean setRequestedTransportableFiles(List<TransportableFile> transportableFiles)
    {
        // Path of the itmsp
        String packagePath = this.packageNameWithPath();
        Path itmspPath = Paths.get(packagePath).normalize();

        // Do a sanity check.
        List<File> filesToUpload = new ArrayList<>();
        List<String> fileNamesToUpload = new ArrayList<>();

        for (TransportableFile aTransportableFile : transportableFiles)
        {
            String aFileName = aTransportableFile.getFileName();
            try
            {
                // A file that fails a check is logged and left out of filesRequestedByApple, but
                // it stays in requestedTransportableFiles with no file set on it.
                File aFileToUpload = this.checkRequestedFile(itmspPath, packagePath, aFileName);
                filesToUpload.add(aFileToUpload);
                aTransportableFile.setFile(aFileToUpload);
                fileNamesToUpload.add(aFileName);
            }
            catch (IllegalStateException e)
            {
                Logger.error(e.getMessage());
            }
        }

        // The requested files are set on the package no matter what they are, whether we were able verify them or not.
        this.requestedTransportableFiles = transportableFiles;
        this.filesRequestedByApple = filesToUpload;

        Logger.info("The list of files requested for upload by Apple is: " + fileNamesToUpload + ".  These are the files that will be uploaded.");

        // This always returns true, even when no requested file passes the checks.
        return true;
    }

    /**
     * Sets the files requested by the server to the specified collection of files.
     * <p>
     * Note: This method is deprecated in favour of {@link #setRequestedTransportableFiles(List)}
     * 
     * @param fileNamesToUpload array of file names to upload
     * @return <code>true</code> if the file list was set successfully, <code>false</code> otherwise
     */
    @Deprecated
    public boolean setFilesRequestedByApple(List<String> fileNamesToUpload)
    {
        if (fileNamesToUpload != null)
        {
            try
            {
                // Unlike the newer setter, one bad name makes the whole call fail and keeps the
                // earlier list.
                this.filesRequestedByApple = this.checkFilesToUpload(fileNamesToUpload);
            }
            catch (Exception e)
            {
                Logger.error(e.getMessage());

                return false;
            }

            Logger.info("The list of files requested for upload by Apple is: " + fileNamesToUpload + ".  These are the files that will be uploaded.");
        }
        else
        {
            // A null list means every package file is to be uploaded; see packageFilesToUse().
            this.filesRequestedByApple = null;
        }

        return true;
    }

    private List<File> checkFilesToUpload(List<String> fileNamesToUpload) throws IllegalStateException
    {
        if (null == fileNamesToUpload)
        {
            return null;
        }

        // Construct these short lived objects up front.
        String packagePath = this.packageNameWithPath();
        Path itmspPath = Paths.get(packagePath).normalize();

        // Create a list of files to upload.
        ArrayList<File> filesToUpload = new ArrayList<>();
        for (String fileNameToUpload : fileNamesToUpload)
        {
            File result = this.checkRequestedFile(itmspPath, packagePath, fileNameToUpload);

            if (result != null)
            {
                filesToUpload.add(result);
            }
        }

        return filesToUpload;
    }

    /**
     * Checks that a file requested by Apple is inside the itmsp, among the package files and present locally.
     * 
     * @return the requested file, or null if the file name is blank
     * @throws IllegalStateException If the itmsp does not contain the requested file.
     */
    private File checkRequestedFile(@Nonnull Path itmspPath, @Nonnull String packagePath, @Nonnull String fileNameToUpload)
            throws IllegalStateException
    {
        ParamCheck.requireNonNull(itmspPath, "itmspPath");
        ParamCheck.requireNonNull(packagePath, "packagePath");
        ParamCheck.requireNonNull(fileNameToUpload, "fileNameToUpload");

        if (fileNameToUpload.isBlank())
        {
            // A blank name yields null; setRequestedTransportableFiles adds that null to its list
            // as is, while checkFilesToUpload leaves it out.
            return null;
        }

        /* Check that the file is in the itmsp */
        String fullFileName = NSPathUtilities.stringByAppendingPathComponent(packagePath, fileNameToUpload);
        Path fullFilePath = Paths.get(fullFileName).normalize();
        // After normalization a name such as ../other climbs out of the package, so startsWith
        // rejects any name that would resolve outside the itmsp directory.
        if (!fullFilePath.startsWith(itmspPath))
        {
            throw new IllegalStateException("The file " + fileNameToUpload
                    + " is from the list of files requested by Apple, but it is not in the itmsp directory.");
        }

        // Check that the package actually contains this file.
        File aFileToUpload = fullFilePath.toFile();
        // This test applies only once allPackageFiles() has filled the cache; before that any
        // existing file inside the package passes.
        if (null != this.packageFiles && !this.packageFiles.contains(aFileToUpload))
        {
            throw new IllegalStateException("The file " + fileNameToUpload
                    + " is from the list of files requested by Apple, but it was not in the list of original files.");
        }

        // Check that this file returned by Apple still exists locally
        if (!aFileToUpload.exists())
        {
            throw new IllegalStateException("The file " + fileNameToUpload
                    + " is from the list of files requested by Apple, but it was not found locally.");
        }

        return aFileToUpload;
    }

    /**
     * Fetches the files that should be upload.
     * 
     * @return array of files
     */
    private List<File> packageFilesToUse()
    {
        if (this.filesRequestedByApple() == null)
        {
            return this.allPackageFiles();
        }
        else
        {
            return this.filesRequestedByApple();
        }
    }

    private boolean doesCompressedFileExistForFile(File aFile)
    {
        if (aFile == null)
        {
            return false;
        }

        File compressedFile = this.existingCompressedFileForFile(aFile);
        return compressedFile != null && compressedFile.exists();
    }

    /**
     * Checks if a file has any encryption related files for it.
     *
     * @param aFile - the local file to check
     * @return true if the file has an encryption related file, otherwise false
     */
    public boolean doAnyEncryptionRelatedFilesExistForFile(File aFile)
    {
        if (aFile == null)
        {
            return false;
        }

        List<File> encryptionRelatedFiles = this.existingEncryptionRelatedFilesForFile(aFile);
        return encryptionRelatedFiles != null && !encryptionRelatedFiles.isEmpty();
    }

    /**
     * Removes old/outdated files that are stale from a prior upload attempt but are no longer relevant.
     * <p>
     * This deletes any local compressed versions of the given files, and their encryption related files.
     *
     * @param validLocalFiles - array of File instances that represent local files that should be examined for any stale files that are outdated
     */
    private void removeOutdatedLocalFiles(List<File> validLocalFiles)
    {
        // Deletion runs once per package instance, however many times files are confirmed.
        if (this.haveOutdatedFilesBeenDeleted)
        {
            return;
        }

        this.haveOutdatedFilesBeenDeleted = true;

        Logger.info("Checking if any encryption/compression files are outdated locally ...");

        for (File oneLocalFile : validLocalFiles)
        {
            Logger.debug("  checking file: " + oneLocalFile.getName());

            boolean shouldEncryptedFilesBeDeleted = false;

            if (this.doesCompressedFileExistForFile(oneLocalFile))
            {
                File compressedFile = this.existingCompressedFileForFile(oneLocalFile);
                // The result of delete() is ignored; a file that cannot be deleted is left in
                // place.
                compressedFile.delete();
                if (this.doAnyEncryptionRelatedFilesExistForFile(oneLocalFile))
                {
                    shouldEncryptedFilesBeDeleted = true;
                }
            }

            if (this.doAnyEncryptionRelatedFilesExistForFile(oneLocalFile))
            {
                shouldEncryptedFilesBeDeleted = true;
            }

            if (shouldEncryptedFilesBeDeleted)
            {
                List<File> encryptedFiles = this.existingEncryptionRelatedFilesForFile(oneLocalFile);

                for (File oneEncryptedFile : encryptedFiles)
                {
                    Logger.debug("  removing outdated file: " + oneEncryptedFile.getName());
                    oneEncryptedFile.delete();
                }
            }
        }

        Logger.info("Finished checking if any encryption/compression files are outdated locally.");
    }

    /**
     * Fetches an list of file names of files that should be uploaded based on those files if any that have already been uploaded successfully.
     * 
     * @param fileNamesAndFileInfoAlreadyUploaded - a dictionary of filenames and their associated file info hints
     * @param transportCharacteristics - specifies the destination host and features for the transport
     * @return an array of names of the files that should be uploaded
     * @throws Exception
     */
    public List<File> filesToBeUploaded(Map<String, Map<String, Object>> fileNamesAndFileInfoAlreadyUploaded, TransportCharacteristics transportCharacteristics) throws Exception
    {
        return this.filesToBeUploaded(fileNamesAndFileInfoAlreadyUploaded, transportCharacteristics, true);
    }

    /**
     * Fetches an list of file names of files that should be uploaded based on those files if any that have already been uploaded successfully.
     * 
     * @param fileNamesAndFileInfoAlreadyUploaded - a dictionary of filenames and their associated file info hints
     * @param preUpload - this can be set to false to have it return files that were NOT uploaded (for a remove operation)
     * @param transportCharacteristics - specifies the destination host and features for the transport
     * @return an array of names of the files that should be uploaded
     * @throws Exception
     */
    public List<File> filesToBeUploaded(Map<String, Map<String, Object>> fileNamesAndFileInfoAlreadyUploaded, TransportCharacteristics transportCharacteristics, boolean preUpload) throws Exception
    {
        // get the confirmed files that have been uploaded correctly
        List<String> confirmedUploadedFullFileNames = this.confirmFilesUploadedCorrectly(fileNamesAndFileInfoAlreadyUploaded, transportCharacteristics, false);

        // encrypted, compressd, and info file names use the full file name for confirmed files, but if we're checking to see which files are
        // left to be uploaded then we'd only be interested in the base name of the file (the original file name as it appears in the itmsp);
        // hence the call to convert the confirmed files as base files
        List<String> confirmedUploadedBaseFileNames = this.baseFileNamesForFileNames(confirmedUploadedFullFileNames);

        Logger.info("Determining which files " + (preUpload ? "should be" : "were not") + " uploaded ...");

        List<File> packageFilesInLocalItmsp = this.packageFilesToUse();
        Logger.debug("Valid local files will be checked:\n" + packageFilesInLocalItmsp);

        Logger.debug("Remote files uploaded:\n" + confirmedUploadedBaseFileNames);

        List<File> filesToBeUploadedArray = new ArrayList<>();

        for (File oneFileInPkg : packageFilesInLocalItmsp)
        {
            // The match is by plain name against base names, so a file counts as uploaded when any
            // of its compressed or encrypted forms was confirmed.
            if (confirmedUploadedBaseFileNames.contains(oneFileInPkg.getName()))
            {
                Logger.debug("Skipped, " + oneFileInPkg.getName() + " has already been uploaded successfully");

                continue;
            }

            Logger.extreme("Examining working file: " + oneFileInPkg.getName());

            Logger.debug("Adding file " + (preUpload ? "to be" : "not") + " uploaded: " + oneFileInPkg.getName());

            filesToBeUploadedArray.add(oneFileInPkg);
        }

        Logger.info("Finished determining which files " + (preUpload ? "should be" : "were not") + " uploaded.");

        Logger.extreme("ITMSPackage: files " + (preUpload ? "to be" : "not") + " uploaded:\n" + filesToBeUploadedArray);

        return filesToBeUploadedArray;
    }

    /**
     * Fetches a list of full file names of files that have been uploaded properly and are thus considered confirmed (or verified).
     * 
     * @param fileNamesAndFileInfoAlreadyUploaded - a dictionary of filenames and their associated file info hints
     * @param transportCharacteristics - specifies the destination host and features for the transport
     * @param ignoreFileSize - whether a file size mismatch is ignored
     * @return an array of full file names of files that were uploaded properly
     */
    private List<String> confirmFilesUploadedCorrectly(Map<String, Map<String, Object>> fileNamesAndFileInfoAlreadyUploaded, TransportCharacteristics transportCharacteristics, boolean ignoreFileSize)
    {
        if (fileNamesAndFileInfoAlreadyUploaded == null || fileNamesAndFileInfoAlreadyUploaded.isEmpty())
        {
            return new ArrayList<>();
        }

        List<File> packageFilesInLocalItmsp = this.packageFilesToUse();
        // This runs at most once per instance, because of haveOutdatedFilesBeenDeleted, and
        // deletes local .gz, .aes and .info companions before any comparison.
        this.removeOutdatedLocalFiles(packageFilesInLocalItmsp);

        Logger.info("Confirming that the previously uploaded files were uploaded correctly ...");
        Logger.extreme("   Ignoring file size while confirming files: " + ignoreFileSize);

        List<String> packageFileNamesInLocalItmsp = null;
        for (File file : packageFilesInLocalItmsp)
        {
            String name = file.getName();
            // The list is created lazily, so with no files to use it stays null and the filter
            // further down is skipped.
            if (packageFileNamesInLocalItmsp == null)
            {
                packageFileNamesInLocalItmsp = new ArrayList<>();
            }
            packageFileNamesInLocalItmsp.add(name);
        }

        List<String> confirmedFiles = new ArrayList<>();

        Set<String> remoteFileNames = fileNamesAndFileInfoAlreadyUploaded.keySet();

        for (String remoteFileName : remoteFileNames)
        {
            Map<String, Object> remoteFileDict = fileNamesAndFileInfoAlreadyUploaded.get(remoteFileName);

            Long remoteFileLastModified = (Long) remoteFileDict.get("RemoteFileLastModified");
            Long remoteFileSize = (Long) remoteFileDict.get("RemoteFileSize");

            String assetFileName = this.assetNameForFileName(remoteFileName);
            String fullLocalFilePathForAsset = NSPathUtilities.stringByAppendingPathComponent(this.packageNameWithPath(), assetFileName);
            File localAssetFile = new File(fullLocalFilePathForAsset);

            String localFilePath = NSPathUtilities.stringByAppendingPathComponent(this.packageNameWithPath(), remoteFileName);
            File localFile = new File(localFilePath);

            // check if file is no longer available locally
            if (!localFile.exists())
            {
                Logger.extreme("   Unconfirmed file: " + remoteFileName + " is no longer available locally.");
                continue;
            }

            // check if there's a mismatch in last modified dates
            if (localFile.lastModified() > remoteFileLastModified)
            {
                Date localFileDate = new Date(localFile.lastModified());
                Date remoteFileDate = new Date(remoteFileLastModified);
                Logger.extreme("   Unconfirmed file: " + remoteFileName + ", date mismatch.  local file's date is " + localFileDate //
                        + ", remote file's date is " + remoteFileDate);
                continue;
            }

            // check if there's a mismatch in the file sizes
            if (!ignoreFileSize && this.getFileSize(localFile) != remoteFileSize)
            {
                Logger.extreme("   Unconfirmed file: " + remoteFileName + ", file size mismatch.  local file size = " //
                        + StringUtil.longToSizeSpec(this.getFileSize(localFile)) + ", remote file size = " + StringUtil.longToSizeSpec(remoteFileSize));
                continue;
            }

            // check if the asset file is no longer available locally
            if (!localAssetFile.exists())
            {
                Logger.extreme("   Unconfirmed file: " + remoteFileName + ", asset file is no longer available locally.");
                continue;
            }

            // skip files that are not among the package files to use
            if (packageFileNamesInLocalItmsp != null && !packageFileNamesInLocalItmsp.contains(remoteFileName))
            {
                Logger.extreme("   Unconfirmed file: " + remoteFileName + " is not set to be uploaded.");
                continue;
            }

            // check if it is an encrypted, compressed, or a playlist/album info file.
            if ((!this.isInfoFileName(remoteFileName)) && (!this.isCompressedFileName(remoteFileName)) && (!this.isEncryptedFileName(remoteFileName)))
            {
                confirmedFiles.add(remoteFileName);

                Logger.debug("   confirmed file: " + remoteFileName);
            }
        }

        Logger.info("Finished confirming that the previously uploaded files were uploaded correctly.");

        Logger.extreme("Files previously uploaded successfully:\n" + confirmedFiles + "\n");

        return confirmedFiles;
    }

    /**
     * Gets the list of files that should be removed from the destination (on Apple's server).
     * <p>
     * Note: this will also include remote files that are no longer in the package.
     * 
     * @param fileNamesAndFileInfoAlreadyUploaded - a dictionary of filenames and their associated file info hints
     * @param transportCharacteristics - specifies the destination host and features for the transport
     * @return a collection of string values that represent the files that should be removed from the destination server
     */
    public Collection<String> filesToBeRemovedFromDestination(Map<String, Map<String, Object>> fileNamesAndFileInfoAlreadyUploaded, TransportCharacteristics transportCharacteristics)
    {
        if (fileNamesAndFileInfoAlreadyUploaded == null)
        {
            return null;
        }

        List<String> confirmedUploadedFileNames;

        // when chunking is enabled, then ignore file size matching as a mismatch could cause a file which was already correctly uploaded
        // from showing up as incorrectly uploaded and thus incorrectly removed.
        if (transportCharacteristics.isChunkingEnabled())
        {
            confirmedUploadedFileNames = this.confirmFilesUploadedCorrectly(fileNamesAndFileInfoAlreadyUploaded, transportCharacteristics, true);
        }
        else
        {
            confirmedUploadedFileNames = this.confirmFilesUploadedCorrectly(fileNamesAndFileInfoAlreadyUploaded, transportCharacteristics, false);
        }

        Logger.info("Determining which files (if any) should be removed from the Apple remote server ...");

        if (confirmedUploadedFileNames == null)
        {
            Logger.error("An error occurred while determining which files need to be removed.");
            return null;
        }

        // do a diff
        Set<String> allUploadedFileNames = fileNamesAndFileInfoAlreadyUploaded.keySet();
        Set<String> removeTheseFilesSet = new HashSet<>(allUploadedFileNames);

        // The files to remove are the remote names minus the confirmed ones, so every remote file
        // that cannot be confirmed is deleted remotely.
        confirmedUploadedFileNames.forEach(removeTheseFilesSet::remove);

        Logger.info("Finished determining which files (if any) should be removed from the Apple remote server.");

        Logger.extreme("Files to be removed from destination:\n" + removeTheseFilesSet);

        return removeTheseFilesSet;
    }

    /**
     * Fetches the base name of the file (the original file name as it appears in the itmsp).
     * 
     * @param aFileName - the file name for which the base name is desired
     * @return the base file name for a file name
     */
    private String assetNameForFileName(String aFileName)
    {
        if (aFileName == null || aFileName.isEmpty())
        {
            return null;
        }

        String oneFileBaseNameAlreadyUploaded = aFileName;

        // unpack compressed and encrypted uploads to see the original files
        while (oneFileBaseNameAlreadyUploaded != null && (!oneFileBaseNameAlreadyUploaded.isEmpty()))
        {
            if (ITMSPackage.encryptedExtensions.contains(NSPathUtilities.pathExtension(oneFileBaseNameAlreadyUploaded).toLowerCase())
                    || ITMSPackage.compressionExtensions.contains(NSPathUtilities.pathExtension(oneFileBaseNameAlreadyUploaded).toLowerCase())
                    || ITMSPackage.infoExtensions.contains(NSPathUtilities.pathExtension(oneFileBaseNameAlreadyUploaded).toLowerCase()))
            {
                // For example, a.wav.gz.aes becomes a.wav.gz, then a.wav, and the loop stops
                // because wav is not in these lists.
                oneFileBaseNameAlreadyUploaded = NSPathUtilities.stringByDeletingPathExtension(oneFileBaseNameAlreadyUploaded);
            }
            else
            {
                break;
            }
        }

        return oneFileBaseNameAlreadyUploaded;
    }

    /**
     * Tells if a file is compressed based on its extension.
     * 
     * @param aFileName - the name of a file to examine
     * @return true if the file is compressed, otherwise false
     */
    public boolean isCompressedFileName(String aFileName)
    {
        if (aFileName == null || aFileName.isEmpty())
        {
            return false;
        }

        String fileExtension = NSPathUtilities.pathExtension(aFileName).toLowerCase();
        return ITMSPackage.compressionExtensions.contains(fileExtension);
    }

    /**
     * Tells if a file is encrypted based on its extension.
     * 
     * @param aFileName - the name of a file to examine
     * @return true if the file is encrypted, otherwise false
     */
    public boolean isEncryptedFileName(String aFileName)
    {
        if (aFileName == null || aFileName.isEmpty())
        {
            return false;
        }

        String fileExtension = NSPathUtilities.pathExtension(aFileName).toLowerCase();
        return ITMSPackage.encryptedExtensions.contains(fileExtension);
    }

    /**
     * Tells if a file an "info" file based on its extension.
     * 
     * @param aFileName - the name of a file to examine
     * @return true if the file is an info file, otherwise false
     */
    public boolean isInfoFileName(String aFileName)
    {
        if (aFileName == null || aFileName.isEmpty())
        {
            return false;
        }

        String fileExtension = NSPathUtilities.pathExtension(aFileName).toLowerCase();
        return ITMSPackage.infoExtensions.contains(fileExtension);
    }

    /**
     * Fetches the base file names for the given file names.
     * 
     * @param fileNames - an array of file names
     * @return array of base file names
     */
    private List<String> baseFileNamesForFileNames(List<String> fileNames)
    {
        Set<String> fileNamesSet = new HashSet<>();

        for (String oneFileName : fileNames)
        {
            fileNamesSet.add(this.assetNameForFileName(oneFileName));
        }

        return new ArrayList<>(fileNamesSet);
    }

    /**
     * Fetches the encryption and info related files for this file in its folder.
     *
     * @param aFile - the local file to check
     * @return an array of encryption related files, otherwise null
     */
    private List<File> existingEncryptionRelatedFilesForFile(File aFile)
    {
        if (aFile == null)
        {
            return null;
        }

        // if the file param passed in is already an info/encrypted file then do nothing.
        if (this.isEncryptedFileName(aFile.getName()) || this.isInfoFileName(aFile.getName()))
        {
            return null;
        }

        File parentFolder = aFile.getParentFile();
        if (parentFolder == null)
        {
            return null;
        }

        List<File> filesToReturn = new ArrayList<>();

        // get all the files inside the folder, those files should contain the matches
        File[] allFilesInFolder = parentFolder.listFiles();
        if (null != allFilesInFolder)
        {
            for (File oneFileInFolder : allFilesInFolder)
            {
                String oneFileInFolderName = oneFileInFolder.getName();
                // The match is by name prefix, so a.wav also picks up a.wav2.aes.
                if ((this.isEncryptedFileName(oneFileInFolderName) || this.isInfoFileName(oneFileInFolderName)) && oneFileInFolderName.startsWith(aFile.getName()))
                {
                    filesToReturn.add(oneFileInFolder);
                }
            }
        }

        return filesToReturn;
    }

    /**
     * Fetches the proper extension for a compressed version of a file.
     *
     * @param aFile - the local file to check
     * @return the extension including the . character (eg: .gz) or null
     */
    public String compressionExtensionForFile(File aFile)
    {
        if (aFile == null)
        {
            return null;
        }

        // Every file uses .gz, whatever its type.
        return ".gz";
    }

    /**
     * Fetches the proper extension for an encrypted version of a file.
     *
     * @param aFile - the local file to check
     * @return the extension including the . character (eg: .aes) or null
     */
    public String encryptedExtensionForFile(File aFile)
    {
        if (aFile == null)
        {
            return null;
        }

        return ".aes";
    }

    /**
     * Fetches the name of the encrypted file for a specified info file name.
     *
     * @param aFileName - the name of the local file for which an encrypted version should be found
     * @return the name of the encrypted file or null
     */
    public String encryptedFileNameForInfoFileName(String aFileName)
    {
        if (aFileName == null || aFileName.isEmpty())
        {
            return null;
        }

        if (!this.isInfoFileName(aFileName))
        {
            return null;
        }

        String encryptExt = this.encryptedExtensionForFile(new File(NSPathUtilities.stringByAppendingPathComponent(this.packageNameWithPath(), aFileName)));
        // For example, a.wav.info becomes a.wav.aes.
        return NSPathUtilities.stringByDeletingPathExtension(aFileName) + encryptExt;
    }

    /**
     * In case this file has a compressed version in this package, fetch a reference to it.
     * 
     * @param aFile - the local file to check
     * @return a reference to the compressed version of the file or null
     */
    private File existingCompressedFileForFile(File aFile)
    {
        if (aFile == null)
        {
            return null;
        }

        Logger.extreme("  Looking for compressed version of file: " + aFile.getName() + " in folder: "
                + NSPathUtilities.stringByDeletingLastPathComponent(aFile.getAbsolutePath()) + " ...");

        String compressionExt = this.compressionExtensionForFile(aFile);
        if (compressionExt == null)
        {
            return null;
        }

        File compressedFile = new File(aFile.getAbsolutePath() + compressionExt);
        if (compressedFile.exists())
        {
            Logger.extreme("  Found compressed file: " + compressedFile.getName());

            return compressedFile;
        }

        return null;
    }

    /**
     * Validates the file checksums against the given remote md5 checksums.
     * <p>
     * This method will fail immediately if any of the files don't match.
     * 
     * @throws RuntimeException An unexpected, unrecoverable error
     * @param remoteChecksums A dictionary that maps file names to MD5 values.
     * @param minimumChecksumSize If this is non-nil, any files smaller than this size won't be check
     * @param checksumCompletedBefore This should be set to true if a resume operation is being done
     * @param fileLastModifiedTimestamps map (string to number) from the upload status object
     * @param service the web service used to report a completed checksum
     * @return true if all the files that are compared have the correct checksum value, otherwise false
     */
    public boolean validateFileChecksums(Map remoteChecksums, Number minimumChecksumSize, boolean checksumCompletedBefore, Map fileLastModifiedTimestamps, WebService service)
    {
        // Info from an earlier run is dropped, so checksumInfo() holds only files hashed in this
        // call.
        this.checksumInfo.clear();

        String checksumComparison = System.getProperty("checksumComparison");
        if (checksumComparison != null && checksumComparison.equalsIgnoreCase("false"))
        {
            Logger.info("Checksum comparison has been manually turned off.");
            return true;
        }

        if ((remoteChecksums == null) || remoteChecksums.isEmpty())
        {
            Logger.info("Apple did not return a list of files to have their md5 checksums checked.");
            return true;
        }

        List<File> filesNeedingChecksum;
        try
        {
            filesNeedingChecksum = this.filesNeedingChecksumValidation(remoteChecksums, minimumChecksumSize, checksumCompletedBefore, fileLastModifiedTimestamps);
        }
        catch (RuntimeException re)
        {
            Logger.error("An error has occurred while preparing to validate checksums.", re);

            return false;
        }

        if (filesNeedingChecksum == null || filesNeedingChecksum.isEmpty())
        {
            Logger.info("There are no files needing checksum validation.");
            return true;
        }

        /*
         * Sort the set so we process smallest files first.
         */
        filesNeedingChecksum.sort(new CompareFilesBySizesAndPaths());

        ExecutorService checksumWorkerPool = Executors.newWorkStealingPool();
        List<Future<Pair<FileWrapper, Boolean>>> futures = new ArrayList<>();
        AtomicBoolean cancelled = new AtomicBoolean(false);
        Supplier<Boolean> cancellationSupplier = cancelled::get;

        boolean haveFileLargerThanThreshold = false;
        DefaultProgressLogger progressLogger = new DefaultProgressLogger();
        progressLogger.setReportingPercentage(3.0);
        progressLogger.setMaxReportingInterval(Duration.ofMinutes(5));

        // Format for percentage
        NumberFormat numberFormatter = NumberFormat.getNumberInstance();
        numberFormatter.setRoundingMode(RoundingMode.HALF_UP);
        numberFormatter.setMinimumFractionDigits(2);
        numberFormatter.setMaximumFractionDigits(2);

        progressLogger.setLoggingFunction((count, size, percentage) -> Logger
                .info("Checksum calculations are " + numberFormatter.format(percentage) + "% complete."));

        // Build an array of FileWrapper instances to encapsulate the files needing checksum
        // validation for later use.
        List<FileWrapper> fileWrappersNeedingChecksum = filesNeedingChecksum //
                .stream() //
                .map(File::toPath) //
                .map(filePath -> new FileWrapper(filePath, progressLogger).withCancellationSupplier(cancellationSupplier)) //
                .collect(Collectors.toList());

        // Register the files with the progress logger.
        for (FileWrapper fileWrapper : fileWrappersNeedingChecksum)
        {
            long fileSize = this.getFileSize(fileWrapper.getFile());
            progressLogger.registerSize(fileWrapper, fileSize);

            // remember whether any file is larger than the minimum checksum size
            if (minimumChecksumSize != null && fileSize > minimumChecksumSize.longValue())
            {
                haveFileLargerThanThreshold = true;
            }
        }

        // Start the monitoring
        progressLogger.start();

        for (FileWrapper fileInPkg : fileWrappersNeedingChecksum)
        {
            String fileName = fileInPkg.getFileName();

            String remoteMD5Value = (String) remoteChecksums.get(fileName);

            // Each task hashes one file and pairs it with its result, so a failure can be matched
            // to its file; files were sorted smallest first, so small mismatches tend to surface
            // early.
            Future<Pair<FileWrapper, Boolean>> future = checksumWorkerPool.submit(() -> Pair.of(fileInPkg, this.isChecksumValidForFile(fileInPkg, remoteMD5Value)));

            futures.add(future);
        }

        boolean failed = false;
        while (!futures.isEmpty())
        {
            Future<Pair<FileWrapper, Boolean>> future = futures.remove(0);
            try
            {
                // The short timeout lets the loop go round all pending futures instead of blocking
                // on one large file, so a failure in any file is seen soon and cancels the rest.
                Pair<FileWrapper, Boolean> result = future.get(25, TimeUnit.MILLISECONDS);
                // Cancel the remaining work if anything failed...
                if (!result.right.booleanValue())
                {
                    failed = true;
                    // Setting the flag is read by every FileWrapper through its cancellation
                    // supplier, so hashes still running stop early once one file has failed.
                    cancelled.set(true);
                }
            }
            catch (InterruptedException e)
            {
                // Allow a retry
                futures.add(future);
            }
            catch (ExecutionException e)
            {
                // A task stopped by the cancellation flag ends this way; it is not counted as a
                // new failure because the failure that set the flag was already recorded.
                if (e.getCause() instanceof CancellationException)
                {
                    // Normal result...
                    continue;
                }
                failed = true;
            }
            catch (TimeoutException e)
            {
                // A task that is not done yet goes to the back of the queue, so the loop only ends
                // once every future has produced a result or an error.
                futures.add(future);
            }
        }
        if (failed)
        {
            progressLogger.stop((duration, count, totalCount) -> {
            });
            // On failure the pool is stopped at once, which also interrupts hashes still running;
            // on success it is left to finish idle.
            checksumWorkerPool.shutdownNow();
            return false;
        }

        progressLogger.stop((duration, count, totalCount) -> {
            String dur = String.format("%s d %sh %sm %ss", Long.valueOf(duration.toDaysPart()), Integer.valueOf(duration.toHoursPart()), Integer.valueOf(duration.toMinutesPart()), Integer.valueOf(duration.toSecondsPart()));
            Logger.info("Checksum calculation(s) complete, elapsed time: " + dur + ".");
        });

        // report the completed checksum to the server the first time it completes
        if (!checksumCompletedBefore)
        {
            // The completed checksum is reported only on the first full pass, and only when no
            // threshold is set or at least one file exceeds it.
            boolean callSoapOperation = false;
            if (minimumChecksumSize != null && haveFileLargerThanThreshold)
            {
                callSoapOperation = true;
            }
            else if (minimumChecksumSize == null)
            {
                callSoapOperation = true;
            }
            if (callSoapOperation)
            {
                service.clientChecksumCompletedOperation(this);
            }
        }

        Logger.info("Done checking the md5 checksum.");

        return true;
    }

    /**
     * Fetches the list of files suitable for further checksum validation.
     *
     * @param remoteChecksums A dictionary that maps file names to MD5 values.
     * @param minimumChecksumSize If this is non-nil, any files smaller than this size won't be check
     * @param checksumCompletedBefore checkes if checksum has been completed before, either true or false
     * @param fileLastModifiedTimestamps map (string to number) from the upload status object
     * @return A set of {@link File} instances
     */
    @SuppressWarnings("unchecked")
    private List<File> filesNeedingChecksumValidation(@SuppressWarnings("rawtypes") Map remoteChecksums, Number minimumChecksumSize, boolean checksumCompletedBefore, @SuppressWarnings("rawtypes") Map fileLastModifiedTimestamps)
    {
        if ((remoteChecksums == null) || remoteChecksums.isEmpty())
        {
            return null;
        }

        List<File> files = new ArrayList<>(remoteChecksums.size());

        @SuppressWarnings("rawtypes")
        Set keySet = remoteChecksums.keySet();
        Logger.info("Checking the MD5 checksum of the files: " + keySet);

        for (String fileName : (Set<String>) keySet)
        {
            String fileInPkgPath = NSPathUtilities.stringByAppendingPathComponent(this.packageNameWithPath(), fileName);
            File fileInPkg = new File(fileInPkgPath);
            // Every file the server names must exist in the package, even one that would later be
            // skipped on resume.
            if (!fileInPkg.exists())
            {
                // A missing file is thrown rather than skipped; validateFileChecksums catches this
                // and fails the whole check.
                throw new RuntimeException("The file " + fileName + " in the package " + this.packageName() + " does not exist so the MD5 checksum could not be validated.");
            }

            boolean validateChecksum = true;

            // if checksum has been done before and no size parameter set then skip validating
            if (checksumCompletedBefore && minimumChecksumSize == null)
            {
                validateChecksum = false;
                Logger.info("Checksum comparison skipped for file named " + fileName + " for resume: checksum has already succeeded");
            }
            // if the checksum has been done before and the file is bigger than the minimum size, then skip the file by default
            else if (minimumChecksumSize != null && this.getFileSize(fileInPkg) > minimumChecksumSize.intValue() && checksumCompletedBefore)
            {
                // determine whether to skip since checksum has been done before, default to skip but there are exceptions
                boolean skip = true;

                // if the file has been modified since the checksum last completed, the checksum must be validated again
                if (fileLastModifiedTimestamps != null)
                {
                    Object timestampObject = fileLastModifiedTimestamps.get(fileName);

                    if (timestampObject != null)
                    {
                        String timestamp = String.valueOf(timestampObject);

                        if (timestamp != null)
                        {
                            try
                            {
                                long time = Long.parseLong(timestamp);
                                // A stored time of zero or less counts as unknown and keeps the
                                // skip; only a file changed after the recorded time forces a new
                                // hash. For example, a stored 1000 with a file modified at 2000 is
                                // hashed again.
                                if ((time > 0) && (time < fileInPkg.lastModified()))
                                {
                                    Logger.info("File has been modified since last checksum completed; checksum NOT skipped for file " + fileName);

                                    skip = false;
                                }
                            }
                            catch (NumberFormatException e)
                            {
                            }
                        }
                    }
                }

                if (skip)
                {
                    validateChecksum = false;
                    Logger.info("Checksum comparison skipped for file named " + fileName + " for resume: checksum has already succeeded");
                }
            }

            if (validateChecksum)
            {
                files.add(fileInPkg);
            }
        }

        return files;
    }

    /**
     * Checks the md5 checksum of a file against the expected value and records the checksum info for it.
     */
    private boolean isChecksumValidForFile(FileWrapper fileWrapper, String metadataMD5Value)
    {
        if (null == fileWrapper)
        {
            throw new IllegalArgumentException("No file was given for checksum validation.");
        }

        if (metadataMD5Value == null || metadataMD5Value.isEmpty())
        {
            throw new IllegalArgumentException("No metadata md5 value was given for checksum validation.");
        }

        File fileInPkg = fileWrapper.getFile();

        String fileName = fileInPkg.getName();

        Logger.extreme(" Checking the MD5 checksum of file: " + fileName);

        String hash;
        Instant startInstant, endInstant;
        try
        {
            startInstant = Instant.now();
            byte[] digest = fileWrapper.getDigest();
            if (null == digest)
            {
                Logger.error("A MD5 checksum could not be attained for the file " + fileInPkg.getName());
                return false;
            }
            hash = Hex.encodeHexString(digest);
            endInstant = Instant.now();

            if (!hash.equalsIgnoreCase(metadataMD5Value))
            {
                Logger.error("The calculated MD5 checksum of " + hash + " for the local file " + fileName + " does not match what is in the metadata (" + metadataMD5Value + ").");
                return false;
            }
        }
        catch (CancellationException t)
        {
            Logger.extreme("The MD5 checksum for the file " + fileInPkg.getName() + " was cancelled.");
            return false;
        }
        catch (IOException ioe)
        {
            Logger.error("An IO error occurred while computing the MD5 checksum for the file " + fileInPkg.getName(), ioe);
            return false;
        }
        catch (RuntimeException t)
        {
            Logger.error("An error occurred while computing the MD5 checksum for the file " + fileInPkg.getName(), t);
            return false;
        }
        // Recording timings is kept apart from the check itself: once the hash has matched, a
        // failure here is logged and the file still counts as valid.
        try
        {
            Map<String, Object> checksumInfoForOneFile = new HashMap<>();
            // The map is queued before it is filled, so a failure while filling still leaves a
            // partial entry in checksumInfo.
            this.checksumInfo.add(checksumInfoForOneFile);

            // Measure the elapsed time...
            Duration dur = Duration.between(startInstant, endInstant);

            checksumInfoForOneFile.put(ITMSPackage.FILENAME_KEY, fileName);
            checksumInfoForOneFile.put(ITMSPackage.FILE_SIZE_KEY, this.getFileSize(fileInPkg));
            checksumInfoForOneFile.put(ITMSPackage.CLIENT_CHECKSUM_CALCULATED_CHECKSUM_KEY, hash);
            checksumInfoForOneFile.put(ITMSPackage.CLIENT_CHECKSUM_CALCULATION_TIME_KEY, Long.valueOf(dur.toMillis()));
            checksumInfoForOneFile.put(ITMSPackage.CLIENT_CHECKSUM_FILE_LAST_MODIFIED_KEY, fileInPkg.lastModified());
        }
        // Failing to cache the checksum info shouldn't be a terminal error, so log it and go on
        catch (RuntimeException t)
        {
            Logger.error("An error occurred while caching the checksum value " + hash + " and other info for the file " + fileInPkg.getName() + ".  The error will be ignored.", t);
        }

        return true;
    }

    /**
     * Validates the file sizes.
     * <p>
     * This method will fail immediately if any of the files don't match.
     * 
     * @param remoteFileSizes A dictionary that maps file names to their file sizes.
     * @return true if all the files that are compared have the correct file sizes, otherwise false
     */
    @SuppressWarnings("unchecked")
    public boolean validateFileSizes(@SuppressWarnings("rawtypes") Map remoteFileSizes)
    {
        String fileSizeComparison = System.getProperty("fileSizeComparison");
        if (fileSizeComparison != null && fileSizeComparison.equalsIgnoreCase("false"))
        {
            Logger.info("File size comparison has been manually turned off.");
            return true;
        }

        if ((remoteFileSizes == null || remoteFileSizes.isEmpty()))
        {
            Logger.info("Apple did not return a list of files to have their file size checked.");
            return true;
        }

        if (!this.supportsFileSizeCheck())
        {
            Logger.info("Package does not support file size checking; skipping");
            return true;
        }

        @SuppressWarnings("rawtypes")
        Set keySet = remoteFileSizes.keySet();
        Logger.info("Checking the file size of the files: " + keySet);

        for (String fileName : (Set<String>) keySet)
        {
            Logger.extreme(" Checking the size of file: " + fileName);

            Long remoteFileSizeValue = (Long) remoteFileSizes.get(fileName);

            String fileInPkgPath = NSPathUtilities.stringByAppendingPathComponent(this.packageNameWithPath(), fileName);
            File fileInPkg = new File(fileInPkgPath);
            if (!fileInPkg.exists())
            {
                Logger.error("The file " + fileName + " in the package " + this.packageName() + " does not exist so the file size could not be validated.");
                return false;
            }

            // do the file size check
            long fileInPkgFileSize = this.getFileSize(fileInPkg);
            // Unboxing throws when the server gives no size for a listed name.
            if (remoteFileSizeValue.longValue() != fileInPkgFileSize)
            {
                Logger.error("The file size for the local file " + fileName + " does not match what is in the metadata.");
                return false;
            }
        }

        Logger.info("Done checking the file sizes.");

        return true;
    }

    /**
     * Gets the sum of all filesizes of the files that will be uploaded.
     * 
     * @return The sum of all filesizes
     */
    public Long filesRequestedByAppleSizeSum()
    {
        Long size;

        if (filesRequestedByApple() == null)
        {
            size = this.allPackageFilesSizeSum();
        }
        else
        {
            size = FileUtil.fileSizeSumForFiles(this, filesRequestedByApple());
        }

        return size;
    }

    /**
     * Fetches the sum of all filesizes of all the files in this package.
     * 
     * @return The sum of all filesizes
     */
    public Long allPackageFilesSizeSum()
    {
        List<File> filesArray = this.allPackageFiles();
        return FileUtil.fileSizeSumForFiles(this, filesArray);
    }

    /**
     * Obtains the case-sensitive file name of a file in the package; this method is currently used to get the case-sensitive metadata.xml
     * file name.
     * 
     * @param aFileName - the file name to check for that may be case insensitive
     * @return the case-sensitive file name (or instance of the specified file-name) in the package or null
     */
    public String caseSensitiveFileNameForFileName(String aFileName)
    {
        // if several files match, the last match in the list of files is returned

        List<File> filesArray = this.allPackageFiles();
        String caseSensitiveFileName = null;

        for (File oneFileInPkg : filesArray)
        {
            if (oneFileInPkg.getName().equalsIgnoreCase(aFileName))
            {
                caseSensitiveFileName = oneFileInPkg.getName();
            }
        }

        return caseSensitiveFileName;
    }

    /**
     * Fetches the contents of the specified file in the package.
     * 
     * @param aFileName - the name of a file in the package
     * @return the contents of the file in the package
     */
    public String fileContentsForFileName(String aFileName)
    {
        String pkgAndFileName = NSPathUtilities.stringByAppendingPathComponent(this.packageNameWithPath(), aFileName);

        // The path is built before the null check; the check must stay ahead of any use of
        // aFileName.
        String fileContents;

        if (aFileName == null || aFileName.isEmpty())
        {
            return null;
        }

        File aFile = new File(pkgAndFileName);

        if (!aFile.exists())
        {
            Logger.error("NO " + aFileName + " file was found in the package: " + this.packageNameWithPath());

            return null;
        }
        if (!aFile.canRead())
        {
            Logger.error("The file: " + pkgAndFileName + " does NOT have read access.");

            return null;
        }

        try
        {
            fileContents = FileUtil.stringFromFile(aFile);
        }
        catch (Throwable e)
        {
            Logger.error("Could NOT extract the contents of the " + aFileName + " file: " + this.packageNameWithPath(), e);

            return null;
        }

        if (fileContents == null || fileContents.isEmpty())
        {
            Logger.error("Could NOT extract the contents of the " + aFileName + " file: " + this.packageNameWithPath());

            return null;
        }

        return fileContents;
    }

    /**
     * Determines if the specified xml file in this package is well-formed.
     * 
     * @param aFileName - the name of a file in the package
     * @return true if the file is a well-formed xml file, otherwise false
     */
    public boolean isXMLWellFormed(String aFileName)
    {
        String xmlString = this.fileContentsForFileName(aFileName);
        boolean isWellFormed = true;

        if (xmlString == null || xmlString.isEmpty())
        {
            return false;
        }

        try
        {
            String pkgAndFileName = NSPathUtilities.stringByAppendingPathComponent(this.packageNameWithPath(), aFileName);
            File aFile = new File(pkgAndFileName);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setValidating(false);

            // disable doctype declarations
            String FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
            // Rejecting DOCTYPE and turning off external entities and DTD loading keeps the
            // well-formedness check from reading other files or the network.
            dbf.setFeature(FEATURE, true);

            // disable external entities
            FEATURE = "http://xml.org/sax/features/external-general-entities";
            dbf.setFeature(FEATURE, false);

            // disable external parameter entities
            FEATURE = "http://xml.org/sax/features/external-parameter-entities";
            dbf.setFeature(FEATURE, false);

            // disable external dtd
            FEATURE = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
            dbf.setFeature(FEATURE, false);

            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);

            DocumentBuilder db = dbf.newDocumentBuilder();
            // Parse errors still arrive as SAXException, which is caught below and reported as not
            // well-formed.
            db.setErrorHandler(new SilentErrorReporter());
            try (FileInputStream inputStream = new FileInputStream(aFile))
            {
                db.parse(inputStream);
            }
        }
        catch (SAXException | IOException e)
        {
            Logger.error("  The XML file: " + aFileName + " in " + this.packageNameWithPath() + " is NOT well-formed.", e);

            isWellFormed = false;
        }
        catch (Throwable t)
        {
            Logger.error("  There was an error parsing the XML file: " + aFileName + " in " + this.packageNameWithPath(), t);

            isWellFormed = false;
        }

        return isWellFormed;
    }

    /**
     * Fetches the size of the file in bytes.
     * 
     * @param file - a file instance
     * @return the size of the file
     */
    public long getFileSize(File file)
    {
        return file.length();
    }

    /**
     * Creates and fetches a {@link ChunkedFileSource} to iterate over a File.
     * 
     * @param oneFileInPkg The file upon which to create the iterator.
     * @return A file iterator for the file.
     * @throws FileNotFoundException If the file doesn't exist.
     */
    public ChunkedFileSource chunkedFileSource(File oneFileInPkg) throws FileNotFoundException
    {
        return FileChunkUtil.randomAccessFileSource(oneFileInPkg);
    }

    /**
     * Fetches the HttpEntity for a specified file on disk that represents the payload of an Http request when using DAV protocol.
     * 
     * @param oneFileInPkg - a reference to a file
     * @return the associated Http entity
     * @deprecated
     */
    @Deprecated
    public HttpEntity getDavHttpEntityForFile(File oneFileInPkg)
    {
        return new FileEntity(oneFileInPkg);
    }

    /**
     * Returns the checksum info collected.
     * 
     * @return an array of checksum info
     */
    public Collection<Map<String, Object>> checksumInfo()
    {
        // A copy is returned so that callers do not see entries added by checksum work still
        // running.
        return new ArrayList<>(this.checksumInfo);
    }

    /**
     * This method indicates whether or not this package type supports the sending of an asset description status request to Apple's servers
     * before upload takes place.
     *
     * @return true if it does, otherwise false if it doesn't
     */
    public boolean supportsAssetDescription()
    {
        return true;
    }

    /**
     * This method indicates whether or not this package type supports the generation of file size info so that file size checking can be
     * performed.
     *
     * @return true if it does, otherwise false if it doesn't
     */
    public boolean supportsFileSizeCheck()
    {
        return true;
    }

    /**
     * Retrieves a map of filenames to file sizes of the files in the package.
     *
     * @return a map with keys that are filenames and values that are file sizes
     */
    public Map<String, Long> fileSizeInfo()
    {
        List<File> files = this.packageFilesToUse();
        if ((null == files) || files.isEmpty())
        {
            // With no files this returns null, not an empty map.
            return null;
        }

        HashMap<String, Long> fileSizeInfo = new HashMap<>();
        for (File aFile : files)
        {
            fileSizeInfo.put(aFile.getName(), this.getFileSize(aFile));
        }

        return fileSizeInfo;
    }

    /**
     * Resets this package back to its default state; does nothing here.
     */
    public void reset()
    {
    }
}
