/*
 * Produces bundle metadata for a software asset by reading a swinfo property list. analyze first
 * checks the assetDescription system property for an existing plist. Otherwise analyzeAsset runs
 * the swinfo tool through the injected ToolRunner into a temporary file, which works only on
 * macOS. The plist is walked down to the first bundle of the first package, and that dictionary
 * plus the output wrapper becomes the AnalyzerResult. Exceptions are returned as an error Result
 * rather than thrown.
 */
package com.apple.transporter.software;

import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.transporter.analysis.api.AnalysisException;
import com.apple.transporter.analysis.api.Analyzer;
import com.apple.transporter.analysis.api.AnalyzerResult;
import com.apple.transporter.core.api.ToolRunner;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryAssetType;
import com.apple.transporter.results.api.Result;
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

@Component(name = "analyzer.software.swinfo")
public class SoftwareAnalyzer implements Analyzer
{

	static final String BUNDLE_IDENTIFIER = "bundle-identifier";

	static final String BUNDLE_SHORT_VERSION = "CFBundleShortVersionString";

	static final String BUNDLE_VERSION = "CFBundleVersion";

	static final String PLATFORM_DISPLAY_NAME = "platform-display-name";

    @Reference
    private SoftwareSupportService softwareSupport;

	@Reference(target = "(swinfo.toolrunner=true)")
	private ToolRunner swinfoToolRunner;

    @Nonnull
    public String name() {
        return "swinfo.analyzer";
    }

    /**
     * No per-call state is kept in fields (paths live in locals), so reset has nothing to clear.
     */
    public boolean isStateless() {
        return true;
    }

    public void reset() {}

    @Nonnull
    public Result<AnalyzerResult,AnalysisException> analyze(FileWrapper fileWrapper) {
        // The Supplier is built and invoked at once, so this acts as a plain try block that yields
        // a Result.
        return ((Supplier<Result<AnalyzerResult,AnalysisException>>) () -> {
			try {
				// Use a user-supplied asset description if one was given
				Optional<Path> optOutputFilePath = analyzeExistingSwinfo();

                // If there's no file selected, then attempt to analyze it
                FileWrapper outputFileWrapper;
                // A supplied asset description takes precedence, and swinfo is then not run at
                // all.
                if (optOutputFilePath.isPresent()) {
                    outputFileWrapper = new FileWrapper(optOutputFilePath.get());
                } else {
                    outputFileWrapper = new FileWrapper(analyzeAsset(fileWrapper));
                }

				// Extract the first bundle's info from the swinfo plist
				try (FileWrapper is = outputFileWrapper.openInputStream()) {
					// Follows product-metadata, then packages[0], then bundles[0]. If any step
					// produces no value, orElseThrow raises the AnalysisException below. Further
					// packages or bundles are ignored.
					Map<String,Object> bundleInfo = PropertyListParser.parse(is)
						.asDictionary()
							.flatMap(d -> d.objectForKey("product-metadata").asDictionary())
								.flatMap(o -> o.objectForKey("packages").asArray())
									.flatMap(a -> a.firstObject().flatMap(NSObject::asDictionary))
										.flatMap(o -> o.objectForKey("bundles").asArray())
											.flatMap(o -> o.firstObject().flatMap(NSObject::asDictionary))
												.map(NSDictionary::toJavaMap)
													.orElseThrow(() -> new AnalysisException("Could not locate the bundle information from the swinfo output."));

					// We need the actual swinfo output information here too
					outputFileWrapper.put("assetType", BuildDeliveryAssetType.ASSET_DESCRIPTION);
					outputFileWrapper.setUti("public.binary");
					// The returned map carries the wrapper itself under outputFileWrapper, so
					// callers get the tagged plist alongside the bundle keys.
					bundleInfo.put("outputFileWrapper", outputFileWrapper);

					return new AnalyzerResult(outputFileWrapper.getPath(), bundleInfo).intoResult();
				}
			} catch(AnalysisException ae) {
                return ae.intoResult();
            } catch(Exception ex) {
                // Other exceptions, such as FileNotFoundException from analyzeExistingSwinfo or
                // parser errors, are wrapped with their message and cause kept.
                return new AnalysisException(ex.getMessage(), ex).intoResult();
            }
        }).get();
    }

	/**
	 * Runs swinfo on the asset; throws an exception if not run on macOS.
	 * @param fileWrapper the asset to analyze
	 * @return the path of the swinfo output
	 * @throws Exception
	 */
    private Path analyzeAsset(FileWrapper fileWrapper) throws Exception {

	    // Linux and Windows get named messages; any other non-macOS system is named by its os.name
	    // property.
	    if (!OperatingSystemUtil.isOSMac()) {
		    Function<String,String> msg = osName -> "Unable to perform software analysis on " + osName + ". Export an AppStoreInfo.plist from Xcode, and use the -assetDescription option.";
			if (OperatingSystemUtil.isOSLinux())
				throw new UnrecoverableOperationException(msg.apply("Linux"));
			else if (OperatingSystemUtil.isOSWindows())
				throw new UnrecoverableOperationException(msg.apply("Windows"));

			throw new UnrecoverableOperationException(msg.apply(System.getProperty("os.name")));
	    }

	    // The shared runner must have its tool, input and output paths set before run(), and each
	    // call overwrites the previous settings.
	    String toolPath = softwareSupport.getToolPath(SoftwareSupportService.Tool.SWINFO);
	    swinfoToolRunner.setToolPath(Paths.get(toolPath));
	    swinfoToolRunner.setInputPath(fileWrapper.getPath());

	    // The temp file name starts with the asset's file name and ends with -swinfo.plist, so it
	    // is easy to match with its input.
	    Path outputFilePath = Files.createTempFile(fileWrapper.getPath().toFile().getName(), "-swinfo.plist");
		// Temporary output; removed when the JVM exits
		File outputFile = outputFilePath.toFile();
	    outputFile.deleteOnExit();
	    swinfoToolRunner.setOutputPath(outputFilePath);

	    // A non-zero return code from run() becomes an AnalysisException, and the partial output
	    // is still deleted when the JVM exits.
	    int result = swinfoToolRunner.run();
	    if (0 != result)
		    throw new AnalysisException("swinfo exited with a non-zero return code: " + result);

	    return outputFilePath;
    }

    private Optional<Path> analyzeExistingSwinfo() throws IOException {

	    // An empty Optional means no description was given. A given path must name an existing
	    // regular file, or FileNotFoundException is thrown, which analyze turns into an error
	    // Result.
	    Optional<String> assetDescriptionPath = SysProps.getTrimmedString("assetDescription");

	    if (assetDescriptionPath.isEmpty())
		    return Optional.empty();

	    Path path = Path.of(assetDescriptionPath.get());
	    if (!Files.isRegularFile(path))
		    throw new FileNotFoundException("The asset description specified is not a file: " + path);

	    return Optional.of(path);
    }
}
