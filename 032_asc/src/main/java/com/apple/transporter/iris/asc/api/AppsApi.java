package com.apple.transporter.iris.asc.api;

import com.apple.transporter.iris.asc.model.AppAvailabilityResponse;
import com.apple.transporter.iris.asc.model.AppResponse;
import com.apple.transporter.iris.asc.model.AppsResponse;
import com.apple.transporter.iris.asc.model.BuildsWithoutIncludesResponse;
import com.apple.transporter.iris.asc.model.PreReleaseVersionsWithoutIncludesResponse;
import com.apple.transporter.iris.asc.model.ReviewSubmissionsResponse;
import com.apple.transporter.iris.invoker.ApiClient;
import com.apple.transporter.iris.invoker.ApiException;
import com.apple.transporter.iris.invoker.ApiResponse;
import com.apple.transporter.iris.invoker.Pair;
import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Client for the /v1/apps endpoints. Each operation comes in two public forms: one takes a request
 * object and one takes separate parameters. Both go through a private WithHttpInfo method and a
 * RequestBuilder method, which share one send-and-decode path.
 */
public class AppsApi extends AbstractApi {
  public AppsApi(ApiClient apiClient) {
    super(
      apiClient
    );
  }

  /** Creates the API with a default ApiClient. */
  public AppsApi() {
    // Builds its own ApiClient, so the base URI, HTTP client and object mapper come from that
    // client's defaults.
    this(new ApiClient());
  }

  /**
   * GET /v1/apps/{id}/appAvailability
   * Read the availability of an app.
   *
   * @param apiRequest The request object
   * @return AppAvailabilityResponse
   * @throws ApiException if API calls throws an exception
   */
  public AppAvailabilityResponse appsAppAvailabilityGetToOneRelated(@Nonnull AppsAppAvailabilityGetToOneRelatedApiRequest apiRequest)
      throws ApiException {
    // getData drops the status code and headers. Only the decoded body reaches the caller.
    return appsAppAvailabilityGetToOneRelatedWithHttpInfo(apiRequest).getData();
  }

  /**
   * GET /v1/apps/{id}/appAvailability
   * Read the availability of an app.
   *
   * @param apiRequest The request object
   * @return ApiResponse of AppAvailabilityResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<AppAvailabilityResponse> appsAppAvailabilityGetToOneRelatedWithHttpInfo(@Nonnull AppsAppAvailabilityGetToOneRelatedApiRequest apiRequest)
      throws ApiException {
    // Reports a null request object as a NullPointerException with this message rather than as an
    // ApiException.
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    final var id = apiRequest.id();
    final var fieldsAppAvailabilities = apiRequest.fieldsAppAvailabilities();
    final var fieldsApps = apiRequest.fieldsApps();
    final var include = apiRequest.include();
    return appsAppAvailabilityGetToOneRelatedWithHttpInfo(
      id,
      fieldsAppAvailabilities,
      fieldsApps,
      include
    );
  }

  /**
   * Read the availability of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param fieldsAppAvailabilities the value of the fieldsAppAvailabilities query parameter (optional)
   * @param fieldsApps the value of the fieldsApps query parameter (optional)
   * @param include the value of the include query parameter (optional)
   * @return AppAvailabilityResponse
   * @throws ApiException if API calls throws an exception
   */
  public AppAvailabilityResponse appsAppAvailabilityGetToOneRelated(@Nonnull String id, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsApps, @Nullable List<String> include)
      throws ApiException {
    // Returns only the decoded body. The status and headers stay inside the private WithHttpInfo
    // method.
    final var localVarResponse = appsAppAvailabilityGetToOneRelatedWithHttpInfo(
      id,
      fieldsAppAvailabilities,
      fieldsApps,
      include
    );
    return localVarResponse.getData();
  }

  /**
   * Read the availability of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param fieldsAppAvailabilities the value of the fieldsAppAvailabilities query parameter (optional)
   * @param fieldsApps the value of the fieldsApps query parameter (optional)
   * @param include the value of the include query parameter (optional)
   * @return ApiResponse of AppAvailabilityResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<AppAvailabilityResponse> appsAppAvailabilityGetToOneRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsApps, @Nullable List<String> include)
      throws ApiException {
    // Building the request can itself throw an ApiException (for a null id) before any network
    // call is made.
    final var localVarRequestBuilder = appsAppAvailabilityGetToOneRelatedRequestBuilder(
      id,
      fieldsAppAvailabilities,
      fieldsApps,
      include
    );
    try {
      // The body handler returns an InputStream, so the JSON is parsed straight from the stream
      // rather than buffered into a String first.
      final var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        // The response interceptor runs before the status check, so it sees failed responses as
        // well as successful ones, and it gets them before the body stream has been read.
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Integer division keeps only the status class, so every code from 200 to 299 passes (204 /
      // 100 = 2) while 301, 404 or 500 give 3, 4 or 5 and raise an ApiException. Redirects
      // therefore count as failures unless the HTTP client follows them first.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException("appsAppAvailabilityGetToOneRelated", localVarResponse);
      }
      // The body is decoded only when the response supplies a stream. Otherwise the data is null,
      // and the caller receives null from getData.
      return new ApiResponse<AppAvailabilityResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AppAvailabilityResponse>() {})
      );
    } catch (IOException e) {
      // Both transport failures and JSON decoding failures reach this point as IOException, so the
      // caller sees a single ApiException type.
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so code further up the stack can still see
      // that this thread was interrupted after it catches the ApiException.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  private HttpRequest.Builder appsAppAvailabilityGetToOneRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsApps, @Nullable List<String> include)
      throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      // This check covers callers of the public overload that takes an id directly, because they
      // bypass the builder's null check. The 400 is raised on the client side, and no request is
      // sent.
      throw new ApiException(400, "Missing the required parameter 'id' when calling appsAppAvailabilityGetToOneRelated");
    }

    final var localVarRequestBuilder = HttpRequest.newBuilder();
    // The id goes through ApiClient.urlEncode before it replaces the placeholder, so reserved
    // characters in it are handled there rather than being inserted raw into the path.
    var localVarPath = "/v1/apps/{id}/appAvailability"
        .replace("{id}", ApiClient.urlEncode(id));
    final var localVarQueryParams = new ArrayList<Pair>();
    final var localVarQueryStringJoiner = new StringJoiner("&");
    // Each optional list is passed to parameterToPairs with the "csv" format, so several values
    // share one parameter name rather than repeating it.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[appAvailabilities]", fieldsAppAvailabilities));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
    // With no query parameters the URI ends at the path, with no trailing '?'. The StringJoiner
    // length test keeps the same shape as the other builders even though nothing is added to it
    // here.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
        final var queryJoiner = new StringJoiner("&");
        // Each pair is written as name=value in list order, and nothing here encodes it further,
        // so any encoding must already be in the Pair values. For example, the list ["a","b"]
        // might become fields[appAvailabilities]=a,b.
        localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
        if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
        }
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
    }

    // Only the Accept header is set here. Any authorization is left to the interceptor or the
    // client.
    localVarRequestBuilder.header("Accept", "application/json");

    // GET requests carry no body, so noBody is used rather than an empty JSON payload.
    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    // The timeout is set only when one has been configured. Otherwise the request has no
    // per-request timeout.
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      // The request interceptor runs last, after the URI, header, method and timeout are set, so
      // it can read or override any of them.
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /**
   * Immutable holder for the parameters of GET /v1/apps/{id}/appAvailability. The list fields keep
   * the references given to the builder, so changing a list after build also changes this request.
   */
  public static final class AppsAppAvailabilityGetToOneRelatedApiRequest {
    private final String id;
    private final List<String> fieldsAppAvailabilities;
    private final List<String> fieldsApps;
    private final List<String> include;

