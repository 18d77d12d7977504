/*
 * Turns an API failure into ServiceError values. extractErrors parses the response body as an
 * ErrorResponse and wraps each entry in an ErrorWrapper, which forwards getters to the generated
 * error object. If the body cannot be parsed, it builds a single error from the exception itself.
 */
package com.apple.transporter.software.impl;

import com.apple.transporter.iris.contentdelivery.model.ErrorResponse;
import com.apple.transporter.iris.contentdelivery.model.ErrorResponseErrorsInner;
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

	private final ErrorResponseErrorsInner inner;

	public ErrorWrapper(ErrorResponseErrorsInner inner) {
		this.inner = inner;
	}

	@Nonnull
	public Optional<String> getId() {
		return Optional.ofNullable(inner.getId());
	}

	@Nonnull
	public Optional<String> getCode() {
		return Optional.of(inner.getCode());
	}

	@Nonnull
	public String getStatus() {
		return inner.getStatus();
	}

	@Nonnull
	public String getTitle() {
		return inner.getTitle();
	}

	@Nonnull
	public Optional<String> getDetail() {
		return Optional.of(inner.getDetail());
	}

	@Nonnull
	public Optional<String> getSource() {
		// The source object is rendered with its toString, whatever its structure.
		return Optional.ofNullable(inner.getSource()).map(Object::toString);
	}

	public String toString() {
		return intoString();
	}

	/**
	 * Both arguments are required; the returned list may be empty but is never null.
	 */
	static List<ServiceError> extractErrors(@Nonnull ObjectMapper objectMapper, @Nonnull ApiException apiException) {
		ParamCheck.requireNonNull(objectMapper, "objectMapper");
		ParamCheck.requireNonNull(apiException, "apiException");

		String body = apiException.getResponseBody();

		try {
			ErrorResponse result = objectMapper.readValue(body, ErrorResponse.class);
			// A response whose errors list is null yields an empty list, not the fallback error.
			return Optional.ofNullable(result.getErrors())
				.orElse(List.of())
				.stream()
					.map(ErrorWrapper::new)
						.collect(Collectors.toList());
		} catch(IOException | IllegalArgumentException iox) {
			// Fallback error: the status is the exception's numeric code as text (e.g. 500 becomes
			// "500"), the title is the exception message, and the detail is the raw body, so the
			// response text is kept.
			ServiceError error = new ServiceError() {
					@Nonnull
					public Optional<String> getId() { return Optional.empty(); }

					@Nonnull
					public Optional<String> getCode() { return Optional.empty(); }

					@Nonnull
					public String getStatus() { return String.valueOf(apiException.getCode()); }

					@Nonnull
					public String getTitle() { return apiException.getMessage(); }

					@Nonnull
					public Optional<String> getDetail() { return Optional.ofNullable(body); }

					@Nonnull
					public Optional<String> getSource() { return Optional.empty(); }
				};

			return List.of(error);
		}
	}
}
