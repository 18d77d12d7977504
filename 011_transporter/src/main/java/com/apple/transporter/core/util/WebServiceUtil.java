/*
 * Reads a service result map whose keys are named by the system properties successKey, errorsKey,
 * errorCodeKey and exceptionKey. doesContainSOAPError checks the success flag.
 * displaySOAPErrorMessages logs the error messages, the error code and the exception text, and
 * mirrors them in an XMLUtil log tag when XML output is switched on.
 */
package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebServiceUtil {

    /**
     * Suppress default constructor
     */
    private WebServiceUtil() {
    }

    public static boolean doesContainSOAPError(Map<String, Object> returnValue) {
        if (returnValue == null) { return false; }

        // Only an explicit false counts as failure; a missing entry counts as success, and a
        // non-Boolean value throws ClassCastException.
        Boolean wasSuccess = (Boolean) returnValue.get(System.getProperty("successKey"));
        if (wasSuccess != null && !wasSuccess.booleanValue()) {
            Logger.logUnnecessaryError("Apple's web service operation was not successful");

            return true;
        }

        return false;
    }

    public static void displaySOAPErrorMessages(Map<String, Object> returnValue) {
        displaySOAPErrorMessages(returnValue, null, 1, true);
    }

    /**
     * The one-argument form passes no parent, indent level 1 and immediate writing; passing
     * shouldWriteXml as false leaves marshalling to whoever owns parentTag.
     */
    public static void displaySOAPErrorMessages(Map<String, Object> returnValue, XMLUtil.XMLTag parentTag,
            int xmlIndentLevel, boolean shouldWriteXml) {
        if (returnValue == null) { return; }

        XMLUtil.XMLTag errorTag = null;
        if (XMLUtil.shouldGenerateXML()) {
            errorTag = XMLUtil.generateLogTag(xmlIndentLevel, Logger.LogLevel.Error, null);
            if (parentTag != null) {
                // Adding the tag to a parent resets its indent to one deeper than the parent,
                // overriding xmlIndentLevel.
                parentTag.addChildTag(errorTag);
            }
        }

        // The value must be an array of Strings, or the casts here and in the loop throw
        // ClassCastException.
        Object[] errors = (Object[]) returnValue.get(System.getProperty("errorsKey"));
        List errorsArray = null;
        if (errors != null && errors.length > 0) {
            errorsArray = Arrays.asList(errors);
        }

        if (errorsArray != null && errorsArray.size() > 0) {
            for (Object o : errorsArray) {
                String aMsg = (String) o;
                Logger.error(aMsg);

                if (errorTag != null) {
                    errorTag.addChildTag("message").setText(aMsg);
                }
            }
        }

        // Logged at extreme level even when the code is absent, in which case the message reads
        // "null".
        Object errorCode = returnValue.get(System.getProperty("errorCodeKey"));
        Logger.extreme("The error code is: " + errorCode);

        if (errorTag != null && errorCode != null) {
            // The error_code tag is added only when an error code is present.
            errorTag.addChildTag("error_code").setText(errorCode.toString());
        }

        String exceptionMessage = (String) returnValue.get(System.getProperty("exceptionKey"));
        if (exceptionMessage != null && exceptionMessage.length() > 0) {
            Logger.extreme(exceptionMessage);

            if (errorTag != null) {
                errorTag.addChildTag("exception").setText(exceptionMessage);
            }
        }

        if (errorTag != null && shouldWriteXml) {
            XMLUtil.writeXML(errorTag.marshall());
        }
    }
}
