package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.SongTranslationResponse;
import com.apple.transporter.iris.contentdelivery.model.SongTranslationsResponse;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * API class for SongTranslations related operations
 */
public class SongTranslationsApi extends AbstractApi {


    /**
     * Create a new instance of SongTranslationsApi
     *
     * @param apiClient the api client for this operation
     */
    public SongTranslationsApi(ApiClient apiClient) {
        // The HTTP client, object mapper, base URI, timeout and interceptors used below come from
        // the given client through the superclass.
        super(apiClient);
    }

    /**
     * Create a new instance of SongTranslationsApi with a new ApiClient
     */
    public SongTranslationsApi() {
        // Each call to this constructor creates its own ApiClient, so instances made this way
        // share no configuration.
        this(new ApiClient());
    }

    /**
     * Request parameters for songTranslationsDeleteInstance operation
     */
    public static final class SongTranslationsDeleteInstanceApiRequest {
        private final String id;

        /**
         * Create a new instance of SongTranslationsDeleteInstanceApiRequest
         *
         * @param builder the builder to use
         */
        private SongTranslationsDeleteInstanceApiRequest(@Nonnull Builder builder) {
            // A null builder fails fast with a NullPointerException carrying this message.
            Objects.requireNonNull(builder, "builder cannot be null");
            // The id is checked twice, in the builder setter and here, because build can be called
            // without ever calling the setter.
            this.id = Objects.requireNonNull(builder.id,"id cannot be null");
        }
        /**
         * The id of the resource.
         *
         * @return String
         */
        public String id() {
            return this.id;
        }

        /**
         * Execute the songTranslationsDeleteInstance operation
         *
         * @param api the api to use for execution
         * @throws ApiException if the Api call fails
         */
        public void executeUsingApi(@Nonnull SongTranslationsApi api) throws  ApiException{
            Objects.requireNonNull(api, "api cannot be null");
            // Execution is delegated to the given api, so the same request object can be sent
            // through clients with different base URIs or interceptors.
            api.songTranslationsDeleteInstance(this);
        }

        /**
         * Create a new builder for SongTranslationsDeleteInstanceApiRequest
         * @return Builder
         */
        public static Builder newBuilder() {
            return new Builder();
}
        public static class Builder {
            private String id;


