/*
 * Sends GET requests that fetch one background asset version internal beta release by id and
 * decode the JSON reply into a BackgroundAssetVersionInternalBetaReleaseResponse. Callers can pass
 * the id and the optional field and include lists directly. They can also build an immutable
 * request object, whose executeUsingApi hands it back to this API. Both routes meet in the private
 * method that takes the three raw values: it gets a prepared HttpRequest.Builder, sends it with
 * the inherited HTTP client, runs the optional response hook, rejects non-2xx statuses and decodes
 * the body with the inherited object mapper. The base URI, read timeout and both interceptors come
 * from state inherited from AbstractApi.
 */
package com.apple.transporter.iris.asc.backgroundassets.api;

import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetVersionInternalBetaReleaseResponse;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

public class BackgroundAssetVersionInternalBetaReleasesApi extends AbstractApi {

    
    /**
     * Passes the client up to AbstractApi; the memberVar fields read by the request methods below
     * are not declared here, so they are inherited from there.
     */
    public BackgroundAssetVersionInternalBetaReleasesApi(ApiClient client) {
        super(client);
    }
            

    /**
     * Create an instance backed by a new default ApiClient
     */
    public BackgroundAssetVersionInternalBetaReleasesApi() {
        // Creates a fresh ApiClient on each call, so two instances made this way share no client
        // object.
        this(new ApiClient());
    }

    /**
     * Fetches a single background asset version internal beta release.
     * 
     * @param apiRequest the request built with BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest.newBuilder() (required)
     * @return BackgroundAssetVersionInternalBetaReleaseResponse
     * @throws ApiException if fails to make API call
     */
    public BackgroundAssetVersionInternalBetaReleaseResponse backgroundAssetVersionInternalBetaReleasesGetInstance(@Nonnull BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest apiRequest) throws  ApiException {
        // Returns only the decoded body; the status code and headers held in the ApiResponse are
        // discarded here.
        return backgroundAssetVersionInternalBetaReleasesGetInstanceWithHttpInfo(apiRequest).getData();
    }
    
    /**
     * Fetches a single background asset version internal beta release.
     * 
     * @param apiRequest the request built with BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest.newBuilder() (required)
     * @return ApiResponse&lt;BackgroundAssetVersionInternalBetaReleaseResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BackgroundAssetVersionInternalBetaReleaseResponse> backgroundAssetVersionInternalBetaReleasesGetInstanceWithHttpInfo(@Nonnull BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest apiRequest) throws ApiException {
        // Fails with NullPointerException before any field is read; the request's own constructor
        // already guarantees that id is non-null.
        Objects.requireNonNull(apiRequest, "apiRequest is required");
        
        String id = apiRequest.id();
        List<String> fieldsBackgroundAssetVersionInternalBetaReleases = apiRequest.fieldsBackgroundAssetVersionInternalBetaReleases();
        List<String> include = apiRequest.include();
    
        // Delegates to the overload that takes raw values, so both public entry points share one
        // send-and-decode path.
        return backgroundAssetVersionInternalBetaReleasesGetInstanceWithHttpInfo(id, fieldsBackgroundAssetVersionInternalBetaReleases, include);
    }
    
    /**
     * Fetches a single background asset version internal beta release.
     * 
     * @param id the id parameter (required)
     * @param fieldsBackgroundAssetVersionInternalBetaReleases the fields[backgroundAssetVersionInternalBetaReleases] parameter (optional)
     * @param include the include parameter (optional)
     * @return BackgroundAssetVersionInternalBetaReleaseResponse
     * @throws ApiException if fails to make API call
     */
    public BackgroundAssetVersionInternalBetaReleaseResponse backgroundAssetVersionInternalBetaReleasesGetInstance(@Nonnull String id, @Nullable List<String> fieldsBackgroundAssetVersionInternalBetaReleases, @Nullable List<String> include) throws  ApiException {
        
        // Same flow as the request-object form; here a null id is reported by the request builder
        // as an ApiException with code 400 rather than a NullPointerException.
        ApiResponse<BackgroundAssetVersionInternalBetaReleaseResponse> localVarResponse = backgroundAssetVersionInternalBetaReleasesGetInstanceWithHttpInfo(id, fieldsBackgroundAssetVersionInternalBetaReleases, include);
        return localVarResponse.getData();
    }

