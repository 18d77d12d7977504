package com.apple.transporter.core.mode;

import com.apple.transporter.results.api.Result;

import javax.annotation.Nonnull;

/**
 * Driver for all SimpleModes.  This class drives the mode through the various phases of execution.
 */
public class SimpleModeDriver {
    /**
     * Runs prepare, validate, execute and complete in order and stops at the first failed result,
     * returning it unchanged.
     */
    @Nonnull
    public <Context, E extends Exception> Result<Context, E> execute(@Nonnull SimpleMode<Context, E> mode) {
        //Step 1 -> Prepare for the mode.
        Result<Context, E> result = mode.prepare();
        if (result.didFail()) {
            return result;
        }
        // A result that succeeds without a context is treated as a programming error, not as a
        // failure of the mode.
        Context context = result.getResult().orElseThrow(() -> new IllegalStateException("Result must return a context object too"));

        //Step 2 -> Validate the mode.
        result = mode.validate(context);
        if (result.didFail()) {
            return result;
        }
        context = result.getResult().orElseThrow(() -> new IllegalStateException("Result must return a context object too"));

        //step 3 -> execute logic for the mode.
        result = mode.execute(context);
        if (result.didFail()) {
            return result;
        }
        context = result.getResult().orElseThrow(() -> new IllegalStateException("Result must return a context object too"));

        //Step 4-> Complete the mode.
        return mode.complete(context);
    }
}
