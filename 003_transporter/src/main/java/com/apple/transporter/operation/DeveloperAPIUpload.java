/*
 * Builds an .itmsp upload folder from one asset file and then hands off to the inherited upload
 * step. execute takes one of two paths. The regular path reads or generates an swinfo description,
 * takes the first bundle whose Info.plist has package type APPL, derives platform and asset type
 * in MetadataInfo, looks up appleId through the web service and names the folder after it. The
 * Developer ID path needs only the -primaryBundleId option and names the folder with a random
 * UUID. Both paths copy the asset while computing a digest, then fill a classpath XML template
 * into metadata.xml, and register every created file and folder for deletion at JVM exit.
 */
package com.apple.transporter.operation;

import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.api.ToolRunner;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.operation.option.DistributionOption;
import com.apple.transporter.operation.option.OptionValidationException;
import com.apple.transporter.operation.option.PrimaryBundleIdOption;
import com.apple.transporter.webservice.software.LookupSoftwareByBundleIdMethod;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSPropertyListSerialization;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.io.output.FileWriterWithEncoding;

/**
 * Upload mode that creates its own package folder; generation reads the assetFile system property,
 * so that property must be set before execute runs.
 */
public class DeveloperAPIUpload extends Upload {

    /**
     * Unchecked failure for missing or unusable package input; execute logs it with the could not
     * generate itmsp prefix and no stack trace, unlike other exceptions.
     */
    private static class PackageGenerationException extends RuntimeException {

        private static final long serialVersionUID = -4390503224378536296L; // CHECKSTYLE IGNORE MagicNumber

        public PackageGenerationException(String message, Throwable cause) {
            super(message, cause);
        }

        public PackageGenerationException(String message) {
            super(message);
        }

    }

    /**
     * Values substituted into metadata.xml. appleId is filled after the lookup, and fileName,
     * checksumMD5 and fileSize only by copyAssetFileToPath, so the asset must be copied before a
     * template is filled.
     */
    private static class MetadataInfo {

        public final String bundleIdentifier;
        public final String bundleShortVersion;
        public String bundleVersion;
        public String appleId;
        public String appPlatform;
        public String assetType;

        public String fileName;
        public String checksumMD5;
        public Long fileSize;

        /**
         * Rejects null or whitespace-only identifier and version keys with
         * PackageGenerationException; platform is resolved before asset type because
         * determineAssetType switches on appPlatform.
         */
        private MetadataInfo(NSDictionary<String, Object> plist) {
            bundleIdentifier = (String)plist.objectForKey("CFBundleIdentifier");
            if (null == bundleIdentifier || bundleIdentifier.trim().isEmpty())
                throw new PackageGenerationException("could not find a CFBundleIdentifier in the Info.plist");
            bundleShortVersion = (String)plist.objectForKey("CFBundleShortVersionString");
            if (null == bundleShortVersion || bundleShortVersion.trim().isEmpty())
                throw new PackageGenerationException("could not find a CFBundleShortVersionString in the Info.plist");
            bundleVersion = (String)plist.objectForKey("CFBundleVersion");
            if (null == bundleVersion || bundleVersion.trim().isEmpty())
                throw new PackageGenerationException("could not find a CFBundleVersion in the Info.plist");
            determineAppPlatform(plist);
            determineAssetType(plist);
        }

        /**
         * Used for Developer ID packages; bundleVersion and appleId stay null here, and the
         * Developer ID template has no placeholder that reads them.
         */
        private MetadataInfo(String primaryBundleIdentifier, String bundleShortVersion, String appPlatform, String assetType) {
            this.bundleIdentifier = primaryBundleIdentifier;
            this.bundleShortVersion = bundleShortVersion;
            this.appPlatform = appPlatform;
            this.assetType = assetType;
        }

