/*
 * Builds, sends and decodes JSON HTTP calls for the /v1/bundleIds endpoints: list entries, fetch
 * one, create, update, delete, and fetch the app linked to one. Each operation follows the same
 * chain. A public method takes a request object and unpacks it into arguments. A private
 * WithHttpInfo method sends the request built by a RequestBuilder method and wraps the status,
 * headers and decoded body in an ApiResponse, from which the public method returns only the data.
 * Every call reads the same inherited fields for the HTTP client, JSON mapper, base URI, timeout
 * and the two interceptors, while nested immutable request classes with builders enforce required
 * values before anything is sent.
 */
package com.apple.transporter.iris.asc.api;

import com.apple.transporter.iris.asc.model.AppWithoutIncludesResponse;
import com.apple.transporter.iris.asc.model.BundleIdCreateRequest;
import com.apple.transporter.iris.asc.model.BundleIdResponse;
import com.apple.transporter.iris.asc.model.BundleIdUpdateRequest;
import com.apple.transporter.iris.asc.model.BundleIdsResponse;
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

/**
 * Holds no fields of its own; every operation reads the inherited memberVar fields when it builds
 * and sends a request, so every call made through one instance shares one client, mapper, base
 * URI, timeout and pair of interceptors.
 */
public class BundleIdsApi extends AbstractApi {


  /**
   * Passes the client to the superclass constructor and sets up nothing else here.
   */
  public BundleIdsApi(@Nonnull ApiClient apiClient) {
    super(apiClient);
  }

  /**
   * Builds a new ApiClient with its no-argument constructor and delegates to the constructor
   * above.
   */
  public BundleIdsApi() {
    this(new ApiClient());
  }

  /**
   * Entry point taking a request object. It returns only the decoded body and drops the status and
   * headers; a reply outside the 2xx range surfaces as ApiException.
   */
  public AppWithoutIncludesResponse bundleIdsAppGetToOneRelated(@Nonnull BundleIdsAppGetToOneRelatedApiRequest apiRequest) throws ApiException {
      return bundleIdsAppGetToOneRelatedWithHttpInfo(apiRequest).getData();
  }

  /**
   * A null request fails here with NullPointerException before any network work. The id read below
   * cannot be null, because the request class refuses to build without one.
   */
  private ApiResponse<AppWithoutIncludesResponse> bundleIdsAppGetToOneRelatedWithHttpInfo(@Nonnull BundleIdsAppGetToOneRelatedApiRequest apiRequest) throws ApiException {
    Objects.requireNonNull(apiRequest, "apiRequest is required");

    String id = apiRequest.id();
    List<String> fieldsApps = apiRequest.fieldsApps();
    return bundleIdsAppGetToOneRelatedWithHttpInfo(id, fieldsApps);
  }
  
