/*
 * Holds the fields common to every web service response, read from JSON by their Jackson property
 * names and logged according to each field's Log annotation. Instances come either from Jackson or
 * from the nested Builder, whose setters each pass addSetter a lambda that writes one field on the
 * object the supplier creates. Keys with no matching field go to the inherited unknown-value
 * store, except those listed by getKeysToIgnore. The boolean accessors map a null field to false,
 * and didSucceed infers an outcome from the error fields when Success is absent.
 */
package com.apple.transporter.core.ws.dto.results;

import com.apple.transporter.core.jackson.IsoInstantDeserializer;
import com.apple.transporter.core.jackson.IsoInstantSerializer;
import com.apple.transporter.core.util.Log;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The base response object that contains those field that are found in all responses.
 *
 */
public class BaseResults extends UnknownResults {

	/**
	 * Builder Pattern for {@link BaseResults}s
	 */
	public static class Builder<T extends BaseResults> extends UnknownResults.Builder<T> {

		/**
		 * Create our Builder. Capture the Object Supplier here.
		 *
		 * @param objectSupplier The object supplier.
		 */
		protected Builder(Supplier<T> objectSupplier) {
			super(objectSupplier);
		}

		/**
		 * Each setter below returns this so calls can be chained; the lambda captures the argument
		 * and assigns it directly, so a null argument leaves the field null.
		 */
		public Builder<T> setExpiration(ZonedDateTime sessionExpiration) {
			super.addSetter((result) -> result.sessionExpiration = sessionExpiration);
			return this;
		}

		public Builder<T> setSessionIsInvalid(Boolean sessionIsInvalid) {
			super.addSetter((result) -> result.sessionIsInvalid = sessionIsInvalid);
			return this;
		}

		public Builder<T> setStreamingSettings(Map<String, Object> streamingSettings) {
			super.addSetter((result) -> result.streamingSettings = streamingSettings);
			return this;
		}

		public Builder<T> setTxHeaders(Map<String, Object> txHeaders) {
			super.addSetter((result) -> result.txHeaders = txHeaders);
			return this;
		}

		public Builder<T> setEnableJwtForAllCalls(Boolean enableJwtForAllCalls) {
			super.addSetter((result) -> result.enableJwtForAllCalls = enableJwtForAllCalls);
			return this;
		}

		public Builder<T> setRestartClient(Boolean restartClient) {
			super.addSetter((result) -> result.restartClient = restartClient);
			return this;
		}

		public Builder<T> setSmartClientLoggingEnabled(Boolean smartClientLoggingEnabled) {
			super.addSetter((result) -> result.smartClientLoggingEnabled = smartClientLoggingEnabled);
			return this;
		}

		public Builder<T> setSuccess(Boolean success) {
			super.addSetter((result) -> result.success = success);
			return this;
		}

		public Builder<T> setErrorCode(Integer errorCode) {
			super.addSetter((result) -> result.errorCode = errorCode);
			return this;
		}

		public Builder<T> setErrorMessage(String errorMessage) {
			super.addSetter((result) -> result.errorMessage = errorMessage);
			return this;
		}

		public Builder<T> setErrorHelpURL(String errorHelpURL) {
			super.addSetter((result) -> result.errorHelpURL = errorHelpURL);
			return this;
		}

		/**
		 * The list reference is stored as given; getErrors later wraps it in an unmodifiable view.
		 */
		public Builder<T> setErrorStrings(List<String> errorStrings) {
			super.addSetter((result) -> result.errorStrings = errorStrings);
			return this;
		}

	}

	/**
	 * Starts a builder whose supplier creates a plain BaseResults through its no-argument
	 * constructor.
	 */
	public static Builder<BaseResults> builder() {
		return new Builder<>(BaseResults::new);
	}

	/**
	 * Response keys that UnknownResults.set drops instead of keeping as unknown values;
	 * getKeysToIgnore returns this set.
	 */
	private static final Set<String> IGNORE_UNKNOWNS
		= new HashSet<>(Arrays.asList("MultipartUploadsEnabled"));

	/**
	 * The local time when the session token will expire.
	 */
	@JsonProperty("SessionExpiration")
	@JsonDeserialize(using = IsoInstantDeserializer.class)
	@JsonSerialize(using = IsoInstantSerializer.class)
	@Log
	ZonedDateTime sessionExpiration;

	/**
	 * True if the session token is no longer valid.
	 */
	@JsonProperty("SessionInvalid")
	@Log
	Boolean sessionIsInvalid;

	/**
	 * The streaming settings.
	 */
	@JsonProperty("StreamingSettings")
	@Log(Log.Loggability.INVISIBLE)
	Map<String, Object> streamingSettings;

	/**
	 * The generic HTTP Tx Headers
	 */
	@JsonProperty("TxHeaders")
	@Log
	Map<String, Object> txHeaders;

	/**
	 * True if JWT should be used for all calls.
	 */
	@JsonProperty("EnableJWTForAllCalls")
	@Log(Log.Loggability.INVISIBLE)
	Boolean enableJwtForAllCalls;

	/**
	 * Enable system logging of certain API's.
	 */
	@JsonProperty("SmartClientLoggingEnabled")
	@Log
	Boolean smartClientLoggingEnabled;

	/**
	 * Tells the client to restart.
	 */
	@JsonProperty("RestartClient")
	@Log
	Boolean restartClient;

	/**
	 * True if the client should use the REST APIs.
	 */
	@JsonProperty("ShouldUseRESTAPIs")
	@Log(Log.Loggability.INVISIBLE)
	Boolean shouldUseRESTAPIs;

