package com.apple.transporter.toolregistry.api;

import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * A registry that knows where tools live
 */
public interface ToolRegistry {
    
    /**
     * Adds a set of tools to the registry residing in the bundle provided.
     * 
     * @param bundle         The bundle to register
     * @param resourceName   A fully qualified resource name
     * @return {@code true} if there was at least one tool named in the resource,
     *                      {@code false} otherwise.
     */
    boolean registerToolsInBundleFromProperties(Bundle bundle, String resourceName);
    
    /**
     * Adds a single bundle to the registry. This method is the exact equivalent to
     * calling {@link #registerToolsInBundleFromProperties(Bundle, String)} with the
     * bundle and resource name embedded in the tool bundle object.
     * 
     * @param toolBundle The tool Bundle to register.
     */
    void registerToolBundle(ToolBundle toolBundle);
    
    /**
     * Registers a single tool under the name provided.
     * 
     * @param toolName The name of the tool to register
     * @param path     The absolute path to the tool
     */
    void registerTool(String toolName, String path);
    
    /**
     * Returns all tools currently registered in this registry.
     *
     * @return a map containing the registered tools in this registry
     */
    Map<String, String> getRegisteredTools();
}