  /**
   * Get the app associated with the &#x60;id&#x60; resource.
   * 
   * @param id The opaque resource ID that uniquely identifies the resource. (required)
   * @param fieldsApps the fields to include for returned resources of type apps (optional)
   * @return AppWithoutIncludesResponse
   * @throws ApiException if fails to make API call
   */
  public AppWithoutIncludesResponse bundleIdsAppGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
    // Positional variant. Unlike the request-object path, a null id is not rejected with
    // NullPointerException but reaches the request builder, which throws ApiException with code
    // 400.
    ApiResponse<AppWithoutIncludesResponse> localVarResponse = bundleIdsAppGetToOneRelatedWithHttpInfo(id, fieldsApps);
    return localVarResponse.getData();
  }

  /**
   * 
   * Get the app associated with the &#x60;id&#x60; resource.
   * @param id The opaque resource ID that uniquely identifies the resource. (required)
   * @param fieldsApps the fields to include for returned resources of type apps (optional)
   * @return ApiResponse&lt;AppWithoutIncludesResponse&gt;
   * @throws ApiException If fails to make API call
   */
  private ApiResponse<AppWithoutIncludesResponse> bundleIdsAppGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
    // The request is built before the try block, so an ApiException for a missing id propagates
    // unchanged instead of being caught and wrapped below.
    HttpRequest.Builder localVarRequestBuilder = bundleIdsAppGetToOneRelatedRequestBuilder(id, fieldsApps);
    try {
      // Blocks until the status and headers arrive. The body is handed over as an InputStream that
      // is read later, by the mapper.
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      // Runs before the status check, so the response interceptor sees every reply, including
      // error replies that are about to be turned into exceptions.
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Integer division groups statuses by hundreds: 200 and 204 give 2 and pass, while 302 gives
      // 3 and 404 gives 4, so both of those throw the exception built by getApiException.
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("bundleIdsAppGetToOneRelated", localVarResponse);
      }
      // Decodes the JSON straight from the stream. The anonymous TypeReference subclass keeps the
      // full target type available at runtime; decoding is skipped and the data left null only
      // when the body is null.
      return new ApiResponse<AppWithoutIncludesResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AppWithoutIncludesResponse>() {})
        );
    } catch (IOException e) {
      // IOException covers send failures, a timeout set on the builder, and JSON decoding errors
      // from readValue; each is rethrown as ApiException wrapping the original cause.
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Catching InterruptedException clears the thread's interrupt flag, so it is set again here
      // so that callers further up can still see the interruption.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Returns an unsent builder for a GET with no body, carrying the id in the path and the optional
   * app fields in the query.
   */
  private HttpRequest.Builder bundleIdsAppGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsApps) throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      // Raised locally with status 400; no request is sent when the id is missing.
      throw new ApiException(400, "Missing the required parameter 'id' when calling bundleIdsAppGetToOneRelated");
    }

    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

    // The id goes through ApiClient.urlEncode before it replaces the placeholder; an id such as
    // ABC123 that encoding leaves unchanged gives the path /v1/bundleIds/ABC123/app.
    String localVarPath = "/v1/bundleIds/{id}/app"
        .replace("{id}", ApiClient.urlEncode(id));

    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
    // Queues whatever pairs ApiClient.parameterToPairs returns for fieldsApps under the name
    // fields[apps], with the csv format tag. When it returns none, the URI gets no query string.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));


    // With nothing queued, no question mark is appended and the URI is just the base URI followed
    // by the path.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0)
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    else {
      StringJoiner queryJoiner = new StringJoiner("&");
      // Each pair becomes name=value, and the pairs are joined by ampersands in the order they
      // were queued. For example, a pair named fields[apps] with value name produces the query
      // fields[apps]=name.
      localVarQueryParams.forEach(queryParam -> queryJoiner.add(queryParam.getName() + "=" + queryParam.getValue()));
      if (localVarQueryStringJoiner.length() != 0) {
        queryJoiner.add(localVarQueryStringJoiner.toString());
      }
      // Now build the URI
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
    }

    // Asks for JSON, matching the mapper decode applied to the reply.
    localVarRequestBuilder.header("Accept", "application/json");

    // The method is set explicitly, with an empty body publisher.
    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    // When the timeout is null, no per-request timeout is set here. When it is set and exceeded,
    // the send fails with an IOException subtype that the caller wraps.
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    // Runs last, after the URI, headers, method and timeout are in place, so the request
    // interceptor can inspect or override any of them before build() is called.
    if (memberVarInterceptor != null) {
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    // The builder is returned unbuilt; the caller calls build() just before sending.
    return localVarRequestBuilder;
  }


  /**
   * Immutable input for the linked-app call: id is required and fieldsApps is optional.
   */
  public static final class BundleIdsAppGetToOneRelatedApiRequest {
    private final String id;
    private final List<String> fieldsApps;

    private BundleIdsAppGetToOneRelatedApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // The builder's id setter already rejects null, but build() can be called without ever
      // setting an id. In that case newBuilder().build() throws NullPointerException with the
      // message "id cannot be null" right here.
      this.id = Objects.requireNonNull(builder.id, "id cannot be null");
      // The list reference is stored as given and not copied, so later changes to the caller's
      // list show up in this request.
      this.fieldsApps = builder.fieldsApps;
    }

    public String id() {
      return id;
    }

    public List<String> fieldsApps() {
      return fieldsApps;
    }

    /**
     * Runs this request against any given instance; the result is the same as calling
     * api.bundleIdsAppGetToOneRelated(this).
     */
    public AppWithoutIncludesResponse executeUsingApi(@Nonnull BundleIdsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.bundleIdsAppGetToOneRelated(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Mutable builder. Each setter overwrites the earlier value and returns this for chaining, and
     * each build() call makes a new request from the current values.
     */
    public static class Builder {

      private String id;
      private List<String> fieldsApps;

      public Builder id(@Nonnull String id) {
        // Null is rejected when the value is set, so the stack trace points at the caller's setter
        // call rather than at build().
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      public Builder fieldsApps(@Nullable List<String> fieldsApps) {
        this.fieldsApps = fieldsApps;
        return this;
      }

      public BundleIdsAppGetToOneRelatedApiRequest build() {
        return new BundleIdsAppGetToOneRelatedApiRequest(this);
      }
    }
  }

  /**
   * Entry point for creation; returns the decoded record sent back for the new bundle id.
   */
  public BundleIdResponse bundleIdsCreateInstance(@Nonnull BundleIdsCreateInstanceApiRequest apiRequest) throws ApiException {
      return bundleIdsCreateInstanceWithHttpInfo(apiRequest).getData();
  }

  /**
   * The payload read below is never null, because the request class requires it when it is built.
   */
  private ApiResponse<BundleIdResponse> bundleIdsCreateInstanceWithHttpInfo(@Nonnull BundleIdsCreateInstanceApiRequest apiRequest) throws ApiException {
    Objects.requireNonNull(apiRequest, "apiRequest is required");

    BundleIdCreateRequest bundleIdCreateRequest = apiRequest.bundleIdCreateRequest();
    return bundleIdsCreateInstanceWithHttpInfo(bundleIdCreateRequest);
  }
  
  /**
   * Create a new BundleId resource.
   * 
   * @param bundleIdCreateRequest A bundle ID creation request. (required)
   * @return BundleIdResponse
   * @throws ApiException if fails to make API call
   */
  public BundleIdResponse bundleIdsCreateInstance(@Nonnull BundleIdCreateRequest bundleIdCreateRequest) throws ApiException {
    // Positional variant. A null payload is not rejected here; it reaches the request builder and
    // becomes ApiException with code 400.
    ApiResponse<BundleIdResponse> localVarResponse = bundleIdsCreateInstanceWithHttpInfo(bundleIdCreateRequest);
    return localVarResponse.getData();
  }

  /**
   * 
   * Create a new BundleId resource.
   * @param bundleIdCreateRequest A bundle ID creation request. (required)
   * @return ApiResponse&lt;BundleIdResponse&gt;
   * @throws ApiException If fails to make API call
   */
  private ApiResponse<BundleIdResponse> bundleIdsCreateInstanceWithHttpInfo(@Nonnull BundleIdCreateRequest bundleIdCreateRequest) throws ApiException {
    // Building includes JSON serialization of the payload, so a serialization failure raises
    // ApiException before any network traffic.
    HttpRequest.Builder localVarRequestBuilder = bundleIdsCreateInstanceRequestBuilder(bundleIdCreateRequest);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // For example, 201 divides to 2 and is accepted, while 409 divides to 4 and throws.
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("bundleIdsCreateInstance", localVarResponse);
      }
      return new ApiResponse<BundleIdResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BundleIdResponse>() {})
        );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Builds a POST to /v1/bundleIds carrying the payload as a JSON body. This endpoint takes no
   * query parameters.
   */
  private HttpRequest.Builder bundleIdsCreateInstanceRequestBuilder(@Nonnull BundleIdCreateRequest bundleIdCreateRequest) throws ApiException {
    // verify the required parameter 'bundleIdCreateRequest' is set
    if (bundleIdCreateRequest == null) {
      throw new ApiException(400, "Missing the required parameter 'bundleIdCreateRequest' when calling bundleIdsCreateInstance");
    }

    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

    String localVarPath = "/v1/bundleIds";

    // With no query parameters, the URI is the base URI followed by the path.
    localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

    // Content-Type describes the JSON body that follows, and Accept asks for JSON back.
    localVarRequestBuilder.header("Content-Type", "application/json");
    localVarRequestBuilder.header("Accept", "application/json");

    try {
      // The payload is serialized to bytes up front, so the body length is known and the same
      // bytes are published whenever the request is sent.
      byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(bundleIdCreateRequest);
      localVarRequestBuilder.method("POST", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
    } catch (IOException e) {
      // Jackson's JsonProcessingException is an IOException subtype, so serialization errors
      // arrive here and are wrapped as ApiException.
      throw new ApiException(e);
    }
    // The timeout and interceptor steps match the other builders: timeout only when set, and the
    // interceptor applied last.
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }


  /**
   * Immutable input holding one required creation payload.
   */
  public static final class BundleIdsCreateInstanceApiRequest {
    private final BundleIdCreateRequest bundleIdCreateRequest;

    private BundleIdsCreateInstanceApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // Build fails with NullPointerException when the payload was never set on the builder.
      this.bundleIdCreateRequest = Objects.requireNonNull(builder.bundleIdCreateRequest, "bundleIdCreateRequest cannot be null");
    }

    public BundleIdCreateRequest bundleIdCreateRequest() {
      return bundleIdCreateRequest;
    }

    /**
     * Equivalent to api.bundleIdsCreateInstance(this).
     */
    public BundleIdResponse executeUsingApi(@Nonnull BundleIdsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.bundleIdsCreateInstance(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {

      private BundleIdCreateRequest bundleIdCreateRequest;

      /**
       * Null is rejected when the value is set, not later at build time.
       */
      public Builder bundleIdCreateRequest(@Nonnull BundleIdCreateRequest bundleIdCreateRequest) {
        this.bundleIdCreateRequest = Objects.requireNonNull(bundleIdCreateRequest, "bundleIdCreateRequest cannot be null");
        return this;
      }

      public BundleIdsCreateInstanceApiRequest build() {
        return new BundleIdsCreateInstanceApiRequest(this);
      }
    }
  }

  /**
   * Delete has no result. The ApiResponse built for it carries null data, and the value from
   * getData is discarded.
   */
  public void bundleIdsDeleteInstance(@Nonnull BundleIdsDeleteInstanceApiRequest apiRequest) throws ApiException {
      bundleIdsDeleteInstanceWithHttpInfo(apiRequest).getData();
  }

  /**
   * The id read below is never null, because the request class requires it.
   */
  private ApiResponse<Void> bundleIdsDeleteInstanceWithHttpInfo(@Nonnull BundleIdsDeleteInstanceApiRequest apiRequest) throws ApiException {
    Objects.requireNonNull(apiRequest, "apiRequest is required");

    String id = apiRequest.id();
    return bundleIdsDeleteInstanceWithHttpInfo(id);
  }
  
  /**
   * Delete an existing bundle ID.
   * 
   * @param id The opaque resource ID that uniquely identifies the resource. (required)
   * @throws ApiException if fails to make API call
   */
  public void bundleIdsDeleteInstance(@Nonnull String id) throws ApiException {
    // Positional variant; the returned ApiResponse is dropped. A null id becomes ApiException with
    // code 400 in the request builder.
    bundleIdsDeleteInstanceWithHttpInfo(id);
  }

  /**
   * 
   * Delete an existing bundle ID.
   * @param id The opaque resource ID that uniquely identifies the resource. (required)
   * @return ApiResponse&lt;Void&gt;
   * @throws ApiException If fails to make API call
   */
  private ApiResponse<Void> bundleIdsDeleteInstanceWithHttpInfo(@Nonnull String id) throws ApiException {
    // As in the other calls, a builder failure propagates before the try block.
    HttpRequest.Builder localVarRequestBuilder = bundleIdsDeleteInstanceRequestBuilder(id);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // The inner try/finally makes sure the body is drained on both paths: when the status check
      // throws and when the response is returned.
      try {
        if (localVarResponse.statusCode()/ 100 != 2) {
          throw getApiException("bundleIdsDeleteInstance", localVarResponse);
        }
        // No decoding takes place for delete; the data slot is null and only the status and
        // headers are kept.
        return new ApiResponse<Void>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          null);
      } finally {
        // drain and close the response body
        try (InputStream body = localVarResponse.body()) {
          // Reads the stream to its end, and try-with-resources then closes it; the java.net.http
          // client expects a response stream to be consumed or closed to release its connection.
          // If this read fails while an ApiException from the status check is in flight, Java lets
          // the finally block's IOException take its place, and the outer catch wraps that one
          // instead.
          while (body.read() != -1) {
            /* do nothing */
          }
        }
      }
    } catch (IOException e) {
      // Wraps send failures and drain failures alike as ApiException.
      throw new ApiException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Builds a DELETE to /v1/bundleIds/{id}. It sends no body and so sets no Content-Type, only
   * Accept.
   */
  private HttpRequest.Builder bundleIdsDeleteInstanceRequestBuilder(@Nonnull String id) throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      throw new ApiException(400, "Missing the required parameter 'id' when calling bundleIdsDeleteInstance");
    }

    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

    String localVarPath = "/v1/bundleIds/{id}"
        .replace("{id}", ApiClient.urlEncode(id));

    // No query parameters, so the URI is the base URI followed by the encoded path.
    localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

    localVarRequestBuilder.header("Accept", "application/json");

    // DELETE is set explicitly, with an empty body publisher.
    localVarRequestBuilder.method("DELETE", HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }


  /**
   * Immutable input holding only the required id.
   */
  public static final class BundleIdsDeleteInstanceApiRequest {
    private final String id;

    private BundleIdsDeleteInstanceApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // Build fails with NullPointerException when no id was ever set on the builder.
      this.id = Objects.requireNonNull(builder.id, "id cannot be null");
    }

    public String id() {
      return id;
    }

    /**
     * Returns nothing; the same as calling api.bundleIdsDeleteInstance(this).
     */
    public void executeUsingApi(@Nonnull BundleIdsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      api.bundleIdsDeleteInstance(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {

      private String id;

      public Builder id(@Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      public BundleIdsDeleteInstanceApiRequest build() {
        return new BundleIdsDeleteInstanceApiRequest(this);
      }
    }
  }

  /**
   * Entry point for the list call. Every input is optional, so a request built from an empty
   * builder asks for the collection with no filters set by this code.
   */
  public BundleIdsResponse bundleIdsGetCollection(@Nonnull BundleIdsGetCollectionApiRequest apiRequest) throws ApiException {
      return bundleIdsGetCollectionWithHttpInfo(apiRequest).getData();
  }

  /**
   * The request object cannot hold a missing required value here, because this call has none.
   */
  private ApiResponse<BundleIdsResponse> bundleIdsGetCollectionWithHttpInfo(@Nonnull BundleIdsGetCollectionApiRequest apiRequest) throws ApiException {
    Objects.requireNonNull(apiRequest, "apiRequest is required");

    // The ten values are passed below in the exact parameter order of the positional method. Nine
    // of them are List<String>, so swapping two would still compile and would send values under
    // the wrong query names.
    List<String> filterIdentifier = apiRequest.filterIdentifier();
    List<String> filterName = apiRequest.filterName();
    List<String> filterPlatform = apiRequest.filterPlatform();
    List<String> filterSeedId = apiRequest.filterSeedId();
    List<String> filterId = apiRequest.filterId();
    List<String> sort = apiRequest.sort();
    List<String> fieldsBundleIds = apiRequest.fieldsBundleIds();
    Integer limit = apiRequest.limit();
    List<String> include = apiRequest.include();
    List<String> fieldsApps = apiRequest.fieldsApps();
    return bundleIdsGetCollectionWithHttpInfo(filterIdentifier, filterName, filterPlatform, filterSeedId, filterId, sort, fieldsBundleIds, limit, include, fieldsApps);
  }
  
  /**
   * Get a list of bundle IDs.
   * 
   * @param filterIdentifier filter by attribute &#x60;identifier&#x60; (optional)
   * @param filterName filter by attribute &#x60;name&#x60; (optional)
   * @param filterPlatform filter by attribute &#x60;platform&#x60; (optional)
   * @param filterSeedId filter by attribute &#x60;seedId&#x60; (optional)
   * @param filterId filter by id(s) (optional)
   * @param sort the attribute to sort search results by (optional)
   * @param fieldsBundleIds the fields to include for returned resources of type bundleIds (optional)
   * @param limit maximum resources per page (optional)
   * @param include comma-separated list of relationships to include (optional)
   * @param fieldsApps the fields to include for returned resources of type apps (optional)
   * @return BundleIdsResponse
   * @throws ApiException if fails to make API call
   */
  public BundleIdsResponse bundleIdsGetCollection(@Nullable List<String> filterIdentifier, @Nullable List<String> filterName, @Nullable List<String> filterPlatform, @Nullable List<String> filterSeedId, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsBundleIds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsApps) throws ApiException {
    // Positional variant taking ten nullable arguments in the declared order; none of them are
    // checked for null on this path.
    ApiResponse<BundleIdsResponse> localVarResponse = bundleIdsGetCollectionWithHttpInfo(filterIdentifier, filterName, filterPlatform, filterSeedId, filterId, sort, fieldsBundleIds, limit, include, fieldsApps);
    return localVarResponse.getData();
  }

  /**
   * 
   * Get a list of bundle IDs.
   * @param filterIdentifier filter by attribute &#x60;identifier&#x60; (optional)
   * @param filterName filter by attribute &#x60;name&#x60; (optional)
   * @param filterPlatform filter by attribute &#x60;platform&#x60; (optional)
   * @param filterSeedId filter by attribute &#x60;seedId&#x60; (optional)
   * @param filterId filter by id(s) (optional)
   * @param sort the attribute to sort search results by (optional)
   * @param fieldsBundleIds the fields to include for returned resources of type bundleIds (optional)
   * @param limit maximum resources per page (optional)
   * @param include comma-separated list of relationships to include (optional)
   * @param fieldsApps the fields to include for returned resources of type apps (optional)
   * @return ApiResponse&lt;BundleIdsResponse&gt;
   * @throws ApiException If fails to make API call
   */
  private ApiResponse<BundleIdsResponse> bundleIdsGetCollectionWithHttpInfo(@Nullable List<String> filterIdentifier, @Nullable List<String> filterName, @Nullable List<String> filterPlatform, @Nullable List<String> filterSeedId, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsBundleIds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsApps) throws ApiException {
    // This request builder declares no ApiException, because there is no required parameter to
    // check.
    HttpRequest.Builder localVarRequestBuilder = bundleIdsGetCollectionRequestBuilder(filterIdentifier, filterName, filterPlatform, filterSeedId, filterId, sort, fieldsBundleIds, limit, include, fieldsApps);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // For example, a 200 reply divides to 2 and is decoded, while 401 divides to 4 and throws.
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("bundleIdsGetCollection", localVarResponse);
      }
      return new ApiResponse<BundleIdsResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BundleIdsResponse>() {})
        );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Builds a GET to /v1/bundleIds whose query is assembled from the ten optional inputs; nothing
   * is validated here.
   */
  private HttpRequest.Builder bundleIdsGetCollectionRequestBuilder(@Nullable List<String> filterIdentifier, @Nullable List<String> filterName, @Nullable List<String> filterPlatform, @Nullable List<String> filterSeedId, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsBundleIds, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsApps) {
    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

    String localVarPath = "/v1/bundleIds";

    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
    // The order of these addAll calls sets the order of parameters in the query string: the five
    // filters, then sort, fields[bundleIds], limit, include and fields[apps].
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[identifier]", filterIdentifier));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[name]", filterName));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[platform]", filterPlatform));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[seedId]", filterSeedId));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[id]", filterId));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "sort", sort));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[bundleIds]", fieldsBundleIds));
    // Limit uses the two-argument overload with no format tag, because it is a single Integer
    // rather than a list.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));

    // When no input yields a pair, the URI has no query string.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0)
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    else {
      StringJoiner queryJoiner = new StringJoiner("&");
      // For example, a pair named sort with value name yields sort=name. A following pair named
      // limit with value 10 extends it to sort=name&limit=10, appended after a question mark.
      localVarQueryParams.forEach(queryParam -> queryJoiner.add(queryParam.getName() + "=" + queryParam.getValue()));
      if (localVarQueryStringJoiner.length() != 0) {
        queryJoiner.add(localVarQueryStringJoiner.toString());
      }
      // Now build the URI
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
    }

    // Asks for JSON; there is no body, so no Content-Type is set.
    localVarRequestBuilder.header("Accept", "application/json");

    // GET is set explicitly, with an empty body publisher.
    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    // The interceptor runs last, so any header or URI change it makes wins over the values set
    // above.
    if (memberVarInterceptor != null) {
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }


  /**
   * Immutable input for the list call. All ten values are optional, and none is null-checked.
   */
  public static final class BundleIdsGetCollectionApiRequest {
    private final List<String> filterIdentifier;
    private final List<String> filterName;
    private final List<String> filterPlatform;
    private final List<String> filterSeedId;
    private final List<String> filterId;
    private final List<String> sort;
    private final List<String> fieldsBundleIds;
    private final Integer limit;
    private final List<String> include;
    private final List<String> fieldsApps;

    /**
     * Every value is copied from the builder as is, with list references shared rather than
     * copied.
     */
    private BundleIdsGetCollectionApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      this.filterIdentifier = builder.filterIdentifier;
      this.filterName = builder.filterName;
      this.filterPlatform = builder.filterPlatform;
      this.filterSeedId = builder.filterSeedId;
      this.filterId = builder.filterId;
      this.sort = builder.sort;
      this.fieldsBundleIds = builder.fieldsBundleIds;
      this.limit = builder.limit;
      this.include = builder.include;
      this.fieldsApps = builder.fieldsApps;
    }

    public List<String> filterIdentifier() {
      return filterIdentifier;
    }

    public List<String> filterName() {
      return filterName;
    }

    public List<String> filterPlatform() {
      return filterPlatform;
    }

    public List<String> filterSeedId() {
      return filterSeedId;
    }

    public List<String> filterId() {
      return filterId;
    }

    public List<String> sort() {
      return sort;
    }

    public List<String> fieldsBundleIds() {
      return fieldsBundleIds;
    }

    /**
     * A boxed Integer, so null means "not set". No range check happens here; values such as 0 or
     * negative numbers are passed on to the query builder as given.
     */
    public Integer limit() {
      return limit;
    }

    public List<String> include() {
      return include;
    }

    public List<String> fieldsApps() {
      return fieldsApps;
    }

    /**
     * Equivalent to api.bundleIdsGetCollection(this).
     */
    public BundleIdsResponse executeUsingApi(@Nonnull BundleIdsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.bundleIdsGetCollection(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Every setter accepts null, which clears a value set earlier on the same builder.
     */
    public static class Builder {

      private List<String> filterIdentifier;
      private List<String> filterName;
      private List<String> filterPlatform;
      private List<String> filterSeedId;
      private List<String> filterId;
      private List<String> sort;
      private List<String> fieldsBundleIds;
      private Integer limit;
      private List<String> include;
      private List<String> fieldsApps;

      public Builder filterIdentifier(@Nullable List<String> filterIdentifier) {
        this.filterIdentifier = filterIdentifier;
        return this;
      }

      public Builder filterName(@Nullable List<String> filterName) {
        this.filterName = filterName;
        return this;
      }

      public Builder filterPlatform(@Nullable List<String> filterPlatform) {
        this.filterPlatform = filterPlatform;
        return this;
      }

      public Builder filterSeedId(@Nullable List<String> filterSeedId) {
        this.filterSeedId = filterSeedId;
        return this;
      }

      public Builder filterId(@Nullable List<String> filterId) {
        this.filterId = filterId;
        return this;
      }

      public Builder sort(@Nullable List<String> sort) {
        this.sort = sort;
        return this;
      }

      public Builder fieldsBundleIds(@Nullable List<String> fieldsBundleIds) {
        this.fieldsBundleIds = fieldsBundleIds;
        return this;
      }

      /**
       * Passing null removes any earlier limit from later builds.
       */
      public Builder limit(@Nullable Integer limit) {
        this.limit = limit;
        return this;
      }

      public Builder include(@Nullable List<String> include) {
        this.include = include;
        return this;
      }

      public Builder fieldsApps(@Nullable List<String> fieldsApps) {
        this.fieldsApps = fieldsApps;
        return this;
      }

      /**
       * Never throws for missing values, because nothing in this request is required.
       */
      public BundleIdsGetCollectionApiRequest build() {
        return new BundleIdsGetCollectionApiRequest(this);
      }
    }
  }

  /**
   * Entry point for fetching one bundle id, optionally limiting its fields and adding related
   * records.
   */
  public BundleIdResponse bundleIdsGetInstance(@Nonnull BundleIdsGetInstanceApiRequest apiRequest) throws ApiException {
      return bundleIdsGetInstanceWithHttpInfo(apiRequest).getData();
  }

  /**
   * The id read below is never null, because the request class requires it. The three lists may be
   * null.
   */
  private ApiResponse<BundleIdResponse> bundleIdsGetInstanceWithHttpInfo(@Nonnull BundleIdsGetInstanceApiRequest apiRequest) throws ApiException {
    Objects.requireNonNull(apiRequest, "apiRequest is required");

    String id = apiRequest.id();
    List<String> fieldsBundleIds = apiRequest.fieldsBundleIds();
    List<String> include = apiRequest.include();
    List<String> fieldsApps = apiRequest.fieldsApps();
    return bundleIdsGetInstanceWithHttpInfo(id, fieldsBundleIds, include, fieldsApps);
  }
  
  /**
   * Get information about a specific bundle ID.
   * 
   * @param id The opaque resource ID that uniquely identifies the resource. (required)
   * @param fieldsBundleIds the fields to include for returned resources of type bundleIds (optional)
   * @param include comma-separated list of relationships to include (optional)
   * @param fieldsApps the fields to include for returned resources of type apps (optional)
   * @return BundleIdResponse
   * @throws ApiException if fails to make API call
   */
  public BundleIdResponse bundleIdsGetInstance(@Nonnull String id, @Nullable List<String> fieldsBundleIds, @Nullable List<String> include, @Nullable List<String> fieldsApps) throws ApiException {
    // Positional variant. A null id becomes ApiException with code 400 in the request builder,
    // before any send.
    ApiResponse<BundleIdResponse> localVarResponse = bundleIdsGetInstanceWithHttpInfo(id, fieldsBundleIds, include, fieldsApps);
    return localVarResponse.getData();
  }

  /**
   * 
   * Get information about a specific bundle ID.
   * @param id The opaque resource ID that uniquely identifies the resource. (required)
   * @param fieldsBundleIds the fields to include for returned resources of type bundleIds (optional)
   * @param include comma-separated list of relationships to include (optional)
   * @param fieldsApps the fields to include for returned resources of type apps (optional)
   * @return ApiResponse&lt;BundleIdResponse&gt;
   * @throws ApiException If fails to make API call
   */
  private ApiResponse<BundleIdResponse> bundleIdsGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBundleIds, @Nullable List<String> include, @Nullable List<String> fieldsApps) throws ApiException {
    // A missing id stops the call here, outside the try block.
    HttpRequest.Builder localVarRequestBuilder = bundleIdsGetInstanceRequestBuilder(id, fieldsBundleIds, include, fieldsApps);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      if (localVarResponse.statusCode()/ 100 != 2) {
        // Any status outside 200 to 299 ends here, with getApiException building the exception.
        throw getApiException("bundleIdsGetInstance", localVarResponse);
      }
      return new ApiResponse<BundleIdResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BundleIdResponse>() {})
        );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * Builds a GET to /v1/bundleIds/{id}, with up to three optional query lists.
   */
  private HttpRequest.Builder bundleIdsGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBundleIds, @Nullable List<String> include, @Nullable List<String> fieldsApps) throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      throw new ApiException(400, "Missing the required parameter 'id' when calling bundleIdsGetInstance");
    }

    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

    // This is the same path used by delete and update; only the HTTP method tells the three calls
    // apart.
    String localVarPath = "/v1/bundleIds/{id}"
        .replace("{id}", ApiClient.urlEncode(id));

    List<Pair> localVarQueryParams = new ArrayList<Pair>();
    StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
    // The query order is fields[bundleIds], then include, then fields[apps].
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[bundleIds]", fieldsBundleIds));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));

    // With no pairs, the plain path is used and no question mark is appended.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0)
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    else {
      StringJoiner queryJoiner = new StringJoiner("&");
      localVarQueryParams.forEach(queryParam -> queryJoiner.add(queryParam.getName() + "=" + queryParam.getValue()));
      if (localVarQueryStringJoiner.length() != 0) {
        queryJoiner.add(localVarQueryStringJoiner.toString());
      }
      // Now build the URI
      localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner.toString()));
    }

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
   * Immutable input: id is required, and the field and include lists are optional.
   */
  public static final class BundleIdsGetInstanceApiRequest {
    private final String id;
    private final List<String> fieldsBundleIds;
    private final List<String> include;
    private final List<String> fieldsApps;

    private BundleIdsGetInstanceApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // Build fails with NullPointerException when no id was set.
      this.id = Objects.requireNonNull(builder.id, "id cannot be null");
      this.fieldsBundleIds = builder.fieldsBundleIds;
      this.include = builder.include;
      this.fieldsApps = builder.fieldsApps;
    }

    public String id() {
      return id;
    }

    public List<String> fieldsBundleIds() {
      return fieldsBundleIds;
    }

    public List<String> include() {
      return include;
    }

    public List<String> fieldsApps() {
      return fieldsApps;
    }

    /**
     * Equivalent to api.bundleIdsGetInstance(this).
     */
    public BundleIdResponse executeUsingApi(@Nonnull BundleIdsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.bundleIdsGetInstance(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Mutable builder. The id setter rejects null; the list setters accept it.
     */
    public static class Builder {

      private String id;
      private List<String> fieldsBundleIds;
      private List<String> include;
      private List<String> fieldsApps;

      public Builder id(@Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      public Builder fieldsBundleIds(@Nullable List<String> fieldsBundleIds) {
        this.fieldsBundleIds = fieldsBundleIds;
        return this;
      }

      public Builder include(@Nullable List<String> include) {
        this.include = include;
        return this;
      }

      public Builder fieldsApps(@Nullable List<String> fieldsApps) {
        this.fieldsApps = fieldsApps;
        return this;
      }

      public BundleIdsGetInstanceApiRequest build() {
        return new BundleIdsGetInstanceApiRequest(this);
      }
    }
  }

  /**
   * Entry point for modifying a bundle id; returns the record decoded from the reply.
   */
  public BundleIdResponse bundleIdsUpdateInstance(@Nonnull BundleIdsUpdateInstanceApiRequest apiRequest) throws ApiException {
      return bundleIdsUpdateInstanceWithHttpInfo(apiRequest).getData();
  }

  private ApiResponse<BundleIdResponse> bundleIdsUpdateInstanceWithHttpInfo(@Nonnull BundleIdsUpdateInstanceApiRequest apiRequest) throws ApiException {
    Objects.requireNonNull(apiRequest, "apiRequest is required");

    String id = apiRequest.id();
    // Both values are non-null here, because the request class requires both.
    BundleIdUpdateRequest bundleIdUpdateRequest = apiRequest.bundleIdUpdateRequest();
    return bundleIdsUpdateInstanceWithHttpInfo(id, bundleIdUpdateRequest);
  }
  
  /**
   * Modify an existing bundle ID.
   * 
   * @param id The opaque resource ID that uniquely identifies the resource. (required)
   * @param bundleIdUpdateRequest An update bundle ID request. (required)
   * @return BundleIdResponse
   * @throws ApiException if fails to make API call
   */
  public BundleIdResponse bundleIdsUpdateInstance(@Nonnull String id, @Nonnull BundleIdUpdateRequest bundleIdUpdateRequest) throws ApiException {
    // Positional variant. Both arguments are checked in the request builder, the id first, and
    // either one being null becomes ApiException with code 400.
    ApiResponse<BundleIdResponse> localVarResponse = bundleIdsUpdateInstanceWithHttpInfo(id, bundleIdUpdateRequest);
    return localVarResponse.getData();
  }

  /**
   * 
   * Modify an existing bundle ID.
   * @param id The opaque resource ID that uniquely identifies the resource. (required)
   * @param bundleIdUpdateRequest An update bundle ID request. (required)
   * @return ApiResponse&lt;BundleIdResponse&gt;
   * @throws ApiException If fails to make API call
   */
  private ApiResponse<BundleIdResponse> bundleIdsUpdateInstanceWithHttpInfo(@Nonnull String id, @Nonnull BundleIdUpdateRequest bundleIdUpdateRequest) throws ApiException {
    // Serialization of the update payload happens while the request is built, before the try
    // block.
    HttpRequest.Builder localVarRequestBuilder = bundleIdsUpdateInstanceRequestBuilder(id, bundleIdUpdateRequest);
    try {
      HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
          localVarRequestBuilder.build(),
          HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // For example, 200 is accepted, while 422 divides to 4 and throws.
      if (localVarResponse.statusCode()/ 100 != 2) {
        throw getApiException("bundleIdsUpdateInstance", localVarResponse);
      }
      return new ApiResponse<BundleIdResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BundleIdResponse>() {})
        );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * The id is checked before the payload, so when both are null the error message names the id.
   */
  private HttpRequest.Builder bundleIdsUpdateInstanceRequestBuilder(@Nonnull String id, @Nonnull BundleIdUpdateRequest bundleIdUpdateRequest) throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      throw new ApiException(400, "Missing the required parameter 'id' when calling bundleIdsUpdateInstance");
    }

    // verify the required parameter 'bundleIdUpdateRequest' is set
    if (bundleIdUpdateRequest == null) {
      throw new ApiException(400, "Missing the required parameter 'bundleIdUpdateRequest' when calling bundleIdsUpdateInstance");
    }

    HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

    // The same encoded path as the single-entry GET and DELETE calls.
    String localVarPath = "/v1/bundleIds/{id}"
        .replace("{id}", ApiClient.urlEncode(id));

    localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

    // Content-Type describes the JSON body, and Accept asks for JSON back.
    localVarRequestBuilder.header("Content-Type", "application/json");
    localVarRequestBuilder.header("Accept", "application/json");

    try {
      // The payload is serialized eagerly, so errors surface before sending and the body length is
      // known.
      byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(bundleIdUpdateRequest);
      // PATCH is set through method(), because HttpRequest.Builder offers shortcuts only for GET,
      // POST, PUT and DELETE.
      localVarRequestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
    } catch (IOException e) {
      // Jackson serialization errors are IOException subtypes and are wrapped here as
      // ApiException.
      throw new ApiException(e);
    }
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }


  /**
   * Immutable input pairing the target id with its update payload; both are required.
   */
  public static final class BundleIdsUpdateInstanceApiRequest {
    private final String id;
    private final BundleIdUpdateRequest bundleIdUpdateRequest;

    private BundleIdsUpdateInstanceApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      this.id = Objects.requireNonNull(builder.id, "id cannot be null");
      // Each missing value fails at build time with its own NullPointerException message, and the
      // id is checked first.
      this.bundleIdUpdateRequest = Objects.requireNonNull(builder.bundleIdUpdateRequest, "bundleIdUpdateRequest cannot be null");
    }

    public String id() {
      return id;
    }

    public BundleIdUpdateRequest bundleIdUpdateRequest() {
      return bundleIdUpdateRequest;
    }

    /**
     * Equivalent to api.bundleIdsUpdateInstance(this).
     */
    public BundleIdResponse executeUsingApi(@Nonnull BundleIdsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.bundleIdsUpdateInstance(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {

      private String id;
      private BundleIdUpdateRequest bundleIdUpdateRequest;

      /**
       * Null is rejected as soon as the id is set.
       */
      public Builder id(@Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      /**
       * Null is rejected as soon as the payload is set.
       */
      public Builder bundleIdUpdateRequest(@Nonnull BundleIdUpdateRequest bundleIdUpdateRequest) {
        this.bundleIdUpdateRequest = Objects.requireNonNull(bundleIdUpdateRequest, "bundleIdUpdateRequest cannot be null");
        return this;
      }

      /**
       * Throws NullPointerException if either the id or the payload was never set.
       */
      public BundleIdsUpdateInstanceApiRequest build() {
        return new BundleIdsUpdateInstanceApiRequest(this);
      }
    }
  }

}
