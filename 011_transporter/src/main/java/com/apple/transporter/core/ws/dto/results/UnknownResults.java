package com.apple.transporter.core.ws.dto.results;

import com.apple.transporter.core.util.ObjectBuilder;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * This is the base class for the web service response objects that
 * handle any unknown data being returned from the web service response.
 *
 */
public abstract class UnknownResults {

	/**
	 * Builder Pattern for {@link UnknownResults}s
	 */
	public static class Builder<T extends UnknownResults> extends ObjectBuilder<T> {

		/**
		 * Create our Builder. Capture the Object Supplier here.
		 *
		 * @param objectSupplier The object supplier.
		 */
		protected Builder(Supplier<T> objectSupplier) {
			super(objectSupplier);
		}

		/**
		 * Routes through set, so keys in getKeysToIgnore are skipped here as well.
		 */
		public Builder<T> setUnknownValue(Object key, Object value) {
			super.addSetter((result) -> result.set(key, value));
			return this;
		}

	}

	private Map<Object, Object> unknownValues;

	/**
	 * The keys to ignore if found inside of the web service response.
	 * @return The keys to ignore.
	 */
	public Set<String> getKeysToIgnore() {
		return Collections.emptySet();
	}

	/**
	 * Stores a value that has no matching field, unless its key is ignored.
	 * @param key The key.
	 * @param value The value.
	 */
	@JsonAnySetter
	void set(Object key, Object value) {
		// Ignored keys are skipped before the map is created, so a response with only ignored keys
		// leaves it null.
		if (getKeysToIgnore().contains(key)) {
			return;
		}
		// The map is created lazily on the first stored key.
		if (null == unknownValues) {
			unknownValues = new HashMap<>();
		}
		unknownValues.put(key, value);
	}

	@JsonIgnore
	public Map<Object, Object> getUnknownValues() {
		// Never returns null; callers get a read-only view.
		if (null == unknownValues) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(unknownValues);
	}

	@Override
	public int hashCode() {
		return Objects.hash(unknownValues);
	}

	@Override
	public boolean equals(Object obj) {
		if (null == obj)
			return false;
		if (this == obj)
			return true;
		if (obj instanceof UnknownResults) {
			UnknownResults oth = (UnknownResults)obj;
			// Compares the raw field, so a null map and an empty map are not equal.
			if (!Objects.equals(unknownValues, oth.unknownValues))
				return false;
			return true;
		}
		return false;
	}

}