    /**
     * Fetches a single background asset version internal beta release.
     * 
     * @param id the id parameter (required)
     * @param fieldsBackgroundAssetVersionInternalBetaReleases the fields[backgroundAssetVersionInternalBetaReleases] parameter (optional)
     * @param include the include parameter (optional)
     * @return ApiResponse&lt;BackgroundAssetVersionInternalBetaReleaseResponse&gt;
     * @throws ApiException if fails to make API call
     */
    private ApiResponse<BackgroundAssetVersionInternalBetaReleaseResponse> backgroundAssetVersionInternalBetaReleasesGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBackgroundAssetVersionInternalBetaReleases, @Nullable List<String> include) throws ApiException {
        // Validation and URI assembly happen in the builder method, so a missing id raises its
        // ApiException before any network call.
        HttpRequest.Builder localVarRequestBuilder = backgroundAssetVersionInternalBetaReleasesGetInstanceRequestBuilder(id, fieldsBackgroundAssetVersionInternalBetaReleases, include);
        try {
            // Blocking send; the body is kept as a raw InputStream so the object mapper can read
            // it directly.
            HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
                    localVarRequestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The response hook runs before the status check, so it also sees error responses.
            if (memberVarResponseInterceptor != null) {
                memberVarResponseInterceptor.accept(localVarResponse);
            }
                    
            // Integer division groups the status by its hundreds: 204/100 is 2 and passes, while
            // 404/100 is 4 and 301/100 is 3, and both throw; the operation name is passed along
            // for the error.
            if (localVarResponse.statusCode()/ 100 != 2) {
                throw getApiException("backgroundAssetVersionInternalBetaReleasesGetInstance", localVarResponse);
            }
            // Wraps the status, all response headers and the decoded body; the anonymous
            // TypeReference gives Jackson the target type.
            return new ApiResponse<BackgroundAssetVersionInternalBetaReleaseResponse>(
                    localVarResponse.statusCode(),
                    localVarResponse.headers().map(),
                    localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BackgroundAssetVersionInternalBetaReleaseResponse>() {})
                );
        } catch (IOException e) {
            // Network failures and JSON decode failures both end up here and are rethrown wrapped
            // in ApiException.
            throw new ApiException(e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for code further up the stack to see.
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
    }

    /**
     * Returns a builder rather than a finished request, so the request interceptor can still
     * change it before the caller calls build().
     */
    private HttpRequest.Builder backgroundAssetVersionInternalBetaReleasesGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBackgroundAssetVersionInternalBetaReleases, @Nullable List<String> include) throws ApiException {
        // Guards callers of the raw-value overloads, which bypass the request object's null check;
        // it reports status 400 even though nothing was sent.
        if (id == null) {
            throw new ApiException(400, "Missing the required parameter 'id' when calling backgroundAssetVersionInternalBetaReleasesGetInstance");
        }
        
        HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

        // Only the {id} placeholder is replaced, and the id goes through ApiClient.urlEncode
        // first.
        String localVarPath = "/v1/backgroundAssetVersionInternalBetaReleases/{id}"
                                .replace("{id}", ApiClient.urlEncode(id));

         ArrayList<Pair> localVarQueryParams = new ArrayList<Pair>();
         StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
        // Both lists use the csv collection format under their literal names, brackets included;
        // fields pairs are added before include pairs, which fixes their order in the query
        // string.
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[backgroundAssetVersionInternalBetaReleases]", fieldsBackgroundAssetVersionInternalBetaReleases));
        localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

         // With no pairs the URI is the base plus the path, with no trailing question mark.
         if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
         } else {
            StringJoiner queryJoiner = new StringJoiner("&");
            // Each name and value is joined with '=' exactly as parameterToPairs returned it; no
            // further encoding is applied here.
            localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
            if (localVarQueryStringJoiner.length() != 0) {
                queryJoiner.add(localVarQueryStringJoiner.toString());
            }
            // Example: id abc plus one include pair gives memberVarBaseUri +
            // /v1/backgroundAssetVersionInternalBetaReleases/abc?include=<pair value>; URI.create
            // throws IllegalArgumentException if the result is not a valid URI.
            localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
         }

        localVarRequestBuilder.header("Accept", "application/json");

        localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
        // A per-request timeout is set only when one is configured; otherwise none is set on the
        // request.
        if (memberVarReadTimeout != null) {
            localVarRequestBuilder.timeout(memberVarReadTimeout);
        }
        // The request interceptor runs last, so it sees the URI, Accept header, method and timeout
        // set above and can override any of them.
        if (memberVarInterceptor != null) {
            memberVarInterceptor.accept(localVarRequestBuilder);
        }
        return localVarRequestBuilder;
    }

    /**
     * Request for the backgroundAssetVersionInternalBetaReleasesGetInstance operation
     */
    public static final class BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest {
        /**
         * Fixed once built: id is guaranteed non-null, and the two lists may be null and are held
         * as given.
         */
        private final String id;
        private final List<String> fieldsBackgroundAssetVersionInternalBetaReleases;
        private final List<String> include;

        /**
         * Use {@link BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest#newBuilder()} to construct.
         */
        private BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest(@Nonnull Builder builder) {
            Objects.requireNonNull(builder, "builder cannot be null");
            // Calling build() on a Builder whose id was never set fails here with
            // NullPointerException.
            this.id = Objects.requireNonNull(builder.id, "id cannot be null");
            this.fieldsBackgroundAssetVersionInternalBetaReleases = builder.fieldsBackgroundAssetVersionInternalBetaReleases;
            this.include = builder.include;
        }

        public String id() {
            return this.id;
        }

        public List<String> fieldsBackgroundAssetVersionInternalBetaReleases() {
            return this.fieldsBackgroundAssetVersionInternalBetaReleases;
        }

        public List<String> include() {
            return this.include;
        }

        
        /**
         * Execute this request immediately
         * @param api the api to use 
         * @return BackgroundAssetVersionInternalBetaReleaseResponse
         * @throws ApiException if fails to make API call
         */
        public BackgroundAssetVersionInternalBetaReleaseResponse executeUsingApi(@Nonnull BackgroundAssetVersionInternalBetaReleasesApi api) throws ApiException {
            Objects.requireNonNull(api, "api cannot be null");
            // Goes through the same public method as a direct call, so the result and exceptions
            // are identical.
            return api.backgroundAssetVersionInternalBetaReleasesGetInstance(this);
        }

        /**
         * The builder for {@link BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest}
         */
        public static class Builder {
            /**
             * Staging state that can still change; only id(...) rejects null at once, and the
             * remaining checks wait for build().
             */
            private String id;
            private List<String> fieldsBackgroundAssetVersionInternalBetaReleases;
            private List<String> include;

            public Builder id(@Nonnull String id) {
                this.id = Objects.requireNonNull(id, "id cannot be null");
                return this;
            }

            public Builder fieldsBackgroundAssetVersionInternalBetaReleases(@Nullable List<String> fieldsBackgroundAssetVersionInternalBetaReleases) {
                this.fieldsBackgroundAssetVersionInternalBetaReleases = fieldsBackgroundAssetVersionInternalBetaReleases;
                return this;
            }

            public Builder include(@Nullable List<String> include) {
                this.include = include;
                return this;
            }

            public BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest build() {
                // Each call creates a new request from the builder's current values, so one
                // builder can produce several requests.
                return new BackgroundAssetVersionInternalBetaReleasesGetInstanceApiRequest(this);
            }
        }

        /**
         * Create a builder instance
         * @return builder
         */
        public static Builder newBuilder() {
          return new Builder();
        }
    }
            


}
