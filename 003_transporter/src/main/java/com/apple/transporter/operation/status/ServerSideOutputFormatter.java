package com.apple.transporter.operation.status;

import com.apple.transporter.Application;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses, verifies, and converts the server output into a form to be displayed to the client.
 *
 */
public class ServerSideOutputFormatter {
	private final String logMessage;
	private String textFromServer;
	private XMLUtil.XMLTag errors;
	private Map<String, Object> serverResponse;
	
	public ServerSideOutputFormatter(String logMessage) {
		this.logMessage = logMessage;
	}
	
	/**
	 * @return the text log message that is to be displayed
	 */
	public String getLogMessage() {
		return logMessage;
	}

	public void setServerResponse(Map<String, Object> serverResponse) {
		this.serverResponse = serverResponse;
	}

	/**
	 * setServerResponse must be called first; a null response throws NullPointerException. Returns
	 * true only when textFromServer has been set for complete().
	 */
	public boolean format() {
		/*
		 * Parse the XML that the server returned...
		 */
		logReturnedWarnings(serverResponse);
		logReturnedInfoMessages(serverResponse);
		
		/* Display Warning and Info Messages which was parsed and saved in the logging class. Display the collected warnings and info messages. */
		Application.displayWarningMessages();
		Application.displayInfoMessages();

		@SuppressWarnings("unchecked")
		Map<String, String> checksummedBlob = (Map<String, String>) serverResponse.get(System.getProperty("formattedStatusKey"));
		String gzipContentKey;
		String checksumKey;
		// A missing or empty blob is reported as no status information and nothing is decoded.
		if (checksummedBlob == null || checksummedBlob.isEmpty()) {
			logErrorMessage("There is no status information"  + logMessage);
			return false;
		}

		checksumKey = System.getProperty("checksummedBlobChecksumKey");
		gzipContentKey = System.getProperty("checksummedBlobGzipContentKey");
		try {
			// The content is base64 text of gzip data; bad input ends in the IOException handler
			// below.
			String formattedOutput = StreamUtil.base64GzipToString(checksummedBlob.get(gzipContentKey));

			byte[] hash;
			// The MD5 is taken over the UTF-8 bytes of the decompressed text, not over the
			// compressed data.
			hash = CoreFileUtil.md5(new ByteArrayInputStream(formattedOutput.getBytes("UTF-8")));
			String checksum = StringUtil.byteArrayToHexString(hash);
			// The hex compare ignores case, so either case of hex digits from the server matches.
			if(!checksum.equalsIgnoreCase(checksummedBlob.get(checksumKey))) {
				logErrorMessage("Checksum of status information returned by Apple's web service operation does not match expected checksum.");
				return false; 
			}
			/*
			 * Trim the line separators as part of collapsing empty lines...
			 */
			String[] textParts = formattedOutput.split("\n");
			ArrayList<String> list = new ArrayList<>(Arrays.asList(textParts));
			// Removes every empty line, so "a\n\nb\n" becomes "a" and "b".
			list.removeAll(Arrays.asList(new String[] { "" })); 
			// The leading newline makes the status start on its own line under any log prefix.
			textFromServer = "\n" + StringUtils.join(list, "\n"); 
			return true;
		} catch (IOException errio) {
			logErrorMessageWithException("Unable to decompress status.", errio);
			return false;
		} catch (NoSuchAlgorithmException e) {
			logErrorMessage("MD5 isn't supported by this platform.");
			return false;
		}
	}
	
	/**
	 * Takes a map representing the XML returned by the server and writes warning messages
	 * to the log (in XML or plain-text format depending on what log output the user requested).
	 *
	 * @param returnValue a map parsed from the XML returned by the server 
	 */
	private void logReturnedWarnings(Map<String, Object> returnValue) {
		if (returnValue.containsKey(System.getProperty("warningsKey"))) {
			if (XMLUtil.shouldGenerateXML()) {
				XMLUtil.XMLTag warnings = new XMLUtil.XMLTag("warnings", 1);
				Application.displaySOAPWarningMessagesIfNeededInXML(returnValue, warnings, 2);
				String xml = warnings.marshall();
				XMLUtil.writeXML(xml);
			} else {
				Application.displayWarningMessages();
			}
		}
	}
	
	/**
	 * Takes a map representing the XML returned by the server and writes info messages
	 * to the log (in XML or plain-text format depending on what log output the user requested).
	 *
	 * @param returnValue a map parsed from the XML returned by the server 
	 */
	private void logReturnedInfoMessages(Map<String, Object> returnValue) {
		if (returnValue.containsKey(System.getProperty("infoMessagesKey"))) {
			if (XMLUtil.shouldGenerateXML()) {
				XMLUtil.XMLTag infoMessages = new XMLUtil.XMLTag("infoMessages", 1);
				Application.displaySOAPInfoMessagesIfNeededInXML(returnValue, infoMessages, 2);
				String xml = infoMessages.marshall();
				XMLUtil.writeXML(xml);
			} else {
				Application.displayInfoMessages();
			}
		}
	}
	
	/**
	 * Completes the processing as either an XML document or a plain text log.
	 */
	public void complete() {
		if (textFromServer != null) {
			com.apple.transporter.core.log.Logger.essential(textFromServer);
		}
		if (errors != null) {
			String xml = errors.marshall();
			XMLUtil.writeXML(xml);
		}
	}
	
	/**
	 * The errors tag is created on first use, so complete() writes no errors element when nothing
	 * failed.
	 */
	private XMLUtil.XMLTag errorsTag() {
		if (errors == null) {
			errors = new XMLUtil.XMLTag("errors", 1);
		}
		return errors;
	}
	
	public void logErrorMessage(String msg) {
		if (XMLUtil.shouldGenerateXML()) {
			XMLUtil.generateLogTagAndAddToParent(Logger.LogLevel.Error, msg, errorsTag()); 
		} else {
			Logger.error(msg);
		}	
	}
	
	/**
	 * Only the message is logged; the exception's details are not recorded in either mode.
	 */
	public void logErrorMessageWithException(String msg, Exception re) {
		if (XMLUtil.shouldGenerateXML()) {
			XMLUtil.generateLogTagAndAddToParent(Logger.LogLevel.Error, msg, errorsTag()); 
		} else {
			Logger.error(msg);
		}	
	}
	
	/**
	 * Logs all the error messages returned by the server.
	 * 
	 * @param returnValue the map parsed from the XML returned by the server
	 */
	public void logReturnedErrors(Map<String, Object> returnValue) {
		
		if (XMLUtil.shouldGenerateXML()) {
			WebServiceUtil.displaySOAPErrorMessages(returnValue, errorsTag(), 2, false);
		} else{
			WebServiceUtil.displaySOAPErrorMessages(returnValue);
		}
	}	
}
