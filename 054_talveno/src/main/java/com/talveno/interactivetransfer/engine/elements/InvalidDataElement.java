package com.talveno.interactivetransfer.engine.elements;

import java.io.IOException;

/**
 * An exception thrown when message parsing encounters unexpected input
 */
public class InvalidDataElement extends IOException {
	/**
	 * Fixed at 0; changing it breaks reading instances serialized with the old value.
	 */
	static final long serialVersionUID = 0;

	ElementType wrongType;

	/**
	 * Create an InvalidDataElement exception without further information
	 */
	public InvalidDataElement() {
		// wrongType stays null here too, so getWrongElementType() returns null for this form.
		super("Invalid data element header received");
	}

	/**
	 * Create an InvalidDataElement exception with an error message. The specific element type is not provided and
	 * <code>getWrongElementType()</code> will return null
	 * 
	 * @param message The error message
	 */
	public InvalidDataElement(String message) {
		super(message);
		
		wrongType = null;
	}

	/**
	 * Create an InvalidDataElement exception with a specific type of element
	 * 
	 * @param type The element type that was unexpected
	 */
	public InvalidDataElement(ElementType type) {
		super("Invalid data element of type " + type);
		wrongType = type;
	}

	/**
	 * Returns which type of DataElement was unexpected (which may be null).
	 * 
	 * @return the ElementType of the unexpected DataElement
	 */
	public ElementType getWrongElementType() {
		return wrongType;
	}
    
}
