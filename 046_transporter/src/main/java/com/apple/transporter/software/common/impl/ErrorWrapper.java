/*
 * Turns error responses from the generated API clients into ServiceError objects. ErrorWrapper
 * adapts one parsed error entry to the ServiceError getters. extractErrors parses an
 * ApiException's response body with Jackson and wraps each entry, or builds one generic error when
 * the body cannot be parsed.
 */
package com.apple.transporter.software.common.impl;

import com.apple.transporter.iris.asc.model.ErrorResponse;
import com.apple.transporter.iris.asc.model.ErrorResponseErrorsInner;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.results.api.ServiceError;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ErrorWrapper implements ServiceError {

    /**
     * The wrapped entry. The getters read from it on each call rather than copying its values at
     * construction.
     */
    private final ErrorResponseErrorsInner inner;

    public ErrorWrapper(final ErrorResponseErrorsInner inner) {
        this.inner = inner;
    }

    @Nonnull
    @Override
    public Optional<String> getId() {
        // An absent id becomes an empty Optional.
        return Optional.ofNullable(this.inner.getId());
    }

    @Nonnull
    @Override
    public Optional<String> getCode() {
        return Optional.of(this.inner.getCode());
    }

    @Nonnull
    @Override
    public String getStatus() {
        return this.inner.getStatus();
    }

    @Nonnull
    @Override
    public String getTitle() {
        return this.inner.getTitle();
    }

    @Nonnull
    @Override
    public Optional<String> getDetail() {
        return Optional.of(this.inner.getDetail());
    }

    @Nonnull
    @Override
    public Optional<String> getSource() {
        // The source object, when present, is reported in its toString form.
        return Optional.ofNullable(this.inner.getSource())
                .map(Object::toString);
    }

    @Override
    public String toString() {
        return this.intoString();
    }

    /**
     * Extracts the service errors from the response body of an ApiException.
     *
     * @param objectMapper The mapper used to parse the response body
     * @param apiException The ApiException from which the errors will be extracted
     * @return A list of errors; a single generic error if the body cannot be parsed
     */
    public static List<ServiceError> extractErrors(
            @Nonnull final ObjectMapper objectMapper,
            @Nonnull final ApiException apiException) {
        ParamCheck.requireNonNull(objectMapper, "objectMapper");
        ParamCheck.requireNonNull(apiException, "apiException");

        final String body = apiException.getResponseBody();
        try {
            final ErrorResponse result = objectMapper.readValue(body, ErrorResponse.class);
            // A body that parses but has no errors array yields an empty list, not the generic
            // error, so callers may receive no errors at all.
            return Optional.ofNullable(result.getErrors())
                    .orElse(List.of())
                    .stream()
                    .map(ErrorWrapper::new)
                    .collect(Collectors.toList());
        } catch (final IOException | IllegalArgumentException iox) {
            final ServiceError error = new ServiceError() {
                @Nonnull
                @Override
                public Optional<String> getId() {
                    return Optional.empty();
                }

                @Nonnull
                @Override
                public Optional<String> getCode() {
                    return Optional.empty();
                }

                @Nonnull
                @Override
                public String getStatus() {
                    // The status is the exception's numeric code as text; for example, 404 becomes
                    // "404".
                    return String.valueOf(apiException.getCode());
                }

                @Nonnull
                @Override
                public String getTitle() {
                    // The exception message serves as the title, and the raw body, if any, serves
                    // as the detail.
                    return apiException.getMessage();
                }

                @Nonnull
                @Override
                public Optional<String> getDetail() {
                    // A null response body gives an empty Optional.
                    return Optional.ofNullable(body);
                }

                @Nonnull
                @Override
                public Optional<String> getSource() {
                    return Optional.empty();
                }
            };
            return List.of(error);
        }
    }

}
