package com.talveno.interactivetransfer.engine;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class ControlStreamFactory implements URLStreamHandlerFactory {
		
	/**
	 * Create a URL Stream handler for each supported protocol.
	 */
	public URLStreamHandler createURLStreamHandler(String protocol) {
		// Only these three protocol names get a handler; returning null for any other name leaves
		// that protocol to the default handler lookup.
		if (protocol.equals("mxwan") || protocol.equals("mxtcp") || protocol.equals("plain")) {
			return new ControlStreamHandler();
		}
		return null;
	}
}
