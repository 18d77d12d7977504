/*
 * Produces a description of a software package by running one of two external command-line tools,
 * chosen at construction, and wrapping what the tool returns. The `invoke` method dispatches on
 * the tool, and each branch ends in `invokeWithArgs`. That method runs the process under a time
 * limit and brackets the run with statistic collection. It then either wraps standard output as
 * text, or parses it as "key: value" lines that describe a gzipped output file for streaming.
 * `addTargetFilePath` must be called before `invoke`, because both argument lists and the
 * size-threshold lookup read the target path. For swinfo, a user-supplied description file skips
 * the tool, a non-Mac host is rejected, and the tool's reported version decides whether it writes
 * an output file.
 */
package com.apple.transporter.softwaresupport;

import com.apple.jingle.leghorn.fileformat.DescriptionWrapper;
import com.apple.jingle.leghorn.fileformat.exceptions.DescriptionException;
import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.jingle.leghorn.software.ToolInvoker;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.streaming.StreamableDescriptionWrapper;
import com.apple.transporter.core.streaming.StreamableFile;
import com.apple.transporter.core.streaming.StreamingParameters;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.util.TimeLimitedProcess;
import com.apple.transporter.stats.api.StatisticCollector;
import com.apple.transporter.streaming.api.StreamableContent;
import com.apple.transporter.streaming.api.StreamableContentKey;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.Version;
import org.osgi.framework.VersionRange;

/**
 * Holds one tool, its executable path and an optional statistic collector; the target path is set
 * later and is read by every call to invoke on this instance.
 */
public class SoftwareSupportToolInvoker implements ToolInvoker {

    /**
     * The presence of this option in the argument list is what makes invokeWithArgs parse standard
     * output as file headers instead of returning it as text.
     */
    private static final String SWINFO_OUTPUT_SUMMARY_INFO_OPTION = "--outputSummaryInfo";
    private static final String SWINFO_ENCODING_OPTION = "--encoding";
    private static final String SWINFO_GZIP_ENCODING_VALUE = "gzip";

    private final SoftwareSupportService.Tool tool;
    private final String toolPath;
    private final StatisticCollector statisticCollector;
    /**
     * Null until addTargetFilePath is called; getMaximumFileSize calls endsWith on it, so it must
     * be set before invoke.
     */
    private String softwareFilePath;


    /**
     * The statistic collector may be null, in which case no operation timing and no external
     * timings are recorded.
     */
    SoftwareSupportToolInvoker(SoftwareSupportService.Tool tool, String toolPath, StatisticCollector statisticCollector) {
        this.tool = tool;
        this.toolPath = toolPath;
        this.statisticCollector = statisticCollector;
    }

    /**
     * Any tool constant other than the two handled here ends in IllegalArgumentException.
     */
    public DescriptionWrapper invoke() throws Exception {

       switch (tool) {
            case SWINFO:
                return invokeSwinfo();
            case ProductUtil:
                return invokeProductUtil();
            default:
                throw new IllegalArgumentException("Unsupported description tool: " + tool);
        }
    }

