package com.apple.transporter.arg;

import java.util.Map;

/**
 * Implemented by argument added to webservice method argument maps.
 */
public interface WebServiceArgument {
	/**
	 * Adds this argument's data to the arguments map.
	 * @param arguments
	 */
	void addToArgumentsMap(Map<String,Object> arguments);
}
