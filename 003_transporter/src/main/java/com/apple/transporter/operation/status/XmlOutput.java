/*
 * Collects upload status into an XML tag tree instead of log lines and writes it out once, in
 * complete(). The vendor, Apple and iTunes Connect setters keep the base-class fields and also add
 * them as attributes on statusRoot. displayStatusHeader opens a new upload_status_info child for
 * each upload, and the later displayKeyAndValue calls write into that child. So
 * displayStatusHeader must run before any key is displayed, which the base displayStatusForUpload
 * ensures. Errors become log tags directly under statusRoot.
 */
package com.apple.transporter.operation.status;

import com.apple.transporter.Application;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.XMLUtil;

import java.util.Map;

public class XmlOutput extends Output {
    protected final XMLUtil.XMLTag statusRoot;
    private XMLUtil.XMLTag statusInfoTag;

    public XmlOutput() {
        this(new XMLUtil.XMLTag("upload_status", 1));
    }

    protected XmlOutput(XMLUtil.XMLTag statusRoot) {
        this.statusRoot = statusRoot;
    }

    public void setVendorID(String vendorID) {
        super.setVendorID(vendorID);
        statusRoot.addAttribute("vendor_identifier", vendorID);
    }

    public void setAppleID(Number appleID) {
        super.setAppleID(appleID);
        // appleID must be non-null here, because toString is called on it, while the base setter
        // accepts null.
        statusRoot.addAttribute("apple_identifier", appleID.toString());
    }

    public void setITCStatus(String iTCStatus) {
        super.setITCStatus(iTCStatus);
        statusRoot.addAttribute("itunes_connect_status", iTCStatus);
    }

    public void displayHeader() {
        //do nothing
    }

    public void complete() {
        // The whole tree is marshalled only at this point, so nothing is written until complete is
        // called.
        String xml = statusRoot.marshall();
        XMLUtil.writeXML(xml);
    }

    /**
     * Logs error if one error is encountered.
     */
    public void logErrorMessage(String msg) {
        XMLUtil.generateLogTagAndAddToParent(Logger.LogLevel.Error, msg, statusRoot);
    }

    /**
     * Adds the errors returned by the web service call to the XML output.
     */
    public void logReturnedErrors(Map<String, Object> returnValue) {
        Application.displaySOAPErrorMessages(returnValue, statusRoot, 2, false);
    }

    /**
     * Adds the warnings returned by the web service call to the XML output.
     */
    public void logReturnedWarnings(Map<String, Object> returnValue) {
        Application.displaySOAPWarningMessagesIfNeededInXML(returnValue, statusRoot, 2);
    }

    @Override
    void displayKeyAndValue(String aTitle, Object aValue) {
        // Titles become element names: for example, "Content Status" turns into "content_status"
        // after the space is replaced and the text is lowercased.
        String titleForXml = aTitle.replace(" ", "_");
        titleForXml = titleForXml.toLowerCase();
        // aValue is not null when this is reached through the base traversal, which replaces a
        // missing value with "N/A".
        statusInfoTag.addChildTag(titleForXml).setText(aValue.toString());
    }
    @Override
    void displayStatusHeader(boolean hasManyUploadDicts, int index) {
        statusInfoTag = new XMLUtil.XMLTag("upload_status_info");
        statusRoot.addChildTag(statusInfoTag);
    }
    @Override
    void logErrorMessageWithException(String msg, Exception re) {
        XMLUtil.generateLogTagAndAddToParent(Logger.LogLevel.Error, msg, statusRoot);
    }
}
