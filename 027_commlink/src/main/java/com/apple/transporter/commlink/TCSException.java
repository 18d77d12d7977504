package com.apple.transporter.commlink;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * An exception whose semantics mirror the TCSError type, except that results are true
 * exceptions - throwable and having a stack trace, etc.
 *
 * After creating an exception, exceptions have a toMap() method which will prepare a JSON
 * data structure bundling up all relevant data on the exception.
 *
 */
public class TCSException extends Exception {
    private static final long serialVersionUID = 3105877809848193762L;

    /**
     * Members which are set upon an exception, as far as the application is concerned.
     */
    public final TCSError errorType;
    /**
     * Public and mutable so that code which learns the request id can attach it; errorResponse
     * echoes it back as the id header.
     */
    public String identifier = null; // When waiting for the command to be deserialized, this can be nil.

    /**
     * Constructors are package-private; other packages get instances only through
     * TCSError.makeException.
     */
    TCSException(TCSError error, String message, Throwable cause) {
        super(message, cause);
        errorType = error;
    }

    TCSException(TCSError error, String message) {
        this(error, message, null);
    }

    TCSException(TCSError error, Throwable cause) {
        this(error, null, cause);
    }

    TCSException(TCSError error) {
        this(error, null, null);
    }

    /**
     * In the event of this exception needing to be sent through TCS, serialize this exception
     * into a JSON data structure (as a Map).
     * @return the error as a map
     */
    public Map<String, Object> toMap() {
        // Format:
        //        {
        //            code = 8;  //TCSErrorCode ordinal
        //            domain = "iTMSTransporterConnectionDomain";  //constant String  *same as TCSConstants.ErrorDomain
        //            userInfo = {
        //                name : name
        //                message : message
        //                stackTrace : stackTrace
        //                cause : {
        //                    exceptionClass : exceptionClass.getName()
        //                    message : cause.getMessage() //if applicable
        //                }
        //            }
        //        };

        Map<String, Object> errorMap = new HashMap<String, Object>();
        // The ordinal is the wire code, e.g. INVALID_CONTENT_LENGTH gives 6. Reordering TCSError
        // changes what clients receive.
        errorMap.put("code", errorType.ordinal());
        errorMap.put("domain", TCSConstants.ErrorDomain);

        Map<String, Object> userInfo = new HashMap<String, Object>();
        errorMap.put("userInfo", userInfo);
        // The constant name travels with the code, so clients can identify the error even if
        // ordinals shift.
        userInfo.put("name", errorType.name());
        String message = getMessage();
        // Throwable.getMessage() can be null, so fall back to the error type's own message.
        if (null != message) {
            userInfo.put("message", message);
        } else {
            if (errorType.message != null) {
                userInfo.put("message", errorType.message);
            }
        }
        // The full printed trace, "Caused by" sections included, is sent as a single string.
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        printStackTrace(writer);
        writer.flush();
        userInfo.put("stackTrace", sw.toString());

        Throwable cause = getCause();
        if (cause != null) {
            Map<String, Object> causeMap = new HashMap<String, Object>();
            userInfo.put("cause", causeMap);
            causeMap.put("exceptionClass", cause.getClass().getName());
            // The cause message may be null; the key is still present, with a null value.
            causeMap.put("message", cause.getMessage());
        }
        return errorMap;
    }
}
