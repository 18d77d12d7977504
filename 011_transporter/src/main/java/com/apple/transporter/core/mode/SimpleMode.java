package com.apple.transporter.core.mode;

import com.apple.transporter.results.api.Result;

import javax.annotation.Nonnull;

/**
 * A mode runs in four phases, each taking the context returned by the one before; E is the failure
 * type carried by Result.
 */
public interface SimpleMode<Context, E extends Exception> {
    /**
     * Gets the name of the operation.
     *
     * @return The name of the operation.
     */
    @Nonnull String modeName();

    /**
     * Returns true if this operation requires authentication.
     */
    boolean requiresAuthentication();

    /**
     * Prepare the MODE.
     */
    @Nonnull
    Result<Context, E> prepare();

    /**
     * Validate the MODE.
     * @param preparationContext The context returned from the prepare phase.
     */
    @Nonnull
    Result<Context, E> validate(@Nonnull Context preparationContext);

    /**
     * Execute the MODE.
     * @param validationContext The context returned from the validate phase.
     */
    @Nonnull
    Result<Context, E> execute(@Nonnull Context validationContext);

    /**
     * Mark the MODE as completed.
     * @param executionContext The context returned by the execution phase.
     *
     */
    @Nonnull
    Result<Context, E> complete(@Nonnull Context executionContext);
}
