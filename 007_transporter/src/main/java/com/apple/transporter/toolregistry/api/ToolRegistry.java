package com.apple.transporter.toolregistry.api;

import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Transporter SPI for Tool Registration.
 *
 * Registry provider must implement accessor and mutator methods to registered tools.
 *
 */
public interface ToolRegistry {

	/**
	 * The registry of tool names mapped to implementing class names.
	 * This registry must be mutable to allow for inserting and removing individual tools.
	 * Use {@code registerTool(String, String)} to add to the registry.
	 *
	 * @return the registry of tool to classname
	 */
	Map<String, String> getRegisteredTools();

	/**
	 * The provider given list of objects which represent a set of tools in the
	 * following format, organized into OSGi bundles.
	 * 
	 * @return the list of tool bundles
	 */
	List<ToolBundle> getToolBundles();

	/**
	 * The method that an implementation of the registry gets to register a new tool
	 * class with a tool name.
	 *
	 * @param toolName the name of the tool
	 * @param className the class implementation of the tool
	 */
	void registerTool(String toolName, String className);

	/**
	 * The method that an implementation of the registry gets to register a bundle.
	 * A bundle contains one or more tools which implement the Transporter SPI, and
	 * a descriptor of those tools.
	 * 
	 * @param bundle the bundle to register
	 */
	void registerToolBundle(ToolBundle bundle);

	/**
	 * Load a property file within a bundle, then use it to register any
	 * tools the bundle provides.
	 * 
	 * @param bundle the bundle to load the properties of
	 * @param propertiesName the name of the properties document
	 * @return {@code true} if the properties document was found and the tools
	 *         registered successfully. {@code false} if the properties document
	 *         could not be found or parsed.
	 */
	boolean registerToolsInBundleFromProperties(Bundle bundle, String propertiesName);
}