        /**
         * Resolves appPlatform in stages: DTPlatformName, then CFBundleSupportedPlatforms, then
         * device family, then marker keys, throwing only if every stage leaves it null.
         */
        private void determineAppPlatform(NSDictionary<String, Object> plist) {
            String platformName = (String)plist.objectForKey("DTPlatformName");
            // An unrecognized DTPlatformName leaves appPlatform null, so the supported-platforms
            // list is tried next.
            if (null != platformName && ! platformName.trim().isEmpty())
                appPlatform = platformStringWithString(platformName.trim());
            if (null == appPlatform) {
                @SuppressWarnings("unchecked")
                NSArray<String> supportedPlatforms = (NSArray<String>)plist.objectForKey("CFBundleSupportedPlatforms");
                if (null != supportedPlatforms && supportedPlatforms.count() > 0) {
                    // Every entry is mapped and the last recognized one wins, e.g. ["MacOSX",
                    // "iPhoneOS"] ends as "ios" because the mapping lowercases its input.
                    for (String p: supportedPlatforms) {
                        String platform = platformStringWithString(p.trim());
                        if (null != platform)
                            appPlatform = platform;
                    }
                }
            }
            // Only an unknown or "ios" result goes on, so "osx" or "appletvos" found above is
            // final; an "ios" result can still become "appletvos", or "osx" when
            // LSMinimumSystemVersion is present.
            if (null != appPlatform && ! "ios".equals(appPlatform))
                return;
            // device family 3 means Apple TV
            Object devFam = plist.objectForKey("UIDeviceFamily");
            // UIDeviceFamily may be an array or a single number, so both forms are checked; an
            // array such as [1, 3] matches because any element equal to 3 is enough.
            if (devFam instanceof NSArray<?>) {
                @SuppressWarnings("unchecked")
                NSArray<Number> deviceFamilies = (NSArray<Number>)devFam;
                if (deviceFamilies.stream().anyMatch(fam -> fam.longValue() == 3)) {
                    appPlatform = "appletvos";
                    return;
                }
            }
            if (devFam instanceof Number) {
                Number devFamily = (Number)devFam;
                if (devFamily.intValue() == 3) {
                    appPlatform = "appletvos";
                    return;
                }
            }
            // LSMinimumSystemVersion is tested before the iOS marker keys, so a plist holding both
            // yields "osx".
            if (null != plist.objectForKey("LSMinimumSystemVersion")) {
                appPlatform = "osx";
                return;
            }
            if (null != plist.objectForKey("MinimumOSVersion") || null != plist.objectForKey("LSRequiresIPhoneOS")) {
                appPlatform = "ios";
                return;
            }
            // A non-null value here can only be "ios" that no later check changed, so the method
            // never returns with appPlatform null.
            if (null == appPlatform)
                throw new PackageGenerationException("Could not determine the app platform for: CFBundleIdentifier: " + bundleIdentifier);
        }

        /**
         * appPlatform is non-null here because determineAppPlatform set it or threw; "osx" maps to
         * product-archive, and "ios" and "appletvos" both map to bundle.
         */
        private void determineAssetType(NSDictionary<String, Object> plist) {
            switch (appPlatform) {
                case "osx":
                    assetType = "product-archive";
                    break;
                case "ios":
                case "appletvos":
                    assetType = "bundle";
                    break;
                default:
                    throw new PackageGenerationException("Could not determine the asset type for: CFBundleIdentifier: " + bundleIdentifier);
            }
        }

        /**
         * Case-insensitive alias table; callers trim first, input is lowercased so "iPhoneOS"
         * matches "iphoneos", and unknown candidates give null so the caller keeps searching.
         */
        private String platformStringWithString(String platformCandidate) {
            if (null == platformCandidate)
                return null;
            String platform = platformCandidate.toLowerCase();
            switch (platform) {
                case "osx":
                case "macosx":
                case "macos app":
                case "firenze":
                case "com.apple.platform.macosx":
                    return "osx";
                case "ios":
                case "iphoneos":
                case "purple":
                case "ios app":
                case "com.apple.platform.iphoneos":
                    return "ios";
                case "appletvos":
                case "tvos":
                case "com.apple.platform.appletvos":
                    return "appletvos";
            }
            return null;
        }

    }

    public static final String MODE_VALUE = "developerAPIUpload";

    public DeveloperAPIUpload(WebService aService) {
        super(aService);
    }

    /**
     * This mode builds its package folder itself, so it reports false.
     */
    @Override
    protected boolean shouldAddPackageSourceFolderOption() {
        return false;
    }

    /**
     * Generates the package and records its path first; any failure during generation returns
     * false and super.execute() is never called.
     */
    @Override
    public boolean execute() {
        try {
            Path packagePath;
            // The Developer ID path skips swinfo, Info.plist parsing and the web-service lookup
            // entirely.
            if (DistributionOption.isDeveloperId()) {
                packagePath = generateDeveloperIdPackage();
            } else {
                packagePath = generatePackage();
            }
            // The absolute package path goes into system property f, which is set before
            // super.execute() is called.
            System.setProperty("f", packagePath.toAbsolutePath().toString());
        } catch (OptionValidationException vx) {
            Logger.error(vx.getMessage());
            return false;
        } catch (PackageGenerationException ex) {
            Logger.error("could not generate itmsp: " + ex.getMessage());
            return false;
        } catch (Exception ex) {
            Logger.error("could not generate itmsp: " + ex.getMessage(), ex);
            return false;
        }
        return super.execute();
    }

