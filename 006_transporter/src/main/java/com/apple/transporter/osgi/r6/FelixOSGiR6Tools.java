/*
 * Builds the Felix launch configuration: it loads Felix's configuration properties, falls back to
 * an empty map when none are returned, copies system properties in, then disables Felix URL
 * handlers.
 */
package com.apple.transporter.osgi.r6;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.main.Main;

/**
 * Class gatering Felix OSGi R6 Tools.
 */
public class FelixOSGiR6Tools {

    private FelixOSGiR6Tools() {
    }

    public static Map<String, String> getFrameworkImplementationSpecificConfigProperties() {
        Map<String, String> configProperties = Main.loadConfigProperties();
        if (configProperties == null) {
            configProperties = new HashMap<>();
        }
        // Copying happens after the null check so system properties always have a map to land in.
        Main.copySystemProperties(configProperties);
        // Switch off Felix URL handlers creation
        configProperties.put("felix.service.urlhandlers", "false");
        return configProperties;
    }
}
