package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

/**
 * A generic superclass for running simple commands with a fixed list of arguments.
 */
public class SimpleProcessRunner implements ProcessRunner.ProcessSupplier {

    /**
     * constructor for a String Arguments provider that assumes a first argument exists. Sub-class constructors should provide validation or construct as needed
     * @param arguments a non-null, non-empty list of arguments
     */
    public SimpleProcessRunner(@Nonnull List<String> arguments) {
        this.arguments = ParamCheck.requireNonNullNonEmpty(arguments, "arguments");
    }

    /**
     * the command line list is built and returned
     * @return the non-null, non-empty list of command line arguments
     */
    @Override
    @Nonnull
    public List<String> getCommandLine() {
        return this.arguments;
    }

    /**
     * runs the command and logs all failures as error
     * @return the result of the run
     * @throws IOException if the process returns any other exit code than zero or the wait is interrupted
     */
    public final ProcessRunner.Result run() throws IOException {

        final ProcessRunner runner = new ProcessRunner();
        // Two threads, one for each stream reader; closing the executor waits for both tasks.
        try (ExecutorService executor = Executors.newFixedThreadPool(2)) {
            final ProcessRunner.Result result = runner.run(this, executor);
            try {
                final int exitCode = result.waitFor();
                if(exitCode != 0) {
                    final String msg = "Tool failed with exit code " + exitCode + ":";
                    Logger.error(msg);
                    Logger.error("\t" + String.join(" ", this.arguments));
                    // On failure stderr is logged, which blocks until the stderr reader has
                    // finished.
                    for(final String line : result.getStdErr()) {
                        Logger.error(line);
                    }
                    throw new IOException(msg);
                }
                else {
                    return result;
                }
            } catch(final InterruptedException ex) {
                throw new IOException(ex);
            }
        }

    }

    //region private fields
    private final List<String> arguments;
    //endregion
}
