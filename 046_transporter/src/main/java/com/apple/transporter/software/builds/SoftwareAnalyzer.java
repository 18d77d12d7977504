/*
 * Extracts bundle metadata from a software build by reading a swinfo property list. The plist
 * comes from the file named by the assetDescription system property when that is set. Otherwise
 * the injected swinfo tool runner is run on the input file, which works only on macOS. analyze
 * walks the plist down to the first bundle dictionary of the first package, copies it into a Java
 * map, and returns it with the tagged output file wrapper as an AnalyzerResult. Exceptions caught
 * inside analyze are returned as failed results instead of being thrown.
 */
package com.apple.transporter.software.builds;

import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.Analyzer;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.api.ToolRunner;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryAssetType;
import com.apple.transporter.results.api.Result;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
    name = "software.builds.analyzer.swinfo"
)
public class SoftwareAnalyzer implements Analyzer {
    @Reference
    private SoftwareSupportService softwareSupport;
    /**
     * The target filter picks the ToolRunner service registered with swinfo.toolrunner=true.
     * analyzeAsset sets its tool, input and output paths on every call before running it.
     */
    @Reference(
        target = "(swinfo.toolrunner=true)"
    )
    private ToolRunner swinfoToolRunner;

    static final String PLATFORM_DISPLAY_NAME = "platform-display-name";
    static final String BUNDLE_IDENTIFIER = "bundle-identifier";
    static final String BUNDLE_SHORT_VERSION = "CFBundleShortVersionString";
    static final String BUNDLE_VERSION = "CFBundleVersion";

    @Nonnull
    public String name() {
        return "swinfo.analyzer";
    }

    public boolean isStateless() {
        return true;
    }

    public void reset() {}

    @Override
    @Nonnull
    public Result<AnalyzerResult, AnalysisException> analyze(final FileWrapper fileWrapper) {
        // The body is wrapped in a supplier that is invoked at once, and its return value is what
        // analyze gives back.
        final Supplier<Result<AnalyzerResult, AnalysisException>> supplier = () -> {
            try {
                final Optional<Path> optOutputFilePath = analyzeExistingSwinfo();

                final FileWrapper outputFileWrapper;

                // A supplied asset description takes precedence, so swinfo runs only when the
                // assetDescription property is absent.
                if (optOutputFilePath.isPresent()) {
                    outputFileWrapper = new FileWrapper(optOutputFilePath.get());
                } else {
                    outputFileWrapper = new FileWrapper(analyzeAsset(fileWrapper));
                }

                try (final FileWrapper inputStream = outputFileWrapper.openInputStream()) {
                    // The chain goes from the root dictionary to its "product-metadata"
                    // dictionary, then its "packages" array and that array's first element, then
                    // that element's "bundles" array and its first element. A missing key, a value
                    // of the wrong type or an empty array at any step leaves the Optional empty
                    // and raises the AnalysisException below. With two packages, only index 0 is
                    // read.
                    final Map<String, Object> bundleInfo =
                        asDictionary(PropertyListParser.parse(inputStream))
                            .flatMap(dictionary -> asDictionary(dictionary.objectForKey("product-metadata")))
                            .flatMap(productMetadata -> asArray(productMetadata.objectForKey("packages")))
                            .flatMap(packages -> firstObject(packages).flatMap(SoftwareAnalyzer::asDictionary))
                            .flatMap(firstPackage -> asArray(firstPackage.objectForKey("bundles")))
                            .flatMap(bundles -> firstObject(bundles).flatMap(SoftwareAnalyzer::asDictionary))
                            .map(dictionary -> (Map<String, Object>) dictionary.toJavaObject())
                            .orElseThrow(
                                () ->
                                    new AnalysisException(
                                        "Could not locate the bundle information from the swinfo output."
                                    )
                            );

                    // The wrapper is tagged as an asset description with a binary UTI before it is
                    // placed in the result.
                    outputFileWrapper.put("assetType", BuildDeliveryAssetType.ASSET_DESCRIPTION);
                    outputFileWrapper.setUti("public.binary");
                    // The bundle map is the plist dictionary converted to a Java map, and the wrapper is added
                    // under this extra key next to the plist values.
                    bundleInfo.put("outputFileWrapper", outputFileWrapper);
                    return new AnalyzerResult(outputFileWrapper.getPath(), bundleInfo).intoResult();
                }
            } catch (AnalysisException ae) {
                // An AnalysisException is returned unchanged, including the one from the bundle
                // lookup and swinfo's non-zero exit.
                return ae.intoResult();
            } catch (Exception ex) {
                // Any other exception, such as FileNotFoundException from analyzeExistingSwinfo,
                // is wrapped with its message and cause kept.
                return new AnalysisException(ex.getMessage(), ex).intoResult();
            }
        };
        return supplier.get();
    }

