/*
 * Supplies the framework-specific configuration properties for Eclipse OSGi, which here is always
 * a new, empty map.
 */
package com.apple.transporter.osgi.r6;

import java.util.HashMap;
import java.util.Map;

/**
 * Class gathering Eclipse OSGi specific functionalities.
 */
public class EclipseOSGiR6Tools {

    private EclipseOSGiR6Tools() {
    }

    public static Map<String, String> getFrameworkImplementationSpecificConfigProperties() {
        return new HashMap<>();
    }
}
