/*
 * Exception for a failed service call that holds either a cause or a non-empty list of service
 * errors; neither constructor accepts both.
 */
package com.apple.transporter.results.api;

import com.apple.transporter.params.api.ParamCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Exception carrying the service errors, or the cause, of a failed service call.
 */
public class ServiceException extends Exception
{
    private final List<ServiceError> errors;

    public ServiceException (@Nonnull final String msg, @Nonnull final Throwable throwable) {
        super (ParamCheck.requireNonNull (msg, "msg"), ParamCheck.requireNonNull (throwable, "throwable"));
        // The cause-only form stores an empty list, which getErrors reports as Optional.empty().
        errors = new ArrayList<> ();
    }

    public ServiceException(@Nonnull final String msg, @Nonnull final List<ServiceError> errors)
    {
        super (ParamCheck.requireNonNull (msg, "msg"));
        // An empty list is rejected here, so a list that getErrors returns is never empty.
        this.errors = ParamCheck.requireNonNullNonEmpty (errors, "errors");
    }

    public Optional<List<ServiceError>> getErrors()
    {
        if (errors.isEmpty ()) {
            return Optional.empty ();
        }
        return Optional.of (errors);
    }
}
