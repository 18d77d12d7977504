package com.apple.transporter.osgi.r4;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.main.Main;

/**
 * Class gathering Felix OSGi R4 Tools.
 */
public class FelixOSGiR4Tools {

    private FelixOSGiR4Tools() {
    }

    public static Map<String, String> getFrameworkImplementationSpecificConfigProperties() {
        Map<String, String> configProperties = Main.loadConfigProperties();
        if (configProperties == null) {
            configProperties = new HashMap<>();
        }
        Main.copySystemProperties(configProperties);
        // Switch off Felix URL handlers creation
        configProperties.put("felix.service.urlhandlers", "false");
        return configProperties;
    }
}