    /**
     * Runs the swinfo tool on the asset and returns the path of its output plist. A missing
     * service, tool path or runner raises PackageGenerationException, but a non-zero exit raises a
     * plain Exception, which execute logs with a stack trace.
     */
    private String generateAssetDescription() throws Exception {
        final SoftwareSupportService sss = Application.getTransporterServices().getSoftwareSupportService();
        if (null == sss)
            throw new PackageGenerationException("Could not obtain a reference to the SoftwareSupportService");
        String toolPath = sss.getToolPath(SoftwareSupportService.Tool.SWINFO);
        if (null == toolPath || toolPath.trim().length() == 0)
            throw new PackageGenerationException("Could not get the path for swinfo");
        ToolRunner swinfoRunner = Application.getTransporterServices().getSwinfoToolRunner();
        if (null == swinfoRunner)
            throw new PackageGenerationException("Could not obtain a reference to the swinfoToolRunner");
        swinfoRunner.setToolPath(new File(toolPath).toPath());

        // assetFile must be set, since new File(null) throws NullPointerException.
        File srcFile = new File(System.getProperty("assetFile"));
        swinfoRunner.setInputPath(srcFile.toPath());

        // The temp name is the asset name, a random part, then swinfo.plist, e.g.
        // MyApp.ipa<random>swinfo.plist; it is removed at JVM exit.
        Path outputFile = Files.createTempFile(srcFile.getName(), "swinfo.plist");
        outputFile.toFile().deleteOnExit();

        swinfoRunner.setOutputPath(outputFile);
        int result = swinfoRunner.run();

        if (0 != result)
            throw new Exception("swinfo exited with a non-zero return code: " + result);

        return outputFile.toAbsolutePath().toString();
    }

    @SuppressWarnings("unchecked")
    private NSDictionary<String, Object> readAssetDescription() throws Exception {
        String descriptionFilePath = System.getProperty("assetDescription");
        if (null == descriptionFilePath || descriptionFilePath.trim().length() == 0)
            descriptionFilePath = generateAssetDescription(); // throws PackageGenerationException
        File file = new File(descriptionFilePath);
        NSDictionary<String, Object> result = (NSDictionary<String, Object>)NSPropertyListSerialization.propertyListWithBinaryPropertyListURL(file.toURI().toURL());
        return result;
    }

    @SuppressWarnings("unchecked")
    private Path generatePackage() throws Exception {
        NSDictionary<String, Object> assetDescr = readAssetDescription();

        // Key path lookup through nested dictionaries; null means the description has no
        // product-metadata.packages entry.
        NSArray<NSDictionary<String, Object>> packages = (NSArray<NSDictionary<String, Object>>)assetDescr.valueForKeyPath("product-metadata.packages");
        if (null == packages)
            throw new PackageGenerationException("could not find any packages bundle within the swinfo description (product-metadata.packages)");

        // Flattens packages to bundles to Info.plist content. Every package needs a bundles array
        // and every bundle an Info.plist entry; only a missing content dictionary is filtered out.
        // The first bundle with CFBundlePackageType APPL wins, so bundles of other package types
        // are skipped.
        Optional<NSDictionary<String, Object>> applBundle = packages.stream().flatMap(pkg -> {

            NSArray<NSDictionary<String, Object>> bundles = (NSArray<NSDictionary<String, Object>>)pkg.objectForKey("bundles");
            return bundles.stream();

        }).map(bundle -> {

            NSDictionary<String, Object> infoPlist = (NSDictionary<String, Object>)bundle.objectForKey("Info.plist");
            NSDictionary<String, Object> content = (NSDictionary<String, Object>)infoPlist.objectForKey("content");
            return content;

        }).filter(plistContent -> {

            if (null == plistContent)
                return false;

            final Object bundleType = plistContent.valueForKeyPath("CFBundlePackageType");
            final boolean bundleTypeOk = "APPL".equals(bundleType);
            return bundleTypeOk;

        }).findFirst();

        if (applBundle.isPresent()) {

            // May throw PackageGenerationException for a missing version key or an unresolvable
            // platform before any lookup or file work happens.
            final MetadataInfo info = new MetadataInfo(applBundle.get());
            String appleId;
            try {
                // IllegalStateException from the lookup is rewrapped so execute logs it as a
                // package error without a stack trace.
                final LookupSoftwareByBundleIdMethod lookupBundleId = new LookupSoftwareByBundleIdMethod(info.bundleIdentifier, info.appPlatform);
                Map<String, Object> results = service.invokeServiceMethod(lookupBundleId);
                appleId = lookupBundleId.extractAppleIdFromResults(results);
                info.appleId = appleId;
            } catch (IllegalStateException isx) {
                throw new PackageGenerationException(isx.getMessage(), isx);
            }

            // build the parent folder.
            final Path tempDir = Files.createTempDirectory(DeveloperAPIUpload.class.getSimpleName());
            // deleteOnExit removes paths in reverse order of registration, so registering the
            // parent first lets its children go before it, when it is empty.
            tempDir.toFile().deleteOnExit();

            // create the itmsp dir.
            final String itmspName = String.format("%s.itmsp", appleId);
            // The folder is named after the looked-up appleId, e.g. 123 gives 123.itmsp.
            final Path itmspDir = Files.createDirectory(tempDir.resolve(itmspName));
            // The asset copy below fills fileName, checksumMD5 and fileSize, which
            // copyMetadataToPath then writes, so the two calls must stay in this order.
            itmspDir.toFile().deleteOnExit();

            // copy the asset
            copyAssetFileToPath(itmspDir, info, "MD5");

            // create the metadata
            copyMetadataToPath(itmspDir, info);

            // Returns the .itmsp folder itself, not its temporary parent.
            return itmspDir;
        }

        // Reached when no bundle in any package had package type APPL.
        throw new PackageGenerationException("could not find the application bundle within the swinfo description");
    }

