/*
 * Runs an external command under a time limit and collects its standard output and standard error
 * as strings. submit() hands call() to a cached thread pool and schedules a one-shot timer that
 * sets a shared cancel flag if the run is still unfinished when the timeout elapses. call() starts
 * the process and at once gives both output streams to StreamConsumer tasks on the same pool. It
 * then polls every 50 ms until the process exits or the flag is set; in the latter case it kills
 * the process and throws TimeoutException. The output getters work only after call() has started
 * the process, and they block until each stream ends.
 */
package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

public class TimeLimitedProcess implements Callable<Integer> {

    /**
     * Read only by submit(); calling call() directly applies no time limit, because only submit's
     * timer sets the cancel flag.
     */
    private final long timeout;
    private final TimeUnit timeUnit;
    private final String[] args;

    /**
     * A cached pool adds threads on demand, so call() and both stream consumers run at the same
     * time rather than queuing behind each other.
     */
    private final ExecutorService executor;

    /**
     * Consumes a stream of the process. The read data is buffered gzipped and finally
     * returned as a UTF-8 string.
     */
    private class StreamConsumer implements Callable<String> {

        private final InputStream in;

        public StreamConsumer(InputStream in) {
            this.in = in;
        }

        @Override
        public String call() {
            try {
                int uncompressedCount = 0;

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                // Closing the gzip stream here writes its trailer; decompressing before that close
                // would hit the end of the data early.
                try (GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream)) {
                    byte[] buf = new byte[readBufferSize()];

                    for (int i = in.read(buf); i != -1; i = in.read(buf)) {
                        gzipStream.write(buf, 0, i);
                        uncompressedCount += i;
                    }

                    gzipStream.flush();
                }

                byteStream.flush();

                ByteArrayInputStream byteInput = new ByteArrayInputStream(byteStream.toByteArray());
                GZIPInputStream gzipIn = new GZIPInputStream(byteInput);

                // Presized to the raw byte count, so when 100000 bytes were read the buffer is
                // allocated once at 100000 bytes and never grows.
                ByteArrayOutputStream stringBytes = new ByteArrayOutputStream(uncompressedCount);
                IOUtils.copy(gzipIn, stringBytes);

                return stringBytes.toString("utf-8");
            } catch (IOException e) {
                Logger.error("An error occurred executing: " + args[0], e);

                return null;
            }
        }

        private int readBufferSize() {
            // Buffer size in bytes, taken from the system property ToolInvoker.readBufferSize with
            // a default of 32768; it must be positive because it sizes the read array.
            return Integer.getInteger("ToolInvoker.readBufferSize", 32768);
        }
    }

    public TimeLimitedProcess(long timeout, TimeUnit timeUnit, String[] args) {
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        this.args = args;

        executor = Executors.newCachedThreadPool();
    }

    public TimeLimitedProcess(long timeout, TimeUnit timeUnit, List<String> args) {
        this(timeout, timeUnit, args.toArray(new String[args.size()]));
    }

    /**
     * Shared between the timer thread and the thread running call(); the atomic flag makes the
     * timer's write visible to the polling loop.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    /**
     * Assigned only inside call() after the process starts, so the getters throw
     * NullPointerException before that.
     */
    private Future<String> standardOutFuture;
    private Future<String> standardErrFuture;

    public String getStandardOut() throws InterruptedException, ExecutionException {
        return standardOutFuture.get();
    }

    public String getStandardErr() throws InterruptedException, ExecutionException {
        return standardErrFuture.get();
    }


    @Override
    public Integer call() throws IOException, TimeoutException {
        ProcessBuilder pb = new ProcessBuilder(args);

        if (Boolean.getBoolean("debugProcess")) {
            Logger.debug("process arguments:");
            for (String arg : args) {
                Logger.debug("\targ: " + arg);
            }

            if (null == pb.directory()) {
                Logger.debug("process directory: null");
            } else {
                Logger.debug("process directory: " + pb.directory().getAbsolutePath());
            }

            Logger.debug("process environment variables: ");
            for (Map.Entry<String, String> entry : pb.environment().entrySet()) {
                Logger.debug("\t" + entry.getKey() + ": " + entry.getValue());
            }
        }

        Process process = pb.start();

        // We consume the streams here.
        // If we do it too late, aka after waiting for the process to quit, it will sit frozen
        // and occupy memory until we read this stream.
        standardOutFuture = executor.submit(new StreamConsumer(process.getInputStream()));
        standardErrFuture = executor.submit(new StreamConsumer(process.getErrorStream()));


        // Interrupts are ignored, so the loop ends only when the process exits or the run is
        // cancelled, and a timeout is noticed up to 50 ms after the flag is set.
        while (!cancel.get()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }

            if (!process.isAlive()) {
                break;
            }
        }

        // Checked before the exit code, so a flag set in the same interval in which the process
        // exits still yields a timeout.
        if (cancel.get()) {
            process.destroyForcibly();

            // Through submit(), this reaches the caller as an ExecutionException wrapping the
            // TimeoutException.
            throw new TimeoutException();
        }

        try {
            // The process has already exited, so this returns promptly and exitValue below cannot
            // throw IllegalThreadStateException.
            process.waitFor();
        } catch (InterruptedException e) {
        }

        return process.exitValue();
    }

    public Future<Integer> submit() {
        Future<Integer> result = executor.submit(this);

        ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        // Scheduled tasks still run after shutdown, so the timer fires once and its thread then
        // ends; the task only sets the flag and leaves the kill to call().
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (!result.isDone()) {
                    cancel.set(true);
                }
            }
        }, timeout, timeUnit);
        scheduledExecutor.shutdown();

        return result;
    }
}
