package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.MusicContributorLocalizationResponse;
import com.apple.transporter.iris.contentdelivery.model.MusicContributorLocalizationsResponse;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

public class MusicContributorLocalizationsApi extends AbstractApi {

    public MusicContributorLocalizationsApi(ApiClient apiClient) {
        super(apiClient);
    }

    public MusicContributorLocalizationsApi() {
        this(new ApiClient());
    }

    /**
     * Delete a music contributor localization.
     *
     * @param apiRequest the request object
     * @throws ApiException if fails to make API call
     */
    public void musicContributorLocalizationsDeleteInstance(@jakarta.annotation.Nonnull MusicContributorLocalizationsDeleteInstanceApiRequest apiRequest) throws ApiException {
        // The delete returns no data, so getData yields null here and is called only to finish the
        // call.
        musicContributorLocalizationsDeleteInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Delete a music contributor localization.
     *
     * @param apiRequest the request object
     * @return ApiResponse&lt;Void&gt;
     * @throws ApiException                     if fails to make API call
     * @throws NullPointerException             if {@code apiRequest} is {@code null}
     */
    private ApiResponse<Void> musicContributorLocalizationsDeleteInstanceWithHttpInfo(@jakarta.annotation.Nonnull MusicContributorLocalizationsDeleteInstanceApiRequest apiRequest) throws ApiException {
        // A null request fails fast with NullPointerException rather than ApiException.
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        var id = apiRequest.id();

        return musicContributorLocalizationsDeleteInstanceWithHttpInfo(id);
    }

    /**
     * Delete a music contributor localization.
     *
     * @param id the music contributor localization ID. (required)
     * @throws ApiException if fails to make API call
     */
    public void musicContributorLocalizationsDeleteInstance(@jakarta.annotation.Nonnull String id) throws ApiException {
        musicContributorLocalizationsDeleteInstanceWithHttpInfo(id);
    }

    /**
     * Delete a music contributor localization.
     *
     * @param id the music contributor localization ID. (required)
     * @return ApiResponse&lt;Void&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<Void> musicContributorLocalizationsDeleteInstanceWithHttpInfo(@jakarta.annotation.Nonnull String id) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = musicContributorLocalizationsDeleteInstanceRequestBuilder(id);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The response interceptor sees the response before the status check, so it also runs
            // for error replies.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            try {
                // Any status outside 200–299 is an error; integer division maps 204 to 2 and 404
                // to 4, so every 2xx code, including a 204 with no content, counts as success.
                if (localVarResponse.statusCode() / 100 != 2) {
                    // This throw still runs the finally block, so the error body is drained after
                    // getApiException has had the chance to read it.
                    throw getApiException("musicContributorLocalizationsDeleteInstance", localVarResponse);
                }
                return new ApiResponse<Void>(
                        localVarResponse.statusCode(),
                        localVarResponse.headers().map(),
                        null
                );
            } finally {
                // The body is drained to end of stream and closed even on success or error, since
                // a DELETE reply carries no data to map; leaving the stream unread and open can
                // keep the underlying connection from being released for reuse.
                try (InputStream body = localVarResponse.body()) {
                    while (body.read() != -1) {
                        // Ensure the response is fully read
                    }
                }
            }
        } catch (IOException e) {
            // Both network and parse failures surface as ApiException, so callers only handle the
            // one checked type.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up the call stack
            // can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder musicContributorLocalizationsDeleteInstanceRequestBuilder(@jakarta.annotation.Nonnull String id) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            // A missing id is reported as status 400 before any network call is made.
            throw new ApiException(400, "Missing the required parameter 'id' when calling musicContributorLocalizationsDeleteInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The id is URL-encoded before it is placed in the path, so characters such as a slash or
        // space in it cannot change the path structure.
        String localVarPath = "/v1/musicContributorLocalizations/{id}"
                .replace("{id}", ApiClient.urlEncode(id));

        // The base URI is joined by plain string concatenation, so it must not end with a slash or
        // the path gets a doubled one.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

        // header parameters
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("DELETE", HttpRequest.BodyPublishers.noBody());
        // The timeout is only set when configured; otherwise the request has no per-request
        // timeout.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, after method, headers and timeout are set, so it can
        // see and override every one of them.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Immutable request holder for the delete call; the id is checked once when built, so a built
     * instance always carries a non-null id.
     */
    public static final class MusicContributorLocalizationsDeleteInstanceApiRequest {
        private final String id;

        private MusicContributorLocalizationsDeleteInstanceApiRequest(@jakarta.annotation.Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Calling build without first setting the id fails here with NullPointerException.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
        }

        public String id() {
            return this.id;
        }

        /**
         * Execute this API request.
         *
         * @param api the API client to execute the request
         * @throws ApiException if fails to make API call
         */
        public void executeUsingApi(@jakarta.annotation.Nonnull MusicContributorLocalizationsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            api.musicContributorLocalizationsDeleteInstance(this);
        }

        /**
         * Create a builder for {@link MusicContributorLocalizationsDeleteInstanceApiRequest}.
         *
         * @return a new request builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;

            /**
             * The music contributor localization ID. (required)
             *
             * @param id the music contributor localization ID (required)
             * @return this builder
             * @throws NullPointerException if {@code id} is {@code null}
             */
            public Builder id(@jakarta.annotation.Nonnull String id) {
                // A null id is refused at once, so the error points to the setter rather than to
                // build.
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * Creates a {@link MusicContributorLocalizationsDeleteInstanceApiRequest} based on the values set to this builder.
             *
             * @return new request instance
             */
            public MusicContributorLocalizationsDeleteInstanceApiRequest build() {
                return new MusicContributorLocalizationsDeleteInstanceApiRequest(this);
            }
        }
    }

    /**
     * Return information about music contributor localizations.
     *
     * @param apiRequest the request object
     * @return MusicContributorLocalizationsResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorLocalizationsResponse musicContributorLocalizationsGetCollection(@jakarta.annotation.Nonnull MusicContributorLocalizationsGetCollectionApiRequest apiRequest) throws ApiException {
        return musicContributorLocalizationsGetCollectionWithHttpInfo(apiRequest).getData();
    }

    /**
     * Return information about music contributor localizations.
     *
     * @param apiRequest the request object
     * @return ApiResponse&lt;MusicContributorLocalizationsResponse&gt;
     * @throws ApiException                     if fails to make API call
     * @throws NullPointerException             if {@code apiRequest} is {@code null}
     */
    private ApiResponse<MusicContributorLocalizationsResponse> musicContributorLocalizationsGetCollectionWithHttpInfo(@jakarta.annotation.Nonnull MusicContributorLocalizationsGetCollectionApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        var fieldsMusicContributorLocalizations = apiRequest.fieldsMusicContributorLocalizations();
        var limit = apiRequest.limit();
        var include = apiRequest.include();

        return musicContributorLocalizationsGetCollectionWithHttpInfo(fieldsMusicContributorLocalizations, limit, include);
    }

    /**
     * Return information about music contributor localizations.
     *
     * @param fieldsMusicContributorLocalizations the fields to include for returned resources of type musicContributorLocalizations (optional)
     * @param limit the maximum number of resources to return (optional)
     * @param include comma-separated list of relationships to include (optional)
     * @return MusicContributorLocalizationsResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorLocalizationsResponse musicContributorLocalizationsGetCollection(@jakarta.annotation.Nullable List<String> fieldsMusicContributorLocalizations, @jakarta.annotation.Nullable Integer limit, @jakarta.annotation.Nullable List<String> include) throws ApiException {
        ApiResponse<MusicContributorLocalizationsResponse> localVarResponse =
                musicContributorLocalizationsGetCollectionWithHttpInfo(fieldsMusicContributorLocalizations, limit, include);
        return localVarResponse.getData();
    }

    /**
     * Return information about music contributor localizations.
     *
     * @param fieldsMusicContributorLocalizations the fields to include for returned resources of type musicContributorLocalizations (optional)
     * @param limit the maximum number of resources to return (optional)
     * @param include comma-separated list of relationships to include (optional)
     * @return ApiResponse&lt;MusicContributorLocalizationsResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<MusicContributorLocalizationsResponse> musicContributorLocalizationsGetCollectionWithHttpInfo(@jakarta.annotation.Nullable List<String> fieldsMusicContributorLocalizations, @jakarta.annotation.Nullable Integer limit, @jakarta.annotation.Nullable List<String> include) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = musicContributorLocalizationsGetCollectionRequestBuilder(fieldsMusicContributorLocalizations, limit, include);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            // Unlike the delete call, a failing status here throws before any mapping, and the
            // body is not drained in a finally block.
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("musicContributorLocalizationsGetCollection", localVarResponse);
            }
            return new ApiResponse<MusicContributorLocalizationsResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.<MusicContributorLocalizationsResponse>readValue(localVarResponse.body(), new TypeReference<MusicContributorLocalizationsResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    private HttpRequest.Builder musicContributorLocalizationsGetCollectionRequestBuilder(@jakarta.annotation.Nullable List<String> fieldsMusicContributorLocalizations, @jakarta.annotation.Nullable Integer limit, @jakarta.annotation.Nullable List<String> include) {
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        String localVarPath = "/v1/musicContributorLocalizations";

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // With the csv format a list becomes one comma-joined value, so a field list of "a" and
        // "b" yields fields[musicContributorLocalizations]=a,b; a null list adds no pair.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicContributorLocalizations]", fieldsMusicContributorLocalizations));
        // A null limit adds no pair, leaving the page size to the server.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        // The second joiner is created empty and never filled here, so in practice only the pair
        // list decides whether a query string is added; with no parameters the URI has no trailing
        // question mark.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Names and values are joined as given by parameterToPairs, with no further encoding
            // at this point.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        }

        // header parameters
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Holds the optional collection query; every field may be null, and a null field adds nothing
     * to the query string.
     */
    public static final class MusicContributorLocalizationsGetCollectionApiRequest {
        private final List<String> fieldsMusicContributorLocalizations;
        private final Integer limit;
        private final List<String> include;

        private MusicContributorLocalizationsGetCollectionApiRequest(@jakarta.annotation.Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The lists are stored as given, not copied, so later changes to the caller's list
            // show through this request.
            this.fieldsMusicContributorLocalizations = builder.fieldsMusicContributorLocalizations;
            this.limit = builder.limit;
            this.include = builder.include;
        }

        public List<String> fieldsMusicContributorLocalizations() {
            return this.fieldsMusicContributorLocalizations;
        }

        public Integer limit() {
            return this.limit;
        }

        public List<String> include() {
            return this.include;
        }

        /**
         * Execute this API request.
         *
         * @param api the API client to execute the request
         * @return MusicContributorLocalizationsResponse
         * @throws ApiException if fails to make API call
         */
        public MusicContributorLocalizationsResponse executeUsingApi(@jakarta.annotation.Nonnull MusicContributorLocalizationsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.musicContributorLocalizationsGetCollection(this);
        }

        /**
         * Create a builder for {@link MusicContributorLocalizationsGetCollectionApiRequest}.
         *
         * @return a new request builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private List<String> fieldsMusicContributorLocalizations;
            private Integer limit;
            private List<String> include;

            /**
             * The fields to include for returned resources of type musicContributorLocalizations
             *
             * @param fieldsMusicContributorLocalizations the fields to include for returned resources of type musicContributorLocalizations (optional)
             * @return this builder
             */
            public Builder fieldsMusicContributorLocalizations(@jakarta.annotation.Nullable List<String> fieldsMusicContributorLocalizations) {
                this.fieldsMusicContributorLocalizations = fieldsMusicContributorLocalizations;
                return this;
            }

            /**
             * The maximum number of resources to return
             *
             * @param limit the maximum number of resources to return (optional)
             * @return this builder
             */
            public Builder limit(@jakarta.annotation.Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            /**
             * Comma-separated list of relationships to include
             *
             * @param include comma-separated list of relationships to include (optional)
             * @return this builder
             */
            public Builder include(@jakarta.annotation.Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Creates a {@link MusicContributorLocalizationsGetCollectionApiRequest} based on the values set to this builder.
             *
             * @return new request instance
             */
            public MusicContributorLocalizationsGetCollectionApiRequest build() {
                return new MusicContributorLocalizationsGetCollectionApiRequest(this);
            }
        }
    }

    /**
     * Returns information about a music contributor localization.
     *
     * @param apiRequest the request object
     * @return MusicContributorLocalizationResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorLocalizationResponse musicContributorLocalizationsGetInstance(@jakarta.annotation.Nonnull MusicContributorLocalizationsGetInstanceApiRequest apiRequest) throws ApiException {
        return musicContributorLocalizationsGetInstanceWithHttpInfo(apiRequest).getData();
    }

    /**
     * Returns information about a music contributor localization.
     *
     * @param apiRequest the request object
     * @return ApiResponse&lt;MusicContributorLocalizationResponse&gt;
     * @throws ApiException                     if fails to make API call
     * @throws NullPointerException             if {@code apiRequest} is {@code null}
     */
    private ApiResponse<MusicContributorLocalizationResponse> musicContributorLocalizationsGetInstanceWithHttpInfo(@jakarta.annotation.Nonnull MusicContributorLocalizationsGetInstanceApiRequest apiRequest) throws ApiException {
        Objects.requireNonNull(apiRequest, "apiRequest is required");

        var id = apiRequest.id();
        var fieldsMusicContributorLocalizations = apiRequest.fieldsMusicContributorLocalizations();
        var include = apiRequest.include();

        return musicContributorLocalizationsGetInstanceWithHttpInfo(id, fieldsMusicContributorLocalizations, include);
    }

    /**
     * Returns information about a music contributor localization.
     *
     * @param id the music contributor localization ID. (required)
     * @param fieldsMusicContributorLocalizations the fields to include for returned resources of type musicContributorLocalizations (optional)
     * @param include comma-separated list of relationships to include (optional)
     * @return MusicContributorLocalizationResponse
     * @throws ApiException if fails to make API call
     */
    public MusicContributorLocalizationResponse musicContributorLocalizationsGetInstance(@jakarta.annotation.Nonnull String id, @jakarta.annotation.Nullable List<String> fieldsMusicContributorLocalizations, @jakarta.annotation.Nullable List<String> include) throws ApiException {
        ApiResponse<MusicContributorLocalizationResponse> localVarResponse =
                musicContributorLocalizationsGetInstanceWithHttpInfo(id, fieldsMusicContributorLocalizations, include);
        return localVarResponse.getData();
    }

    /**
     * Returns information about a music contributor localization.
     *
     * @param id the music contributor localization ID. (required)
     * @param fieldsMusicContributorLocalizations the fields to include for returned resources of type musicContributorLocalizations (optional)
     * @param include comma-separated list of relationships to include (optional)
     * @return ApiResponse&lt;MusicContributorLocalizationResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<MusicContributorLocalizationResponse> musicContributorLocalizationsGetInstanceWithHttpInfo(@jakarta.annotation.Nonnull String id, @jakarta.annotation.Nullable List<String> fieldsMusicContributorLocalizations, @jakarta.annotation.Nullable List<String> include) throws ApiException {
        HttpRequest.Builder localVarRequestBuilder = musicContributorLocalizationsGetInstanceRequestBuilder(id, fieldsMusicContributorLocalizations, include);
        try {
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
            if (localVarResponse.statusCode() / 100 != 2) {
                throw getApiException("musicContributorLocalizationsGetInstance", localVarResponse);
            }
            return new ApiResponse<MusicContributorLocalizationResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.<MusicContributorLocalizationResponse>readValue(localVarResponse.body(), new TypeReference<MusicContributorLocalizationResponse>() {
                    })
            );
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * The id is checked before the builder is created, so a missing id fails with no request being
     * built.
     */
    private HttpRequest.Builder musicContributorLocalizationsGetInstanceRequestBuilder(@jakarta.annotation.Nonnull String id, @jakarta.annotation.Nullable List<String> fieldsMusicContributorLocalizations, @jakarta.annotation.Nullable List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling musicContributorLocalizationsGetInstance");
        }

        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // The encoded id fills the path before the query string is appended, so the query follows
        // the complete path.
        String localVarPath = "/v1/musicContributorLocalizations/{id}"
                .replace("{id}", ApiClient.urlEncode(id));

        List<Pair> localVarQueryParams = new ArrayList<Pair>();
        StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The same csv rule applies here: a null list adds no pair, and list items are joined with
        // commas into one value.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicContributorLocalizations]", fieldsMusicContributorLocalizations));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
        }

        // header parameters
        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Holds the single-instance query; only the id is required and checked, while the field and
     * include lists may be null.
     */
    public static final class MusicContributorLocalizationsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsMusicContributorLocalizations;
        private final List<String> include;

        private MusicContributorLocalizationsGetInstanceApiRequest(@jakarta.annotation.Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The id must be set on the builder before build, or construction fails with
            // NullPointerException.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsMusicContributorLocalizations = builder.fieldsMusicContributorLocalizations;
            this.include = builder.include;
        }

        public String id() {
            return this.id;
        }

        public List<String> fieldsMusicContributorLocalizations() {
            return this.fieldsMusicContributorLocalizations;
        }

        public List<String> include() {
            return this.include;
        }

        /**
         * Execute this API request.
         *
         * @param api the API client to execute the request
         * @return MusicContributorLocalizationResponse
         * @throws ApiException if fails to make API call
         */
        public MusicContributorLocalizationResponse executeUsingApi(@jakarta.annotation.Nonnull MusicContributorLocalizationsApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            return api.musicContributorLocalizationsGetInstance(this);
        }

        /**
         * Create a builder for {@link MusicContributorLocalizationsGetInstanceApiRequest}.
         *
         * @return a new request builder
         */
        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String id;
            private List<String> fieldsMusicContributorLocalizations;
            private List<String> include;

            /**
             * The music contributor localization ID. (required)
             *
             * @param id the music contributor localization ID (required)
             * @return this builder
             * @throws NullPointerException if {@code id} is {@code null}
             */
            public Builder id(@jakarta.annotation.Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            /**
             * The fields to include for returned resources of type musicContributorLocalizations
             *
             * @param fieldsMusicContributorLocalizations the fields to include for returned resources of type musicContributorLocalizations (optional)
             * @return this builder
             */
            public Builder fieldsMusicContributorLocalizations(@jakarta.annotation.Nullable List<String> fieldsMusicContributorLocalizations) {
                this.fieldsMusicContributorLocalizations = fieldsMusicContributorLocalizations;
                return this;
            }

            /**
             * Comma-separated list of relationships to include
             *
             * @param include comma-separated list of relationships to include (optional)
             * @return this builder
             */
            public Builder include(@jakarta.annotation.Nullable List<String> include) {
                this.include = include;
                return this;
            }

            /**
             * Creates a {@link MusicContributorLocalizationsGetInstanceApiRequest} based on the values set to this builder.
             *
             * @return new request instance
             */
            public MusicContributorLocalizationsGetInstanceApiRequest build() {
                return new MusicContributorLocalizationsGetInstanceApiRequest(this);
            }
        }
    }
}
