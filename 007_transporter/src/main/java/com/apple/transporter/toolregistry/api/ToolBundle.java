package com.apple.transporter.toolregistry.api;

import org.osgi.framework.Bundle;

/**
 * A bundle instance that contains one or more Transporter tools.
 */
public interface ToolBundle {
	/**
	 * The OSGi bundle
	 *
	 * @return the bundle
	 */
	Bundle getBundle();

	/**
	 * The name of the properties resource loaded with the {@link ToolRegistry#registerToolsInBundleFromProperties(Bundle, String)}.
	 * <p>
	 * <i>The default implementation returns <code>tool.properties</code> as the resource name.</i>
	 * </br>
	 * The contents of the resource must look similar to the following
	 * <pre>
	 *    tool1=com.example.multitooldriver.Tool1
	 *    tool2=com.example.multitooldriver.Tool2
	 * </pre>
	 * </p>
	 *
	 * @return the resource name of the tool properties
	 */
	default String getPropertiesResourceName() {
		// Bundles that keep their tool list under another resource name must override this.
		return "tool.properties";
	}
}
