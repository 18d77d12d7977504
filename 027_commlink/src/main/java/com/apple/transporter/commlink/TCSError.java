package com.apple.transporter.commlink;

/**
 *  An enumeration of error types, with the ability to package themselves up in the form of a
 *  TCSException.
 *   
 */
public enum TCSError {
    // This is an entry just to occupy position zero in the enum. 
    DUMMY_PLACEHOLDER,
	/**
	 * Ordinals are sent to clients as the error "code", so new entries belong at the end;
	 * UNAUTHORIZED is code 1 and INVALID_COMMAND is code 3.
	 */
	UNAUTHORIZED,
	UTF8_CHARACTER_CODING,	
	// EXPECTED: An ITMSServerCommand enum value I.E. PERFORM, CONNECT, DISCONNECT
	// ACTUAL: The command sent was not known or could not be parsed	
	INVALID_COMMAND,
	// EXPECTED: Strings 	
	// ACTUAL: A sequence such as \a or \b - \\, \c, \n and \r are the valid escaped sequences
	INVALID_ESCAPE_SEQUENCE,
	// EXPECTED: A header is of the form key:value
	// ACTUAL: A key provided without a value
	INVALID_HEADER_VALUE,
	// EXPECTED: The contentLength header MUST be present on both client and server
	// ACTUAL: The contentLength was omitted, specified as a non integer, less than 0 or greater than NSIntegerMax
	INVALID_CONTENT_LENGTH,
	// An end of frame was detected, however the server did not find 
	// enough bytes in the input stream and/or thenext byte was not a null (EOF)
	END_OF_FRAME_NOT_FOUND("did not receive a NULL byte at the end frame"),
	// Could not write all the content either to the wire or the filesystem
	IO_ERROR_PROCESSING_CONTENT,
	// Last minute check - maybe the Content-Type was specified as xml, and that is no longer supported		
	UNKNOWN_CONTENT_TYPE,
	// Could not parse the content input 
	CONTENT_PARSING,
	// EXPECTED: A JSON object {}
	// ACTUAL: An array or other primitive such as a string or integer		
	INVALID_CONTENT_OBJECT,
	// EXPECTED: A user provided Identifer(opaque to the server)
	// ACTUAL: No Identifier/id value was provided	
	IDENTIFIER_MISSING,
	// The User supplied an invalid action parameter, and ot the known Records
	INVALID_ACTION,
	// The user provided an invalid arguments, e.g. not a map
	INVALID_ACTION_ARGUMENTS;
	
	/**
	 * Fallback text for toMap when the exception has no message of its own; null for every entry
	 * but END_OF_FRAME_NOT_FOUND.
	 */
	public final String message;
	
	TCSError(String msg) {
		message = msg;
	}
	TCSError() {
		this(null);
	}
	
	/**
	 * Every factory refills the trace after construction, so its top frame is the factory and the
	 * caller comes next.
	 */
	public TCSException makeException() {		
        TCSException exc = new TCSException(this);
        exc.fillInStackTrace();
        return exc;
	}
	
	public TCSException makeException(String msg) {
        TCSException exc = new TCSException(this, msg);
        exc.fillInStackTrace();
	    return exc;
	}
	
	public TCSException makeException(String msg, Throwable throwable) {
		TCSException exc = new TCSException(this, msg, throwable);
		exc.fillInStackTrace();
		return exc;
	}
	
	public TCSException makeException(Throwable throwable) {
		TCSException exc = new TCSException(this, throwable);
		exc.fillInStackTrace();
		return exc;
	}
	
}
