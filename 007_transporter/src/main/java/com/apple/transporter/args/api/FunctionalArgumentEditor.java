/*
 * Wraps a caller-supplied function as an argument editor, leaving name, version and sort priority
 * to the superclass.
 */
package com.apple.transporter.args.api;

import java.util.function.Function;

import org.osgi.framework.Version;

public class FunctionalArgumentEditor extends AbstractArgumentEditor {

	private final Function<String[], String[]> function;
	
	public FunctionalArgumentEditor(String name, Version version, int priority, Function<String[], String[]> function) {
		super(name, version, priority);
		
		this.function = function;
	}

	@Override
	public String[] editArgs(String[] args) {
		// Returns whatever the function yields for the given array, without further changes.
		return function.apply(args);
	}
	
}
