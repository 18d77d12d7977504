/*
 * Decides whether files are split into chunks and how large a chunk is, reading system properties
 * once and keeping each answer in a static field for the rest of the JVM's life.
 */
package com.apple.transporter.util;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.transport.TransportType;

public class FileChunkUtil {

	private static final int CHUNK_SIZE_DEFAULT = 10 * 1024 * 1024; // 10MegaBytes;
	/**
	 * Set by the first call to isChunkingEnabled; later calls return it without looking at their
	 * transport type.
	 */
	private static Boolean isChunkingEnabled;
	private static Long chunkSize;

	public static boolean isChunkingEnabled(TransportType transportType) {

		// Property "fileChunking" set to "false" in any letter case wins over the transport type;
		// otherwise chunking is off only for Aspera and on in every other case.
		if (isChunkingEnabled == null) {
			
			// Check if Chunking was turned off manually
			if ( System.getProperty( "fileChunking" ) != null &&
					System.getProperty( "fileChunking").toLowerCase().equals("false") ) {
				Logger.info("File chunking manually turned off");
				isChunkingEnabled = Boolean.FALSE;
			
			// Turn off Chunking for Aspera
			} else if ( transportType.isAspera() ) {
				Logger.info("File chunking disable for Aspera Transport");
				isChunkingEnabled = Boolean.FALSE;
				
			// Default to chunking on
			} else {
				isChunkingEnabled = Boolean.TRUE;
			}
		}

		return isChunkingEnabled;
	}
	
	/**
	 * The comparison is strict: with the default of 10,485,760 bytes, a file of exactly that size
	 * is not chunked, while one byte more is.
	 */
	public static boolean shouldFileBeChunked(long fileSize) {
		if ( fileSize > chunkSize() ) {
			return true;
		}
		return false;
	}

	public static Long chunkSize() {
		if (chunkSize != null) {
			return chunkSize;
		}
		
		int tempChunkSize = 0;

		try {
			if (System.getProperty("chunkSize") != null) {
				// The value is parsed as an int, so a value such as "5242880" gives 5 MB, while
				// text or anything past the int range falls back to the 10 MB default.
				tempChunkSize = Integer.parseInt(System.getProperty("chunkSize"));
			} else {
				tempChunkSize = CHUNK_SIZE_DEFAULT;
			}
		} catch (NumberFormatException nfe) {
			Logger.error("The specified chunk size is invalid, using default");
			tempChunkSize = CHUNK_SIZE_DEFAULT;
		}

		chunkSize = new Long(tempChunkSize);

		return chunkSize;
	}

}