    private Path generateDeveloperIdPackage() throws OptionValidationException, IOException {
        // Checked before any directory is created, so a missing option leaves nothing on disk.
        if (!PrimaryBundleIdOption.primaryBundleIdWasGiven()) {
            throw new OptionValidationException("The -primaryBundleId option is required.");
        }
        final String primaryBundleIdentifier = PrimaryBundleIdOption.primaryBundleId();
        // build the parent folder.
        final Path tempDir = Files.createTempDirectory(DeveloperAPIUpload.class.getSimpleName());
        tempDir.toFile().deleteOnExit();

        // create the itmsp dir.
        final String itmspName = String.format("%s.itmsp", UUID.randomUUID().toString());
        // No appleId is looked up on this path, so a random UUID keeps the folder name unique.
        final Path itmspDir = Files.createDirectory(tempDir.resolve(itmspName));
        itmspDir.toFile().deleteOnExit();

        // create the metadata info object
        final MetadataInfo info = new MetadataInfo(primaryBundleIdentifier, "", "osx", "developer-id-package");

        // copy the asset
        copyAssetFileToPath(itmspDir, info, "MD5");

        // create the metadata
        copyDeveloperIdMetadataToPath(itmspDir, info);

        // As on the regular path, the asset copy ran before the template fill, so the file fields
        // were set when metadata.xml was written.
        return itmspDir;
    }

    /**
     * Copies the asset into the itmsp folder under its own file name while computing a digest in
     * the same pass. Both callers pass "MD5", and the digest is stored as a hex string in
     * checksumMD5; fileSize is taken from the source file.
     */
    private void copyAssetFileToPath(Path itmspDir, MetadataInfo metadataInfo, String digestAlgorithm) throws IOException {
        File srcFile = new File(System.getProperty("assetFile"));
        final String srcFileName = srcFile.getName();
        final Path destinationFilePath = itmspDir.resolve(srcFileName);
        try (final InputStream is = Files.newInputStream(srcFile.toPath())) {
            try (final OutputStream os = Files.newOutputStream(destinationFilePath)) {
                final byte[] checksumBytes = CoreFileUtil.copyStreamReturningDigest(is, os, digestAlgorithm);
                final String checksumString = StringUtil.byteArrayToHexString(checksumBytes);
                metadataInfo.fileName = srcFileName;
                metadataInfo.checksumMD5 = checksumString;
                metadataInfo.fileSize = srcFile.length();

                // A size mismatch between copy and source aborts generation with IOException.
                if (destinationFilePath.toFile().length() != srcFile.length()) {
                    throw new IOException("The copied asset's length does not match the source asset's length.");
                }
            }
        } catch (NoSuchAlgorithmException nsax) {
            // Wrapped so callers only handle IOException for an unknown digest algorithm.
            throw new IOException(nsax);
        } finally {
            // Registered in finally so a partly written copy is also removed at JVM exit.
            destinationFilePath.toFile().deleteOnExit();
        }
    }

