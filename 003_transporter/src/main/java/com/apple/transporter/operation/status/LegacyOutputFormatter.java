package com.apple.transporter.operation.status;

import com.apple.transporter.Application;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.XMLUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Output formatter for legacy getStatus SOAP call.
 */
public class LegacyOutputFormatter implements OutputFormatter {
	
	/** Output to either the logger or the XML file. */
	private final Output output;
	
	/** The string of vendor ID sent into the operation (if any). */
	private final String inputVendorID;
	
	/** The string of Apple ID sent into the operation (if any). */
	private final String inputAppleID;
	
	/** An extra part that can be added to the log message. */
	private final String logMessage;
	
	/**
	 * Construct a status formatter; the log message is appended to the
	 * "There is no status information" error message.
	 * 
	 * @param inputVendorID
	 *            the input vendor ID, or null if none
	 * @param inputAppleID
	 *            the input Apple ID, used when no vendor ID is given
	 * @param logMessage
	 *            ending message to be written if there are no upload statuses or "" if not specified
	 */
	public LegacyOutputFormatter(final String inputVendorID, final String inputAppleID, final String logMessage) {
		super();
		this.inputVendorID = inputVendorID;
		this.inputAppleID = inputAppleID;
		this.logMessage = logMessage;
		this.output = XMLUtil.shouldGenerateXML() ? new XmlOutputWithStoreStatus() : new Output();

		// A vendor ID takes priority; only without one is the Apple ID parsed, so a null or
		// non-numeric Apple ID here throws NumberFormatException.
		if (inputVendorID != null) {
			output.setVendorID(inputVendorID);
		} else {
			output.setAppleID(Long.parseLong(inputAppleID));
		}
	}
	
	public boolean format(final Map<String, Object> returnValue) {
		output.logReturnedWarnings(returnValue);
		Application.displayWarningMessages();
		
		// A missing uploads entry and an empty array are treated alike: both log the no-status
		// error and return false before any header is shown.
		Object[] uploads = (Object[]) returnValue.get(System.getProperty("uploadsKey"));
		int length = 0;
		if (uploads != null) {
			length = uploads.length;
		}
		if (length == 0) {
			output.logErrorMessage("There is no status information" + logMessage);
			return false;
		}
		
		// Display the status information
		List<Object> keysForDisplayOrder = null;
		// The response keys are read from system properties, so a property that is unset looks up
		// null and the matching value is treated as absent.
		Object[] keysForDisplayOrderArray = (Object[]) returnValue
				.get(System.getProperty("DisplayKeysKey"));
		if (keysForDisplayOrderArray != null)
			keysForDisplayOrder = Arrays.asList(keysForDisplayOrderArray);

		Map<String, String> fieldTitles = (Map<String, String>) returnValue
				.get(System.getProperty("FieldTitlesKey"));

		output.setFieldInfo(keysForDisplayOrder, fieldTitles);
		
		Number appleID = (Number) returnValue.get(System.getProperty("AppleIdKey"));
		
		// Values from the response fill in only the identifiers the caller did not supply, so
		// input IDs always win over returned ones.
		if (appleID != null && inputAppleID == null) {
			output.setAppleID(appleID);			
		}
		
		String vendorID = (String) returnValue.get(System.getProperty("VendorIdKey"));
		if (vendorID != null && inputVendorID == null) {
			output.setVendorID(vendorID);			
		}
		
		String iTCStatus = (String) returnValue.get(System.getProperty("iTunesConnectStatusKey"));
		// An empty status string is skipped so no blank status line or attribute is produced.
		if (iTCStatus!=null && (iTCStatus.length() > 0)) {
			output.setITCStatus(iTCStatus);
		}
		
		// The header goes out only after every identifier is set, because XML output writes them
		// as root attributes and text output prints them here.
		output.displayHeader();
		
		// Set numbers are shown only with more than one upload, e.g. three uploads print "Set 1"
		// to "Set 3".
		boolean hasManyUploadDicts = false;
		if (length > 1)
			hasManyUploadDicts = true;

		for (int i = 0; i < length; i++) {
			try {
				Map<String, Object> uploadDict = (Map<String, Object>) uploads[i];

				output.displayStatusForUpload(uploadDict, hasManyUploadDicts, i);
			} catch (RuntimeException re) {
				Logger.error("", re);
				output.logErrorMessage("An error occurred while trying to display status information.  Exception's message: " + re.getMessage());
				return false;
			}
		}
		
		return true;
	}
	
	public void complete() {
		output.complete();		
	}
	
	public void logErrorMessage(String msg) {
		output.logErrorMessage(msg);
	}

	public void logErrorMessageWithException(String msg, Exception re) {
		output.logErrorMessageWithException(msg, re);
	}

	public void logReturnedErrors(Map<String, Object> returnValue) {
		output.logReturnedErrors(returnValue);
	}
}
