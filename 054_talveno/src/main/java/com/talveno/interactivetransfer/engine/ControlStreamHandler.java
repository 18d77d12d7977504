package com.talveno.interactivetransfer.engine;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream handler for the control stream protocols; opens no connection.
 */
public class ControlStreamHandler extends URLStreamHandler {

	/**
	 * Returning null means URL.openConnection yields no connection for these protocols.
	 */
	@Override
	protected URLConnection openConnection(URL u) throws IOException {
		return null;
	}

	@Override
	protected int getDefaultPort() {
		// Used as the port when a URL of these protocols gives none.
		return 49221;
	}


}
