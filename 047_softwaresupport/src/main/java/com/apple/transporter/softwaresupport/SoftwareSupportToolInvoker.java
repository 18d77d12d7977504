/*
 * Runs a description command-line tool on one software file and returns the tool's standard output
 * as a string description. A caller sets the file with addTargetFilePath and then calls invoke,
 * which picks the argument list for the tool. invokeWithArgs starts the process under ProcUtil's
 * timeout, drains stdout and stderr on two daemon threads, and wraps the stdout text in an
 * SwDescriptionWrapper. The timeout and the read buffer size are read from system properties on
 * every call.
 */
package com.apple.transporter.softwaresupport;

import com.apple.jingle.leghorn.fileformat.DescriptionWrapper;
import com.apple.jingle.leghorn.fileformat.exceptions.DescriptionException;
import com.apple.jingle.leghorn.software.SoftwareSupportService;
import com.apple.jingle.leghorn.software.ToolInvoker;
import com.apple.transporter.log.Logger;
import com.apple.transporter.util.ProcUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SoftwareSupportToolInvoker implements ToolInvoker {
    private final SoftwareSupportService.Tool tool;
    private final String toolPath;
    /**
     * Set by addTargetFilePath and read when invoke runs; if it is still null,
     * ProcessBuilder.start throws NullPointerException on the null command element.
     */
    private String softwareFilePath;

    /**
     * Sole constructor
     * 
     * @param tool
     *            the tool to invoke
     * @param toolPath
     *            the path to the tool
     */
    SoftwareSupportToolInvoker(SoftwareSupportService.Tool tool, String toolPath) {
        this.tool = tool;
        this.toolPath = toolPath;
    }

    @Override
    public DescriptionWrapper invoke() throws Exception {
        // A null tool throws NullPointerException here, before any process starts.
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
     * Reads one whole stream into memory on its own thread. streamContent stays null if reading
     * fails, and the starting thread reads it only after join.
     */
    private class StreamConsumer implements Runnable {

        private final InputStream in;
        private String streamContent;

        public StreamConsumer(InputStream in) {
            this.in = in;
        }

        public String getContent() {
            return this.streamContent;
        }

        @Override
        public void run() {
            // Bytes are gzip-compressed into memory as they arrive, then inflated back and decoded
            // as UTF-8. uncompressedCount presizes the final buffer, so for 3,000 bytes read that
            // array starts at 3,000.
            try {
                int uncompressedCount = 0;
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
                byte[] buf = new byte[readBufferSize()];
                int i = in.read(buf);
                while (i != -1) {
                    gzipStream.write(buf, 0, i);
                    uncompressedCount += i;
                    i = in.read(buf);
                }
                gzipStream.flush();
                gzipStream.close();
                byteStream.flush();

                ByteArrayInputStream byteInput = new ByteArrayInputStream(byteStream.toByteArray());
                GZIPInputStream gzipIn = new GZIPInputStream(byteInput);

                ByteArrayOutputStream stringBytes = new ByteArrayOutputStream(uncompressedCount);
                IOUtils.copy(gzipIn, stringBytes);
                this.streamContent = stringBytes.toString("utf-8");
            }
            catch (IOException e) {
                Logger.error("An error occurred executing: " + toolPath, e);
            }
        }
    }

    private DescriptionWrapper invokeWithArgs(final String... args) throws DescriptionException {
        ProcUtil.Executable<String> toolExecutable = new ProcUtil.Executable<String>() {
            @Override
            public String execute() {
                Process proc = null;
                try {
                    ProcessBuilder pb = new ProcessBuilder(args);
                    proc = pb.start();
                    InputStream stdout = proc.getInputStream();
                    InputStream stderr = proc.getErrorStream();
                    StreamConsumer out = new StreamConsumer(stdout);
                    StreamConsumer err = new StreamConsumer(stderr);
                    Thread outthread = new Thread(out);
                    Thread errthread = new Thread(err);
                    outthread.setDaemon(true);
                    errthread.setDaemon(true);
                    outthread.start();
                    errthread.start();
                    // Only stdout is joined and returned. stderr is still drained so the child
                    // cannot stall on a full error pipe, and both threads are daemons so neither
                    // keeps the JVM alive.
                    outthread.join();
                    return out.getContent();
                }
                catch (UnsupportedEncodingException e) {
                    throw new IllegalArgumentException("UTF-8 encoding is unsupported", e);
                }
                catch (IOException e) {
                    throw new RuntimeException("An error occurred executing: " + toolPath, e);
                }
                catch (InterruptedException e) {
                    // proc is non-null here because only join, which runs after start, throws
                    // InterruptedException.
                    proc.destroy();
                    throw new RuntimeException("An error occurred executing: " + toolPath, e);
                }
                finally {
                    // Waiting for exit means execute returns only after the process ends; an
                    // interrupt during this wait is swallowed.
                    if (proc != null) {
                        try {
                            proc.waitFor();
                        }
                        catch (InterruptedException e) {
                        }
                    }
                }
            }
        };
        String response = ProcUtil.executeWithTimeout(toolExecutable, executeTimeout());
        // A null response is reported as a timeout that names the tool path.
        if (response == null) {
            throw new DescriptionProcessTimedOutException("ERROR: Timed Out invoking command line tool: " + args[0]);
        }
        return new SwDescriptionWrapper(response);
    }

    private static class SwDescriptionWrapper implements DescriptionWrapper {
        private final String description;

        private SwDescriptionWrapper(String description) {
            this.description = description;
        }

        /**
         * The cast is unchecked, so a caller that asks for any type other than String gets a
         * ClassCastException at its own assignment.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <T> T payload() {
            return (T) description;
        }

        @Override
        public String serializeToString() {
            return description;
        }

    }

	/**
	 * SWINFO receives the target file after -f.
	 */
	private DescriptionWrapper invokeSwinfo() throws DescriptionException {
        return invokeWithArgs(toolPath, "-f", softwareFilePath);
    }

    private DescriptionWrapper invokeProductUtil() throws IOException, DescriptionException {
        File expandDirectory = createExpandDirectory();
        try {
            return invokeWithArgs(toolPath, "--skip-attr-checks", "--package", softwareFilePath, "--expand",
                expandDirectory.getAbsolutePath(), "--extract-metadata", "--check-signature");
        } finally {
            // The expand directory is removed whether the tool succeeds, fails or times out.
            FileUtils.deleteQuietly(expandDirectory);
        }
    }
    
    /**
     * Builds a unique path in the default temp directory without creating it. A temp file reserves
     * a name and is deleted, then the current milliseconds are appended, as in
     * expand<random>productutil.<millis>.
     */
    private File createExpandDirectory() throws IOException {
    	File result = File.createTempFile("expand","productutil", null);
    	if (!result.delete()) {
    		result.deleteOnExit();
    	}
    	result = new File(result.getParentFile(), result.getName() + "." + System.currentTimeMillis());
    	return result;
    }

    @Override
    public ToolInvoker addTargetFilePath(String softwareFilePath) {
        // Returns this so a caller can chain invoke after it.
        this.softwareFilePath = softwareFilePath;
        return this;
    }

    private long executeTimeout() {
        // The property is given in seconds and converted to milliseconds, so the default 600 gives
        // 600,000 ms and a value of 30 gives 30,000 ms.
        return Long.getLong("SoftwareSupportToolInvoker.executeTimeout", 600) * 1000L;
    }

    private int readBufferSize() {
        // Each stream consumer allocates one buffer of this size, so the default of 1,048,576
        // bytes costs about 2 MB per invocation.
        return Integer.getInteger("SoftwareSupportToolInvoker.readBufferSize", 1024*1024);
    }

}
