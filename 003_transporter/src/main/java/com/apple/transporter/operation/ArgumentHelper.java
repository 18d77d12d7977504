package com.apple.transporter.operation;

public class ArgumentHelper {

	/** Returns the vendor_id argument, or the vendor_identifier argument if vendor_id is not set.
	 * @return The Vendor Identifier.
	 */
	public static String getVendorIdentifierArgument() {
		String vendorId = System.getProperty("vendor_id");
		String vendorIdentifier = System.getProperty("vendor_identifier");
		// vendor_id wins whenever it is set, even to an empty string; vendor_identifier is only
		// the fallback.
		return vendorId == null ? vendorIdentifier : vendorId;
	}
    
}
