/*
 * Builds and runs upload-status queries against a WebService, picking the query target from the
 * identifier options and collecting each successful server response for later output.
 * createFetcher chooses a concrete subclass from the first non-blank option.
 * fetchStatusForVendorId and fetchStatusForAppleId each wrap a retrying service call and add a
 * formatter to the shared results list only when the response holds no error. complete must run
 * after fetching: it formats every stored result in order, then writes any XML errors collected in
 * the lazily created errors tag. The logging helpers send messages into that tag when
 * XMLUtil.shouldGenerateXML is true, and to the plain Logger otherwise.
 */
package com.apple.transporter.operation.status;

import com.apple.transporter.Application;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.MultipleIdOption;
import com.apple.transporter.operation.option.VendorIdOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class StatusFetcher {
    /**
     * Read from the status.display.codes system property in createFetcher and forwarded unchanged
     * to every service call.
     */
    final boolean shouldReturnStateIDs;
    /**
     * Suffix appended to log lines and handed to each formatter, for example " for the vendor
     * identifier 123" when a single vendor identifier was given.
     */
    private final String logMessage;
    /**
     * Selects the "complete upload status" wording in messages and is also forwarded to the
     * service call.
     */
    final boolean isStatusAllRequest;
    final WebService service;

    /**
     * Stays null until errorsTag is first called, so complete writes no errors XML when nothing
     * was logged through this object in XML mode.
     */
    private XMLUtil.XMLTag errors;
    /**
     * Holds formatters only for responses that passed the null and SOAP-error checks; complete
     * formats them in insertion order.
     */
    private List<ServerSideOutputFormatter> results = new ArrayList<>();

    StatusFetcher(boolean shouldReturnStateIDs, String logMessage, boolean isStatusAllRequest, WebService service) {
        this.shouldReturnStateIDs = shouldReturnStateIDs;
        this.logMessage = logMessage;
        this.isStatusAllRequest = isStatusAllRequest;
        this.service = service;
    }

    /**
     * Returns whether the fetch succeeded.
     */
    public abstract boolean fetchStatus();

    // ================================================================================================================
    // Class methods

    public static StatusFetcher createFetcher(boolean isStatusAllRequest, WebService service) {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case; an absent property gives false.
        boolean shouldReturnStateIDs = Boolean.getBoolean("status.display.codes");

        String vendorIds = MultipleIdOption.vendorIdentifiers();
        String appleIds = MultipleIdOption.appleIdentifiers();
        String vendorId = VendorIdOption.vendorIdentifier();
        String appleId = AppleIdOption.appleIdentifier();

        // Options are checked in a fixed order, and blank or whitespace-only values count as
        // absent; with vendorIds "  " and appleId "123", the first three checks fail and a
        // FetchStatusByAppleId is returned.
        if (vendorIds != null && vendorIds.trim().length() != 0) {
            return new FetchStatusByMultipleVendorId(shouldReturnStateIDs, " for the vendor identifiers " + vendorIds, isStatusAllRequest, service, vendorIds);
        }

        if (appleIds != null && appleIds.trim().length() != 0) {
            return new FetchStatusByMultipleAppleId(shouldReturnStateIDs, " for the apple identifiers " + appleIds, isStatusAllRequest, service, appleIds);
        }

        if (vendorId != null && vendorId.trim().length() != 0) {
            return new FetchStatusByVendorId(shouldReturnStateIDs, " for the vendor identifier " + vendorId, isStatusAllRequest, service, vendorId);
        }

        if (appleId != null && appleId.trim().length() != 0) {
            return new FetchStatusByAppleId(shouldReturnStateIDs, " for the apple identifier " + appleId, isStatusAllRequest, service, appleId);
        }

        // Reached only when all four options are null or blank.
        throw new IllegalArgumentException("Please specify an appropriate identifier for status mode.");
    }

    // ================================================================================================================
    // Worker

    boolean fetchStatusForVendorId(String vendorId) {
        // Created before the try so the finally block can complete it on every path, including the
        // early returns below.
        ServerSideOutputFormatter formatter = new ServerSideOutputFormatter(logMessage);

        boolean wasSuccessful = true;

        try {
            if (this.isStatusAllRequest)
                Logger.info("Retrieving the complete upload status" + logMessage);
            else
                Logger.info("Retrieving upload status" + logMessage);

            // Retrying is left to the supplied invoker; this method only sees the final return
            // value or a thrown Throwable.
            Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
                // Network reachability notifications are ignored here.
                public void setNetworkIsReachable(boolean networkAvailable) {
                }

                @Override
                public Map<String, Object> invoke() {
                    return service.uploadStatusForVendorId(vendorId, Application.shouldHidePassword(), isStatusAllRequest, shouldReturnStateIDs);
                }
            });

            // A null response logs through the formatter and returns false; the finally block
            // still completes the formatter, but it is never added to results.
            if (returnValue == null) {
                formatter.logErrorMessage("Unable to get the upload status.");
                return false;
            }

            // A SOAP error logs both a generic message and the returned errors, and the response
            // is likewise kept out of results.
            if (WebServiceUtil.doesContainSOAPError(returnValue)) {
                formatter.logErrorMessage("Unable to get the upload status.");
                formatter.logReturnedErrors(returnValue);
                return false;
            }

            formatter.setServerResponse(returnValue);

            // Formatting is deferred; the stored formatter is only formatted later by complete.
            results.add(formatter);

        } catch (Throwable t) {
            // Catching Throwable also covers Errors raised by the service call, so every failure
            // turns into a logged message and a false result.
            wasSuccessful = false;
            String msg = null;

            if (this.isStatusAllRequest) {
                msg = "Error while retrieving the complete upload status" + logMessage + ".  Exception's message: " + t.getMessage();
            } else {
                msg = "Error while retrieving the upload status" + logMessage + ".  Exception's message: " + t.getMessage();
            }
            formatter.logErrorMessage(msg);

        } finally {
            // Runs even after the early returns, so each formatter created here is completed
            // exactly once in this method.
            formatter.complete();
        }

        return wasSuccessful;
    }

    /**
     * Follows the same steps as fetchStatusForVendorId but calls uploadStatusForAppleId.
     */
    boolean fetchStatusForAppleId(String appleId) {
        ServerSideOutputFormatter formatter = new ServerSideOutputFormatter(logMessage);

        boolean wasSuccessful = true;

        try {
            if (this.isStatusAllRequest)
                Logger.info("Retrieving the complete upload status" + logMessage);
            else
                Logger.info("Retrieving upload status" + logMessage);

            Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
                public void setNetworkIsReachable(boolean networkAvailable) {
                }

                @Override
                public Map<String, Object> invoke() {
                    return service.uploadStatusForAppleId(appleId, Application.shouldHidePassword(), isStatusAllRequest, shouldReturnStateIDs);
                }
            });

            if (returnValue == null) {
                formatter.logErrorMessage("Unable to get the upload status.");
                return false;
            }

            if (WebServiceUtil.doesContainSOAPError(returnValue)) {
                formatter.logErrorMessage("Unable to get the upload status.");
                formatter.logReturnedErrors(returnValue);
                return false;
            }

            formatter.setServerResponse(returnValue);

            results.add(formatter);

        } catch (Throwable t) {
            wasSuccessful = false;
            String msg = null;

            if (this.isStatusAllRequest) {
                // The suffix comes from formatter.getLogMessage() here, whereas the vendor variant
                // uses the logMessage field directly.
                msg = "Error while retrieving the complete upload status" + formatter.getLogMessage() + ".  Exception's message: " + t.getMessage();
            } else {
                msg = "Error while retrieving the upload status" + formatter.getLogMessage() + ".  Exception's message: " + t.getMessage();
            }
            formatter.logErrorMessage(msg);

        } finally {
            formatter.complete();
        }

        return wasSuccessful;
    }


    /**
     * Creates the shared errors tag on first use; later calls return the same instance, so all
     * error messages collect under one tag.
     */
    private XMLUtil.XMLTag errorsTag() {
        if (errors == null) {
            errors = new XMLUtil.XMLTag("errors", 1);
        }
        return errors;
    }

    /**
     * Unlike the formatter's own error logging, this writes into this object's errors tag, which
     * complete marshals at the end.
     */
    void logErrorMessage(String msg) {
        if (XMLUtil.shouldGenerateXML()) {
            XMLUtil.generateLogTagAndAddToParent(Logger.LogLevel.Error, msg, errorsTag());
        } else {
            Logger.error(msg);
        }
    }

    /**
     * In XML mode the SOAP errors are added beneath the shared errors tag; otherwise they are
     * printed directly.
     */
    void logReturnedErrors(Map<String, Object> returnValue) {
        if (XMLUtil.shouldGenerateXML())
            WebServiceUtil.displaySOAPErrorMessages(returnValue, this.errorsTag(), 2, false);
        else
            WebServiceUtil.displaySOAPErrorMessages(returnValue);
    }


    // ================================================================================================================
    // Worker

    public boolean complete() {
        // Any failing formatter clears this flag, so the return value reflects all of them.
        // With an empty results list it returns true.
        boolean wasSuccessful = true;

        // =======================
        // format each output
        // =======================
        for (ServerSideOutputFormatter formatter : results) {
            // Each formatter has its own try, so one failing format call or exception clears the
            // flag without stopping the remaining formatters.
            try {
                if (!formatter.format()) wasSuccessful = false;
            } catch (Throwable t) {
                wasSuccessful = false;
                String msg = null;

                if (this.isStatusAllRequest) {
                    msg = "Error while retrieving the complete upload status" + formatter.getLogMessage() + ".  Exception's message: " + t.getMessage();
                } else {
                    msg = "Error while retrieving the upload status" + formatter.getLogMessage() + ".  Exception's message: " + t.getMessage();
                }
                formatter.logErrorMessage(msg);
            } finally {
                // Every formatter is completed again after formatting, whether format succeeded or
                // threw.
                formatter.complete();
            }

            // keep one empty line between the status output
            Logger.essential("");

        }

        // ====================================================================
        // write out any errors ( this is what generateXML is collecting up )
        // ====================================================================
        if (errors != null) {
            // The collected errors are marshalled and written once, after all formatters have
            // produced their output.
            String xml = errors.marshall();
            XMLUtil.writeXML(xml);
        }

        return wasSuccessful;
    }

    /**
     * The map key is taken from the warningsKey system property; in XML mode a new warnings tag is
     * built and written immediately instead of being collected like errors.
     */
    void logReturnedWarnings(Map<String, Object> returnValue) {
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
     * Same pattern as logReturnedWarnings, keyed by the infoMessagesKey system property and
     * writing an infoMessages tag.
     */
    void logReturnedInfoMessages(Map<String, Object> returnValue) {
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
     * Applies the same null and SOAP-error checks as the fetch methods, but reports through this
     * object's errors tag; on success it logs warnings and info messages before returning true.
     */
    boolean checkServerResponse(Map<String, Object> returnValue) {
        if (returnValue == null) {
            logErrorMessage("Unable to get the upload status.");
            return false;
        }

        if (WebServiceUtil.doesContainSOAPError(returnValue)) {
            logErrorMessage("Unable to get the upload status.");
            logReturnedErrors(returnValue);
            return false;
        }

        logReturnedWarnings(returnValue);
        logReturnedInfoMessages(returnValue);
        Application.displayWarningMessages();
        Application.displayInfoMessages();

        return true;
    }

}
