/*
 * Routes SAX parse warnings to the info log and errors to the error log with a fixed message; only
 * fatal errors add the exception's message. No method rethrows the exception.
 */
package com.apple.transporter.log;

import com.apple.transporter.core.log.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/** 
 * A basic implementation of error handlers
 */
public class SilentErrorReporter implements ErrorHandler {

    @Override
    public void warning(SAXParseException ex){
        Logger.info("  An XML parsing error has occurred.");
    }

    @Override
    public void error(SAXParseException ex){
        Logger.error("  An XML parsing error has occurred.");
    }

    @Override
    public void fatalError(SAXParseException ex){
        Logger.error("  An XML parsing error has occurred. "+ex.getMessage());
    }
}