    private AppsAppAvailabilityGetToOneRelatedApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // The id is required when the request is built, so a Builder without id() fails here with a
      // NullPointerException and never reaches the network.
      id = Objects.requireNonNull(builder.id, "id cannot be null");
      fieldsAppAvailabilities = builder.fieldsAppAvailabilities;
      fieldsApps = builder.fieldsApps;
      include = builder.include;
    }

    public String id() {
      return id;
    }

    public List<String> fieldsAppAvailabilities() {
      return fieldsAppAvailabilities;
    }

    public List<String> fieldsApps() {
      return fieldsApps;
    }

    public List<String> include() {
      return include;
    }

    /**
     * Lets a request be run against any AppsApi instance, so one request object can be reused with
     * differently configured clients.
     */
    public AppAvailabilityResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.appsAppAvailabilityGetToOneRelated(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private String id;
      private List<String> fieldsAppAvailabilities;
      private List<String> fieldsApps;
      private List<String> include;

      /**
       * The null check runs at set time, so a null id fails here rather than at build().
       */
      public Builder id(@Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      /**
       * Null is allowed and clears a previously set value.
       */
      public Builder fieldsAppAvailabilities(@Nullable List<String> fieldsAppAvailabilities) {
        this.fieldsAppAvailabilities = fieldsAppAvailabilities;
        return this;
      }

      public Builder fieldsApps(@Nullable List<String> fieldsApps) {
        this.fieldsApps = fieldsApps;
        return this;
      }

      public Builder include(@Nullable List<String> include) {
        this.include = include;
        return this;
      }

      /**
       * Each call creates a new request from the builder's current state, so the builder can be
       * reused and changed between builds.
       */
      public AppsAppAvailabilityGetToOneRelatedApiRequest build() {
        return new AppsAppAvailabilityGetToOneRelatedApiRequest(this);
      }
    }
  }

  /**
   * GET /v1/apps/{id}/builds
   * Read all builds of an app.
   *
   * @param apiRequest The request object
   * @return BuildsWithoutIncludesResponse
   * @throws ApiException if API calls throws an exception
   */
  public BuildsWithoutIncludesResponse appsBuildsGetToManyRelated(@Nonnull AppsBuildsGetToManyRelatedApiRequest apiRequest)
      throws ApiException {
    // Returns only the decoded body of the builds listing.
    return appsBuildsGetToManyRelatedWithHttpInfo(apiRequest).getData();
  }

  /**
   * GET /v1/apps/{id}/builds
   * Read all builds of an app.
   *
   * @param apiRequest The request object
   * @return ApiResponse of BuildsWithoutIncludesResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<BuildsWithoutIncludesResponse> appsBuildsGetToManyRelatedWithHttpInfo(@Nonnull AppsBuildsGetToManyRelatedApiRequest apiRequest)
      throws ApiException {
    // Unpacks the request object into the positional overload, so both public entry points build
    // identical requests.
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    final var id = apiRequest.id();
    final var fieldsBuilds = apiRequest.fieldsBuilds();
    final var limit = apiRequest.limit();
    return appsBuildsGetToManyRelatedWithHttpInfo(
      id,
      fieldsBuilds,
      limit
    );
  }

  /**
   * Read all builds of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param fieldsBuilds the value of the fieldsBuilds query parameter (optional)
   * @param limit the value of the limit query parameter (optional)
   * @return BuildsWithoutIncludesResponse
   * @throws ApiException if API calls throws an exception
   */
  public BuildsWithoutIncludesResponse appsBuildsGetToManyRelated(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable Integer limit)
      throws ApiException {
    // Returns only the decoded body. Status and headers are dropped.
    final var localVarResponse = appsBuildsGetToManyRelatedWithHttpInfo(
      id,
      fieldsBuilds,
      limit
    );
    return localVarResponse.getData();
  }

  /**
   * Read all builds of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param fieldsBuilds the value of the fieldsBuilds query parameter (optional)
   * @param limit the value of the limit query parameter (optional)
   * @return ApiResponse of BuildsWithoutIncludesResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<BuildsWithoutIncludesResponse> appsBuildsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable Integer limit)
      throws ApiException {
    // Fails with an ApiException before sending if the id is null.
    final var localVarRequestBuilder = appsBuildsGetToManyRelatedRequestBuilder(
      id,
      fieldsBuilds,
      limit
    );
    try {
      final var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Any status outside 200 to 299 becomes an ApiException labelled with this operation's name.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException("appsBuildsGetToManyRelated", localVarResponse);
      }
      return new ApiResponse<BuildsWithoutIncludesResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<BuildsWithoutIncludesResponse>() {})
      );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Keeps the interrupt status visible to callers after wrapping.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  private HttpRequest.Builder appsBuildsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsBuilds, @Nullable Integer limit)
      throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      // Guards the positional overload, which does not pass through the builder's null check.
      throw new ApiException(400, "Missing the required parameter 'id' when calling appsBuildsGetToManyRelated");
    }

    final var localVarRequestBuilder = HttpRequest.newBuilder();
    // The encoded id fills the single {id} placeholder in the path.
    var localVarPath = "/v1/apps/{id}/builds"
        .replace("{id}", ApiClient.urlEncode(id));
    final var localVarQueryParams = new ArrayList<Pair>();
    final var localVarQueryStringJoiner = new StringJoiner("&");
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
    // limit is one Integer, so it uses the overload without a collection format. A null limit is
    // passed on unchanged.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
    // With neither fields[builds] nor limit set, the URI is just base plus path.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
        final var queryJoiner = new StringJoiner("&");
        localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
        if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
        }
        // Example: id 7, fieldsBuilds ["version"] and limit 50 give
        // /v1/apps/7/builds?fields[builds]=version&limit=50, assuming one pair each.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
    }

    localVarRequestBuilder.header("Accept", "application/json");

    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      // The interceptor runs after everything else is set, so it can change any part of the
      // request.
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /**
   * Immutable holder for the GET /v1/apps/{id}/builds parameters. The list reference is shared
   * with whatever was passed to the builder.
   */
  public static final class AppsBuildsGetToManyRelatedApiRequest {
    private final String id;
    private final List<String> fieldsBuilds;
    private final Integer limit;

    private AppsBuildsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // The id must be set before build(). Other fields may stay null.
      id = Objects.requireNonNull(builder.id, "id cannot be null");
      fieldsBuilds = builder.fieldsBuilds;
      limit = builder.limit;
    }

    public String id() {
      return id;
    }

    public List<String> fieldsBuilds() {
      return fieldsBuilds;
    }

    public Integer limit() {
      return limit;
    }