    /**
     * Invoke a command line tool. Default timeout of 600 seconds, configurable via jvm system property
     *
     * -DSoftwareSupportToolInvoker.executeTimeout=NNN
     *
     * @param maxFileSize maximum file size for the streamed output file, if any
     * @param args the tool path followed by its arguments
     * @return typically standard output as a string
     * @throws DescriptionException
     */
    private DescriptionWrapper invokeWithArgs(long maxFileSize, String... args) throws DescriptionException {

        // Version queries ("-v") are kept out of the statistics so that only the real analysis run
        // is timed; null args count as not a version query.
        boolean isVersion = (null == args) ? false :Arrays.stream(args).anyMatch(x -> "-v".equals(x));
        if (null != statisticCollector && !isVersion ) {
            // The operation is named after the tool constant, for example "SWINFO".
            statisticCollector.startOperationReturningPreviousStatistic(this.tool.name());
        }

        // The timeout is in milliseconds from executeTimeout; args[0] is the executable and the
        // rest are passed to it unchanged.
        TimeLimitedProcess process = new TimeLimitedProcess(executeTimeout(), TimeUnit.MILLISECONDS, args);
        Future<Integer> processFuture = process.submit();

        String response = null;

        try {

            // Blocks until the process ends or the time limit fails the future; only standard
            // output is kept from the run.
            Integer exitValue = processFuture.get();
            response = process.getStandardOut();

        } catch (ExecutionException ex) {

            // A timeout arrives as the cause of the ExecutionException and is mapped to the
            // timed-out exception naming the executable.
            if (ex.getCause() instanceof TimeoutException) {
                throw new DescriptionProcessTimedOutException("ERROR: Timed Out invoking command line tool: " + args[0]);
            } else {
                throw new DescriptionException(ex);
            }

        } catch (Exception ex) {
            // Every other failure, including interruption, is wrapped in a DescriptionException.
            throw new DescriptionException(ex);

        } finally {
            // Stopping in finally closes the statistic on every path, including failures; the same
            // isVersion test keeps start and stop paired.
            if (null != statisticCollector && !isVersion) {
                statisticCollector.stopCurrent();
            }
        }

        // Null or blank output is reported with the same timed-out exception, so callers never
        // receive an empty description.
        if (null == response || response.trim().isEmpty()) {
            throw new DescriptionProcessTimedOutException("ERROR: Timed Out invoking command line tool: " + args[0]);
        }
        // Only the swinfo output-file call passes this option; every other call returns the output
        // as plain text.
        boolean shouldParseFileInfo = (null == args) ? false : Arrays.stream(args).anyMatch(x -> SWINFO_OUTPUT_SUMMARY_INFO_OPTION.equals(x));

        if (!shouldParseFileInfo) {
            return new SwDescriptionWrapper(response);
        }

        //output file created
        StreamableFile streamableContent = new StreamableFile();
        // The limit comes from getMaximumFileSize on the output-file path; other callers pass
        // Long.MAX_VALUE.
        streamableContent.setMaximumFileSize(maxFileSize);

        //each line of the summary info is a "key: value" header describing the output file
        String[] headers = response.split("\r\n");

        // Lines are split on CRLF only, so output that uses bare line feeds arrives as a single
        // header.
        for (String header : headers) {
            // Splitting at the first colon lets values contain colons: "Name: a:b" gives key text
            // "Name" and value "a:b"; index > 0 skips lines with no colon or a leading one.
            int index = header.indexOf(':');
            if (index > 0) {
                StreamableContentKey key = StreamableContentKey.toKey(header.substring(0, index).trim());
                // Names that toKey maps to null are ignored.
                if (null != key) {
                    String value = header.substring(index + 1).trim();
                    switch (key) {
                        case CHECKSUM_ALGORITHM :
                            streamableContent.setChecksumAlgorithm(value);
                            break;
                        case CHECKSUM_MD5 :
                            // An MD5 header sets both the algorithm and the value in one line.
                            streamableContent.setChecksumAlgorithm("MD5");
                            streamableContent.setChecksumValue(value);
                            break;
                        case CHECKSUM_VALUE :
                            streamableContent.setChecksumValue(value);
                            break;
                        case CONTENT_ENCODING :
                            streamableContent.setContentEncoding(value);
                            break;
                        case CONTENT_TRANSFER_ENCODING :
                            streamableContent.setContentTransferEncoding(value);
                            break;
                        case CONTENT_TYPE :
                            streamableContent.setContentType(value);
                            break;
                        case FILE_PATH :
                            streamableContent.setFile(new File(value));
                            break;
                        case TIMING_INFO_FILE:
                            // The timing file is read into the collector and deleted right away;
                            // it does not become part of the description.
                            processTimingFile(value);
                            break;
                        case UNCOMPRESSED_CONTENT_LENGTH :
                            // A non-numeric length throws NumberFormatException, which is outside
                            // the try above and so leaves this method unwrapped.
                            Long v = Long.parseLong(value);
                            streamableContent.setUncompressedContentLength(v);
                            break;
                    }
                }
            }
        } //each header

        // The text part is empty in this case; consumers reach the file and its checksum through
        // getStreamableContent.
        SwDescriptionWrapper wrapper = new SwDescriptionWrapper(streamableContent);
        return wrapper;

    } //invokeWithArgs

