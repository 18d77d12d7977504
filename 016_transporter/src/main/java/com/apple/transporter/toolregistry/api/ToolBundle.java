package com.apple.transporter.toolregistry.api;

import org.osgi.framework.Bundle;

/**
 * A bundle marked as holding tools
 */
public interface ToolBundle {
    
    /**
     * Returns the bundle that this ToolBundle object retains.
     * @return the bundle
     */
    Bundle getBundle();
    
    /**
     * Returns the name that this bundle provides for its tool properties
     * resource.
     * @return the resource name
     */
    String getPropertiesResourceName();
}
