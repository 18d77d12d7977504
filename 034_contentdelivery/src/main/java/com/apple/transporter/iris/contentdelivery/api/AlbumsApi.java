package com.apple.transporter.iris.contentdelivery.api;

import com.apple.transporter.iris.contentdelivery.model.AlbumResponse;
import com.apple.transporter.iris.contentdelivery.model.AlbumUpdateRequest;
import com.apple.transporter.iris.contentdelivery.model.AlbumsResponse;
import com.apple.transporter.iris.contentdelivery.model.MusicGenresResponse;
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
 * Client for the album endpoints. Each operation comes in three forms: a public call that takes a
 * request envelope, a public call that takes plain arguments, and private WithHttpInfo variants
 * that build, send and decode the request. The shared HTTP client, object mapper, base URI,
 * timeout and interceptors are inherited from AbstractApi.
 */
public class AlbumsApi extends AbstractApi {

	/**
	 * Constructs API providing the default base URI by using given {@link ApiClient}.
	 * @param apiClient API client to use
	 */
	public AlbumsApi(ApiClient apiClient) {
		// All transport settings are taken from the given client through the superclass, so every
		// API built from the same ApiClient shares them.
		super(apiClient);
	}

	/**
	 * Constructs API providing the default base URI.
	 */
	public AlbumsApi() {
		// A fresh ApiClient is built with its default settings; use the other constructor to share
		// configuration between APIs.
		this(new ApiClient());
	}

	/**
	 * Albums Delete Instance.
	 *
	 * @param apiRequest The envelope containing parameters for the API request.
	 * @throws ApiException if fails to make API call
	 */
	public void albumsDeleteInstance(final @Nonnull AlbumsDeleteInstanceApiRequest apiRequest) throws ApiException {
		// The result holds no data for a delete; getData is called only so that any exception
		// propagates.
		albumsDeleteInstanceWithHttpInfo(apiRequest).getData();
	}

	/**
	 * Albums Delete Instance with HTTP info returned.
	 *
	 * @param apiRequest The envelope containing parameters for the API request. The request contains the following parameters:
	 *
	 *    id (required) – The ID that uniquely identifies the album.  This is a path parameter.
	 *
	 *
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<Void> albumsDeleteInstanceWithHttpInfo(
			final @Nonnull AlbumsDeleteInstanceApiRequest apiRequest) throws ApiException {
		// A null envelope fails fast with a NullPointerException instead of an ApiException.
		Objects.requireNonNull(apiRequest, "apiRequest is required");
		final String id = apiRequest.id();
		return albumsDeleteInstanceWithHttpInfo(id);
	}

													
	/**
	 * Albums Delete Instance.
	 *
	 * @param id (required) &ndash; The ID that uniquely identifies the album.<br>
	 * @throws ApiException if fails to make API call
	 */
	public void albumsDeleteInstance(
			final @Nonnull String id) throws ApiException {
		// A null id here reaches the request builder, which throws an ApiException carrying status
		// 400.
		albumsDeleteInstanceWithHttpInfo(id);
	}

	/**
	 * Albums Delete Instance with HTTP info returned.
	 *
	 * @param id The ID that uniquely identifies the album. (required)
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<Void> albumsDeleteInstanceWithHttpInfo(
			final @Nonnull String id) throws ApiException {
		// The request is built before the try block, so a missing id surfaces as its own 400
		// ApiException and is not wrapped as an I/O failure.
		final HttpRequest.Builder localVarRequestBuilder = albumsDeleteInstanceRequestBuilder(id);

		try {
			// send blocks until the status line and headers arrive; the body is then read lazily
			// from the returned stream.
			final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
				localVarRequestBuilder.build(),
				HttpResponse.BodyHandlers.ofInputStream());
			// The response interceptor sees the raw response before the status check, so it also
			// runs for error replies; it must not consume the body stream, which is read later on
			// this path.
			if (memberVarResponseInterceptor != null) {
				memberVarResponseInterceptor.accept(localVarResponse);
			}
			try {
				// Any status outside 200–299 is an error: integer division maps 204 to 2 but 304
				// to 3 and 404 to 4, so only the 2xx family reaches the success branch.
				if (localVarResponse.statusCode()/ 100 != 2) {
					throw getApiException("albumsDeleteInstance", localVarResponse);
				}
				// A successful delete carries no payload, so the data slot is null; only the
				// status code and the headers are meaningful to callers.
				return new ApiResponse<Void>(
					localVarResponse.statusCode(),
					localVarResponse.headers().map(),
					null);
			} finally {
				// Drain and close the InputStream
				try (InputStream body = localVarResponse.body()) {
					// Reading byte by byte until -1 empties whatever the server sent; a DELETE
					// reply is expected to carry no body, so the loop normally ends on the first
					// read.
					while (body.read() != -1) {
						// Ignore
					}
				}
			}
		} catch (final IOException e) {
			throw new ApiException(e);
		} catch (final InterruptedException e) {
			// The interrupt flag is set again before wrapping, because catching
			// InterruptedException clears it and callers higher up the stack could otherwise miss
			// the interruption.
			Thread.currentThread().interrupt();
			throw new ApiException(e);
		}
	}

	/**
	 * Builds the DELETE request for one album; it sends nothing itself.
	 */
	private HttpRequest.Builder albumsDeleteInstanceRequestBuilder(
			final @Nonnull String id) throws ApiException {
		// verify the required parameter 'id' is set
		if (id == null) {
			throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing the required parameter 'id' when calling albumsDeleteInstance");
		}

		final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

		// The id is URL-encoded before substitution so that characters such as "/" or "?" in it
		// cannot change the path structure. For example, an id of "a/b" yields /v1/albums/a%2Fb.
		final String localVarPath = "/v1/albums/{id}"
				.replace("{id}", ApiClient.urlEncode(id));

		// URI.create throws IllegalArgumentException, which is unchecked and not converted to
		// ApiException, if the base URI combined with the path is not a valid URI.
		localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

		localVarRequestBuilder.header("Accept", "application/json");

		// DELETE is sent with an explicit empty body publisher; the HttpRequest builder needs a
		// publisher even for methods that carry no body.
		localVarRequestBuilder.method("DELETE", HttpRequest.BodyPublishers.noBody());
		// The per-request timeout is applied only when it is configured; otherwise the
		// HttpClient's own behaviour applies and the request may wait indefinitely.
		if (memberVarReadTimeout != null) {
			localVarRequestBuilder.timeout(memberVarReadTimeout);
		}
		// The request interceptor runs last, after the URI, headers, method and timeout are set,
		// so it can override any of them and still see the final request shape.
		if (memberVarInterceptor != null) {
			memberVarInterceptor.accept(localVarRequestBuilder);
		}
		return localVarRequestBuilder;
	}