    /**
     * Fills the software-metadata.xml template line by line into metadata.xml; every key it reads
     * must already be set on metadataInfo.
     */
    private void copyMetadataToPath(Path itmspDir, MetadataInfo metadataInfo) throws IOException {

        final File destinationFile = itmspDir.resolve("metadata.xml").toFile();
        destinationFile.deleteOnExit();

        try (final InputStream is = getClass().getClassLoader().getResourceAsStream("software-metadata.xml")) {
            // A missing classpath template raises PackageGenerationException instead of writing an
            // empty metadata.xml.
            if (null == is)
                throw new PackageGenerationException("Could not find the 'software-metadata.xml' template file.");
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")))) {
                try (final FileWriterWithEncoding writer = new FileWriterWithEncoding(destinationFile, Charset.forName("UTF-8"))) {
                    final StringBuilder sb = new StringBuilder();
                    String line = null;
                    while (null != (line = reader.readLine())) {
                        // StringTokenizer treats each '@' as a delimiter and drops delimiters, so
                        // "<x>@@apple_id@@</x>" yields "<x>", "apple_id", "</x>" and is written as
                        // "<x>" + appleId + "</x>". Any token exactly equal to a key is replaced,
                        // and '@' characters never reach the output.
                        final StringTokenizer tokenizer = new StringTokenizer(line, "@@");
                        while (tokenizer.hasMoreTokens()) {
                            final String token = tokenizer.nextToken();
                            switch (token) {
                                case "apple_id":
                                    // StringBuilder.append writes the text null for a null field.
                                    sb.append(metadataInfo.appleId);
                                    break;

                                case "bundle_short_version_string":
                                    sb.append(metadataInfo.bundleShortVersion);
                                    break;

                                case "bundle_version":
                                    sb.append(metadataInfo.bundleVersion);
                                    break;

                                case "bundle_identifier":
                                    sb.append(metadataInfo.bundleIdentifier);
                                    break;

                                case "app_platform":
                                    sb.append(metadataInfo.appPlatform);
                                    break;

                                case "asset_type":
                                    sb.append(metadataInfo.assetType);
                                    break;

                                case "file_name":
                                    sb.append(metadataInfo.fileName);
                                    break;

                                case "file_size":
                                    // String.valueOf on a null Long gives the text null.
                                    sb.append(String.valueOf(metadataInfo.fileSize));
                                    break;

                                case "checksum_md5":
                                    sb.append(metadataInfo.checksumMD5);
                                    break;

                                default:
                                    sb.append(token);
                                    break;
                            }

                        }
                        // readLine strips line terminators, so every written line ends in '\n'
                        // whatever the template used, including the last.
                        sb.append('\n');
                        writer.write(sb.toString());
                        // Cleared so the next template line starts with an empty buffer.
                        sb.setLength(0);
                    }
                }
            }
        }
    }

    /**
     * Same substitution against software-developer-id-metadata.xml, with six keys only:
     * primary_bundle_identifier maps to bundleIdentifier, and keys such as apple_id pass through
     * as plain text.
     */
    private void copyDeveloperIdMetadataToPath(Path itmspDir, MetadataInfo metadataInfo) throws IOException {

        final File destinationFile = itmspDir.resolve("metadata.xml").toFile();
        destinationFile.deleteOnExit();

        try (final InputStream is = getClass().getClassLoader().getResourceAsStream("software-developer-id-metadata.xml")) {
            // A missing classpath template raises PackageGenerationException instead of writing an
            // empty metadata.xml.
            if (null == is)
                throw new PackageGenerationException("Could not find the 'software-developer-id-metadata.xml' template file.");
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")))) {
                try (final FileWriterWithEncoding writer = new FileWriterWithEncoding(destinationFile, Charset.forName("UTF-8"))) {
                    final StringBuilder sb = new StringBuilder();
                    String line = null;
                    while (null != (line = reader.readLine())) {
                        final StringTokenizer tokenizer = new StringTokenizer(line, "@@");
                        while (tokenizer.hasMoreTokens()) {
                            final String token = tokenizer.nextToken();
                            switch (token) {
                                case "app_platform":
                                    sb.append(metadataInfo.appPlatform);
                                    break;

                                case "primary_bundle_identifier":
                                    sb.append(metadataInfo.bundleIdentifier);
                                    break;

                                case "asset_type":
                                    sb.append(metadataInfo.assetType);
                                    break;

                                case "file_name":
                                    sb.append(metadataInfo.fileName);
                                    break;

                                case "file_size":
                                    sb.append(String.valueOf(metadataInfo.fileSize));
                                    break;

                                case "checksum_md5":
                                    sb.append(metadataInfo.checksumMD5);
                                    break;

                                default:
                                    sb.append(token);
                                    break;
                            }

                        }
                        // Every written line ends in '\n', since readLine strips the template's
                        // own terminators.
                        sb.append('\n');
                        writer.write(sb.toString());
                        sb.setLength(0);
                    }
                }
            }
        }
    }

}
