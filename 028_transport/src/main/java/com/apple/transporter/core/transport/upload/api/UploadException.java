package com.apple.transporter.core.transport.upload.api;

import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.Result;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates an error that occurred during an uploader phase. This is used to report
 * errors during an upload.
 */
public class UploadException extends Exception {

    private Uploader.Phase phase;

    /**
     * Constructor
     *
     * @param message Data describing the reason for the throw
     * @param cause An exception object (optional)
     */
    public UploadException(@Nonnull final String message, @Nullable final Throwable cause) {
        // The message must be non-null and non-blank after trimming, so wrapping an exception
        // whose getMessage() is null throws here.
        super(ParamCheck.requireNonNullNonEmptyTrimmed(message, "message"), cause);
    }

    /**
     * Constructor
     *
     * @param message Data describing the reason for the throw
     */
    public UploadException(@Nonnull final String message) {
        this(message, null);
    }

    /**
     * Convenience method to wrap this instance in a {@link Result}
     *
     * @param <T> parameterized type for {@link Result#getResult()}
     * @param object Result object to wrap
     * @return Result object
     */
    public <T> Result<T, UploadException> intoResult(final T object) {
        return Result.fail(object, this);
    }

    /**
     * Convenience method to wrap this instance in the failure portion of a {@link Result}
     *
     * @param <T> parameterized type for {@link Result#getResult()}
     * @return Result object
     */
    public <T> Result<T, UploadException> intoResult() {
        return Result.fail(this);
    }

    /**
     * Sets the phase that this exception occurred in
     *
     * @param phase Current uploader phase as {@link Uploader.Phase}
     * @return this instance
     */
    public UploadException withPhase(@Nullable final Uploader.Phase phase) {
        // Mutates and returns this instance, so the driver can tag an exception already held
        // inside a Result without rebuilding the Result.
        this.phase = phase;
        return this;
    }

    /**
     * The phase that this exception occurred in, can be null
     *
     * @return phase
     */
    public Uploader.Phase getPhase() {
        return phase;
    }

    /**
     * Convenience method to convert an {@link Exception} to {@link Result}
     *
     * @param <T> parameterized type for {@link Result#getResult()}
     * @param ex Exception to wrap
     * @param phase Uploader phase that the exception occurred in. can be null
     * @return Result object
     */
    public static <T> Result<T, UploadException> intoResult(@Nonnull final Exception ex, @Nullable final Uploader.Phase phase) {
        // The wrapped exception's message is reused; when it is blank, the exception's
        // string form is used instead.
        final String message = ex.getMessage();
        return new UploadException(message == null || message.trim().isEmpty() ? ex.toString() : message, ex)
                .withPhase(phase)
                .intoResult();
    }

    /**
     * Convenience method to convert an {@link Exception} to {@link Result}
     *
     * @param <T> parameterized type for {@link Result#getResult()}
     * @param ex Exception to wrap
     * @return Result object
     */
    public static <T> Result<T, UploadException> intoResult(@Nonnull final Exception ex) {
        return intoResult(ex, null);
    }

}
