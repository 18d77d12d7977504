/*
 * Sets up the shared static Logger when logging is activated. It installs an empty config map, the
 * OS detector and a package log whose layout comes from buildLayout. On the first activation only,
 * it adds a file appender to the Log4j root logger, and then it starts the Logger. The appender is
 * added only when the system property com.apple.transporter.logging.fileName is set. If that path
 * fails validation, a UUID-named file under logs is used instead, and its absolute path is written
 * back to the same property. deactivateLogging closes the Logger's print stream.
 */
package com.apple.transporter.core.log.impl;

import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.PackageLog;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.log4j2.BundleLoggingActivator;
import com.apple.transporter.log4j2.Log4J2ConfigurationTool;
import com.apple.transporter.log4j2.LogFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope=ServiceScope.SINGLETON)
public class CoreLoggingActivator implements BundleLoggingActivator {

	/**
	 * Flipped once by getAndSet in activateLogging, so the root logger gets the "Output" file
	 * appender at most once, even if activation runs again.
	 */
	private final AtomicBoolean outputFileConfigured = new AtomicBoolean();

	@Reference
	private OperatingSystemDetector osDetector;

	@Reference
	private Log4J2ConfigurationTool log4j2ConfigurationTool;
	@Reference
	private LogFileUtil logFileUtil;


	@Override
	public void activateLogging() {
		Logger.setConfigMap(new HashMap<>());
		Logger.setOperatingSystemDetector(this.osDetector);
		// PackageLog gets buildLayout as a callback, so its layout follows the same console format
		// property as the file appender.
		Logger.setPackageLog(new PackageLog("PackageLog", this::buildLayout));
		if (!this.outputFileConfigured.getAndSet(true)) {
			this.addOutputFileAppender();
		}
		Logger.startLogger();
	}


	@Override
	public void deactivateLogging() {
		Logger.closeLogPrintStream();
	}

	/**
	 * The system property com.apple.transporter.log.consoleFormat overrides the format from
	 * Log4J2ConfigurationTool, and the passed configuration binds the layout to the active Log4j
	 * setup.
	 */
	private PatternLayout buildLayout(Configuration config) {
		final String patternFormat = System.getProperty("com.apple.transporter.log.consoleFormat", this.log4j2ConfigurationTool.consoleLogFormat());
		return PatternLayout.newBuilder().withPattern(patternFormat).withConfiguration(config).build();
	}

	@SuppressWarnings("resource")
	private void addOutputFileAppender() {

		final Optional<String> fileName = SysProps.getString("com.apple.transporter.logging.fileName");
		// With no property set there is no file output at all; validation and fallback run only
		// when a name was given.
		if (fileName.isEmpty()) return;

		File logFile = null;

		Optional<File> logFileTemp = this.logFileUtil.validateAndCreateLogFile(fileName.get(), Logger.simpleLogger());
		if (logFileTemp.isPresent()) {
			logFile = logFileTemp.get();
		} else {
			logFileTemp = null;
		}

		String logFilePath;
		// A null here means validation of the requested path failed, so a generated file is used
		// instead.
		if (logFileTemp == null) {
			//Fall back to a randomly named .log file in the logs directory if the user specified filename isn't validated.
			try {
				// The logs directory is created before the generated path is validated, so that a
				// missing parent directory does not make the fallback fail too.
				var logFileDir = CoreFileUtil.absolutePathForPath("logs");
				java.nio.file.Files.createDirectories(Paths.get(logFileDir));
			} catch (IOException iox) {
				throw new RuntimeException("Could not configure logging, check your output path: " + fileName.get(), iox);
			}
			// For example, this gives logs/<random UUID>.log, relative until the log file utility
			// resolves it to an absolute path.
			final String defaultFileName = "logs" + File.separator + UUID.randomUUID() + ".log";
			logFileTemp = this.logFileUtil.validateAndCreateLogFile(defaultFileName, Logger.simpleLogger());
			if(logFileTemp.isEmpty()) throw new RuntimeException("Could not configure logging, check your output path: " + fileName.get());
			logFile = logFileTemp.get();
			//publish the replacement file name through the system property.
			logFilePath = logFile.getAbsolutePath();
			Logger.error("Could not validate the output file for logging, will use: (" + logFilePath + ") instead.");
			// Writing the absolute path back means later readers of the property see the file
			// actually used, not the rejected one.
			System.setProperty("com.apple.transporter.logging.fileName", logFilePath);
		} else {
			logFilePath = logFile.getAbsolutePath();
		}

		final LoggerContext context = (LoggerContext) LogManager.getContext();
		final Configuration config = context.getConfiguration();
		// Holding the configuration's lock keeps other code that synchronizes on it from changing
		// it while the appender is attached and loggers are refreshed.
		synchronized (config) {

			final LoggerConfig rootLoggerConfig = config.getRootLogger();

			final FileAppender fileAppender = FileAppender.newBuilder()
					.setConfiguration(config)
					.setName("Output")
					.setBufferedIo(true)
					.setLayout(this.buildLayout(config))
					.withAppend(false)
					.withFileName(logFilePath)
					.build();

			// The appender is started before it is attached, so it can take events as soon as the
			// root logger routes to it.
			fileAppender.start();
			rootLoggerConfig.addAppender(fileAppender, null, null);
			// updateLoggers pushes the changed root logger config to existing loggers before the
			// configuration is applied again through Configurator.
			context.updateLoggers(config);
			Configurator.reconfigure(config);
		}
	}
}