	/**
	 * A request envelope holding parameters the {@link AlbumsApi#albumsDeleteInstance} API call.
	 */
	public static final class AlbumsDeleteInstanceApiRequest {
		private final String id;

		// Use AlbumsDeleteInstanceApiRequest.newBuilder() to construct.
		private AlbumsDeleteInstanceApiRequest(final @Nonnull Builder builder) {
			Objects.requireNonNull(builder, "builder cannot be null");
			// The second null check catches build() called without ever setting id.
			this.id = Objects.requireNonNull(builder.id, "id cannot be null");
		}

		/**
		 * The ID that uniquely identifies the album.
		 */
		public String id() {
			return id;
		}

		/**
		 * A convenience call that lets the envelope run itself against a given API instance.
		 */
		public void executeUsingApi(final @Nonnull AlbumsApi api) throws ApiException {
			Objects.requireNonNull(api, "api cannot be null");
			api.albumsDeleteInstance(this);
		}

		/**
		 * Return a {@link Builder} to use with {@link #AlbumsDeleteInstanceApiRequest}.
		 *
		 * @return a {@link Builder}
		 */
		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Builder to construct {@link #AlbumsDeleteInstanceApiRequest}.
		 */
		public static class Builder {

			private String id;

			/**
			 * _required_ The ID that uniquely identifies the album.
			 */
			public Builder id(final @Nonnull String id) {
				this.id = Objects.requireNonNull(id, "id cannot be null");
				return this;
			}

			/**
			 * Build an instance of {@link #AlbumsDeleteInstanceApiRequest} from the builder.
			 *
			 * @return an {@link #AlbumsDeleteInstanceApiRequest}
			 */
			public AlbumsDeleteInstanceApiRequest build() {
				return new AlbumsDeleteInstanceApiRequest(this);
			}
		}
	}
	
	/**
	 * Albums Collection.
	 *
	 * @param apiRequest The envelope containing parameters for the API request.
	 * @return AlbumsResponse
	 * @throws ApiException if fails to make API call
	 */
	public AlbumsResponse albumsGetCollection(final @Nonnull AlbumsGetCollectionApiRequest apiRequest) throws ApiException {
		// Only the decoded body is returned; status and headers are dropped.
		return albumsGetCollectionWithHttpInfo(apiRequest).getData();
	}

	/**
	 * Albums Collection with HTTP info returned.
	 *
	 * @param apiRequest The envelope containing parameters for the API request. The request contains the following parameters:
	 *
	 *    fieldsAlbums (optional) – The resource fields  to return.  This is a query parameter.
	 *
	 *    limit (optional) – The number of related resources to return.  This is a query parameter.
	 *
	 *    include (optional) – Related resources to include in the response.  This is a query parameter.
	 *
	 *    fieldsMusicGenres (optional) – The resource fields to return for included musicGenres resources.  This is a query parameter.
	 *
	 *    limitFlags (optional) – The number of included flags to return.  This is a query parameter.
	 *
	 *    limitMusicContributors (optional) – The number of included musicContributors to return.  This is a query parameter.
	 *
	 *    limitMusicGenres (optional) – The number of included musicGenres to return.  This is a query parameter.
	 *
	 *    limitSongs (optional) – The number of included songs to return.  This is a query parameter.
	 *
	 *    limitTranslations (optional) – The number of included translations to return.  This is a query parameter.
	 *
	 *
	 * @return ApiResponse&lt;AlbumsResponse&gt;
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<AlbumsResponse> albumsGetCollectionWithHttpInfo(
			final @Nonnull AlbumsGetCollectionApiRequest apiRequest) throws ApiException {
		// Envelope fields may be null, and each null becomes an omitted query parameter.
		Objects.requireNonNull(apiRequest, "apiRequest is required");
		final List<String> fieldsAlbums = apiRequest.fieldsAlbums();
		final Integer limit = apiRequest.limit();
		final List<String> include = apiRequest.include();
		final List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
		final Integer limitFlags = apiRequest.limitFlags();
		final Integer limitMusicContributors = apiRequest.limitMusicContributors();
		final Integer limitMusicGenres = apiRequest.limitMusicGenres();
		final Integer limitSongs = apiRequest.limitSongs();
		final Integer limitTranslations = apiRequest.limitTranslations();
		// The arguments are passed in the same order as the public overload; keep both in step if
		// a parameter is added.
		return albumsGetCollectionWithHttpInfo(fieldsAlbums, limit, include, fieldsMusicGenres, limitFlags, limitMusicContributors, limitMusicGenres, limitSongs, limitTranslations);
	}

													
	/**
	 * Albums Collection.
	 *
	 * @param fieldsAlbums (optional) &ndash; The resource fields  to return.<br>
	 * @param limit (optional) &ndash; The number of related resources to return.<br>
	 * @param include (optional) &ndash; Related resources to include in the response.<br>
	 * @param fieldsMusicGenres (optional) &ndash; The resource fields to return for included musicGenres resources.<br>
	 * @param limitFlags (optional) &ndash; The number of included flags to return.<br>
	 * @param limitMusicContributors (optional) &ndash; The number of included musicContributors to return.<br>
	 * @param limitMusicGenres (optional) &ndash; The number of included musicGenres to return.<br>
	 * @param limitSongs (optional) &ndash; The number of included songs to return.<br>
	 * @param limitTranslations (optional) &ndash; The number of included translations to return.<br>
	 * @return AlbumsResponse
	 * @throws ApiException if fails to make API call
	 */
	public AlbumsResponse albumsGetCollection(
			final @Nullable List<String> fieldsAlbums, final @Nullable Integer limit, final @Nullable List<String> include, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limitFlags, final @Nullable Integer limitMusicContributors, final @Nullable Integer limitMusicGenres, final @Nullable Integer limitSongs, final @Nullable Integer limitTranslations) throws ApiException {
		final ApiResponse<AlbumsResponse> localVarResponse = albumsGetCollectionWithHttpInfo(fieldsAlbums, limit, include, fieldsMusicGenres, limitFlags, limitMusicContributors, limitMusicGenres, limitSongs, limitTranslations);
		return localVarResponse.getData();
	}

