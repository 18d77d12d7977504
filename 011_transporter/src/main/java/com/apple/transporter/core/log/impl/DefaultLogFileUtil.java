package com.apple.transporter.core.log.impl;

import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.log4j2.LogFileUtil;
import com.apple.transporter.log4j2.SimpleLogger;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope=ServiceScope.SINGLETON)
public class DefaultLogFileUtil implements LogFileUtil {

	@Reference
	private OperatingSystemDetector osDetector;

	@Override
	public Optional<File> validateAndCreateLogFile(String filePath, SimpleLogger logger) {

		if (filePath == null || filePath.length() == 0) {
			//no error here since we only do this if a value is specified.
			return Optional.empty();
		}
		File logFile = null;
		//resolve the path to an absolute one for the detected OS
		try {
			filePath = CoreFileUtil.absolutePathForPath(filePath, this.osDetector);
		} catch (IOException ioe) {
			logger.error("Could not get the full log file path for file: " + filePath);
			return Optional.empty();
		}
		logFile = new File(filePath);

		// Canonicalising resolves "." and ".." and links, so the parent checks below test the real
		// directory.
		try {
			logFile = logFile.getCanonicalFile();
		} catch (IOException iox) {
			logger.error("Could not get the canonical file path for file: " + filePath);
			return Optional.empty();
		}

		File logFileDir = null;
		if (logFile != null) {
			logFileDir = logFile.getParentFile();
		}

		//Is the directory for the log file valid?
		if (logFileDir != null && ! logFileDir.exists() ) {
			logger.error("The directory: " + logFileDir.getPath() + " for the log file does NOT exist.");
			return Optional.empty();
		}

		if (logFileDir != null && ! logFileDir.canWrite()) {
			logger.error("The directory: " + logFileDir.getPath() + " is NOT writable.");
			return Optional.empty();
		}
		//Can we write to the log file if it exists already?
		if (logFile != null && logFile.exists() && !logFile.canWrite()) {
			logger.error("The file: " + logFile.getPath() + " is NOT writable.");
			return Optional.empty();
		}

		// This test runs after the write checks, so a writable directory at that path still gets
		// rejected here.
		if (logFile.isDirectory()) {
			logger.error("The file: " + logFile.getPath() + " is a directory and can NOT be used.");
			return Optional.empty();
		}

		//Will an existing file be overwritten?
		if (logFile != null && logFile.exists() && logFile.length() > 0L) {
			logger.info("The log file: " + logFile.getPath() + " already exists.  It will be overwritten.");

		}
		return Optional.of(logFile);
	}
}