    private Path analyzeAsset(FileWrapper fileWrapper) throws Exception {
        // The message names Linux or Windows directly and otherwise falls back to the os.name
        // system property.
        if (!OperatingSystemUtil.isOSMac()) {
            final Function<String, String> msg = (osName) -> "Unable to perform software analysis on " + osName + ". Export an AppStoreInfo.plist from Xcode, and use the -assetDescription option.";
            if (OperatingSystemUtil.isOSLinux()) {
                throw new UnrecoverableOperationException(msg.apply("Linux"));
            }
            else if (OperatingSystemUtil.isOSWindows()) {
                throw new UnrecoverableOperationException(msg.apply("Windows"));
            }
            else {
                throw new UnrecoverableOperationException(msg.apply(System.getProperty("os.name")));
            }
        }
        // All three paths are set on the shared runner before run(), which relies on them for this
        // call's input and output.
        String toolPath = softwareSupport.getToolPath(SoftwareSupportService.Tool.SWINFO);
        swinfoToolRunner.setToolPath(Paths.get(toolPath));
        swinfoToolRunner.setInputPath(fileWrapper.getPath());
        // The temp file's prefix is the input file's name and its suffix is "-swinfo.plist".
        // deleteOnExit removes it only when the JVM exits.
        final Path outputFilePath =
                Files.createTempFile(fileWrapper.getPath().toFile().getName(), "-swinfo.plist");
        final File outputFile = outputFilePath.toFile();
        outputFile.deleteOnExit();
        swinfoToolRunner.setOutputPath(outputFilePath);
        final int result = swinfoToolRunner.run();
        // A non-zero exit code, for example 1, becomes an AnalysisException, and analyze returns
        // it as a failed result.
        if (0 != result) {
            throw new AnalysisException("swinfo exited with a non-zero return code: " + result);
        }
        return outputFilePath;
    }

    // dd-plist has no Optional accessors: these give the dictionary, array or first element, or empty.
    private static Optional<NSDictionary> asDictionary(NSObject object) {
        return object instanceof NSDictionary dictionary ? Optional.of(dictionary) : Optional.empty();
    }

    private static Optional<NSArray> asArray(NSObject object) {
        return object instanceof NSArray array ? Optional.of(array) : Optional.empty();
    }

    private static Optional<NSObject> firstObject(NSArray array) {
        // An empty array yields empty without indexing, and a null first element also yields empty
        // through ofNullable.
        return array.count() > 0 ? Optional.ofNullable(array.objectAtIndex(0)) : Optional.empty();
    }

    /**
     *
     * @return optional path to use as a swinfo output.  Will be absent if the optional assetDescription system
     *          property was not defined.
     */
    private Optional<Path> analyzeExistingSwinfo() throws IOException {
        // The property value is trimmed, and an absent value means swinfo must be run instead.
        final Optional<String> assetDescriptionPath = SysProps.getTrimmedString("assetDescription");

        if (assetDescriptionPath.isEmpty()) {
            return Optional.empty();
        }

        // A relative value is resolved to an absolute path before the file check.
        final String assetDescription = CoreFileUtil.absolutePathForPath(assetDescriptionPath.get());
        final Path path = Path.of(assetDescription);

        // A directory or a missing path both fail here, so analyze never falls back to running
        // swinfo once the property is set.
        if (!Files.isRegularFile(path)) {
            throw new FileNotFoundException("The asset description specified is not a file: " + path);
        }

        return Optional.of(path);
    }

}
