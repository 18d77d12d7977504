package com.apple.transporter.toolregistry;

import com.apple.transporter.toolregistry.api.ToolBundle;
import com.apple.transporter.toolregistry.api.ToolRegistry;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.osgi.framework.Bundle;

/**
 * The ToolRegistryImpl allows devs to register their tools from properties files provided in bundles
 * as well as register tools individually.<br/><br/>
 *
 * An entry consists of the name of the tool and its version.
 */
public class ToolRegistryImpl implements ToolRegistry
{
    private final Map<String, String> registry = new TreeMap<String, String>();
    private final List<ToolBundle> toolBundles = new ArrayList<ToolBundle>();

    @Override
    public List<ToolBundle> getToolBundles()
    {
        synchronized (this)
        {
            return new ArrayList<ToolBundle>(toolBundles);
        }
    }

    /**
     * Keeps the bundle and registers the tools its properties resource lists.
     */
    @Override
    public void registerToolBundle(ToolBundle bundle)
    {
        synchronized (this)
        {
            toolBundles.add(bundle);
        }
        registerToolsInBundleFromProperties(bundle.getBundle(), bundle.getPropertiesResourceName());
    }

    @Override
    public Map<String, String> getRegisteredTools()
    {
        synchronized (this)
        {
            // The returned map is a live read-only view, not a snapshot; later registrations show
            // through it and iterating it is not guarded by this lock.
            return Collections.unmodifiableMap(registry);
        }
    }

    @Override
    public void registerTool(String toolName, String toolVersion)
    {
        synchronized (this)
        {
            // A second registration under the same name replaces the earlier version; the TreeMap
            // keeps names sorted and rejects a null name.
            registry.put(toolName, toolVersion);
        }
    }

    @Override
    public boolean registerToolsInBundleFromProperties(Bundle bundle, String propertiesFileName)
    {
        // check to make sure the bundle is valid
        if (null == bundle)
        {
            return false;
        }

        // A missing resource is reported as false rather than an exception, as is a null bundle or
        // an unreadable file.
        URL url = bundle.getResource(propertiesFileName);
        if (null == url)
        {
            return false;
        }

        // read the properties file
        Properties props = new Properties();
        try
        {
            props.load(url.openConnection().getInputStream());
        }
        catch (IOException iox)
        {
            return false;
        }

        // Add the entries of the property file, keyed by tool name and bundle
        props.forEach((key, value) -> {
            // Suffixing the bundle's symbolic name and version keeps the same tool key from two
            // bundles apart, e.g. "ant (com.example.tools-1.2.0)".
            String tool = String.format("%s (%s-%s)", key, bundle.getSymbolicName(), bundle.getVersion());
            registerTool(tool, value.toString());
        });

        // Successfully registered tools in this property file
        return true;
    }
}
