package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * A helper class for running commands and capturing stdout and stderr for parsing.
 */
public class ProcessRunner {

    public ProcessRunner(@Nullable final Predicate<String> stdOutFilter, @Nullable final Predicate<String> stdErrFilter) {
        // A missing filter means every line is kept.
        this.stdOutFilter = Optional.ofNullable(stdOutFilter).orElse(s -> true);
        this.stdErrFilter = Optional.ofNullable(stdErrFilter).orElse(s -> true);
    }

    public ProcessRunner() {
        this(null, null);
    }

    /**
     * When an implementation of this supplies the command line list, an appropriate ProcessBuilder is created and the re-created process is returned.
     */
    public interface ProcessSupplier {

        /**
         * Subclasses should override this method to provide the command line to execute in a List
         * @return the non-null, non-empty list of command line arguments
         */
        @Nonnull
        List<String> getCommandLine();

        /**
         * this default method provides an appropriate ProcessBuilder with the command line to get started
         * @return A newly started Process
         * @throws IOException if the process could not be started
         */
        @Nonnull
        default Process process() throws IOException {
            // Each call starts a new process from the current command line.
            return new ProcessBuilder(getCommandLine()).start();
        }
    }

    /**
     * This object represents the current result of the process and allows for the thread to wait for the process
     * as well as obtain the stdout and stderr as lists of strings. Both must match the provided filters and
     * are waited for indefinitely so processes where stdout etc. is endless, such as the caffeinate utility, can be
     * killed when done.
     */
    public static class Result {

        /**
         * the process being run
         */
        private final Process process;

        /**
         * the future for tracking the receipt of stdout
         */
        private final CompletableFuture<List<String>> stdOutFuture;

        /**
         * the future for tracking the receipt of stderr
         */
        private final CompletableFuture<List<String>> stdErrFuture;

        /**
         * private constructor used by the ProcessRunner
         * @param process the non-null process to run
         */
        private Result(@Nonnull final Process process) {
            this.process = process;
            this.stdOutFuture = new CompletableFuture<>();
            this.stdErrFuture = new CompletableFuture<>();
        }

        /**
         * An accessor for the current process being run
         * @return the non-null process object
         */
        public Process getProcess() {
            return this.process;
        }

        /**
         * waits for the process to stop
         * @return the exit code of the process
         * @throws InterruptedException if the wait is interrupted
         */
        public int waitFor() throws InterruptedException {
            return this.process.waitFor();
        }

        /**
         * gets the stdout filtered array of strings
         * @return a never null array of strings, possibly zero-length
         * @throws CompletionException  if an error has occurred
         */
        public List<String> getStdOut() throws CompletionException {
            // Blocks until the stdout reader task finishes, which needs the process to close its
            // stdout.
            return this.stdOutFuture.join();
        }

        /**
         * gets the stderr filtered array of strings
         * @return a never null array of strings, possibly zero-length
         * @throws CompletionException  if an error has occurred
         */
        public List<String> getStdErr() throws CompletionException {
            return this.stdErrFuture.join();
        }

        /**
         * completes stdout -- called from ProcessRunners
         * @param stdout the stdout string list
         * @param exc the exception if the process could not be run
         */
        private void completeStdOut(@Nullable List<String> stdout, @Nullable Exception exc) {
            if(null != stdout) {
                this.stdOutFuture.complete(stdout);
            } else {
                // A null list completes the future exceptionally with exc.
                this.stdOutFuture.completeExceptionally(exc);
            }
        }

        /**
         * completes stderr -- called from ProcessRunners
         * @param stderr the stdERR filtered string list
         * @param exc the exception if the process could not be run
         */
        private void completeStdErr(@Nullable List<String> stderr, @Nullable Exception exc) {
            if(null != stderr) {
                this.stdErrFuture.complete(stderr);
            } else {
                this.stdErrFuture.completeExceptionally(exc);
            }
        }

        /**
         * completes future stream handlers with an exception
         * @param ex a non-null exception to insert into any incomplete futures
         */
        private void completeWithException(@Nonnull Exception ex) {
            // Only futures not yet done are failed, so a result already delivered is kept.
            if(!this.stdOutFuture.isDone()) {
                this.stdOutFuture.completeExceptionally(ex);
            }

            if(!this.stdErrFuture.isDone()) {
                this.stdErrFuture.completeExceptionally(ex);
            }
        }
    }

    /**
     * runs the provided process and returns an asynchronous result with two completable futures for stdout and stderr.
     * The stdout and stderr threads can be stopped by killing the process underneath.
     * @param processSupplier  the object that will make the CommandLine array and Process objects
     * @param executor a non-null thread pool to use for execution
     * @return a non-null process handle that can be polled
     */
    public ProcessRunner.Result run(@Nonnull final ProcessSupplier processSupplier, @Nonnull final ExecutorService executor) throws IOException {

        // getCommandLine is called once for the log and again when process() builds the command.
        Logger.info("Running command: " + StringUtils.join(processSupplier.getCommandLine(), ' '));
        final Process process = processSupplier.process();
        final ProcessRunner.Result processResult = new ProcessRunner.Result(process);

        try {

            // first create the stderr thread and store its future
            final Future<ArrayList<String>> errFuture =
                executor.submit(() -> {

                    final var stdErrResults = new ArrayList<String>();
                    try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {

                        String line;
                        while ((line = reader.readLine()) != null) {
                            if(this.stdErrFilter.test(line)) {
                                stdErrResults.add(line);
                            }
                        }
                    }

                    return stdErrResults;
                });

            // now submit the stdout thread task
            executor.submit(() -> {

                // only waits while the process is reported as not alive; a running process is read right away
                while (!process.isAlive()) {
                    try {
                        if (!process.waitFor(5, TimeUnit.MILLISECONDS)) {
                            continue;
                        }
                    } catch(final InterruptedException iE) {
                        continue;
                    }
                    break;
                }

                final var stdOutResults = new ArrayList<String>();
                try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        if(this.stdOutFilter.test(line)) {
                            stdOutResults.add(line);
                        }
                    }

                    // stdout completes only after the stream reaches end of file.
                    processResult.completeStdOut(stdOutResults, null);

                } catch (final IOException ex) {

                    processResult.completeStdOut(null, ex);
                }

                try {
                    // stderr is published from the stdout task, so getStdErr also waits until
                    // stdout has been read.
                    final ArrayList<String> errResults = errFuture.get();
                    processResult.completeStdErr(errResults, null);
                }
                catch(final Exception ex) {
                    processResult.completeStdErr(null, ex);
                }
            });

            return processResult;

        } catch(final Exception ex) {
            // don't let any exception escape! Complete futures with any exception.
            processResult.completeWithException(ex);
        }

        return processResult;
    }

    //region private fields
    private final Predicate<String> stdOutFilter;
    private final Predicate<String> stdErrFilter;
    //endregion
}
