package com.apple.transporter.webservice.software;

import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.webservice.WebServiceOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up software by its bundle id and software type.
 */
@WebServiceOptions
public class LookupSoftwareByBundleIdMethod extends AbstractSoftwareWebServiceMethod<Map<?, ?>, Map> {
    // Constants

    private static final String ARGUMENT_DICT__BUNDLE_ID_KEY = "BundleId";
    private static final String ARGUMENT_DICT__SOFTWARE_TYPE_KEY = "SoftwareTypeEnum";

    // Private Instance Variables
    private final String bundleId;

    private final String softwareType;

    // Constructor

    public LookupSoftwareByBundleIdMethod(final String bundleId, final String softwareType) {
        super("lookupSoftwareForBundleId");
        this.bundleId = bundleId;
        this.softwareType = softwareType;
    }

    // Public Inherited Methods

    @Override
    public Map<String, Object> getRequest() {
        // A new map is built on each call, so changes a caller makes to it never reach the stored
        // fields.
        final Map<String, Object> args = new HashMap<>();
        args.put(ARGUMENT_DICT__BUNDLE_ID_KEY, this.bundleId);
        args.put(ARGUMENT_DICT__SOFTWARE_TYPE_KEY, this.softwareType);
        return args;
    }


    public Class<Map> getResultClass() { return Map.class; }

    @Override
    public Map getResultFromResponse(final Object response) { return (Map) response; }


    // Other public methods
    /**
     * Reads the Apple ID from the first entry of the "Attributes" array in the response.
     * Success and error message keys are taken from the "successKey" and "errorMessageKey" system properties.
     * Throws an {@link IllegalStateException} when the response reports failure.
     */
    public String extractAppleIdFromResults(final Map<String, Object> results) {
        String appleId = null;
        if (null == results) {
            // After this point, this method returns null.
        } else {
            final String successKey = System.getProperty("successKey");
            // Unboxing in the check below throws NullPointerException when the success key is
            // absent or the property is unset.
            final Boolean success = (Boolean) results.get(successKey);
            if (!success) {
                // Failure... but check for useful debugging messages
                final String errorMessageKey = System.getProperty("errorMessageKey");
                final String errorMessage = (String) results.get(errorMessageKey);

                // An empty or missing error message falls back to the generic text, so the
                // exception message is never blank.
                if (StringUtil.stringIsNotNullAndNotEmpty(errorMessage)) {
                    throw new IllegalStateException(errorMessage);
                } else {
                    throw new IllegalStateException("Could not look up the apple id.");
                }
            } else {
                final Object atts = results.get("Attributes");
                // Any value other than an object array, including null, leaves the result null
                // rather than failing.
                if (atts instanceof Object[] attributesArray) {
                    if (attributesArray.length > 0) {
                        // Only the first row is read; a non-map row throws ClassCastException.
                        @SuppressWarnings("unchecked") final Map<String, Object> row = (Map<String, Object>) attributesArray[0];
                        appleId = (String) row.get("AppleID");
                    }
                }
            }
        }

        return appleId;
    }

    @Override
    public Map<String, Object> getArgs() {
        // Arguments and request are the same map, so both always carry the same two keys.
        return this.getRequest();
    }

    public int numberOfRetries() {
        return 0;
    }
}
