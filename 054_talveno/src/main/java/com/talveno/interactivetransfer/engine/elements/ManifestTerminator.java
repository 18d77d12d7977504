package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.nio.ByteBuffer;

/**
 * Signifies the manifest has been fully sent
 * by the client and the server should continue to the next step
 * in its list of things to do
 *
 */
public class ManifestTerminator extends DataElement {

	/**
	 * Create an ManifestTerminator with
	 * a non-specified stream handle for upload.
	 */
	public static void write(Stream stream, byte handle) throws Exception {
		new ManifestTerminator(handle).write(stream);
	}

	/**
	 * Create an ManifestTerminator from a byte array
	 */
	ManifestTerminator(byte streamId, ByteBuffer data) {
		super(ElementType.MANIFEST_TERMINATOR, streamId, data);
	}

	/**
	 * Create an ManifestTerminator with a stream handle for
	 * creating the response stream.  Data will always be 0 bytes.
	 */
	public ManifestTerminator(byte handle) {
		super(ElementType.MANIFEST_TERMINATOR, handle);
		// An empty buffer gives a zero-length payload, so the element carries only its type and
		// handle.
		data = ByteBuffer.allocate(0);
	}
}
