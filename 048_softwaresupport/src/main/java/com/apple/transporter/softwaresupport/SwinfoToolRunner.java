/*
 * Runs swinfo through the generic ToolRunner interface as an OSGi component. Callers set the tool
 * path, optional input and output paths and extra arguments, and then call run. That call
 * assembles the command line and runs it under the time limit that SoftwareSupportToolInvoker also
 * reads. It then stores standard output and error for the getters. Because the setters and run
 * share instance fields, each run depends on whatever was set before it.
 */
package com.apple.transporter.softwaresupport;

import com.apple.transporter.core.api.ToolRunner;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.TimeLimitedProcess;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.osgi.service.component.annotations.Component;

/**
 * The property lets consumers select this runner with the filter "swinfo.toolrunner=true".
 */
@Component(property="swinfo.toolrunner=true")
public class SwinfoToolRunner implements ToolRunner {

    private Path toolPath;
    private Path inputPath;
    private Path outputPath;
    private String[] args;
    private String standardOut;
    private String standardErr;

    public void setToolPath(Path path) {
        this.toolPath = path;
    }

    public boolean supportsInputPath() {
        return true;
    }
    public void setInputPath(Path inputPath) {
        this.inputPath = inputPath;
    }

    public boolean supportsOutputPath() {
        return true;
    }
    public void setOutputPath(Path outputPath) {
        this.outputPath = outputPath;
    }

    public void setArgs(String[] args) {
        // The array is copied, so later changes by the caller do not affect run; a null array
        // throws here.
        this.args = args.clone();
    }

    /**
     * Option names are accepted and ignored.
     */
    public void setOptions(String optionNames) {}

    /**
     * Null until a run has completed.
     */
    public String getStandardOut() {return this.standardOut;}

    public String getStandardErr() {return this.standardErr; }

    public int run() throws Exception {
        // Non-Mac hosts are rejected before any process is started.
        if (!OperatingSystemUtil.isOSMac()) {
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

        List<String> argList = new ArrayList<>();

        // The tool path must be set; a relative path is resolved against the working directory.
        argList.add(this.toolPath.toAbsolutePath().toString());

        if (null != args && args.length > 0) {
            for(String arg :args){
                argList.add(arg);
            }
        }
        if (null != inputPath) {
            argList.add("-f");
            argList.add(inputPath.toAbsolutePath().toString());
        }
        if (null != outputPath) {
            argList.add("-o");
            argList.add(outputPath.toAbsolutePath().toString());
        }
        // The binary plist format is always appended after the caller's arguments.
        argList.add("--plistFormat");
        argList.add("binary");

        // The full command line, tool path included, is built anew on each call; the field keeps
        // only the caller's arguments.
        String[] commandLine = new String[argList.size()];
        commandLine = argList.toArray(commandLine);
        try {

            TimeLimitedProcess process = new TimeLimitedProcess(executeTimeout(), TimeUnit.MILLISECONDS,commandLine);
            Future<Integer> processFuture = process.submit();

            // The exit code is returned as is; a nonzero value is not treated as an error here.
            Integer exitValue = processFuture.get();

            this.standardOut = process.getStandardOut();
            this.standardErr = process.getStandardErr();

            return exitValue.intValue();

        } catch (ExecutionException ex) {// rethrow the underlying cause where possible
            // Unwrapping lets a timeout or I/O failure reach the caller directly; a cause that is
            // not an Exception keeps the wrapper.
            if (ex.getCause() instanceof Exception) {
                throw (Exception)ex.getCause();
            }
            throw ex;
        }
    }

    /**
     * return the number of milliseconds of allowable execution wait time per invoke
     */
    private long executeTimeout() {
        //timeout will be in seconds in property, convert to msecs for the timedprocess
        return Long.getLong("SoftwareSupportToolInvoker.executeTimeout", 600L) * 1000L;
    }
}
