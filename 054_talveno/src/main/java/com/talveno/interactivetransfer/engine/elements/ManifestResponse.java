package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

/**
 * Response to the upload servers manifest.
 * File responses added to it are compressed with a Deflater
 * and written to the stream as compressed data becomes available.
 *
 */
public class ManifestResponse extends DataElement {

	/**
	 * Stream to write the compressed elements to
	 */
	Stream stream;

	/**
	 * Compressor for the serialized file responses
	 */
	Deflater deflater;

	/**
	 * Compressed output stream
	 */
	ByteArrayOutputStream deflatedOutput;

	/**
	 * Write a ManifestResponse for the given handle.
	 */
	public static void write(Stream stream, byte handle) throws Exception {
		// The null stream is only held by the new instance; the element itself is written to the
		// stream passed in here.
		new ManifestResponse(null, handle).write(stream);
	}

	/**
	 * Create an ManifestResponse from a byte array
	 */
	ManifestResponse(byte streamId, ByteBuffer data) {
		super(ElementType.MANIFEST_RESP, streamId, data);
	}

	/**
	 * Create an ManifestResponse with a stream handle for
	 * stream
	 */
	public ManifestResponse(Stream stream, byte handle) {
		super(ElementType.MANIFEST_RESP, handle);
		// The buffer and compressor exist only when built with this constructor; elements parsed
		// from bytes leave them null, so flush and addResponse need this form.
		deflatedOutput = new ByteArrayOutputStream();
		deflater = new Deflater();
		this.stream = stream;
	}


	/**
	 * @return the data
	 */
	public ByteBuffer getData() {
		return data;
	}


	/**
	 * @param data the data to set
	 */
	public void setData(ByteBuffer data) {
		this.data = data;
	}

	/**
	 * Flush the compressed data out to the underlying Stream
	 * and reset the compressor.
	 * 
	 * @throws Exception
	 */
	public void flush() throws Exception {
		// Finishing lets deflate drain everything still buffered, including the end-of-stream
		// marker, so the loop below ends once finished() turns true.
		deflater.finish();
		// Now we write the finalized array to the output
	    while (!deflater.finished()) {
	    	byte[] decompressedData = new byte[1024];
	    	int size = deflater.deflate(decompressedData);
	    	if( size > 0 ) {
	    		deflatedOutput.write(decompressedData, 0, size);
	    	}
	    }
	    // Everything drained since the last write goes out as one element, which may be empty if
	    // no bytes were drained.
	    setData(ByteBuffer.wrap(deflatedOutput.toByteArray()));
		write(stream);
		deflatedOutput = new ByteArrayOutputStream();
		// A reset lets the next addResponse start a fresh compressed stream after the one just
		// finished.
		deflater.reset();
	}

	/**
	 * Add a FileResponse to this overall manifest response.
	 * 
	 * Each chunk of compressed output produced is written
	 * to the stream as its own element.
	 * 
	 * @param fresp the FileResponse to add.
	 * @throws Exception on bad error
	 */
	public void addResponse(FileResponse fresp) throws Exception {
		// Time to ADD the FULL response to the deflater
	    byte[] serialized = fresp.serialize();

	    deflater.setInput(serialized);	

	    // This loop stops once the deflater asks for input, so output it holds back internally
	    // stays there until flush finishes the stream.
	    while (!deflater.needsInput()) {
	    	// deflate max 30k window
	    	byte[] decompressedData = new byte[30000];
	    	int size = deflater.deflate(decompressedData);
	    	if( size > 0 ) {
			    deflatedOutput.write(decompressedData, 0, size);

			    // Each chunk of output is sent at once as its own element, so the receiver sees
			    // many small compressed pieces of one stream.
			    setData(ByteBuffer.wrap(deflatedOutput.toByteArray()));
				write(stream);
				deflatedOutput = new ByteArrayOutputStream();
	    	}
	    }
	}
}
