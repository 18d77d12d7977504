package com.apple.transporter.launcher.util;

/**
 * A named setting read from the system properties, with a default value or a reference to
 * another setting that supplies the default.
 */
public interface PropertyEnum {
	String getKey();

	String getDefaultValue();

	boolean canUseOnCommandLine();

	/**
	 * Null means the default comes from getDefaultValue.
	 */
	default PropertyEnum getReference() {
		return null;
	}

	/**
	 * @return left: the value set in the system properties, or null; right: the default value
	 *         (the referenced setting's value where there is a reference).
	 */
	default Pair<String, String> getValuePair() {
		final PropertyEnum reference = getReference();
		// Follows references on every call, so the chain must not loop; a referenced setting
		// changed later is picked up.
		final String defaultValue = (reference != null) ? reference.getValue() : getDefaultValue();
		return Pair.of(System.getProperty(getKey()), defaultValue);
	}

	/** The value set in the system properties, else the default. */
	default String getValue() {
		final Pair<String, String> pair = getValuePair();
		return (pair.left != null) ? pair.left : pair.right;
	}

	/** Sets the value in the system properties, or clears it when the value is null. */
	default void setOrClearValue(String value) {
		if (value == null) {
			System.clearProperty(getKey());
		} else {
			System.setProperty(getKey(), value);
		}
	}

	/**
	 * True only for the text true in any case; unset with no default gives false.
	 */
	default boolean booleanValue() {
		return Boolean.parseBoolean(getValue());
	}
}