	/**
	 * True if this JSON-RPC call was successful. False if not.
	 */
	@JsonProperty("Success")
	@Log
	Boolean success;

	/**
	 * If {@link #success} is false, then this field will contain the error code value.
	 */
	@JsonProperty("ErrorCode")
	@Log
	Integer errorCode;

	/**
	 * If {@link #success} is false, then this field will contain the error message text.
	 */
	@JsonProperty("ErrorMessage")
	@Log
	String errorMessage;

	/**
	 * Help link sent alongside an error; it is stored as received and compared in equals and
	 * hashCode.
	 */
	@JsonProperty("ErrorHelpURL")
	@Log
	String errorHelpURL;

	/**
	 * When needed a list of error descriptors will come back here.
	 */
	@JsonProperty("Errors")
	@Log
	List<String> errorStrings;

	/**
	 * Overrides the empty default, so a MultipartUploadsEnabled key in a response is discarded
	 * instead of being stored in the unknown-value map.
	 */
	@Override
	public Set<String> getKeysToIgnore() {
		return IGNORE_UNKNOWNS;
	}

	public ZonedDateTime getSessionExpiration() {
		return sessionExpiration;
	}

	/**
	 * A null field, meaning the key was absent or never set, reads as false; the other boolean
	 * accessors below follow the same rule.
	 */
	public boolean sessionIsInvalid() {
		if (null == sessionIsInvalid) {
			return false;
		}
		return sessionIsInvalid.booleanValue();
	}

	public Map<String, Object> getStreamingSettings() {
		return streamingSettings;
	}

	public Map<String, Object> getTxHeaders() {
		return txHeaders;
	}

	public boolean enableJwtForAllCalls() {
		if (null == enableJwtForAllCalls) {
			return false;
		}
		return enableJwtForAllCalls.booleanValue();
	}

	public boolean smartClientLoggingEnabled() {
		if (null == smartClientLoggingEnabled) {
			return false;
		}
		return smartClientLoggingEnabled.booleanValue();
	}

	public boolean restartClient() {
		if (null == restartClient) {
			return false;
		}
		return restartClient.booleanValue();
	}

	public boolean shouldUseRESTAPIs() {
		if (null == shouldUseRESTAPIs) {
			return false;
		}
		return shouldUseRESTAPIs.booleanValue();
	}

	/**
	 * When Success was not sent, the outcome is inferred: any error code, error message or
	 * non-empty error list means failure. For example, success null with errorCode 5 gives false,
	 * while success null with every error field null and no errors gives true. An explicit Success
	 * value always wins, even when error fields are set.
	 */
	public boolean didSucceed() {
		if (null == success) {
			if (null != getErrorCode()
					|| null != getErrorMessage()
					|| !getErrors().isEmpty()) {
				return false;
			}
			return true;
		}
		return success.booleanValue();
	}

	public boolean didFail() {
		return !didSucceed();
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorHelpURL() {
		return errorHelpURL;
	}

	/**
	 * Never returns null: a null list becomes an empty list, and a stored list is wrapped
	 * read-only so callers cannot change it through the returned view.
	 */
	public List<String> getErrors() {
		if (null == errorStrings) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(errorStrings);
	}

	@Override
	public int hashCode() {
		// Takes the inherited hash of the unknown values, scales it by 89, then adds a hash of
		// this class's fields.
		int hash = super.hashCode() * 89;
		return hash + Objects.hash(	sessionExpiration, sessionIsInvalid,
									streamingSettings, txHeaders,
									enableJwtForAllCalls, restartClient,
									smartClientLoggingEnabled,
									success,
									errorCode, errorMessage, errorHelpURL, errorStrings);
	}

	@Override
	public boolean equals(Object obj) {
		if (null == obj) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		// The superclass check compares the unknown-value maps, so two results with the same
		// fields but different unknown keys are unequal.
		if (!super.equals(obj)) {
			return false;
		}
		if (obj instanceof BaseResults) {
			BaseResults oth = (BaseResults)obj;
			if (!Objects.equals(sessionExpiration, oth.sessionExpiration)) {
				return false;
			}
			// Flags are compared through their accessors, so a null flag equals an explicit false
			// here.
			if (sessionIsInvalid() != oth.sessionIsInvalid()) {
				return false;
			}
			if (!Objects.equals(streamingSettings, oth.streamingSettings)) {
				return false;
			}
			if (!Objects.equals(txHeaders, oth.txHeaders)) {
				return false;
			}
			if (enableJwtForAllCalls() != oth.enableJwtForAllCalls()) {
				return false;
			}
			if (restartClient() != oth.restartClient()) {
				return false;
			}
			if (smartClientLoggingEnabled() != oth.smartClientLoggingEnabled()) {
				return false;
			}
			if (!Objects.equals(success, oth.success)) {
				return false;
			}
			if (!Objects.equals(errorCode, oth.errorCode)) {
				return false;
			}
			if (!Objects.equals(errorMessage, oth.errorMessage)) {
				return false;
			}
			if (!Objects.equals(errorHelpURL, oth.errorHelpURL)) {
				return false;
			}
			// Compared through getErrors, so a null list and an empty list count as equal.
			if (!Objects.equals(getErrors(), oth.getErrors())) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Set {@link #restartClient} to 'true' and {@link #success} to 'false'.
	 *
	 * @param results The results to update.
	 */
	public static void setRestartClient(BaseResults results) {
		// Setting success to false makes didSucceed return false and didFail return true, whatever
		// the error fields hold.
		results.restartClient = true;
		results.success = false;
	}

}
