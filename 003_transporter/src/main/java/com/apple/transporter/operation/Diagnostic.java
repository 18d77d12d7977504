/*
 * Runs a connectivity diagnostic for the selected transport types and prints TEST RESULT lines for
 * the web service and for each transport. execute picks the authenticated path when a username was
 * given. That path fetches transport configuration from the web service and then tests every pod
 * of each transport through a TransportByPodPolicy. Without a username, or when the response holds
 * no pods, the unauthenticated path tests each transport through TransportUtil. Both paths build
 * the transport list with the same three filters. The authenticated path changes the JVM-wide
 * talvenoRetries and talvenoRestarts system properties while it tests and restores them before
 * returning.
 */
package com.apple.transporter.operation;

import com.apple.transporter.WebService;
import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportSelectionPolicy;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.UnknownTransportException;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.EventFileOption;
import com.apple.transporter.operation.option.NumericOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.TransportOption;
import com.apple.transporter.operation.option.UsernameOption;
import com.apple.transporter.transport.TransportByPodPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.cli.Options;

public class Diagnostic extends Operation {
    /**
     * The mode value comes from the property key of OptionName.DiagnosticMode, so it follows
     * whatever key that constant defines.
     */
    public static final String MODE_VALUE = OptionName.DiagnosticMode.getPropertyKey();


    public Diagnostic(WebService service) {
        super(service);
    }

    /**
     * Login is demanded only when a username was supplied, which matches the branch execute takes;
     * without one the operation runs unauthenticated.
     */
    @Override
    public boolean requiresAuthentication() {
        return UsernameOption.usernameWasGiven();
    }

    @Override
    public boolean execute() {
        Logger.info("Diagnostic mode selected.");

        // If a username was provided, perform authenticated diagnostic
        // otherwise, perform unauthenticated diagnostic
        if (UsernameOption.usernameWasGiven()) {
            return authenticatedDiagnostic();
        } else {
            return unauthenticatedDiagnostic(true);
        }
    }

    /**
     * Returns false if the web service lookup throws, returns null or returns a SOAP error, or if
     * the transport list cannot be built. Otherwise it returns true only when every transport's
     * pod tests pass. When the response carries no pods it falls back to the unauthenticated tests
     * and passes false, because the web service was already tested here.
     */
    private boolean authenticatedDiagnostic() {

        boolean webServiceSuccess = false;
        Map<String, Object> webServiceResponse;
        try {

            // Retrieve transport info for application
            service.shouldComputeNextRequestChecksum(true /* compute hash */);
            // The checksum flag is switched on for this one request. It is switched off again
            // after the request and once more in the finally block, so it is reset even when the
            // invocation throws.
            webServiceResponse = (Map<String, Object>) WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
                public void setNetworkIsReachable(boolean isReachable){}

                @Override
                public Map<String, Object> invoke() {
                    return service.lookupTransportDiagnostic();
                }
            });
            service.shouldComputeNextRequestChecksum(false /* compute hash */);

            // A null response and a SOAP error both end the diagnostic with false, and the finally
            // block then prints the failed web service result.
            if (webServiceResponse == null) {
                Logger.logUnnecessaryError("Unable to perform diagnostic.");
                return false;
            } else {
                if (WebServiceUtil.doesContainSOAPError(webServiceResponse)) {
                    Logger.logUnnecessaryError("An error occurred while performing diagnostic.");
                    WebServiceUtil.displaySOAPErrorMessages(webServiceResponse);
                    return false;
                }
            }

