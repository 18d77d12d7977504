/*
 * Fills in default console and output-file layout patterns as system properties when the bundle
 * starts, leaving any non-blank value already set untouched. The literals equal CONSOLE_LOG_FORMAT
 * and OUTPUT_FILE_LOG_FORMAT, and stop does nothing.
 */
package com.apple.transporter.log4j2.impl;

import java.util.Optional;

import org.apache.logging.log4j.util.Strings;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Log4J2BundleActivator implements BundleActivator {
    public void start(BundleContext context) throws Exception {
        // set ytdlogger defaults
        Optional<String> consoleFormat = getSysProp("com.apple.transporter.log.consoleFormat", null);
        if (consoleFormat.isEmpty()) {
            System.setProperty("com.apple.transporter.log.consoleFormat",
                    "[%d{yyyy-MM-dd HH:mm:ss zzz}] <%t> %5level: %msg%n");
        }

        Optional<String> outFileFormat = getSysProp("com.apple.transporter.log.outFileLogFormat", null);
        if (outFileFormat.isEmpty()) {
            System.setProperty("com.apple.transporter.log.outFileLogFormat",
                    "[%d{yyyy-MM-dd HH:mm:ss zzz}] <%t> %5level: %notEmpty{[%marker] }%msg%n");
        }

    }

    public void stop(BundleContext context) {
    }

    /**
     * Blank or unset properties come back as the default, which here is always null and so yields
     * empty.
     */
    private Optional<String> getSysProp(String key, String defaultValue) {
        String v = System.getProperty(key);
        if (Strings.isBlank(v)){
            return Optional.ofNullable(defaultValue);
        }

        return Optional.of(v);
    }


}
