/*
 * Defines a logging setup service. configure applies a settings dictionary, addFileLogger attaches
 * a logger that writes to a file, and removeLogger detaches it by the same logger name. The
 * default methods supply the appender name and the console and file layout patterns, and system
 * properties can override the patterns.
 */
package com.apple.transporter.log4j2;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Optional;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.osgi.service.cm.ConfigurationException;

public interface Log4J2ConfigurationTool {
    void configure(Dictionary<String, Object> config) throws ConfigurationException;

    Logger addFileLogger(File logFile, String loggerName, Optional<String> appenderName, Level level, boolean additive)
                            throws IOException;

    void removeLogger(String loggerName, Optional<String> optAppenderName);


    /*
     * DEFAULT IMPLEMENTATIONS
     */

    String CONSOLE_LOG_FORMAT = "[%d{yyyy-MM-dd HH:mm:ss zzz}] <%t> %5level: %msg%n";
    String OUTPUT_FILE_LOG_FORMAT = "[%d{yyyy-MM-dd HH:mm:ss zzz}] <%t> %5level: %notEmpty{[%marker] }%msg%n";

    default String outputFileAppenderName(){ return "Outfile"; }

    /**
     * Boolean.getBoolean is true only when debug.logging equals "true", ignoring case. In that
     * case the pattern gains the logger name (%c{10}) and any consoleFormat property is ignored.
     */
    default String consoleLogFormat(){
        return Boolean.getBoolean("debug.logging")
                ? "%c{10} - [%d{yyyy-MM-dd HH:mm:ss zzz}] <%t> %5level: %msg%n"
                : System.getProperty("com.apple.transporter.log.consoleFormat", CONSOLE_LOG_FORMAT);
    }

    default String outputFileLogFormat(){
        return System.getProperty("com.apple.transporter.log.outFileLogFormat", OUTPUT_FILE_LOG_FORMAT);
    }
}
