package com.apple.transporter.launcher.osgi.manifest;

import java.util.Collections;
import java.util.Map;

/**
 * One clause of a manifest header: its name with its attributes ({@code a=b}) and directives
 * ({@code a:=b}).
 */
public class Clause {
	private final String name;
	private final Map<String, String> attributes;
	private final Map<String, String> directives;

	/**
	 * The maps are kept as given, so later changes to them show through.
	 */
	public Clause(String name, Map<String, String> attributes, Map<String, String> directives) {
		this.name = name;
		this.attributes = attributes;
		this.directives = directives;
	}

	public String getName() {
		return name;
	}

	/** @return the attribute's value, or null */
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public Map<String, String> getAttributes() {
		// A read-only view: callers cannot change the clause through it.
		return Collections.unmodifiableMap(attributes);
	}

	@Override
	public String toString() {
		return name + attributes + directives;
	}
}