    /**
     * Reads a property list holding a "tool-timings" array of dictionaries with "tool-name",
     * "time" and optional "count", and forwards each entry to the collector. The early returns
     * leave the file in place; once it is opened, it is always deleted.
     */
    private void processTimingFile(String timingInfoFileName) {
        if (null == timingInfoFileName) {
            return;
        }
        if (null == statisticCollector) {
            return;
        }
        try {
            File timingFile = new File(timingInfoFileName);
            try (InputStream is = new FileInputStream(timingFile)) {
                NSObject obj = PropertyListParser.parse(is);
                if (obj instanceof NSDictionary) {
                    NSDictionary timingInfo = (NSDictionary) obj;
                    // A value that is not an array throws ClassCastException, which the outer
                    // catch logs.
                    NSArray toolTimings = (NSArray) timingInfo.objectForKey("tool-timings");
                    if (null != toolTimings) {
                        Arrays.stream(toolTimings.getArray())
                            .forEach(map -> {
                                NSDictionary timing = (NSDictionary) map;
                                String name = timing.objectForKey("tool-name").toJavaObject(String.class);
                                //prepend the tool name if it does not start with the tool name
                                if (!name.startsWith(tool.name())) {
                                    name = tool.name() + "." + name;
                                }
                                NSNumber time = (NSNumber)timing.objectForKey("time");
                                NSNumber count = (NSNumber)timing.objectForKey("count");
                                // An entry without a count is recorded as a single occurrence.
                                if (null == count) {
                                    count = new NSNumber(1);
                                }
                                statisticCollector.addExternalTiming(name, time.doubleValue(), count.intValue());
                            });
                    }
                }
            } finally {
                // If immediate deletion fails, the file is scheduled for deletion when the JVM
                // exits.
                if (!timingFile.delete()) {
                    timingFile.deleteOnExit();
                }
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so bad timing data never stops the description
            // from being returned.
            com.apple.transporter.core.log.Logger.error("Could not process timing file.", ex);
        }
    }

    /**
     * Wraps either a plain string description or streamable content describing an output file.
     */
    private static class SwDescriptionWrapper implements StreamableDescriptionWrapper {

        private final String description;
        /**
         * Stays null for text-only wrappers.
         */
        private StreamableContent streamableContent;

        private SwDescriptionWrapper(String description) {
            this.description = description;
        }

        private SwDescriptionWrapper(StreamableContent streamableContent) {
            this.description = "";
            this.streamableContent = streamableContent;
        }

        /**
         * The unchecked cast always returns the description string, so T must be String or the
         * caller gets a ClassCastException.
         */
        public <T> T payload() {
            return (T) description;
        }

        @Override
        public String serializeToString() {
            return description;
        }

        public StreamableContent getStreamableContent() {
            return streamableContent;
        }
    }

    /**
     * Set the file path for which this invoker is intended to obtain a description of.
     */
    public ToolInvoker addTargetFilePath(String softwareFilePath) {
        // Returns this so that the call can be chained before invoke.
        this.softwareFilePath = softwareFilePath;
        return this;
    }

    /**
     * return the number of milliseconds of allowable execution wait time per invoke
     */
    private long executeTimeout() {
        //timeout will be in seconds in property, convert to msecs for the timedprocess
        return Long.getLong("SoftwareSupportToolInvoker.executeTimeout", 600L) * 1000L;
    }

    /**
     * Walks the configured thresholds, and the first entry whose "extensions" array holds a suffix
     * of the target path supplies its "size". For example, with extensions [".ipa"] and size 4000,
     * "/x/App.ipa" gives 4000. With no match the result is Long.MAX_VALUE. Extensions stored as
     * anything but Object[] are skipped, and when several entries match, the map's iteration order
     * decides.
     */
    private long getMaximumFileSize() {
        Long maxFileSize = Long.MAX_VALUE;
        Map<String, Map<String, Object>> softwareSizeThresholds = StreamingParameters.getSoftwareSizeThresholds();

        threshold:
        for(Map.Entry<String,Map<String,Object>> e : softwareSizeThresholds.entrySet()) {
            Map<String, Object> val = e.getValue();

            Object obj = val.get("extensions");
            if (obj instanceof Object[]) {
                for (Object ext : (Object[]) obj) {
                    // The suffix test is case-sensitive.
                    if (softwareFilePath.endsWith((String) ext)) {
                        maxFileSize = ((Number) val.get("size")).longValue();
                        break threshold;
                    }
                }
            }
        }
        return maxFileSize;
    }


    /**
     * With multipart uploads, gzips the given file into a temporary file and records its original
     * length and an MD5 checksum for streaming. Otherwise it parses the file in any format the
     * plist parser reads and returns it re-serialized as XML text.
     */
    private DescriptionWrapper existingSwinfoAssetDescr(File existingFile, long maxFileSize, boolean multipartUploadsEnabled) throws DescriptionException {

        if (multipartUploadsEnabled) {
            StreamableFile streamableContent = new StreamableFile();
            streamableContent.setUncompressedContentLength(existingFile.length());
            streamableContent.setMaximumFileSize(maxFileSize);
            streamableContent.setContentType("application/binary");
            streamableContent.setContentEncoding("gzip");

            try {
                Path tempFilePath = Files.createTempFile(existingFile.getName(), ".swinfo.gz");
                File tempFile = tempFilePath.toFile();
                // The compressed copy must outlive this call for the upload, so it is removed only
                // when the JVM exits.
                tempFile.deleteOnExit();
                InputStream is = Files.newInputStream(existingFile.toPath());
                OutputStream os = Files.newOutputStream(tempFilePath);
                // The checksum returned by the gzip helper is hex-encoded below and labelled MD5.
                byte[] checksumBytes = CoreFileUtil.gzipStreamReturningDigest(is, os, "MD5");

                streamableContent.setFile(tempFile);
                streamableContent.setChecksumAlgorithm("MD5");
                streamableContent.setChecksumValue(StringUtil.byteArrayToHexString(checksumBytes));

                SwDescriptionWrapper wrapper = new SwDescriptionWrapper(streamableContent);
                return wrapper;

            }catch(Exception e) {
                throw new DescriptionException(e);
            }
        }

        try {
            String xml = PropertyListParser.parse(existingFile).toXMLPropertyList();
            return new SwDescriptionWrapper(xml);
        } catch(Exception ex) {
            throw new DescriptionException(ex);
        }
    }

    private DescriptionWrapper invokeSwinfo() throws DescriptionException {

        boolean multipartUploadsEnabled = StreamingParameters.getMultipartUploadsEnabled();

        // A supplied description file is checked before the OS test, so this path works on any
        // operating system.
        Optional<String> assetDescr = SysProps.getString("assetDescription");
        if (assetDescr.isPresent()) {
            Logger.debug("Using the provided assetDescription: " + assetDescr.get());
            long maxFileSize = getMaximumFileSize();
            File file = new File(assetDescr.get());
            return  existingSwinfoAssetDescr(file, maxFileSize, multipartUploadsEnabled);

        } else if (!OperatingSystemUtil.isOSMac()) {
                // Builds the same guidance message for each host; only the OS name changes.
                Function<String  /*operating system*/, String /*message*/> msg =
                                    (String opSys) -> "Unable to perform software analysis on " +  opSys +
                                    ". Export an AppStoreInfo.plist from Xcode, and use the -assetDescription option.";
            if (OperatingSystemUtil.isOSLinux()) {
                 throw new UnrecoverableOperationException( msg.apply("Linux"));
            } else if (OperatingSystemUtil.isOSWindows()) {
                throw new UnrecoverableOperationException(msg.apply("Windows"));
            } else {
                throw new UnrecoverableOperationException(msg.apply(System.getProperty("os.name")));
            }
        }

        // Stays false unless the tool's version is parsed and is in range, so an unknown version
        // falls back to plain standard output.
        boolean useOutputFile = false;
        //get the version of swinfo
        DescriptionWrapper versionWrapper = invokeWithArgs(Long.MAX_VALUE /* ignored*/,  toolPath, "-v");
        // The version query's output is the text of a property list, which the pattern below
        // searches.
        String versionXML = versionWrapper.serializeToString();
        //extract out the version
        Pattern pattern = Pattern.compile("<key>tool-version<\\/key>\\s*?<string>(.*?)<\\/string>");
        // Takes the first tool-version string; for example
        // "<key>tool-version</key>\n<string>1.14.2</string>" gives "1.14.2".
        Matcher matcher = pattern.matcher(versionXML);

        if (matcher.find()) {
            String data = matcher.group(1);
            try {
                Version version = new Version(data);
                // An OSGi range written as one version has no upper bound, so 1.14.2 is included
                // and 1.11.9 is not; a version that is not numeric throws
                // IllegalArgumentException, which is logged.
                VersionRange versionRangeSupportingOutputFile = new VersionRange("1.12");
                useOutputFile = versionRangeSupportingOutputFile.includes(version);
            } catch(IllegalArgumentException ex) {
                Logger.warn("Could not determine the swinfo version. " + ex.getMessage());
            }
        }
        try {
            // The output-file form needs both multipart uploads and a tool version that supports
            // it.
            if (multipartUploadsEnabled &&  useOutputFile) {

                long maxFileSize = getMaximumFileSize();
                String plistFormat = StreamingParameters.getSwinfoPlistFormat();
                // The temporary path is handed to the tool with "-o", and the tool reports the
                // file back through its summary headers.
                File tmpFile = File.createTempFile(UUID.randomUUID().toString(), ".swinfo.plist.gz");

                return invokeWithArgs(
                    maxFileSize,
                    toolPath, "-f", softwareFilePath,
                    SWINFO_ENCODING_OPTION, SWINFO_GZIP_ENCODING_VALUE,
                    "-o", tmpFile.getAbsolutePath(),
                    "--plistFormat", plistFormat,
                    SWINFO_OUTPUT_SUMMARY_INFO_OPTION
                );

            } else {
                // Without an output file, standard output itself is the description.
                return invokeWithArgs(Long.MAX_VALUE /* ignored*/, toolPath, "-f", softwareFilePath);
            }
        } catch (IOException iox) {
            throw new DescriptionException(iox);
        }
    }

    /**
     * Has the tool expand the package into a fresh directory while extracting metadata and
     * checking the signature; standard output is the result, and the directory is removed whether
     * or not the run succeeds.
     */
    private DescriptionWrapper invokeProductUtil() throws IOException, DescriptionException {

        File expandDirectory = createExpandDirectory();
        try {
            return invokeWithArgs(Long.MAX_VALUE /* ignored*/, this.toolPath,
                    "--skip-attr-checks", "--package", softwareFilePath,
                    "--expand", expandDirectory.getAbsolutePath(),
                    "--extract-metadata", "--check-signature");
        } finally {
            //swallow exceptions during cleanup
            FileUtils.deleteQuietly(expandDirectory);
        }
    }

    /**
     * Uses createTempFile only to obtain a unique name in the temp directory, deletes that file,
     * then returns that name plus ".<millis>" as a path that does not exist yet; creating it is
     * left to the tool.
     */
    private File createExpandDirectory() throws IOException {

        // This needs to be unique for each package being expanded
        File result = File.createTempFile("expand", "productutil", null);
        if (!result.delete()) {
            result.deleteOnExit();
        }
        result = new File(result.getParentFile(), result.getName() + "." + System.currentTimeMillis());
        return result;
    }

}
