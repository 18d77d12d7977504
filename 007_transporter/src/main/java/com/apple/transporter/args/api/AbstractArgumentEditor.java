package com.apple.transporter.args.api;

import org.osgi.framework.Version;

/**
 * An abstract implementation of an {@link ArgumentEditor}. Subclass from this class
 * to create your own
 *
 */
public abstract class AbstractArgumentEditor implements ArgumentEditor {

	/** The name of the {@code ArgumentEditor} */
	private final String name;

	/** The priority in {@link ArgumentEditor#sort(java.util.List)} */
	private final int priority;
	
	/** The {@code ArgumentEditor}'s version */
	private final Version version;

	/**
	 * Creates an instance of {@code AbstractArgumentEditor}
	 *
	 * @param name The name of the editor
	 * @param version The semantic version of the editor
	 * @param priority The priority used in {@link ArgumentEditor#sort(java.util.List)}
	 */
	public AbstractArgumentEditor(String name, Version version, int priority) {
		// Values are stored as given; no null check is made even though the interface marks name
		// and version as non-null.
		this.name = name;
		this.version = version;
		this.priority = priority;
	}
	
	@Override
   public String name() {
		return name;
	}

	@Override
	public Version version() {
		return version;
	}

	@Override
   public int sortPriority() {
		return priority;
	}
	
	/**
	 * Redeclared abstract so each subclass must supply the edit; the base class only holds
	 * identity and ordering data.
	 */
	@Override
	public abstract String[] editArgs(String[] args);

}