            /**
            * The id of the resource.
            * 
            * @param id
            * @return Builder
            * @see #id()

            */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }
            /**
             * Build a new SongTranslationsDeleteInstanceApiRequest using this builder
             *
             * @return SongTranslationsDeleteInstanceApiRequest
             */	
            public SongTranslationsDeleteInstanceApiRequest build() {
                return new SongTranslationsDeleteInstanceApiRequest(this);
            }
        }
    }



    /**
    * Delete the resource
    *
     * @param apiRequest the request object
     * @throws ApiException if fails to make API call
    */
    public void songTranslationsDeleteInstance(@Nonnull final SongTranslationsDeleteInstanceApiRequest apiRequest) throws ApiException { 
         // The response is discarded; the call exists for its side effect and for the exception
         // thrown on a non-2xx status.
         this.songTranslationsDeleteInstanceWithHttpInfo(apiRequest).getData();
    }

   /**
    * Delete the resource
    *
     * @param apiRequest the request object
     * @return ApiResponse &lt;Void&gt;
     * @throws ApiException if fails to make API call
    */
    private ApiResponse<Void> songTranslationsDeleteInstanceWithHttpInfo(@Nonnull final SongTranslationsDeleteInstanceApiRequest apiRequest) throws ApiException {
            // A null request fails with NullPointerException here, before any HTTP work starts.
            Objects.requireNonNull(apiRequest, "apiRequest is required");
            final String id = apiRequest.id();
        return this.songTranslationsDeleteInstanceWithHttpInfo(id );
}

     /**
     * Delete the resource
     *
     * @throws ApiException if a non-successful HTTP response is received
     */

    public void songTranslationsDeleteInstance(@Nonnull final String id) throws ApiException {
        // Unlike the request-object overload, a null id is not rejected with a
        // NullPointerException here; it reaches the request builder, which reports it as an
        // ApiException with status 400.
        this.songTranslationsDeleteInstanceWithHttpInfo(id );
     }


     /**
     * Delete the resource
     *
     * @throws ApiException if a non-successful HTTP response is received
     */
    private ApiResponse<Void> songTranslationsDeleteInstanceWithHttpInfo(@Nonnull final String id) throws ApiException {
         final java.net.http.HttpRequest.Builder localVarRequestBuilder = songTranslationsDeleteInstanceRequestBuilder(id);
         try {
             // The body is taken as a raw stream so it can be drained on the delete path and
             // streamed into the object mapper on the read paths.
             final java.net.http.HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream());
             // The response interceptor sees the response before the status check, so it is called
             // for error responses as well as successful ones.
             if (memberVarResponseInterceptor != null) {
                 memberVarResponseInterceptor.accept(localVarResponse);
             }
             try {
                 // Integer division by 100 keeps only the status class, so any code from 200 to
                 // 299 counts as success, 204 included; 199 and 300 both fail and reach
                 // getApiException.
                 if (localVarResponse.statusCode()/ 100 != 2) {
                     throw getApiException("songTranslationsDeleteInstance", localVarResponse);
                 }
                 // Delete has no typed result, so the data slot is always null and only the status
                 // code and headers carry information back.
                 return new ApiResponse<Void>(
                         localVarResponse.statusCode(),
                         localVarResponse.headers().map(),

                         null
                 );
             } finally {
                 // drain and close the response body
                 try (InputStream body = localVarResponse.body()) {
                     // The body is read to end of stream before closing so the connection can be
                     // reused; a status check failure also passes through here, because the throw
                     // at the status check still runs this finally block.
                     while (body.read() != -1) {}
                 }
             }
         } catch (java.io.IOException e) {
             // Transport failures and body read failures are both wrapped, so callers only handle
             // ApiException.
             throw new ApiException(e);
         } catch (InterruptedException e) {
             // The interrupt flag is restored before wrapping, because catching
             // InterruptedException clears it and callers higher up would otherwise not see the
             // interruption.
             Thread.currentThread().interrupt();
             throw new ApiException(e);
         }
     }

    private java.net.http.HttpRequest.Builder songTranslationsDeleteInstanceRequestBuilder(@Nonnull final String id) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
             // HTTP_BAD_REQUEST is used as the code of a locally raised exception; no request has
             // been sent when this is thrown.
             throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing the required parameter 'id' when calling songTranslationsDeleteInstance");
        }

        final java.net.http.HttpRequest.Builder localVarRequestBuilder = java.net.http.HttpRequest.newBuilder();

        String localVarPath = "/v1/songTranslations/{id}"
        .replace("{id}", ApiClient.urlEncode(id.toString()));

        // The base URI is joined by plain string concatenation, so it must not end with a slash or
        // the path will carry a doubled separator.
        localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath));

        localVarRequestBuilder.header("Accept", "application/json");
            localVarRequestBuilder.method("DELETE", java.net.http.HttpRequest.BodyPublishers.noBody());
        // A null read timeout means the request has no per-request timeout, not a zero one.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, after URI, headers, method and timeout are set, so it
        // can see and override any of them.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request parameters for songTranslationsGetCollection operation
     */
    public static final class SongTranslationsGetCollectionApiRequest {
        /**
         * All three query fields are optional; none of them is validated or copied.
         */
        private final List<String> fieldsSongTranslations;
        private final Integer limit;
        private final List<String> include;

        /**
         * Create a new instance of SongTranslationsGetCollectionApiRequest
         *
         * @param builder the builder to use
         */
        private SongTranslationsGetCollectionApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // The lists are stored by reference and may be null; null means the parameter is left
            // out of the query.
            this.fieldsSongTranslations = builder.fieldsSongTranslations;
            this.limit = builder.limit;
            this.include = builder.include;
        }
        /**
         * the fields to return for the songTranslations resource.
         *
         * @return List&lt;String&gt;
         */
        public List<String> fieldsSongTranslations() {
            return this.fieldsSongTranslations;
        }
        /**
         * the maximum number of resources to return.
         *
         * @return Integer
         */
        public Integer limit() {
            return this.limit;
        }
        /**
         * relationships to include in the response.
         *
         * @return List&lt;String&gt;
         */
        public List<String> include() {
            return this.include;
        }

        /**
         * Execute the songTranslationsGetCollection operation
         *
         * @param api the api to use for execution
         * @return SongTranslationsResponse
         * @throws ApiException if the Api call fails
         */
        public com.apple.transporter.iris.contentdelivery.model.SongTranslationsResponse executeUsingApi(@Nonnull SongTranslationsApi api) throws  ApiException{
            Objects.requireNonNull(api, "api cannot be null");
            return api.songTranslationsGetCollection(this);
        }

        /**
         * Create a new builder for SongTranslationsGetCollectionApiRequest
         * @return Builder
         */
        public static Builder newBuilder() {
            return new Builder();
}
        public static class Builder {
            private List<String> fieldsSongTranslations;
            private Integer limit;
            private List<String> include;


            /**
            * the fields to return for the songTranslations resource.
            * 
            * @param fieldsSongTranslations
            * @return Builder
            * @see #fieldsSongTranslations()

            */
            public Builder fieldsSongTranslations(@Nullable List<String> fieldsSongTranslations) {
                // Passing null clears a previously set list, and the parameter is then left out of
                // the query.
                this.fieldsSongTranslations = fieldsSongTranslations;
                return this;
            }
            /**
            * the maximum number of resources to return.
            * 
            * @param limit
            * @return Builder
            * @see #limit()

            */
            public Builder limit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }
            /**
            * relationships to include in the response.
            * 
            * @param include
            * @return Builder
            * @see #include()

            */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }
            /**
             * Build a new SongTranslationsGetCollectionApiRequest using this builder
             *
             * @return SongTranslationsGetCollectionApiRequest
             */	
            public SongTranslationsGetCollectionApiRequest build() {
                return new SongTranslationsGetCollectionApiRequest(this);
            }
        }
    }


    /**
    * List and search for songTranslations
    *
    * Returns songTranslations
    *
     * @param apiRequest the request object
     * @return SongTranslationsResponse
     * @throws ApiException if fails to make API call
    */
    public com.apple.transporter.iris.contentdelivery.model.SongTranslationsResponse songTranslationsGetCollection(@Nonnull final SongTranslationsGetCollectionApiRequest apiRequest) throws ApiException {
        // getData is the parsed body and may be null when the response carried no body stream.
        return this.songTranslationsGetCollectionWithHttpInfo(apiRequest).getData();
    }

   /**
    * List and search for songTranslations
    *
    * Returns songTranslations
    *
     * @param apiRequest the request object
     * @return ApiResponse &lt;SongTranslationsResponse&gt;
     * @throws ApiException if fails to make API call
    */
    private ApiResponse<SongTranslationsResponse> songTranslationsGetCollectionWithHttpInfo(@Nonnull final SongTranslationsGetCollectionApiRequest apiRequest) throws ApiException {
            Objects.requireNonNull(apiRequest, "apiRequest is required");
            final List<String> fieldsSongTranslations = apiRequest.fieldsSongTranslations();
            final Integer limit = apiRequest.limit();
            final List<String> include = apiRequest.include();
        // The three values are passed as read from the request object with no copying, so changes
        // made to the lists after building but before execution are sent.
        return this.songTranslationsGetCollectionWithHttpInfo(fieldsSongTranslations, limit, include);
}

    /**
    * List and search for songTranslations
     *
    * Returns songTranslations
     *
     *@throws ApiException if a non-successful HTTP response is received
     */

    public SongTranslationsResponse songTranslationsGetCollection(@Nullable final List<String> fieldsSongTranslations, @Nullable final Integer limit, @Nullable final List<String> include) throws ApiException {
        final ApiResponse<SongTranslationsResponse> localVarResponse = this.songTranslationsGetCollectionWithHttpInfo(fieldsSongTranslations, limit, include);
        return localVarResponse.getData();
     }


     /**
     * List and search for songTranslations
     *
     * Returns songTranslations
     *
     * @throws ApiException if a non-successful HTTP response is received
     */
    private ApiResponse<SongTranslationsResponse> songTranslationsGetCollectionWithHttpInfo(@Nullable final List<String> fieldsSongTranslations, @Nullable final Integer limit, @Nullable final List<String> include) throws ApiException {
         final java.net.http.HttpRequest.Builder localVarRequestBuilder = songTranslationsGetCollectionRequestBuilder(fieldsSongTranslations, limit, include);
         try {
             final java.net.http.HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream());
             if (memberVarResponseInterceptor != null) {
                 memberVarResponseInterceptor.accept(localVarResponse);
             }
             // Same status rule as delete: only codes 200 through 299 are treated as success.
             if (localVarResponse.statusCode()/ 100 != 2) {
                 throw getApiException("songTranslationsGetCollection", localVarResponse);
             }
             return new ApiResponse<SongTranslationsResponse>(
                         localVarResponse.statusCode(),
                         localVarResponse.headers().map(),
                         localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                         localVarResponse.body(),
                         new TypeReference<SongTranslationsResponse>() {}
                     )
             );
         } catch (java.io.IOException e) {
             throw new ApiException(e);
         } catch (InterruptedException e) {
             Thread.currentThread().interrupt();
             throw new ApiException(e);
         }
     }

    private java.net.http.HttpRequest.Builder songTranslationsGetCollectionRequestBuilder(@Nullable final List<String> fieldsSongTranslations, @Nullable final Integer limit, @Nullable final List<String> include) {
        final java.net.http.HttpRequest.Builder localVarRequestBuilder = java.net.http.HttpRequest.newBuilder();

        String localVarPath = "/v1/songTranslations";

        // Each nullable argument contributes zero pairs when it is null, so with all three null
        // the list stays empty and the else branch builds a URI with no question mark.
        final ArrayList<Pair> localVarQueryParams = new ArrayList<>();
        // This joiner is never filled in this method, so its length is always zero and only the
        // pair list decides whether a query string is added.
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // The csv format joins the list into one value, so a list of "a" and "b" becomes a single
        // parameter fields[songTranslations]=a,b rather than two repeated parameters.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[songTranslations]", fieldsSongTranslations));
        // A null limit adds nothing, leaving the page size to the server; no range check is made
        // on the value before it is sent.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        // A question mark is appended only when at least one parameter is present, so a request
        // with no filters keeps a bare path.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            final StringJoiner queryJoiner = new StringJoiner("&");
            // Names and values are joined without further encoding here; for example a limit of 10
            // alone gives ?limit=10, and adding include gives limit=10&include=... in the order
            // the pairs were added.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
             if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else { 
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath));
        }

        localVarRequestBuilder.header("Accept", "application/json");
            localVarRequestBuilder.method("GET", java.net.http.HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request parameters for songTranslationsGetInstance operation
     */
    public static final class SongTranslationsGetInstanceApiRequest {
        private final String id;
        private final List<String> fieldsSongTranslations;
        private final List<String> include;

        /**
         * Create a new instance of SongTranslationsGetInstanceApiRequest
         *
         * @param builder the builder to use
         */
        private SongTranslationsGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // A builder used without setting the id fails at build time rather than when the
            // request is sent.
            this.id = Objects.requireNonNull(builder.id,"id cannot be null");
            this.fieldsSongTranslations = builder.fieldsSongTranslations;
            this.include = builder.include;
        }
        /**
         * The id of the resource.
         *
         * @return String
         */
        public String id() {
            return this.id;
        }
        /**
         * the fields to return for the songTranslations resource.
         *
         * @return List&lt;String&gt;
         */
        public List<String> fieldsSongTranslations() {
            return this.fieldsSongTranslations;
        }
        /**
         * relationships to include in the response.
         *
         * @return List&lt;String&gt;
         */
        public List<String> include() {
            return this.include;
        }

        /**
         * Execute the songTranslationsGetInstance operation
         *
         * @param api the api to use for execution
         * @return SongTranslationResponse
         * @throws ApiException if the Api call fails
         */
        public com.apple.transporter.iris.contentdelivery.model.SongTranslationResponse executeUsingApi(@Nonnull SongTranslationsApi api) throws  ApiException{
            Objects.requireNonNull(api, "api cannot be null");
            return api.songTranslationsGetInstance(this);
        }

        /**
         * Create a new builder for SongTranslationsGetInstanceApiRequest
         * @return Builder
         */
        public static Builder newBuilder() {
            return new Builder();
}
        public static class Builder {
            private String id;
            private List<String> fieldsSongTranslations;
            private List<String> include;


            /**
            * The id of the resource.
            * 
            * @param id
            * @return Builder
            * @see #id()

            */
            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }
            /**
            * the fields to return for the songTranslations resource.
            * 
            * @param fieldsSongTranslations
            * @return Builder
            * @see #fieldsSongTranslations()

            */
            public Builder fieldsSongTranslations(@Nullable List<String> fieldsSongTranslations) {
                this.fieldsSongTranslations = fieldsSongTranslations;
                return this;
            }
            /**
            * relationships to include in the response.
            * 
            * @param include
            * @return Builder
            * @see #include()

            */
            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }
            /**
             * Build a new SongTranslationsGetInstanceApiRequest using this builder
             *
             * @return SongTranslationsGetInstanceApiRequest
             */	
            public SongTranslationsGetInstanceApiRequest build() {
                return new SongTranslationsGetInstanceApiRequest(this);
            }
        }
    }


    /**
    * Return information about a songTranslation
    *
    * Returns songTranslations
    *
     * @param apiRequest the request object
     * @return SongTranslationResponse
     * @throws ApiException if fails to make API call
    */
    public com.apple.transporter.iris.contentdelivery.model.SongTranslationResponse songTranslationsGetInstance(@Nonnull final SongTranslationsGetInstanceApiRequest apiRequest) throws ApiException {
        return this.songTranslationsGetInstanceWithHttpInfo(apiRequest).getData();
    }

   /**
    * Return information about a songTranslation
    *
    * Returns songTranslations
    *
     * @param apiRequest the request object
     * @return ApiResponse &lt;SongTranslationResponse&gt;
     * @throws ApiException if fails to make API call
    */
    private ApiResponse<SongTranslationResponse> songTranslationsGetInstanceWithHttpInfo(@Nonnull final SongTranslationsGetInstanceApiRequest apiRequest) throws ApiException {
            Objects.requireNonNull(apiRequest, "apiRequest is required");
            final String id = apiRequest.id();
            final List<String> fieldsSongTranslations = apiRequest.fieldsSongTranslations();
            final List<String> include = apiRequest.include();
        return this.songTranslationsGetInstanceWithHttpInfo(id, fieldsSongTranslations, include);
}

    /**
    * Return information about a songTranslation
     *
    * Returns songTranslations
     *
     *@throws ApiException if a non-successful HTTP response is received
     */

    public SongTranslationResponse songTranslationsGetInstance(@Nonnull final String id, @Nullable final List<String> fieldsSongTranslations, @Nullable final List<String> include) throws ApiException {
        // getData may be null when the response had no body stream; callers should check before
        // use.
        final ApiResponse<SongTranslationResponse> localVarResponse = this.songTranslationsGetInstanceWithHttpInfo(id, fieldsSongTranslations, include);
        return localVarResponse.getData();
     }


     /**
     * Return information about a songTranslation
     *
     * Returns songTranslations
     *
     * @throws ApiException if a non-successful HTTP response is received
     */
    private ApiResponse<SongTranslationResponse> songTranslationsGetInstanceWithHttpInfo(@Nonnull final String id, @Nullable final List<String> fieldsSongTranslations, @Nullable final List<String> include) throws ApiException {
         final java.net.http.HttpRequest.Builder localVarRequestBuilder = songTranslationsGetInstanceRequestBuilder(id, fieldsSongTranslations, include);
         try {
             // The send blocks the calling thread until headers arrive; the body is then parsed
             // from the stream.
             final java.net.http.HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream());
             if (memberVarResponseInterceptor != null) {
                 memberVarResponseInterceptor.accept(localVarResponse);
             }
             // Any status outside 200 through 299 is turned into an ApiException before parsing,
             // so the error body is never mapped to SongTranslationResponse.
             if (localVarResponse.statusCode()/ 100 != 2) {
                 throw getApiException("songTranslationsGetInstance", localVarResponse);
             }
             return new ApiResponse<SongTranslationResponse>(
                         localVarResponse.statusCode(),
                         localVarResponse.headers().map(),
                         localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
                         localVarResponse.body(),
                         new TypeReference<SongTranslationResponse>() {}
                     )
             );
         } catch (java.io.IOException e) {
             throw new ApiException(e);
         } catch (InterruptedException e) {
             Thread.currentThread().interrupt();
             throw new ApiException(e);
         }
     }

    private java.net.http.HttpRequest.Builder songTranslationsGetInstanceRequestBuilder(@Nonnull final String id, @Nullable final List<String> fieldsSongTranslations, @Nullable final List<String> include) throws ApiException {
        // verify the required parameter 'id' is set
        if (id == null) {
             // As with delete, a missing id is reported as an ApiException with status 400 and no
             // request is sent.
             throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing the required parameter 'id' when calling songTranslationsGetInstance");
        }

        final java.net.http.HttpRequest.Builder localVarRequestBuilder = java.net.http.HttpRequest.newBuilder();

        String localVarPath = "/v1/songTranslations/{id}"
        .replace("{id}", ApiClient.urlEncode(id.toString()));

        final ArrayList<Pair> localVarQueryParams = new ArrayList<>();
        final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Field and include lists are written in csv form; an instance read takes no limit, since
        // it returns a single resource.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[songTranslations]", fieldsSongTranslations));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

        // With both optional lists null the URI carries no query string at all.
        if (!localVarQueryParams.isEmpty() || localVarQueryStringJoiner.length() != 0) {
            final StringJoiner queryJoiner = new StringJoiner("&");
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
             if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
        } else { 
            localVarRequestBuilder.uri(java.net.URI.create(memberVarBaseUri + localVarPath));
        }

        localVarRequestBuilder.header("Accept", "application/json");
            localVarRequestBuilder.method("GET", java.net.http.HttpRequest.BodyPublishers.noBody());
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

}
