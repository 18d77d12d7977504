/*
 * Describes one error returned by a service, with a required status and title and an optional id,
 * code, detail and source.
 */
package com.apple.transporter.results.api;

import com.apple.transporter.params.api.ParamCheck;

import java.util.Optional;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

/**
 * This is to capture details of a service error.
 */
public interface ServiceError
{
    @Nonnull Optional<String> getId();
    @Nonnull Optional<String> getCode();
    @Nonnull String getStatus();
    @Nonnull String getTitle();
    @Nonnull Optional<String> getDetail();
    @Nonnull Optional<String> getSource();

    /**
     * Joins the fields that are set as name: value pairs in the fixed order id, code, status,
     * title, detail, source, skipping absent optionals. For example, status "404" and title "Not
     * Found" alone give "status: 404, title: Not Found". Optional.of throws if getStatus or
     * getTitle returns null.
     */
    default String intoString() {
        final StringBuilder sb = new StringBuilder();
        final BiFunction<String, Optional<String>, Void> func = (name, opt) -> {
            ParamCheck.requireNonNull (opt, "opt");
            opt.ifPresent (value -> {
                // The separator goes in only before the second and later entries.
                if (sb.length () > 0) {
                    sb.append (", ");
                }
                sb.append (name).append (": ").append (value);
            });
            return null;
        };
        func.apply ("id", getId ());
        func.apply ("code", getCode ());
        func.apply ("status", Optional.of (getStatus ()));
        func.apply ("title", Optional.of (getTitle ()));
        func.apply ("detail", getDetail ());
        func.apply ("source", getSource ());
        return sb.toString ();
    }
}