    /**
     * Runs this request against the given client. A null client fails with a NullPointerException.
     */
    public BuildsWithoutIncludesResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.appsBuildsGetToManyRelated(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private String id;
      private List<String> fieldsBuilds;
      private Integer limit;

      /**
       * Rejects null immediately.
       */
      public Builder id(@Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
        this.fieldsBuilds = fieldsBuilds;
        return this;
      }

      /**
       * Null leaves the limit out of the request.
       */
      public Builder limit(@Nullable Integer limit) {
        this.limit = limit;
        return this;
      }

      /**
       * A new request is built from the current builder state on every call.
       */
      public AppsBuildsGetToManyRelatedApiRequest build() {
        return new AppsBuildsGetToManyRelatedApiRequest(this);
      }
    }
  }

  /**
   * GET /v1/apps
   * List all of your apps.
   *
   * @param apiRequest The request object
   * @return AppsResponse
   * @throws ApiException if API calls throws an exception
   */
  public AppsResponse appsGetCollection(@Nonnull AppsGetCollectionApiRequest apiRequest)
      throws ApiException {
    // Returns only the decoded collection body.
    return appsGetCollectionWithHttpInfo(apiRequest).getData();
  }

  /**
   * GET /v1/apps
   * List all of your apps.
   *
   * @param apiRequest The request object
   * @return ApiResponse of AppsResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<AppsResponse> appsGetCollectionWithHttpInfo(@Nonnull AppsGetCollectionApiRequest apiRequest)
      throws ApiException {
    // This operation has no path parameter, so every field of the request may be null.
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    final var filterBundleId = apiRequest.filterBundleId();
    final var filterName = apiRequest.filterName();
    final var filterReviewSubmissionsPlatform = apiRequest.filterReviewSubmissionsPlatform();
    final var filterReviewSubmissionsState = apiRequest.filterReviewSubmissionsState();
    final var filterSku = apiRequest.filterSku();
    final var filterId = apiRequest.filterId();
    final var sort = apiRequest.sort();
    final var fieldsApps = apiRequest.fieldsApps();
    final var limit = apiRequest.limit();
    final var include = apiRequest.include();
    final var fieldsAppAvailabilities = apiRequest.fieldsAppAvailabilities();
    final var fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
    final var fieldsReviewSubmissions = apiRequest.fieldsReviewSubmissions();
    final var fieldsBuilds = apiRequest.fieldsBuilds();
    final var limitBuilds = apiRequest.limitBuilds();
    final var limitPreReleaseVersions = apiRequest.limitPreReleaseVersions();
    final var limitReviewSubmissions = apiRequest.limitReviewSubmissions();
    // The argument order must match the positional overload exactly. Many neighbouring parameters
    // share the type List<String>, so swapping two would still compile but send the wrong filter.
    return appsGetCollectionWithHttpInfo(
      filterBundleId,
      filterName,
      filterReviewSubmissionsPlatform,
      filterReviewSubmissionsState,
      filterSku,
      filterId,
      sort,
      fieldsApps,
      limit,
      include,
      fieldsAppAvailabilities,
      fieldsPreReleaseVersions,
      fieldsReviewSubmissions,
      fieldsBuilds,
      limitBuilds,
      limitPreReleaseVersions,
      limitReviewSubmissions
    );
  }

  /**
   * List all of your apps.
   *
   * @param filterBundleId the value of the filterBundleId query parameter (optional)
   * @param filterName the value of the filterName query parameter (optional)
   * @param filterReviewSubmissionsPlatform the value of the filterReviewSubmissionsPlatform query parameter (optional)
   * @param filterReviewSubmissionsState the value of the filterReviewSubmissionsState query parameter (optional)
   * @param filterSku the value of the filterSku query parameter (optional)
   * @param filterId the value of the filterId query parameter (optional)
   * @param sort the value of the sort query parameter (optional)
   * @param fieldsApps the value of the fieldsApps query parameter (optional)
   * @param limit the value of the limit query parameter (optional)
   * @param include the value of the include query parameter (optional)
   * @param fieldsAppAvailabilities the value of the fieldsAppAvailabilities query parameter (optional)
   * @param fieldsPreReleaseVersions the value of the fieldsPreReleaseVersions query parameter (optional)
   * @param fieldsReviewSubmissions the value of the fieldsReviewSubmissions query parameter (optional)
   * @param fieldsBuilds the value of the fieldsBuilds query parameter (optional)
   * @param limitBuilds the value of the limitBuilds query parameter (optional)
   * @param limitPreReleaseVersions the value of the limitPreReleaseVersions query parameter (optional)
   * @param limitReviewSubmissions the value of the limitReviewSubmissions query parameter (optional)
   * @return AppsResponse
   * @throws ApiException if API calls throws an exception
   */
  public AppsResponse appsGetCollection(@Nullable List<String> filterBundleId, @Nullable List<String> filterName, @Nullable List<String> filterReviewSubmissionsPlatform, @Nullable List<String> filterReviewSubmissionsState, @Nullable List<String> filterSku, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsApps, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions)
      throws ApiException {
    // Returns the decoded body only.
    final var localVarResponse = appsGetCollectionWithHttpInfo(
      filterBundleId,
      filterName,
      filterReviewSubmissionsPlatform,
      filterReviewSubmissionsState,
      filterSku,
      filterId,
      sort,
      fieldsApps,
      limit,
      include,
      fieldsAppAvailabilities,
      fieldsPreReleaseVersions,
      fieldsReviewSubmissions,
      fieldsBuilds,
      limitBuilds,
      limitPreReleaseVersions,
      limitReviewSubmissions
    );
    return localVarResponse.getData();
  }

  /**
   * List all of your apps.
   *
   * @param filterBundleId the value of the filterBundleId query parameter (optional)
   * @param filterName the value of the filterName query parameter (optional)
   * @param filterReviewSubmissionsPlatform the value of the filterReviewSubmissionsPlatform query parameter (optional)
   * @param filterReviewSubmissionsState the value of the filterReviewSubmissionsState query parameter (optional)
   * @param filterSku the value of the filterSku query parameter (optional)
   * @param filterId the value of the filterId query parameter (optional)
   * @param sort the value of the sort query parameter (optional)
   * @param fieldsApps the value of the fieldsApps query parameter (optional)
   * @param limit the value of the limit query parameter (optional)
   * @param include the value of the include query parameter (optional)
   * @param fieldsAppAvailabilities the value of the fieldsAppAvailabilities query parameter (optional)
   * @param fieldsPreReleaseVersions the value of the fieldsPreReleaseVersions query parameter (optional)
   * @param fieldsReviewSubmissions the value of the fieldsReviewSubmissions query parameter (optional)
   * @param fieldsBuilds the value of the fieldsBuilds query parameter (optional)
   * @param limitBuilds the value of the limitBuilds query parameter (optional)
   * @param limitPreReleaseVersions the value of the limitPreReleaseVersions query parameter (optional)
   * @param limitReviewSubmissions the value of the limitReviewSubmissions query parameter (optional)
   * @return ApiResponse of AppsResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<AppsResponse> appsGetCollectionWithHttpInfo(@Nullable List<String> filterBundleId, @Nullable List<String> filterName, @Nullable List<String> filterReviewSubmissionsPlatform, @Nullable List<String> filterReviewSubmissionsState, @Nullable List<String> filterSku, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsApps, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions)
      throws ApiException {
    // This builder declares no ApiException, because there is no required parameter to check.
    final var localVarRequestBuilder = appsGetCollectionRequestBuilder(
      filterBundleId,
      filterName,
      filterReviewSubmissionsPlatform,
      filterReviewSubmissionsState,
      filterSku,
      filterId,
      sort,
      fieldsApps,
      limit,
      include,
      fieldsAppAvailabilities,
      fieldsPreReleaseVersions,
      fieldsReviewSubmissions,
      fieldsBuilds,
      limitBuilds,
      limitPreReleaseVersions,
      limitReviewSubmissions
    );
    try {
      final var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // A non-2xx status raises an ApiException named appsGetCollection.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException("appsGetCollection", localVarResponse);
      }
      return new ApiResponse<AppsResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AppsResponse>() {})
      );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Keeps the interrupt status for callers.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  /**
   * This builder has no required-parameter check and does not declare ApiException, because every
   * argument is optional.
   */
  private HttpRequest.Builder appsGetCollectionRequestBuilder(@Nullable List<String> filterBundleId, @Nullable List<String> filterName, @Nullable List<String> filterReviewSubmissionsPlatform, @Nullable List<String> filterReviewSubmissionsState, @Nullable List<String> filterSku, @Nullable List<String> filterId, @Nullable List<String> sort, @Nullable List<String> fieldsApps, @Nullable Integer limit, @Nullable List<String> include, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions) {

    final var localVarRequestBuilder = HttpRequest.newBuilder();
    // The path has no placeholders, so it is used as written.
    var localVarPath = "/v1/apps";
    final var localVarQueryParams = new ArrayList<Pair>();
    final var localVarQueryStringJoiner = new StringJoiner("&");
    // Filters, sort and fields lists all use the "csv" format, so a list such as ["a","b"] is sent
    // under one name.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[bundleId]", filterBundleId));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[name]", filterName));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[reviewSubmissions.platform]", filterReviewSubmissionsPlatform));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[reviewSubmissions.state]", filterReviewSubmissionsState));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[sku]", filterSku));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[id]", filterId));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "sort", sort));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
    // The top-level limit and the nested limit[...] values are single Integers and use the
    // overload without a collection format.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[appAvailabilities]", fieldsAppAvailabilities));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[preReleaseVersions]", fieldsPreReleaseVersions));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissions]", fieldsReviewSubmissions));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
    // limit[builds], limit[preReleaseVersions] and limit[reviewSubmissions] go to distinct names
    // from the top-level limit, so they do not override it.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[builds]", limitBuilds));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[preReleaseVersions]", limitPreReleaseVersions));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[reviewSubmissions]", limitReviewSubmissions));
    // When no option is set the request is a bare GET /v1/apps.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
        final var queryJoiner = new StringJoiner("&");
        // Parameters appear in the order they were added above, which is the order of this
        // method's arguments.
        localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
        if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
        }
        // Example: filterBundleId ["x"] and limit 10 give /v1/apps?filter[bundleId]=x&limit=10,
        // assuming one pair each.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
    }

    localVarRequestBuilder.header("Accept", "application/json");

    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      // The interceptor runs last and can override anything set above.
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /**
   * Immutable holder for the GET /v1/apps parameters. Every field is optional, and the lists are
   * shared by reference with the builder's inputs.
   */
  public static final class AppsGetCollectionApiRequest {
    private final List<String> filterBundleId;
    private final List<String> filterName;
    private final List<String> filterReviewSubmissionsPlatform;
    private final List<String> filterReviewSubmissionsState;
    private final List<String> filterSku;
    private final List<String> filterId;
    private final List<String> sort;
    private final List<String> fieldsApps;
    private final Integer limit;
    private final List<String> include;
    private final List<String> fieldsAppAvailabilities;
    private final List<String> fieldsPreReleaseVersions;
    private final List<String> fieldsReviewSubmissions;
    private final List<String> fieldsBuilds;
    private final Integer limitBuilds;
    private final Integer limitPreReleaseVersions;
    private final Integer limitReviewSubmissions;

    /**
     * Only the builder itself is checked for null. No field is required, so an empty builder gives
     * a request with no query parameters.
     */
    private AppsGetCollectionApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      filterBundleId = builder.filterBundleId;
      filterName = builder.filterName;
      filterReviewSubmissionsPlatform = builder.filterReviewSubmissionsPlatform;
      filterReviewSubmissionsState = builder.filterReviewSubmissionsState;
      filterSku = builder.filterSku;
      filterId = builder.filterId;
      sort = builder.sort;
      fieldsApps = builder.fieldsApps;
      limit = builder.limit;
      include = builder.include;
      fieldsAppAvailabilities = builder.fieldsAppAvailabilities;
      fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
      fieldsReviewSubmissions = builder.fieldsReviewSubmissions;
      fieldsBuilds = builder.fieldsBuilds;
      limitBuilds = builder.limitBuilds;
      limitPreReleaseVersions = builder.limitPreReleaseVersions;
      limitReviewSubmissions = builder.limitReviewSubmissions;
    }

    public List<String> filterBundleId() {
      return filterBundleId;
    }

    public List<String> filterName() {
      return filterName;
    }

    public List<String> filterReviewSubmissionsPlatform() {
      return filterReviewSubmissionsPlatform;
    }

    public List<String> filterReviewSubmissionsState() {
      return filterReviewSubmissionsState;
    }

    public List<String> filterSku() {
      return filterSku;
    }

    public List<String> filterId() {
      return filterId;
    }

    public List<String> sort() {
      return sort;
    }

    public List<String> fieldsApps() {
      return fieldsApps;
    }

    public Integer limit() {
      return limit;
    }

    public List<String> include() {
      return include;
    }

    public List<String> fieldsAppAvailabilities() {
      return fieldsAppAvailabilities;
    }

    public List<String> fieldsPreReleaseVersions() {
      return fieldsPreReleaseVersions;
    }

    public List<String> fieldsReviewSubmissions() {
      return fieldsReviewSubmissions;
    }

    public List<String> fieldsBuilds() {
      return fieldsBuilds;
    }

    public Integer limitBuilds() {
      return limitBuilds;
    }

    public Integer limitPreReleaseVersions() {
      return limitPreReleaseVersions;
    }

    public Integer limitReviewSubmissions() {
      return limitReviewSubmissions;
    }

    /**
     * Runs this request against the given client. A null client fails with a NullPointerException.
     */
    public AppsResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.appsGetCollection(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    /**
     * Every setter accepts null, which leaves that parameter out of the request.
     */
    public static class Builder {
      private List<String> filterBundleId;
      private List<String> filterName;
      private List<String> filterReviewSubmissionsPlatform;
      private List<String> filterReviewSubmissionsState;
      private List<String> filterSku;
      private List<String> filterId;
      private List<String> sort;
      private List<String> fieldsApps;
      private Integer limit;
      private List<String> include;
      private List<String> fieldsAppAvailabilities;
      private List<String> fieldsPreReleaseVersions;
      private List<String> fieldsReviewSubmissions;
      private List<String> fieldsBuilds;
      private Integer limitBuilds;
      private Integer limitPreReleaseVersions;
      private Integer limitReviewSubmissions;

      public Builder filterBundleId(@Nullable List<String> filterBundleId) {
        this.filterBundleId = filterBundleId;
        return this;
      }

      public Builder filterName(@Nullable List<String> filterName) {
        this.filterName = filterName;
        return this;
      }

      public Builder filterReviewSubmissionsPlatform(@Nullable List<String> filterReviewSubmissionsPlatform) {
        this.filterReviewSubmissionsPlatform = filterReviewSubmissionsPlatform;
        return this;
      }

      public Builder filterReviewSubmissionsState(@Nullable List<String> filterReviewSubmissionsState) {
        this.filterReviewSubmissionsState = filterReviewSubmissionsState;
        return this;
      }

      public Builder filterSku(@Nullable List<String> filterSku) {
        this.filterSku = filterSku;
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

      public Builder fieldsApps(@Nullable List<String> fieldsApps) {
        this.fieldsApps = fieldsApps;
        return this;
      }

      public Builder limit(@Nullable Integer limit) {
        this.limit = limit;
        return this;
      }

      public Builder include(@Nullable List<String> include) {
        this.include = include;
        return this;
      }

      public Builder fieldsAppAvailabilities(@Nullable List<String> fieldsAppAvailabilities) {
        this.fieldsAppAvailabilities = fieldsAppAvailabilities;
        return this;
      }

      public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
        this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
        return this;
      }

      public Builder fieldsReviewSubmissions(@Nullable List<String> fieldsReviewSubmissions) {
        this.fieldsReviewSubmissions = fieldsReviewSubmissions;
        return this;
      }

      public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
        this.fieldsBuilds = fieldsBuilds;
        return this;
      }

      public Builder limitBuilds(@Nullable Integer limitBuilds) {
        this.limitBuilds = limitBuilds;
        return this;
      }

      public Builder limitPreReleaseVersions(@Nullable Integer limitPreReleaseVersions) {
        this.limitPreReleaseVersions = limitPreReleaseVersions;
        return this;
      }

      public Builder limitReviewSubmissions(@Nullable Integer limitReviewSubmissions) {
        this.limitReviewSubmissions = limitReviewSubmissions;
        return this;
      }

      /**
       * Builds a new request from the current builder state on each call.
       */
      public AppsGetCollectionApiRequest build() {
        return new AppsGetCollectionApiRequest(this);
      }
    }
  }

  /**
   * GET /v1/apps/{id}
   * Read all details of an app.
   *
   * @param apiRequest The request object
   * @return AppResponse
   * @throws ApiException if API calls throws an exception
   */
  public AppResponse appsGetInstance(@Nonnull AppsGetInstanceApiRequest apiRequest)
      throws ApiException {
    // Returns only the decoded app body.
    return appsGetInstanceWithHttpInfo(apiRequest).getData();
  }

  /**
   * GET /v1/apps/{id}
   * Read all details of an app.
   *
   * @param apiRequest The request object
   * @return ApiResponse of AppResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<AppResponse> appsGetInstanceWithHttpInfo(@Nonnull AppsGetInstanceApiRequest apiRequest)
      throws ApiException {
    // Reports a null request object as a NullPointerException, not an ApiException.
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    final var id = apiRequest.id();
    final var fieldsApps = apiRequest.fieldsApps();
    final var include = apiRequest.include();
    final var fieldsAppAvailabilities = apiRequest.fieldsAppAvailabilities();
    final var fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
    final var fieldsReviewSubmissions = apiRequest.fieldsReviewSubmissions();
    final var fieldsBuilds = apiRequest.fieldsBuilds();
    final var limitBuilds = apiRequest.limitBuilds();
    final var limitPreReleaseVersions = apiRequest.limitPreReleaseVersions();
    final var limitReviewSubmissions = apiRequest.limitReviewSubmissions();
    // The argument order matches the positional overload. Adjacent List<String> and Integer
    // parameters would still compile if swapped.
    return appsGetInstanceWithHttpInfo(
      id,
      fieldsApps,
      include,
      fieldsAppAvailabilities,
      fieldsPreReleaseVersions,
      fieldsReviewSubmissions,
      fieldsBuilds,
      limitBuilds,
      limitPreReleaseVersions,
      limitReviewSubmissions
    );
  }

  /**
   * Read all details of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param fieldsApps the value of the fieldsApps query parameter (optional)
   * @param include the value of the include query parameter (optional)
   * @param fieldsAppAvailabilities the value of the fieldsAppAvailabilities query parameter (optional)
   * @param fieldsPreReleaseVersions the value of the fieldsPreReleaseVersions query parameter (optional)
   * @param fieldsReviewSubmissions the value of the fieldsReviewSubmissions query parameter (optional)
   * @param fieldsBuilds the value of the fieldsBuilds query parameter (optional)
   * @param limitBuilds the value of the limitBuilds query parameter (optional)
   * @param limitPreReleaseVersions the value of the limitPreReleaseVersions query parameter (optional)
   * @param limitReviewSubmissions the value of the limitReviewSubmissions query parameter (optional)
   * @return AppResponse
   * @throws ApiException if API calls throws an exception
   */
  public AppResponse appsGetInstance(@Nonnull String id, @Nullable List<String> fieldsApps, @Nullable List<String> include, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions)
      throws ApiException {
    // Drops the status and headers, returning only the data.
    final var localVarResponse = appsGetInstanceWithHttpInfo(
      id,
      fieldsApps,
      include,
      fieldsAppAvailabilities,
      fieldsPreReleaseVersions,
      fieldsReviewSubmissions,
      fieldsBuilds,
      limitBuilds,
      limitPreReleaseVersions,
      limitReviewSubmissions
    );
    return localVarResponse.getData();
  }

  /**
   * Read all details of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param fieldsApps the value of the fieldsApps query parameter (optional)
   * @param include the value of the include query parameter (optional)
   * @param fieldsAppAvailabilities the value of the fieldsAppAvailabilities query parameter (optional)
   * @param fieldsPreReleaseVersions the value of the fieldsPreReleaseVersions query parameter (optional)
   * @param fieldsReviewSubmissions the value of the fieldsReviewSubmissions query parameter (optional)
   * @param fieldsBuilds the value of the fieldsBuilds query parameter (optional)
   * @param limitBuilds the value of the limitBuilds query parameter (optional)
   * @param limitPreReleaseVersions the value of the limitPreReleaseVersions query parameter (optional)
   * @param limitReviewSubmissions the value of the limitReviewSubmissions query parameter (optional)
   * @return ApiResponse of AppResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<AppResponse> appsGetInstanceWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsApps, @Nullable List<String> include, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions)
      throws ApiException {
    // Fails with an ApiException before sending if the id is null.
    final var localVarRequestBuilder = appsGetInstanceRequestBuilder(
      id,
      fieldsApps,
      include,
      fieldsAppAvailabilities,
      fieldsPreReleaseVersions,
      fieldsReviewSubmissions,
      fieldsBuilds,
      limitBuilds,
      limitPreReleaseVersions,
      limitReviewSubmissions
    );
    try {
      final var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // Only 2xx statuses return. Others raise an ApiException named appsGetInstance.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException("appsGetInstance", localVarResponse);
      }
      return new ApiResponse<AppResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<AppResponse>() {})
      );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Keeps the interrupt status for callers.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  private HttpRequest.Builder appsGetInstanceRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsApps, @Nullable List<String> include, @Nullable List<String> fieldsAppAvailabilities, @Nullable List<String> fieldsPreReleaseVersions, @Nullable List<String> fieldsReviewSubmissions, @Nullable List<String> fieldsBuilds, @Nullable Integer limitBuilds, @Nullable Integer limitPreReleaseVersions, @Nullable Integer limitReviewSubmissions)
      throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      // Covers callers of the positional overload, who skip the builder's id check.
      throw new ApiException(400, "Missing the required parameter 'id' when calling appsGetInstance");
    }

    final var localVarRequestBuilder = HttpRequest.newBuilder();
    // The encoded id replaces {id}, giving for example /v1/apps/42.
    var localVarPath = "/v1/apps/{id}"
        .replace("{id}", ApiClient.urlEncode(id));
    final var localVarQueryParams = new ArrayList<Pair>();
    final var localVarQueryStringJoiner = new StringJoiner("&");
    // The fields and include lists use the "csv" format. The limit[...] values below are single
    // Integers.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[appAvailabilities]", fieldsAppAvailabilities));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[preReleaseVersions]", fieldsPreReleaseVersions));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissions]", fieldsReviewSubmissions));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[builds]", fieldsBuilds));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[builds]", limitBuilds));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[preReleaseVersions]", limitPreReleaseVersions));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[reviewSubmissions]", limitReviewSubmissions));
    // With no options set the URI is base plus /v1/apps/{id} with no '?'.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
        final var queryJoiner = new StringJoiner("&");
        localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
        if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
        }
        // Example: id 42 and include ["builds"] give /v1/apps/42?include=builds, assuming one
        // pair.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
    }

    localVarRequestBuilder.header("Accept", "application/json");

    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      // The interceptor runs last and can override anything set above.
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /**
   * Immutable holder for the GET /v1/apps/{id} parameters. The lists are shared by reference with
   * the builder's inputs.
   */
  public static final class AppsGetInstanceApiRequest {
    private final String id;
    private final List<String> fieldsApps;
    private final List<String> include;
    private final List<String> fieldsAppAvailabilities;
    private final List<String> fieldsPreReleaseVersions;
    private final List<String> fieldsReviewSubmissions;
    private final List<String> fieldsBuilds;
    private final Integer limitBuilds;
    private final Integer limitPreReleaseVersions;
    private final Integer limitReviewSubmissions;

    private AppsGetInstanceApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // The id is required when the request is built. Everything else may be null.
      id = Objects.requireNonNull(builder.id, "id cannot be null");
      fieldsApps = builder.fieldsApps;
      include = builder.include;
      fieldsAppAvailabilities = builder.fieldsAppAvailabilities;
      fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
      fieldsReviewSubmissions = builder.fieldsReviewSubmissions;
      fieldsBuilds = builder.fieldsBuilds;
      limitBuilds = builder.limitBuilds;
      limitPreReleaseVersions = builder.limitPreReleaseVersions;
      limitReviewSubmissions = builder.limitReviewSubmissions;
    }

    public String id() {
      return id;
    }

    public List<String> fieldsApps() {
      return fieldsApps;
    }

    public List<String> include() {
      return include;
    }

    public List<String> fieldsAppAvailabilities() {
      return fieldsAppAvailabilities;
    }

    public List<String> fieldsPreReleaseVersions() {
      return fieldsPreReleaseVersions;
    }

    public List<String> fieldsReviewSubmissions() {
      return fieldsReviewSubmissions;
    }

    public List<String> fieldsBuilds() {
      return fieldsBuilds;
    }

    public Integer limitBuilds() {
      return limitBuilds;
    }

    public Integer limitPreReleaseVersions() {
      return limitPreReleaseVersions;
    }

    public Integer limitReviewSubmissions() {
      return limitReviewSubmissions;
    }

    /**
     * Runs this request against the given client. A null client fails with a NullPointerException.
     */
    public AppResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.appsGetInstance(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private String id;
      private List<String> fieldsApps;
      private List<String> include;
      private List<String> fieldsAppAvailabilities;
      private List<String> fieldsPreReleaseVersions;
      private List<String> fieldsReviewSubmissions;
      private List<String> fieldsBuilds;
      private Integer limitBuilds;
      private Integer limitPreReleaseVersions;
      private Integer limitReviewSubmissions;

      /**
       * Rejects a null id when it is set.
       */
      public Builder id(@Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      public Builder fieldsApps(@Nullable List<String> fieldsApps) {
        this.fieldsApps = fieldsApps;
        return this;
      }

      public Builder include(@Nullable List<String> include) {
        this.include = include;
        return this;
      }

      public Builder fieldsAppAvailabilities(@Nullable List<String> fieldsAppAvailabilities) {
        this.fieldsAppAvailabilities = fieldsAppAvailabilities;
        return this;
      }

      public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
        this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
        return this;
      }

      public Builder fieldsReviewSubmissions(@Nullable List<String> fieldsReviewSubmissions) {
        this.fieldsReviewSubmissions = fieldsReviewSubmissions;
        return this;
      }

      public Builder fieldsBuilds(@Nullable List<String> fieldsBuilds) {
        this.fieldsBuilds = fieldsBuilds;
        return this;
      }

      public Builder limitBuilds(@Nullable Integer limitBuilds) {
        this.limitBuilds = limitBuilds;
        return this;
      }

      public Builder limitPreReleaseVersions(@Nullable Integer limitPreReleaseVersions) {
        this.limitPreReleaseVersions = limitPreReleaseVersions;
        return this;
      }

      public Builder limitReviewSubmissions(@Nullable Integer limitReviewSubmissions) {
        this.limitReviewSubmissions = limitReviewSubmissions;
        return this;
      }

      /**
       * Builds a new request from the current builder state on each call.
       */
      public AppsGetInstanceApiRequest build() {
        return new AppsGetInstanceApiRequest(this);
      }
    }
  }

  /**
   * GET /v1/apps/{id}/preReleaseVersions
   * Read the pre-release versions of an app.
   *
   * @param apiRequest The request object
   * @return PreReleaseVersionsWithoutIncludesResponse
   * @throws ApiException if API calls throws an exception
   */
  public PreReleaseVersionsWithoutIncludesResponse appsPreReleaseVersionsGetToManyRelated(@Nonnull AppsPreReleaseVersionsGetToManyRelatedApiRequest apiRequest)
      throws ApiException {
    // Returns only the decoded body.
    return appsPreReleaseVersionsGetToManyRelatedWithHttpInfo(apiRequest).getData();
  }

  /**
   * GET /v1/apps/{id}/preReleaseVersions
   * Read the pre-release versions of an app.
   *
   * @param apiRequest The request object
   * @return ApiResponse of PreReleaseVersionsWithoutIncludesResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<PreReleaseVersionsWithoutIncludesResponse> appsPreReleaseVersionsGetToManyRelatedWithHttpInfo(@Nonnull AppsPreReleaseVersionsGetToManyRelatedApiRequest apiRequest)
      throws ApiException {
    // Reports a null request object as a NullPointerException.
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    final var id = apiRequest.id();
    final var fieldsPreReleaseVersions = apiRequest.fieldsPreReleaseVersions();
    final var limit = apiRequest.limit();
    return appsPreReleaseVersionsGetToManyRelatedWithHttpInfo(
      id,
      fieldsPreReleaseVersions,
      limit
    );
  }

  /**
   * Read the pre-release versions of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param fieldsPreReleaseVersions the value of the fieldsPreReleaseVersions query parameter (optional)
   * @param limit the value of the limit query parameter (optional)
   * @return PreReleaseVersionsWithoutIncludesResponse
   * @throws ApiException if API calls throws an exception
   */
  public PreReleaseVersionsWithoutIncludesResponse appsPreReleaseVersionsGetToManyRelated(@Nonnull String id, @Nullable List<String> fieldsPreReleaseVersions, @Nullable Integer limit)
      throws ApiException {
    // Returns the data only.
    final var localVarResponse = appsPreReleaseVersionsGetToManyRelatedWithHttpInfo(
      id,
      fieldsPreReleaseVersions,
      limit
    );
    return localVarResponse.getData();
  }

  /**
   * Read the pre-release versions of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param fieldsPreReleaseVersions the value of the fieldsPreReleaseVersions query parameter (optional)
   * @param limit the value of the limit query parameter (optional)
   * @return ApiResponse of PreReleaseVersionsWithoutIncludesResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<PreReleaseVersionsWithoutIncludesResponse> appsPreReleaseVersionsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> fieldsPreReleaseVersions, @Nullable Integer limit)
      throws ApiException {
    // Fails with an ApiException before any network call if the id is null.
    final var localVarRequestBuilder = appsPreReleaseVersionsGetToManyRelatedRequestBuilder(
      id,
      fieldsPreReleaseVersions,
      limit
    );
    try {
      final var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // A non-2xx status raises an ApiException named for this operation.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException("appsPreReleaseVersionsGetToManyRelated", localVarResponse);
      }
      return new ApiResponse<PreReleaseVersionsWithoutIncludesResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<PreReleaseVersionsWithoutIncludesResponse>() {})
      );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Keeps the interrupt status for callers.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  private HttpRequest.Builder appsPreReleaseVersionsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> fieldsPreReleaseVersions, @Nullable Integer limit)
      throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      // Guards the positional overload, which bypasses the builder.
      throw new ApiException(400, "Missing the required parameter 'id' when calling appsPreReleaseVersionsGetToManyRelated");
    }

    final var localVarRequestBuilder = HttpRequest.newBuilder();
    var localVarPath = "/v1/apps/{id}/preReleaseVersions"
        .replace("{id}", ApiClient.urlEncode(id));
    final var localVarQueryParams = new ArrayList<Pair>();
    final var localVarQueryStringJoiner = new StringJoiner("&");
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[preReleaseVersions]", fieldsPreReleaseVersions));
    // limit is a single Integer, so no collection format is given.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
    // With neither option set the URI ends at the path.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
        final var queryJoiner = new StringJoiner("&");
        localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
        if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
        }
        // Example: id 5 and limit 20 give /v1/apps/5/preReleaseVersions?limit=20, assuming one
        // pair.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
    }

    localVarRequestBuilder.header("Accept", "application/json");

    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      // The interceptor runs last and can override anything set above.
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /**
   * Immutable holder for the GET /v1/apps/{id}/preReleaseVersions parameters. The list is shared
   * by reference.
   */
  public static final class AppsPreReleaseVersionsGetToManyRelatedApiRequest {
    private final String id;
    private final List<String> fieldsPreReleaseVersions;
    private final Integer limit;

    private AppsPreReleaseVersionsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // The id must be set before build().
      id = Objects.requireNonNull(builder.id, "id cannot be null");
      fieldsPreReleaseVersions = builder.fieldsPreReleaseVersions;
      limit = builder.limit;
    }

    public String id() {
      return id;
    }

    public List<String> fieldsPreReleaseVersions() {
      return fieldsPreReleaseVersions;
    }

    public Integer limit() {
      return limit;
    }

    /**
     * Runs this request against the given client. A null client fails with a NullPointerException.
     */
    public PreReleaseVersionsWithoutIncludesResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.appsPreReleaseVersionsGetToManyRelated(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private String id;
      private List<String> fieldsPreReleaseVersions;
      private Integer limit;

      /**
       * Rejects a null id when it is set.
       */
      public Builder id(@Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      public Builder fieldsPreReleaseVersions(@Nullable List<String> fieldsPreReleaseVersions) {
        this.fieldsPreReleaseVersions = fieldsPreReleaseVersions;
        return this;
      }

      public Builder limit(@Nullable Integer limit) {
        this.limit = limit;
        return this;
      }

      /**
       * Builds a new request from the current builder state on each call.
       */
      public AppsPreReleaseVersionsGetToManyRelatedApiRequest build() {
        return new AppsPreReleaseVersionsGetToManyRelatedApiRequest(this);
      }
    }
  }

  /**
   * GET /v1/apps/{id}/reviewSubmissions
   * Read the review submissions of an app.
   *
   * @param apiRequest The request object
   * @return ReviewSubmissionsResponse
   * @throws ApiException if API calls throws an exception
   */
  public ReviewSubmissionsResponse appsReviewSubmissionsGetToManyRelated(@Nonnull AppsReviewSubmissionsGetToManyRelatedApiRequest apiRequest)
      throws ApiException {
    // Returns only the decoded body.
    return appsReviewSubmissionsGetToManyRelatedWithHttpInfo(apiRequest).getData();
  }

  /**
   * GET /v1/apps/{id}/reviewSubmissions
   * Read the review submissions of an app.
   *
   * @param apiRequest The request object
   * @return ApiResponse of ReviewSubmissionsResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<ReviewSubmissionsResponse> appsReviewSubmissionsGetToManyRelatedWithHttpInfo(@Nonnull AppsReviewSubmissionsGetToManyRelatedApiRequest apiRequest)
      throws ApiException {
    // Reports a null request object as a NullPointerException.
    Objects.requireNonNull(apiRequest, "apiRequest is required");
    final var id = apiRequest.id();
    final var filterPlatform = apiRequest.filterPlatform();
    final var filterState = apiRequest.filterState();
    final var fieldsReviewSubmissionItems = apiRequest.fieldsReviewSubmissionItems();
    final var fieldsApps = apiRequest.fieldsApps();
    final var fieldsReviewSubmissions = apiRequest.fieldsReviewSubmissions();
    final var limit = apiRequest.limit();
    final var limitItems = apiRequest.limitItems();
    final var include = apiRequest.include();
    // The order must match the positional overload. limit and limitItems are both Integers and
    // would still compile if swapped.
    return appsReviewSubmissionsGetToManyRelatedWithHttpInfo(
      id,
      filterPlatform,
      filterState,
      fieldsReviewSubmissionItems,
      fieldsApps,
      fieldsReviewSubmissions,
      limit,
      limitItems,
      include
    );
  }

  /**
   * Read the review submissions of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param filterPlatform the value of the filterPlatform query parameter (optional)
   * @param filterState the value of the filterState query parameter (optional)
   * @param fieldsReviewSubmissionItems the value of the fieldsReviewSubmissionItems query parameter (optional)
   * @param fieldsApps the value of the fieldsApps query parameter (optional)
   * @param fieldsReviewSubmissions the value of the fieldsReviewSubmissions query parameter (optional)
   * @param limit the value of the limit query parameter (optional)
   * @param limitItems the value of the limitItems query parameter (optional)
   * @param include the value of the include query parameter (optional)
   * @return ReviewSubmissionsResponse
   * @throws ApiException if API calls throws an exception
   */
  public ReviewSubmissionsResponse appsReviewSubmissionsGetToManyRelated(@Nonnull String id, @Nullable List<String> filterPlatform, @Nullable List<String> filterState, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable Integer limitItems, @Nullable List<String> include)
      throws ApiException {
    // Returns the data only.
    final var localVarResponse = appsReviewSubmissionsGetToManyRelatedWithHttpInfo(
      id,
      filterPlatform,
      filterState,
      fieldsReviewSubmissionItems,
      fieldsApps,
      fieldsReviewSubmissions,
      limit,
      limitItems,
      include
    );
    return localVarResponse.getData();
  }

  /**
   * Read the review submissions of an app.
   *
   * @param id the value of the id path parameter (required)
   * @param filterPlatform the value of the filterPlatform query parameter (optional)
   * @param filterState the value of the filterState query parameter (optional)
   * @param fieldsReviewSubmissionItems the value of the fieldsReviewSubmissionItems query parameter (optional)
   * @param fieldsApps the value of the fieldsApps query parameter (optional)
   * @param fieldsReviewSubmissions the value of the fieldsReviewSubmissions query parameter (optional)
   * @param limit the value of the limit query parameter (optional)
   * @param limitItems the value of the limitItems query parameter (optional)
   * @param include the value of the include query parameter (optional)
   * @return ApiResponse of ReviewSubmissionsResponse
   * @throws ApiException if API calls throws an exception
   */

  private ApiResponse<ReviewSubmissionsResponse> appsReviewSubmissionsGetToManyRelatedWithHttpInfo(@Nonnull String id, @Nullable List<String> filterPlatform, @Nullable List<String> filterState, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable Integer limitItems, @Nullable List<String> include)
      throws ApiException {
    // Fails with an ApiException before sending if the id is null.
    final var localVarRequestBuilder = appsReviewSubmissionsGetToManyRelatedRequestBuilder(
      id,
      filterPlatform,
      filterState,
      fieldsReviewSubmissionItems,
      fieldsApps,
      fieldsReviewSubmissions,
      limit,
      limitItems,
      include
    );
    try {
      final var localVarResponse = memberVarHttpClient.send(localVarRequestBuilder.build(), HttpResponse.BodyHandlers.ofInputStream());
      if (memberVarResponseInterceptor != null) {
        memberVarResponseInterceptor.accept(localVarResponse);
      }
      // A non-2xx status raises an ApiException named for this operation.
      if (localVarResponse.statusCode() / 100 != 2) {
        throw getApiException("appsReviewSubmissionsGetToManyRelated", localVarResponse);
      }
      return new ApiResponse<ReviewSubmissionsResponse>(
          localVarResponse.statusCode(),
          localVarResponse.headers().map(),
          localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(localVarResponse.body(), new TypeReference<ReviewSubmissionsResponse>() {})
      );
    } catch (IOException e) {
      throw new ApiException(e);
    } catch (InterruptedException e) {
      // Keeps the interrupt status for callers.
      Thread.currentThread().interrupt();
      throw new ApiException(e);
    }
  }

  private HttpRequest.Builder appsReviewSubmissionsGetToManyRelatedRequestBuilder(@Nonnull String id, @Nullable List<String> filterPlatform, @Nullable List<String> filterState, @Nullable List<String> fieldsReviewSubmissionItems, @Nullable List<String> fieldsApps, @Nullable List<String> fieldsReviewSubmissions, @Nullable Integer limit, @Nullable Integer limitItems, @Nullable List<String> include)
      throws ApiException {
    // verify the required parameter 'id' is set
    if (id == null) {
      // Covers callers of the positional overload.
      throw new ApiException(400, "Missing the required parameter 'id' when calling appsReviewSubmissionsGetToManyRelated");
    }

    final var localVarRequestBuilder = HttpRequest.newBuilder();
    var localVarPath = "/v1/apps/{id}/reviewSubmissions"
        .replace("{id}", ApiClient.urlEncode(id));
    final var localVarQueryParams = new ArrayList<Pair>();
    final var localVarQueryStringJoiner = new StringJoiner("&");
    // Filter, fields and include lists use the "csv" format.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[platform]", filterPlatform));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "filter[state]", filterState));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissionItems]", fieldsReviewSubmissionItems));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[apps]", fieldsApps));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[reviewSubmissions]", fieldsReviewSubmissions));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
    // limit[items] is sent under its own name, separate from the top-level limit.
    localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[items]", limitItems));
    localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
    // With no options set the URI ends at the path.
    if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
    } else {
        final var queryJoiner = new StringJoiner("&");
        localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + '=' + p.getValue()));
        if (localVarQueryStringJoiner.length() != 0) {
            queryJoiner.add(localVarQueryStringJoiner.toString());
        }
        // Example: id 3, filterState ["a"] and limit 10 give
        // /v1/apps/3/reviewSubmissions?filter[state]=a&limit=10, assuming one pair each.
        localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + '?' + queryJoiner.toString()));
    }

    localVarRequestBuilder.header("Accept", "application/json");

    localVarRequestBuilder.method("GET", HttpRequest.BodyPublishers.noBody());
    if (memberVarReadTimeout != null) {
      localVarRequestBuilder.timeout(memberVarReadTimeout);
    }
    if (memberVarInterceptor != null) {
      // The interceptor runs last and can override anything set above.
      memberVarInterceptor.accept(localVarRequestBuilder);
    }
    return localVarRequestBuilder;
  }

  /**
   * Immutable holder for the GET /v1/apps/{id}/reviewSubmissions parameters. The lists are shared
   * by reference.
   */
  public static final class AppsReviewSubmissionsGetToManyRelatedApiRequest {
    private final String id;
    private final List<String> filterPlatform;
    private final List<String> filterState;
    private final List<String> fieldsReviewSubmissionItems;
    private final List<String> fieldsApps;
    private final List<String> fieldsReviewSubmissions;
    private final Integer limit;
    private final Integer limitItems;
    private final List<String> include;

    private AppsReviewSubmissionsGetToManyRelatedApiRequest(@Nonnull Builder builder) {
      Objects.requireNonNull(builder, "builder cannot be null");
      // The id is required when the request is built. Everything else may be null.
      id = Objects.requireNonNull(builder.id, "id cannot be null");
      filterPlatform = builder.filterPlatform;
      filterState = builder.filterState;
      fieldsReviewSubmissionItems = builder.fieldsReviewSubmissionItems;
      fieldsApps = builder.fieldsApps;
      fieldsReviewSubmissions = builder.fieldsReviewSubmissions;
      limit = builder.limit;
      limitItems = builder.limitItems;
      include = builder.include;
    }

    public String id() {
      return id;
    }

    public List<String> filterPlatform() {
      return filterPlatform;
    }

    public List<String> filterState() {
      return filterState;
    }

    public List<String> fieldsReviewSubmissionItems() {
      return fieldsReviewSubmissionItems;
    }

    public List<String> fieldsApps() {
      return fieldsApps;
    }

    public List<String> fieldsReviewSubmissions() {
      return fieldsReviewSubmissions;
    }

    public Integer limit() {
      return limit;
    }

    public Integer limitItems() {
      return limitItems;
    }

    public List<String> include() {
      return include;
    }

    /**
     * Runs this request against the given client. A null client fails with a NullPointerException.
     */
    public ReviewSubmissionsResponse executeUsingApi(@Nonnull AppsApi api) throws ApiException {
      Objects.requireNonNull(api, "api cannot be null");
      return api.appsReviewSubmissionsGetToManyRelated(this);
    }

    public static Builder newBuilder() {
      return new Builder();
    }

    public static class Builder {
      private String id;
      private List<String> filterPlatform;
      private List<String> filterState;
      private List<String> fieldsReviewSubmissionItems;
      private List<String> fieldsApps;
      private List<String> fieldsReviewSubmissions;
      private Integer limit;
      private Integer limitItems;
      private List<String> include;

      /**
       * Rejects a null id when it is set.
       */
      public Builder id(@Nonnull String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
        return this;
      }

      public Builder filterPlatform(@Nullable List<String> filterPlatform) {
        this.filterPlatform = filterPlatform;
        return this;
      }

      public Builder filterState(@Nullable List<String> filterState) {
        this.filterState = filterState;
        return this;
      }

      public Builder fieldsReviewSubmissionItems(@Nullable List<String> fieldsReviewSubmissionItems) {
        this.fieldsReviewSubmissionItems = fieldsReviewSubmissionItems;
        return this;
      }

      public Builder fieldsApps(@Nullable List<String> fieldsApps) {
        this.fieldsApps = fieldsApps;
        return this;
      }

      public Builder fieldsReviewSubmissions(@Nullable List<String> fieldsReviewSubmissions) {
        this.fieldsReviewSubmissions = fieldsReviewSubmissions;
        return this;
      }

      public Builder limit(@Nullable Integer limit) {
        this.limit = limit;
        return this;
      }

      public Builder limitItems(@Nullable Integer limitItems) {
        this.limitItems = limitItems;
        return this;
      }

      public Builder include(@Nullable List<String> include) {
        this.include = include;
        return this;
      }

      /**
       * Builds a new request from the current builder state on each call.
       */
      public AppsReviewSubmissionsGetToManyRelatedApiRequest build() {
        return new AppsReviewSubmissionsGetToManyRelatedApiRequest(this);
      }
    }
  }

}
