/*
 * Holds an immutable error record: an optional domain and code, stored as nullable fields and
 * exposed as Optionals, plus a required message. Every convenience constructor delegates to the
 * three-argument one, so the non-null message check applies to each of them. Equality and hashing
 * cover all three fields, and toString prints only the parts that are set.
 */
package com.apple.transporter.results.api;

import com.apple.transporter.params.api.ParamCheck;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains information about an error: an optional domain, an optional integer code and a required message.
 */
public class Error
{
    /**
     * Null means absent, and the getters wrap these fields with Optional.ofNullable.
     */
    private final String domain;
    private final Integer code;
    private final String message;

    public Error(@Nullable String domain, @Nullable Integer code, @Nonnull String message) {
        this.domain = domain;
        this.code = code;
        // A null message throws NullPointerException with the text "message is required.".
        this.message = ParamCheck.requireNonNull (message, "message");
    }

    public Error(@Nonnull String message)
    {
        this (null, null, message);
    }

    public Error(@Nullable Integer code, @Nonnull String message)
    {
        this (null, code, message);
    }

    public Error(@Nullable String domain, @Nonnull String message)
    {
        this (domain, null, message);
    }

    public Optional<Integer> getCode() {
        return Optional.ofNullable (code);
    }

    public Optional<String> getDomain() {
        return Optional.ofNullable (domain);
    }

    @Nonnull
    public String getMessage()
    {
        return message;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass () != o.getClass ())
        {
            return false;
        }
        final Error error = (Error) o;
        return Objects.equals (domain, error.domain) && Objects.equals (code, error.code) && Objects.equals (message,
                                                                                                            error.message);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash (domain, code, message);
    }

    @Override
    public String toString()
    {
        // For example, domain "net" with no code and message "timeout" gives "Error: domain: net,
        // timeout"; the message always comes last.
        final StringBuilder sb = new StringBuilder("Error: ");
        if (null != domain) {
            sb.append ("domain: ").append (domain).append (", ");
        }
        if (null != code) {
            sb.append ("code: ").append (code).append (", ");
        }
        sb.append (message);
        return sb.toString ();
    }
}