	/**
	 * Albums Collection with HTTP info returned.
	 *
	 * @param fieldsAlbums The resource fields  to return. (optional)
	 * @param limit The number of related resources to return. (optional)
	 * @param include Related resources to include in the response. (optional)
	 * @param fieldsMusicGenres The resource fields to return for included musicGenres resources. (optional)
	 * @param limitFlags The number of included flags to return. (optional)
	 * @param limitMusicContributors The number of included musicContributors to return. (optional)
	 * @param limitMusicGenres The number of included musicGenres to return. (optional)
	 * @param limitSongs The number of included songs to return. (optional)
	 * @param limitTranslations The number of included translations to return. (optional)
	 * @return ApiResponse&lt;AlbumsResponse&gt;
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<AlbumsResponse> albumsGetCollectionWithHttpInfo(
			final @Nullable List<String> fieldsAlbums, final @Nullable Integer limit, final @Nullable List<String> include, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limitFlags, final @Nullable Integer limitMusicContributors, final @Nullable Integer limitMusicGenres, final @Nullable Integer limitSongs, final @Nullable Integer limitTranslations) throws ApiException {
		// Builder failures and transport failures are kept apart: this call throws nothing
		// checked, while the send below may.
		final HttpRequest.Builder localVarRequestBuilder = albumsGetCollectionRequestBuilder(fieldsAlbums, limit, include, fieldsMusicGenres, limitFlags, limitMusicContributors, limitMusicGenres, limitSongs, limitTranslations);

		try {
			final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
				localVarRequestBuilder.build(),
				HttpResponse.BodyHandlers.ofInputStream());
			if (memberVarResponseInterceptor != null) {
				memberVarResponseInterceptor.accept(localVarResponse);
			}
			// Non-2xx replies are turned into an ApiException here, so the JSON mapping below only
			// ever runs on 2xx bodies.
			if (localVarResponse.statusCode()/ 100 != 2) {
				throw getApiException("albumsGetCollection", localVarResponse);
			}
			return new ApiResponse<AlbumsResponse>(
					localVarResponse.statusCode(),
					localVarResponse.headers().map(),
					localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
						localVarResponse.body(),
						new TypeReference<AlbumsResponse>() {}
					)
			);
		} catch (final IOException e) {
			throw new ApiException(e);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ApiException(e);
		}
	}

	/**
	 * Every argument is optional, so this builder has no validation and never throws ApiException.
	 */
	private HttpRequest.Builder albumsGetCollectionRequestBuilder(
			final @Nullable List<String> fieldsAlbums, final @Nullable Integer limit, final @Nullable List<String> include, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limitFlags, final @Nullable Integer limitMusicContributors, final @Nullable Integer limitMusicGenres, final @Nullable Integer limitSongs, final @Nullable Integer limitTranslations) {
		final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

		final String localVarPath = "/v1/albums";

		final List<Pair> localVarQueryParams = new ArrayList<>();
		final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
		// The "csv" format joins a list into one comma-separated value under a single name. For
		// example, ["name","upc"] becomes fields[albums]=name,upc.
		localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[albums]", fieldsAlbums));
		// A null limit contributes no pair, so the server default applies; only non-null values
		// reach the query string.
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[flags]", limitFlags));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicContributors]", limitMusicContributors));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[songs]", limitSongs));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[translations]", limitTranslations));

		// The bare path is used only when no query pair was produced, so the URI never ends in a
		// dangling "?".
		if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
			localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/albums"));
		} else {
			final StringJoiner queryJoiner = new StringJoiner("&");
			// Pairs are joined as name=value in the order they were added above, so the parameter
			// order in the URI follows the order of these addAll calls.
			localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + "=" + p.getValue()));
			if (localVarQueryStringJoiner.length() != 0) {
				queryJoiner.add(localVarQueryStringJoiner.toString());
			}
			// The base URI is concatenated as a plain string, so it must not end with "/";
			// otherwise the request path would contain "//v1/albums".
			localVarRequestBuilder.uri(URI.create(memberVarBaseUri + "/v1/albums?" + queryJoiner));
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
	 * A request envelope holding parameters the {@link AlbumsApi#albumsGetCollection} API call.
	 */
	public static final class AlbumsGetCollectionApiRequest {
		private final List<String> fieldsAlbums;
		private final Integer limit;
		private final List<String> include;
		private final List<String> fieldsMusicGenres;
		private final Integer limitFlags;
		private final Integer limitMusicContributors;
		private final Integer limitMusicGenres;
		private final Integer limitSongs;
		private final Integer limitTranslations;

		// Use AlbumsGetCollectionApiRequest.newBuilder() to construct.
		private AlbumsGetCollectionApiRequest(final @Nonnull Builder builder) {
			Objects.requireNonNull(builder, "builder cannot be null");
			this.fieldsAlbums = builder.fieldsAlbums;
			this.limit = builder.limit;
			this.include = builder.include;
			this.fieldsMusicGenres = builder.fieldsMusicGenres;
			this.limitFlags = builder.limitFlags;
			this.limitMusicContributors = builder.limitMusicContributors;
			this.limitMusicGenres = builder.limitMusicGenres;
			this.limitSongs = builder.limitSongs;
			this.limitTranslations = builder.limitTranslations;
		}

		/**
		 * The resource fields  to return.
		 */
		public List<String> fieldsAlbums() {
			return fieldsAlbums;
		}

		/**
		 * The number of related resources to return.
		 */
		public Integer limit() {
			return limit;
		}

		/**
		 * Related resources to include in the response.
		 */
		public List<String> include() {
			return include;
		}

		/**
		 * The resource fields to return for included musicGenres resources.
		 */
		public List<String> fieldsMusicGenres() {
			return fieldsMusicGenres;
		}

		/**
		 * The number of included flags to return.
		 */
		public Integer limitFlags() {
			return limitFlags;
		}

		/**
		 * The number of included musicContributors to return.
		 */
		public Integer limitMusicContributors() {
			return limitMusicContributors;
		}

		/**
		 * The number of included musicGenres to return.
		 */
		public Integer limitMusicGenres() {
			return limitMusicGenres;
		}

		/**
		 * The number of included songs to return.
		 */
		public Integer limitSongs() {
			return limitSongs;
		}

		/**
		 * The number of included translations to return.
		 */
		public Integer limitTranslations() {
			return limitTranslations;
		}

		/**
		 * Returns the decoded collection response; errors surface as ApiException.
		 */
		public AlbumsResponse executeUsingApi(final @Nonnull AlbumsApi api) throws ApiException {
			Objects.requireNonNull(api, "api cannot be null");
			return api.albumsGetCollection(this);
		}

		/**
		 * Return a {@link Builder} to use with {@link #AlbumsGetCollectionApiRequest}.
		 *
		 * @return a {@link Builder}
		 */
		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Builder to construct {@link #AlbumsGetCollectionApiRequest}.
		 */
		public static class Builder {

			private List<String> fieldsAlbums;

			private Integer limit;

			private List<String> include;

			private List<String> fieldsMusicGenres;

			private Integer limitFlags;

			private Integer limitMusicContributors;

			private Integer limitMusicGenres;

			private Integer limitSongs;

			private Integer limitTranslations;

			/**
			 * _optional_ The resource fields  to return.
			 */
			public Builder fieldsAlbums(final @Nullable List<String> fieldsAlbums) {
				this.fieldsAlbums = fieldsAlbums;
				return this;
			}

			/**
			 * _optional_ The number of related resources to return.
			 */
			public Builder limit(final @Nullable Integer limit) {
				this.limit = limit;
				return this;
			}

			/**
			 * _optional_ Related resources to include in the response.
			 */
			public Builder include(final @Nullable List<String> include) {
				this.include = include;
				return this;
			}

			/**
			 * _optional_ The resource fields to return for included musicGenres resources.
			 */
			public Builder fieldsMusicGenres(final @Nullable List<String> fieldsMusicGenres) {
				this.fieldsMusicGenres = fieldsMusicGenres;
				return this;
			}

			/**
			 * _optional_ The number of included flags to return.
			 */
			public Builder limitFlags(final @Nullable Integer limitFlags) {
				this.limitFlags = limitFlags;
				return this;
			}

			/**
			 * _optional_ The number of included musicContributors to return.
			 */
			public Builder limitMusicContributors(final @Nullable Integer limitMusicContributors) {
				this.limitMusicContributors = limitMusicContributors;
				return this;
			}

			/**
			 * _optional_ The number of included musicGenres to return.
			 */
			public Builder limitMusicGenres(final @Nullable Integer limitMusicGenres) {
				this.limitMusicGenres = limitMusicGenres;
				return this;
			}

			/**
			 * _optional_ The number of included songs to return.
			 */
			public Builder limitSongs(final @Nullable Integer limitSongs) {
				this.limitSongs = limitSongs;
				return this;
			}

			/**
			 * _optional_ The number of included translations to return.
			 */
			public Builder limitTranslations(final @Nullable Integer limitTranslations) {
				this.limitTranslations = limitTranslations;
				return this;
			}

			/**
			 * Build an instance of {@link #AlbumsGetCollectionApiRequest} from the builder.
			 *
			 * @return an {@link #AlbumsGetCollectionApiRequest}
			 */
			public AlbumsGetCollectionApiRequest build() {
				return new AlbumsGetCollectionApiRequest(this);
			}
		}
	}
	
	/**
	 * Albums Instance.
	 *
	 * @param apiRequest The envelope containing parameters for the API request.
	 * @return AlbumResponse
	 * @throws ApiException if fails to make API call
	 */
	public AlbumResponse albumsGetInstance(final @Nonnull AlbumsGetInstanceApiRequest apiRequest) throws ApiException {
		// The instance fetch returns only the decoded album data.
		return albumsGetInstanceWithHttpInfo(apiRequest).getData();
	}

	/**
	 * Albums Instance with HTTP info returned.
	 *
	 * @param apiRequest The envelope containing parameters for the API request. The request contains the following parameters:
	 *
	 *    id (required) – The ID that uniquely identifies the album.  This is a path parameter.
	 *
	 *    fieldsAlbums (optional) – The resource fields  to return.  This is a query parameter.
	 *
	 *    include (optional) – Related resources to include in the response.  This is a query parameter.
	 *
	 *    fieldsMusicGenres (optional) – The resource fields to return for included musicGenres resources.  This is a query parameter.
	 *
	 *    limitFlags (optional) – The number of included flags to return.  This is a query parameter.
	 *
	 *    limitMusicContributors (optional) – The number of included musicContributors to return.  This is a query parameter.
	 *
	 *    limitMusicGenres (optional) – The number of included musicGenres to return.  This is a query parameter.
	 *
	 *    limitSongs (optional) – The number of included songs to return.  This is a query parameter.
	 *
	 *    limitTranslations (optional) – The number of included translations to return.  This is a query parameter.
	 *
	 *
	 * @return ApiResponse&lt;AlbumResponse&gt;
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<AlbumResponse> albumsGetInstanceWithHttpInfo(
			final @Nonnull AlbumsGetInstanceApiRequest apiRequest) throws ApiException {
		// The id was already verified as non-null when the envelope was built.
		Objects.requireNonNull(apiRequest, "apiRequest is required");
		final String id = apiRequest.id();
		final List<String> fieldsAlbums = apiRequest.fieldsAlbums();
		final List<String> include = apiRequest.include();
		final List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
		final Integer limitFlags = apiRequest.limitFlags();
		final Integer limitMusicContributors = apiRequest.limitMusicContributors();
		final Integer limitMusicGenres = apiRequest.limitMusicGenres();
		final Integer limitSongs = apiRequest.limitSongs();
		final Integer limitTranslations = apiRequest.limitTranslations();
		return albumsGetInstanceWithHttpInfo(id, fieldsAlbums, include, fieldsMusicGenres, limitFlags, limitMusicContributors, limitMusicGenres, limitSongs, limitTranslations);
	}

													
	/**
	 * Albums Instance.
	 *
	 * @param id (required) &ndash; The ID that uniquely identifies the album.<br>
	 * @param fieldsAlbums (optional) &ndash; The resource fields  to return.<br>
	 * @param include (optional) &ndash; Related resources to include in the response.<br>
	 * @param fieldsMusicGenres (optional) &ndash; The resource fields to return for included musicGenres resources.<br>
	 * @param limitFlags (optional) &ndash; The number of included flags to return.<br>
	 * @param limitMusicContributors (optional) &ndash; The number of included musicContributors to return.<br>
	 * @param limitMusicGenres (optional) &ndash; The number of included musicGenres to return.<br>
	 * @param limitSongs (optional) &ndash; The number of included songs to return.<br>
	 * @param limitTranslations (optional) &ndash; The number of included translations to return.<br>
	 * @return AlbumResponse
	 * @throws ApiException if fails to make API call
	 */
	public AlbumResponse albumsGetInstance(
			final @Nonnull String id, final @Nullable List<String> fieldsAlbums, final @Nullable List<String> include, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limitFlags, final @Nullable Integer limitMusicContributors, final @Nullable Integer limitMusicGenres, final @Nullable Integer limitSongs, final @Nullable Integer limitTranslations) throws ApiException {
		final ApiResponse<AlbumResponse> localVarResponse = albumsGetInstanceWithHttpInfo(id, fieldsAlbums, include, fieldsMusicGenres, limitFlags, limitMusicContributors, limitMusicGenres, limitSongs, limitTranslations);
		return localVarResponse.getData();
	}

	/**
	 * Albums Instance with HTTP info returned.
	 *
	 * @param id The ID that uniquely identifies the album. (required)
	 * @param fieldsAlbums The resource fields  to return. (optional)
	 * @param include Related resources to include in the response. (optional)
	 * @param fieldsMusicGenres The resource fields to return for included musicGenres resources. (optional)
	 * @param limitFlags The number of included flags to return. (optional)
	 * @param limitMusicContributors The number of included musicContributors to return. (optional)
	 * @param limitMusicGenres The number of included musicGenres to return. (optional)
	 * @param limitSongs The number of included songs to return. (optional)
	 * @param limitTranslations The number of included translations to return. (optional)
	 * @return ApiResponse&lt;AlbumResponse&gt;
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<AlbumResponse> albumsGetInstanceWithHttpInfo(
			final @Nonnull String id, final @Nullable List<String> fieldsAlbums, final @Nullable List<String> include, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limitFlags, final @Nullable Integer limitMusicContributors, final @Nullable Integer limitMusicGenres, final @Nullable Integer limitSongs, final @Nullable Integer limitTranslations) throws ApiException {
		// The flow mirrors the collection call, with the addition of the id path segment.
		final HttpRequest.Builder localVarRequestBuilder = albumsGetInstanceRequestBuilder(id, fieldsAlbums, include, fieldsMusicGenres, limitFlags, limitMusicContributors, limitMusicGenres, limitSongs, limitTranslations);

		try {
			final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
				localVarRequestBuilder.build(),
				HttpResponse.BodyHandlers.ofInputStream());
			if (memberVarResponseInterceptor != null) {
				memberVarResponseInterceptor.accept(localVarResponse);
			}
			if (localVarResponse.statusCode()/ 100 != 2) {
				throw getApiException("albumsGetInstance", localVarResponse);
			}
			return new ApiResponse<AlbumResponse>(
					localVarResponse.statusCode(),
					localVarResponse.headers().map(),
					localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
						localVarResponse.body(),
						new TypeReference<AlbumResponse>() {}
					)
			);
		} catch (final IOException e) {
			throw new ApiException(e);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ApiException(e);
		}
	}

	/**
	 * Builds the GET request for a single album with its optional field, include and limit
	 * parameters.
	 */
	private HttpRequest.Builder albumsGetInstanceRequestBuilder(
			final @Nonnull String id, final @Nullable List<String> fieldsAlbums, final @Nullable List<String> include, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limitFlags, final @Nullable Integer limitMusicContributors, final @Nullable Integer limitMusicGenres, final @Nullable Integer limitSongs, final @Nullable Integer limitTranslations) throws ApiException {
		// verify the required parameter 'id' is set
		if (id == null) {
			// A missing id is reported as 400 from the client side, so no request ever leaves with
			// an unfilled "{id}" placeholder.
			throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing the required parameter 'id' when calling albumsGetInstance");
		}

		final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

		final String localVarPath = "/v1/albums/{id}"
				.replace("{id}", ApiClient.urlEncode(id));

		final List<Pair> localVarQueryParams = new ArrayList<>();
		final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
		localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[albums]", fieldsAlbums));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[flags]", limitFlags));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicContributors]", limitMusicContributors));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[musicGenres]", limitMusicGenres));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[songs]", limitSongs));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[translations]", limitTranslations));

		// When no optional parameter is set, the request is just the instance path
		// /v1/albums/{id}, with no query part.
		if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
			localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
		} else {
			final StringJoiner queryJoiner = new StringJoiner("&");
			localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + "=" + p.getValue()));
			if (localVarQueryStringJoiner.length() != 0) {
				queryJoiner.add(localVarQueryStringJoiner.toString());
			}
			// The query is appended after the encoded path. For example, id "42" with include
			// ["songs"] gives /v1/albums/42?include=songs.
			localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner));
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
	 * A request envelope holding parameters the {@link AlbumsApi#albumsGetInstance} API call.
	 */
	public static final class AlbumsGetInstanceApiRequest {
		private final String id;
		private final List<String> fieldsAlbums;
		private final List<String> include;
		private final List<String> fieldsMusicGenres;
		private final Integer limitFlags;
		private final Integer limitMusicContributors;
		private final Integer limitMusicGenres;
		private final Integer limitSongs;
		private final Integer limitTranslations;

		// Use AlbumsGetInstanceApiRequest.newBuilder() to construct.
		private AlbumsGetInstanceApiRequest(final @Nonnull Builder builder) {
			Objects.requireNonNull(builder, "builder cannot be null");
			// A null id is rejected here as well as in the builder, so build() cannot produce an
			// envelope without one.
			this.id = Objects.requireNonNull(builder.id, "id cannot be null");
			this.fieldsAlbums = builder.fieldsAlbums;
			this.include = builder.include;
			this.fieldsMusicGenres = builder.fieldsMusicGenres;
			this.limitFlags = builder.limitFlags;
			this.limitMusicContributors = builder.limitMusicContributors;
			this.limitMusicGenres = builder.limitMusicGenres;
			this.limitSongs = builder.limitSongs;
			this.limitTranslations = builder.limitTranslations;
		}

		/**
		 * The ID that uniquely identifies the album.
		 */
		public String id() {
			return id;
		}

		/**
		 * The resource fields  to return.
		 */
		public List<String> fieldsAlbums() {
			return fieldsAlbums;
		}

		/**
		 * Related resources to include in the response.
		 */
		public List<String> include() {
			return include;
		}

		/**
		 * The resource fields to return for included musicGenres resources.
		 */
		public List<String> fieldsMusicGenres() {
			return fieldsMusicGenres;
		}

		/**
		 * The number of included flags to return.
		 */
		public Integer limitFlags() {
			return limitFlags;
		}

		/**
		 * The number of included musicContributors to return.
		 */
		public Integer limitMusicContributors() {
			return limitMusicContributors;
		}

		/**
		 * The number of included musicGenres to return.
		 */
		public Integer limitMusicGenres() {
			return limitMusicGenres;
		}

		/**
		 * The number of included songs to return.
		 */
		public Integer limitSongs() {
			return limitSongs;
		}

		/**
		 * The number of included translations to return.
		 */
		public Integer limitTranslations() {
			return limitTranslations;
		}

		public AlbumResponse executeUsingApi(final @Nonnull AlbumsApi api) throws ApiException {
			Objects.requireNonNull(api, "api cannot be null");
			return api.albumsGetInstance(this);
		}

		/**
		 * Return a {@link Builder} to use with {@link #AlbumsGetInstanceApiRequest}.
		 *
		 * @return a {@link Builder}
		 */
		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Builder to construct {@link #AlbumsGetInstanceApiRequest}.
		 */
		public static class Builder {

			private String id;

			private List<String> fieldsAlbums;

			private List<String> include;

			private List<String> fieldsMusicGenres;

			private Integer limitFlags;

			private Integer limitMusicContributors;

			private Integer limitMusicGenres;

			private Integer limitSongs;

			private Integer limitTranslations;

			/**
			 * _required_ The ID that uniquely identifies the album.
			 */
			public Builder id(final @Nonnull String id) {
				this.id = Objects.requireNonNull(id, "id cannot be null");
				return this;
			}

			/**
			 * _optional_ The resource fields  to return.
			 */
			public Builder fieldsAlbums(final @Nullable List<String> fieldsAlbums) {
				this.fieldsAlbums = fieldsAlbums;
				return this;
			}

			/**
			 * _optional_ Related resources to include in the response.
			 */
			public Builder include(final @Nullable List<String> include) {
				this.include = include;
				return this;
			}

			/**
			 * _optional_ The resource fields to return for included musicGenres resources.
			 */
			public Builder fieldsMusicGenres(final @Nullable List<String> fieldsMusicGenres) {
				this.fieldsMusicGenres = fieldsMusicGenres;
				return this;
			}

			/**
			 * _optional_ The number of included flags to return.
			 */
			public Builder limitFlags(final @Nullable Integer limitFlags) {
				this.limitFlags = limitFlags;
				return this;
			}

			/**
			 * _optional_ The number of included musicContributors to return.
			 */
			public Builder limitMusicContributors(final @Nullable Integer limitMusicContributors) {
				this.limitMusicContributors = limitMusicContributors;
				return this;
			}

			/**
			 * _optional_ The number of included musicGenres to return.
			 */
			public Builder limitMusicGenres(final @Nullable Integer limitMusicGenres) {
				this.limitMusicGenres = limitMusicGenres;
				return this;
			}

			/**
			 * _optional_ The number of included songs to return.
			 */
			public Builder limitSongs(final @Nullable Integer limitSongs) {
				this.limitSongs = limitSongs;
				return this;
			}

			/**
			 * _optional_ The number of included translations to return.
			 */
			public Builder limitTranslations(final @Nullable Integer limitTranslations) {
				this.limitTranslations = limitTranslations;
				return this;
			}

			/**
			 * Build an instance of {@link #AlbumsGetInstanceApiRequest} from the builder.
			 *
			 * @return an {@link #AlbumsGetInstanceApiRequest}
			 */
			public AlbumsGetInstanceApiRequest build() {
				return new AlbumsGetInstanceApiRequest(this);
			}
		}
	}
	
	/**
	 * Albums to Many Related musicGenres.
	 *
	 * @param apiRequest The envelope containing parameters for the API request.
	 * @return MusicGenresResponse
	 * @throws ApiException if fails to make API call
	 */
	public MusicGenresResponse albumsMusicGenresGetToManyRelated(final @Nonnull AlbumsMusicGenresGetToManyRelatedApiRequest apiRequest) throws ApiException {
		// Returns the genres related to one album.
		return albumsMusicGenresGetToManyRelatedWithHttpInfo(apiRequest).getData();
	}

	/**
	 * Albums to Many Related musicGenres with HTTP info returned.
	 *
	 * @param apiRequest The envelope containing parameters for the API request. The request contains the following parameters:
	 *
	 *    id (required) – The ID that uniquely identifies the album.  This is a path parameter.
	 *
	 *    fieldsMusicGenres (optional) – The resource fields to return for included musicGenres resources.  This is a query parameter.
	 *
	 *    limit (optional) – The number of related resources to return.  This is a query parameter.
	 *
	 *    limitChildren (optional) – The number of included children to return.  This is a query parameter.
	 *
	 *    include (optional) – Related resources to include in the response.  This is a query parameter.
	 *
	 *
	 * @return ApiResponse&lt;MusicGenresResponse&gt;
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<MusicGenresResponse> albumsMusicGenresGetToManyRelatedWithHttpInfo(
			final @Nonnull AlbumsMusicGenresGetToManyRelatedApiRequest apiRequest) throws ApiException {
		// Copies the envelope fields into the positional overload in signature order.
		Objects.requireNonNull(apiRequest, "apiRequest is required");
		final String id = apiRequest.id();
		final List<String> fieldsMusicGenres = apiRequest.fieldsMusicGenres();
		final Integer limit = apiRequest.limit();
		final Integer limitChildren = apiRequest.limitChildren();
		final List<String> include = apiRequest.include();
		return albumsMusicGenresGetToManyRelatedWithHttpInfo(id, fieldsMusicGenres, limit, limitChildren, include);
	}

													
	/**
	 * Albums to Many Related musicGenres.
	 *
	 * @param id (required) &ndash; The ID that uniquely identifies the album.<br>
	 * @param fieldsMusicGenres (optional) &ndash; The resource fields to return for included musicGenres resources.<br>
	 * @param limit (optional) &ndash; The number of related resources to return.<br>
	 * @param limitChildren (optional) &ndash; The number of included children to return.<br>
	 * @param include (optional) &ndash; Related resources to include in the response.<br>
	 * @return MusicGenresResponse
	 * @throws ApiException if fails to make API call
	 */
	public MusicGenresResponse albumsMusicGenresGetToManyRelated(
			final @Nonnull String id, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limit, final @Nullable Integer limitChildren, final @Nullable List<String> include) throws ApiException {
		final ApiResponse<MusicGenresResponse> localVarResponse = albumsMusicGenresGetToManyRelatedWithHttpInfo(id, fieldsMusicGenres, limit, limitChildren, include);
		return localVarResponse.getData();
	}

	/**
	 * Albums to Many Related musicGenres with HTTP info returned.
	 *
	 * @param id The ID that uniquely identifies the album. (required)
	 * @param fieldsMusicGenres The resource fields to return for included musicGenres resources. (optional)
	 * @param limit The number of related resources to return. (optional)
	 * @param limitChildren The number of included children to return. (optional)
	 * @param include Related resources to include in the response. (optional)
	 * @return ApiResponse&lt;MusicGenresResponse&gt;
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<MusicGenresResponse> albumsMusicGenresGetToManyRelatedWithHttpInfo(
			final @Nonnull String id, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limit, final @Nullable Integer limitChildren, final @Nullable List<String> include) throws ApiException {
		// The request is built first, so a 400 for a missing id is raised before any I/O.
		final HttpRequest.Builder localVarRequestBuilder = albumsMusicGenresGetToManyRelatedRequestBuilder(id, fieldsMusicGenres, limit, limitChildren, include);

		try {
			final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
				localVarRequestBuilder.build(),
				HttpResponse.BodyHandlers.ofInputStream());
			if (memberVarResponseInterceptor != null) {
				memberVarResponseInterceptor.accept(localVarResponse);
			}
			if (localVarResponse.statusCode()/ 100 != 2) {
				throw getApiException("albumsMusicGenresGetToManyRelated", localVarResponse);
			}
			return new ApiResponse<MusicGenresResponse>(
					localVarResponse.statusCode(),
					localVarResponse.headers().map(),
					localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
						localVarResponse.body(),
						new TypeReference<MusicGenresResponse>() {}
					)
			);
		} catch (final IOException e) {
			throw new ApiException(e);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ApiException(e);
		}
	}

	/**
	 * Builds the GET request for the musicGenres relationship of one album.
	 */
	private HttpRequest.Builder albumsMusicGenresGetToManyRelatedRequestBuilder(
			final @Nonnull String id, final @Nullable List<String> fieldsMusicGenres, final @Nullable Integer limit, final @Nullable Integer limitChildren, final @Nullable List<String> include) throws ApiException {
		// verify the required parameter 'id' is set
		if (id == null) {
			throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing the required parameter 'id' when calling albumsMusicGenresGetToManyRelated");
		}

		final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

		// The related-resource path nests under the album id; the id is encoded, just as it is for
		// the instance path.
		final String localVarPath = "/v1/albums/{id}/musicGenres"
				.replace("{id}", ApiClient.urlEncode(id));

		final List<Pair> localVarQueryParams = new ArrayList<>();
		final StringJoiner localVarQueryStringJoiner = new StringJoiner("&");
		localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "fields[musicGenres]", fieldsMusicGenres));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit", limit));
		// limit[children] is sent under its bracketed name exactly as written here; the name must
		// match the server's parameter literally.
		localVarQueryParams.addAll(ApiClient.parameterToPairs("limit[children]", limitChildren));
		localVarQueryParams.addAll(ApiClient.parameterToPairs("csv", "include", include));

		// This falls back to the plain related path when every optional argument is null.
		if (localVarQueryParams.isEmpty() && localVarQueryStringJoiner.length() == 0) {
			localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));
		} else {
			final StringJoiner queryJoiner = new StringJoiner("&");
			localVarQueryParams.forEach(p -> queryJoiner.add(p.getName() + "=" + p.getValue()));
			if (localVarQueryStringJoiner.length() != 0) {
				queryJoiner.add(localVarQueryStringJoiner.toString());
			}
			localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath + "?" + queryJoiner));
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
	 * A request envelope holding parameters the {@link AlbumsApi#albumsMusicGenresGetToManyRelated} API call.
	 */
	public static final class AlbumsMusicGenresGetToManyRelatedApiRequest {
		private final String id;
		private final List<String> fieldsMusicGenres;
		private final Integer limit;
		private final Integer limitChildren;
		private final List<String> include;

		// Use AlbumsMusicGenresGetToManyRelatedApiRequest.newBuilder() to construct.
		private AlbumsMusicGenresGetToManyRelatedApiRequest(final @Nonnull Builder builder) {
			Objects.requireNonNull(builder, "builder cannot be null");
			this.id = Objects.requireNonNull(builder.id, "id cannot be null");
			this.fieldsMusicGenres = builder.fieldsMusicGenres;
			this.limit = builder.limit;
			this.limitChildren = builder.limitChildren;
			this.include = builder.include;
		}

		/**
		 * The ID that uniquely identifies the album.
		 */
		public String id() {
			return id;
		}

		/**
		 * The resource fields to return for included musicGenres resources.
		 */
		public List<String> fieldsMusicGenres() {
			return fieldsMusicGenres;
		}

		/**
		 * The number of related resources to return.
		 */
		public Integer limit() {
			return limit;
		}

		/**
		 * The number of included children to return.
		 */
		public Integer limitChildren() {
			return limitChildren;
		}

		/**
		 * Related resources to include in the response.
		 */
		public List<String> include() {
			return include;
		}

		public MusicGenresResponse executeUsingApi(final @Nonnull AlbumsApi api) throws ApiException {
			Objects.requireNonNull(api, "api cannot be null");
			return api.albumsMusicGenresGetToManyRelated(this);
		}

		/**
		 * Return a {@link Builder} to use with {@link #AlbumsMusicGenresGetToManyRelatedApiRequest}.
		 *
		 * @return a {@link Builder}
		 */
		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Builder to construct {@link #AlbumsMusicGenresGetToManyRelatedApiRequest}.
		 */
		public static class Builder {

			private String id;

			private List<String> fieldsMusicGenres;

			private Integer limit;

			private Integer limitChildren;

			private List<String> include;

			/**
			 * _required_ The ID that uniquely identifies the album.
			 */
			public Builder id(final @Nonnull String id) {
				this.id = Objects.requireNonNull(id, "id cannot be null");
				return this;
			}

			/**
			 * _optional_ The resource fields to return for included musicGenres resources.
			 */
			public Builder fieldsMusicGenres(final @Nullable List<String> fieldsMusicGenres) {
				this.fieldsMusicGenres = fieldsMusicGenres;
				return this;
			}

			/**
			 * _optional_ The number of related resources to return.
			 */
			public Builder limit(final @Nullable Integer limit) {
				this.limit = limit;
				return this;
			}

			/**
			 * _optional_ The number of included children to return.
			 */
			public Builder limitChildren(final @Nullable Integer limitChildren) {
				this.limitChildren = limitChildren;
				return this;
			}

			/**
			 * _optional_ Related resources to include in the response.
			 */
			public Builder include(final @Nullable List<String> include) {
				this.include = include;
				return this;
			}

			/**
			 * Build an instance of {@link #AlbumsMusicGenresGetToManyRelatedApiRequest} from the builder.
			 *
			 * @return an {@link #AlbumsMusicGenresGetToManyRelatedApiRequest}
			 */
			public AlbumsMusicGenresGetToManyRelatedApiRequest build() {
				return new AlbumsMusicGenresGetToManyRelatedApiRequest(this);
			}
		}
	}
	
	/**
	 * Albums Patch.
	 *
	 * @param apiRequest The envelope containing parameters for the API request.
	 * @return AlbumResponse
	 * @throws ApiException if fails to make API call
	 */
	public AlbumResponse albumsUpdateInstance(final @Nonnull AlbumsUpdateInstanceApiRequest apiRequest) throws ApiException {
		// Returns the album as the server reports it after the patch.
		return albumsUpdateInstanceWithHttpInfo(apiRequest).getData();
	}

	/**
	 * Albums Patch with HTTP info returned.
	 *
	 * @param apiRequest The envelope containing parameters for the API request. The request contains the following parameters:
	 *
	 *    id (required) – The ID that uniquely identifies the album.  This is a path parameter.
	 *
	 *    albumUpdateRequest (required) – The body of the request.
	 *
	 * @return ApiResponse&lt;AlbumResponse&gt;
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<AlbumResponse> albumsUpdateInstanceWithHttpInfo(
			final @Nonnull AlbumsUpdateInstanceApiRequest apiRequest) throws ApiException {
		// Both id and body were enforced as non-null when the envelope was built.
		Objects.requireNonNull(apiRequest, "apiRequest is required");
		final String id = apiRequest.id();
		final AlbumUpdateRequest albumUpdateRequest = apiRequest.albumUpdateRequest();
		return albumsUpdateInstanceWithHttpInfo(id, albumUpdateRequest);
	}

													
	/**
	 * Albums Patch.
	 *
	 * @param id (required) &ndash; The ID that uniquely identifies the album.<br>
	 * @param albumUpdateRequest (required)<br>
	 * @return AlbumResponse
	 * @throws ApiException if fails to make API call
	 */
	public AlbumResponse albumsUpdateInstance(
			final @Nonnull String id, final @Nonnull AlbumUpdateRequest albumUpdateRequest) throws ApiException {
		final ApiResponse<AlbumResponse> localVarResponse = albumsUpdateInstanceWithHttpInfo(id, albumUpdateRequest);
		return localVarResponse.getData();
	}

	/**
	 * Albums Patch with HTTP info returned.
	 *
	 * @param id The ID that uniquely identifies the album. (required)
	 * @param albumUpdateRequest (required)
	 * @return ApiResponse&lt;AlbumResponse&gt;
	 * @throws ApiException if fails to make API call
	 */
	private ApiResponse<AlbumResponse> albumsUpdateInstanceWithHttpInfo(
			final @Nonnull String id, final @Nonnull AlbumUpdateRequest albumUpdateRequest) throws ApiException {
		// A serialization error raised while building is already an ApiException and propagates
		// directly.
		final HttpRequest.Builder localVarRequestBuilder = albumsUpdateInstanceRequestBuilder(id, albumUpdateRequest);

		try {
			final HttpResponse<InputStream> localVarResponse = memberVarHttpClient.send(
				localVarRequestBuilder.build(),
				HttpResponse.BodyHandlers.ofInputStream());
			if (memberVarResponseInterceptor != null) {
				memberVarResponseInterceptor.accept(localVarResponse);
			}
			if (localVarResponse.statusCode()/ 100 != 2) {
				throw getApiException("albumsUpdateInstance", localVarResponse);
			}
			return new ApiResponse<AlbumResponse>(
					localVarResponse.statusCode(),
					localVarResponse.headers().map(),
					localVarResponse.body() == null ? null : memberVarObjectMapper.readValue(
						localVarResponse.body(),
						new TypeReference<AlbumResponse>() {}
					)
			);
		} catch (final IOException e) {
			throw new ApiException(e);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ApiException(e);
		}
	}

	/**
	 * Validates id and body, encodes the body as JSON and builds the PATCH request.
	 */
	private HttpRequest.Builder albumsUpdateInstanceRequestBuilder(
			final @Nonnull String id, final @Nonnull AlbumUpdateRequest albumUpdateRequest) throws ApiException {
		// verify the required parameter 'id' is set
		if (id == null) {
			throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing the required parameter 'id' when calling albumsUpdateInstance");
		}

		// verify the required parameter 'albumUpdateRequest' is set
		if (albumUpdateRequest == null) {
			throw new ApiException(HttpURLConnection.HTTP_BAD_REQUEST, "Missing the required parameter 'albumUpdateRequest' when calling albumsUpdateInstance");
		}

		final HttpRequest.Builder localVarRequestBuilder = HttpRequest.newBuilder();

		final String localVarPath = "/v1/albums/{id}"
				.replace("{id}", ApiClient.urlEncode(id));

		localVarRequestBuilder.uri(URI.create(memberVarBaseUri + localVarPath));

		// Content-Type is set here because this is the only call in the class that sends a body;
		// the GET and DELETE builders set only Accept.
		localVarRequestBuilder
				.header("Content-Type", "application/json")
				.header("Accept", "application/json");

		try {
			// Serialization happens while the builder is being made, so a model that cannot be
			// mapped fails with an ApiException before anything is sent.
			final byte[] localVarPostBody = memberVarObjectMapper.writeValueAsBytes(albumUpdateRequest);
			// The serialized bytes are captured now; changing albumUpdateRequest after this point
			// does not alter the body of this request.
			localVarRequestBuilder.method("PATCH", HttpRequest.BodyPublishers.ofByteArray(localVarPostBody));
		} catch (final IOException e) {
			throw new ApiException(e);
		}
		// The timeout and the interceptor come after the body is set, keeping the same order as
		// the other builders so interceptors see a complete request.
		if (memberVarReadTimeout != null) {
			localVarRequestBuilder.timeout(memberVarReadTimeout);
		}
		if (memberVarInterceptor != null) {
			memberVarInterceptor.accept(localVarRequestBuilder);
		}
		return localVarRequestBuilder;
	}

	/**
	 * A request envelope holding parameters the {@link AlbumsApi#albumsUpdateInstance} API call.
	 */
	public static final class AlbumsUpdateInstanceApiRequest {
		private final String id;
		private final AlbumUpdateRequest albumUpdateRequest;

		// Use AlbumsUpdateInstanceApiRequest.newBuilder() to construct.
		private AlbumsUpdateInstanceApiRequest(final @Nonnull Builder builder) {
			Objects.requireNonNull(builder, "builder cannot be null");
			this.id = Objects.requireNonNull(builder.id, "id cannot be null");
			// This catches build() called without ever setting albumUpdateRequest.
			this.albumUpdateRequest = Objects.requireNonNull(builder.albumUpdateRequest, "albumUpdateRequest cannot be null");
		}

		/**
		 * The ID that uniquely identifies the album.
		 */
		public String id() {
			return id;
		}

		public AlbumUpdateRequest albumUpdateRequest() {
			return albumUpdateRequest;
		}

		public AlbumResponse executeUsingApi(final @Nonnull AlbumsApi api) throws ApiException {
			Objects.requireNonNull(api, "api cannot be null");
			return api.albumsUpdateInstance(this);
		}

		/**
		 * Return a {@link Builder} to use with {@link #AlbumsUpdateInstanceApiRequest}.
		 *
		 * @return a {@link Builder}
		 */
		public static Builder newBuilder() {
			return new Builder();
		}

		/**
		 * Builder to construct {@link #AlbumsUpdateInstanceApiRequest}.
		 */
		public static class Builder {

			private String id;

			private AlbumUpdateRequest albumUpdateRequest;

			/**
			 * _required_ The ID that uniquely identifies the album.
			 */
			public Builder id(final @Nonnull String id) {
				this.id = Objects.requireNonNull(id, "id cannot be null");
				return this;
			}

			/**
			 * _required_ The body of the request.
			 */
			public Builder albumUpdateRequest(final @Nonnull AlbumUpdateRequest albumUpdateRequest) {
				this.albumUpdateRequest = Objects.requireNonNull(albumUpdateRequest, "albumUpdateRequest cannot be null");
				return this;
			}

			/**
			 * Build an instance of {@link #AlbumsUpdateInstanceApiRequest} from the builder.
			 *
			 * @return an {@link #AlbumsUpdateInstanceApiRequest}
			 */
			public AlbumsUpdateInstanceApiRequest build() {
				return new AlbumsUpdateInstanceApiRequest(this);
			}
		}
	}
}
