package com.apple.transporter.core.transport;

import java.io.IOException;

/**
 * <p>
 * This interface is a simplified interface for sourcing the data for sending a 
 * file in chunks.  The data is still fetched only on demand but in the way that
 * the data could come from a non file based source.  It can also be fetched 
 * directly from a <code>File</code> object.
 * </p> 
 *
 */
public interface ChunkedFileSource {
	/**
	 * <p>
	 * Indicate that subsequent reads through <code>readFully</code> will 
	 * start on the offset.
	 * </p>
	 * @param offset number of bytes to skip attempting to read when fetching
	 * the data for the file.
	 * @throws IOException in the case there is a problem seeking the file
	 */
	public void seek(long offset) throws IOException;
	
	/**
	 * Closes this source and releases any system
     * resources associated with it.
	 * @throws IOException
	 */
    public void close() throws IOException;
    
    /**
     * Number of bytes represented by the ChunkedFileSource
     * @return the number of bytes
     * @throws IOException in the case there are any issues fetching the size 
     * of the file. IE: a file backed ChunkedFileSource how to fetch the size 
     * of the file.
     */
	public long length() throws IOException;
	
    /**
     * Reads the available bytes into the given array throwing an
     * {@code EOFException} if not all of the bytes could be read.
     *
     * @throws EOFException
     *             If the stream is exhausted before all the bytes can be read
     */
	void readFully(byte[] data) throws IOException;
}
