package com.apple.transporter.webservice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime retention is needed so the options can be read by reflection on the method class while
 * the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface WebServiceOptions {
    /**
     * Web-service call requires authentication.
     */
    boolean needsAuthentication() default true;

    /**
     * A webservice call may have a password.  We want to make sure that we aren't printing these out in the logs.
     */
    boolean hidePassword() default true;

    /**
     * A list of the (request argument) parameter names that can be logged.
     */
    String[] loggableParameterNames() default {"*"};
}