            // This flag is set only after both checks pass, so the finally block prints the
            // failure line for every early return and for any Throwable.
            webServiceSuccess = true;
        } catch (Throwable t) {
            Logger.error("Error occurred while performing diagnostic.", t);
            return false;
        } finally {
            service.shouldComputeNextRequestChecksum(false /* compute hash */);
            if (!webServiceSuccess) {
                Logger.essential("\t\t\t\t\t\tTEST RESULT: The web service test failed.");
            }
        }

        Logger.essential("\t\t\t\t\t\tTEST RESULT: The web service test succeeded. Able to connect to web service.");

        // If no pods contain transport info, we do not have diagnostic info
        if (!TransportByPodPolicy.webServiceResponseHasPods(webServiceResponse)) {
            Logger.warn("Unable to obtain diagnostic mode configuration from the web service.");
            return unauthenticatedDiagnostic(false);
        }

        Logger.essential("\t\t\t\t\t\tTEST RESULT: The authentication test succeeded. Able to connect to service.");
        // Any transport with a failing pod clears this flag. It stays true when the filtered
        // transport list is empty.
        boolean allSuccess = true;

        // Disable retry logic
        String talvenoRetries = System.getProperty("talvenoRetries");
        String talvenoRestarts = System.getProperty("talvenoRestarts");
        // The saved values are restored in the finally block. A property that was unset before is
        // removed rather than left at 0, so later code in the same JVM sees the original settings.
        try {
            System.setProperty("talvenoRetries", "0");
            System.setProperty("talvenoRestarts", "0");

            List<TransportType> transportNames;
            try {
                // Keeps only transports that are not obsolete, support diagnostics and pass the
                // specified-transport filter. An UnknownTransportException raised while building
                // this list ends the diagnostic with false.
                Predicate<String> specifiedTransportsPredicate = TransportUtil.getSpecifiedTransportTypesFilter();
                transportNames = TransportUtil.getTransports().stream()
                        .filter(transportType -> !transportType.isObsolete())
                        .filter(TransportType::canPerformDiagnostic)
                        .filter(transportType -> specifiedTransportsPredicate.test(transportType.name()))
                        .collect(Collectors.toList());
            } catch (UnknownTransportException e) {
                Logger.error("Please specify a valid transport value.");
                return false;
            }

            // Perform diagnostics for each transport type
            for (TransportType transportName : transportNames) {

                Logger.info("Performing " + transportName + " diagnostic test ...");

                // Create transport policy for diagnostic
                TransportSelectionPolicy policy = new TransportByPodPolicy(service, transportName, webServiceResponse);
                Logger.essential(" ");
                // success falls to false when any qualifying pod fails, and atLeastOne records
                // whether any pod could run a test at all.
                boolean success = true;
                boolean atLeastOne = false;

                // Loop through all available transport pods
                while (policy.hasMoreTransportPods()) {

                    // Pods that cannot run a diagnostic are skipped, but next() runs on every
                    // pass, so skipped pods still advance the policy.
                    if (policy.canPerformDiagnostic()) {
                        atLeastOne = true;
                        // A fresh empty map is passed for each pod, so no data carries over
                        // between pods through this argument.
                        if (!policy.performDiagnostic(true, new HashMap<>())) {
                            success = false;
                        }
                    }
                    policy.next();
                }

                // If all pods failed to obtain a config file, no diagnostic can be performed
                if (!atLeastOne) {
                    // This branch only logs an error. success is still true here, so the transport
                    // is reported as succeeded even though no pod was tested.
                    Logger.error("Unable to obtain diagnostic mode configuration from local or remote sources.");
                }
                Logger.info("Done performing transport diagnostic test.");

                // Display diagnostic result
                if (success) {
                    Logger.essential("\t\t\t\t\t\tTEST RESULT: The transport test succeeded for transport: " + transportName + ".  Able to connect to the host(s).");
                } else {
                    Logger.essential("\t\t\t\t\t\tTEST RESULT: Could not connect to at least one host for transport: " + transportName + ".");
                    allSuccess = false;
                }
            }

            // Not all transports can perform diagnostic, successful diagnostic still possible
            return allSuccess;
        } finally {
            // Restore retry logic settings
            if (talvenoRetries == null) {
                // remove is used because System.setProperty rejects a null value, so an originally
                // absent property cannot be restored with it.
                System.getProperties().remove("talvenoRetries");
            } else {
                System.setProperty("talvenoRetries", talvenoRetries);
            }
            if (talvenoRestarts == null) {
                System.getProperties().remove("talvenoRestarts");
            } else {
                System.setProperty("talvenoRestarts", talvenoRestarts);
            }
        }
    }

    /**
     * testWebService is false when this is called from the authenticated path, which has already
     * tested the web service. The web service result is only printed and does not change the
     * return value; only the transport tests do.
     */
    private boolean unauthenticatedDiagnostic(boolean testWebService) {
        if (testWebService) {
            // Test web service connection
            Logger.warn("Please use diagnostic mode with a username and password for the most accurate diagnostic.");
            boolean webresult = service.performDiagnostic();
            if (webresult) {
                Logger.essential("\t\t\t\t\t\tTEST RESULT: The web service test succeeded. Able to connect to web service.");
            } else {
                Logger.essential("\t\t\t\t\t\tTEST RESULT: The web service test failed.");
            }
        }
        boolean allSuccess = true;

        try {
            // Uses the same three filters as the authenticated path, and an
            // UnknownTransportException while building the list returns false.
            Predicate<String> specifiedTransportsPredicate = TransportUtil.getSpecifiedTransportTypesFilter();
            List<TransportType> transportNames = TransportUtil.getTransports().stream()
                    .filter(transportType -> !transportType.isObsolete())
                    .filter(TransportType::canPerformDiagnostic)
                    .filter(transportType -> specifiedTransportsPredicate.test(transportType.name()))
                    .collect(Collectors.toList());

            // Perform diagnostics for each transport type
            for (TransportType transportName : transportNames) {
                Logger.essential(" ");
                // Each transport is tested on its own. A failure clears allSuccess, but the loop
                // still tests the remaining transports.
                if (TransportUtil.performUnauthenticatedDiagnostic(transportName, true)) {
                    Logger.essential("\t\t\t\t\t\tTEST RESULT: The transport test succeeded.  Able to connect to the host(s).");
                } else {
                    Logger.essential("\t\t\t\t\t\tTEST RESULT: Could not connect to at least one host.");
                    allSuccess = false;
                }
            }

            // Not all transports can perform diagnostic, successful diagnostic still possible
            return allSuccess;
        } catch (UnknownTransportException e) {
            Logger.error("Please specify a valid transport value.");
            return false;
        }
    }


    /**
     * Authentication options and the diagnostic transport choice are always offered. The event
     * file, diagnostic host, diagnostic port and relay options are added only when hidden options
     * are requested.
     */
    @Override
    public Options getOptions(boolean includeHidden, String modeValue) {
        Options options = new Options();
        OptionHelper.addAuthenticationOptions(options, false, false, includeHidden);

        options.addOption(new TransportOption(TransportOption.Variant.Diagnostic));

        if (includeHidden) {
            options.addOption(new EventFileOption());
            options.addOption(new BaseOption("diagnosticHost", true));
            options.addOption(new NumericOption("diagnosticPort"));
            options.addOption(new BaseOption("relay", true));
        }

        return options;
    }

}
