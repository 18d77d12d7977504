/*
 * Compresses serialized file descriptors into one deflate stream and sends the compressed bytes on
 * a stream as MANIFEST_INFO elements. addDescriptor() sends whatever compressed output each
 * descriptor yields. flush() finishes the stream, sends the remaining bytes and resets the
 * Deflater, so the next descriptor starts a new stream. Both need the constructor taking a Stream,
 * since only it creates the buffer and the Deflater.
 */
package com.talveno.interactivetransfer.engine.elements;

import com.talveno.mobilize.ddsclient.connection.Stream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class ManifestInfo extends DataElement {

    public static void write(Stream stream, byte handle) throws Exception {
    	new ManifestInfo(handle).write(stream);
    }
	
	ByteArrayOutputStream deflatedOutput;
	Stream stream;
	Deflater deflater;
	
	ManifestInfo(byte handle, ByteBuffer data) {
		super(ElementType.MANIFEST_INFO, handle, data);
	}
	
	public ManifestInfo(byte handle) {
		super(ElementType.MANIFEST_INFO, handle);
	}
	
	public ManifestInfo(Stream stream, byte handle) {
		super(ElementType.MANIFEST_INFO, handle);

		deflatedOutput = new ByteArrayOutputStream();
		deflater = new Deflater();
		this.stream = stream;
	}

	public ByteBuffer getData() {
		return data;
	}

	public void setData(ByteBuffer data) {
		this.data = data;
	}

	public void flush() throws Exception {
		// finish() forces the held-back input and the stream trailer out. The loop drains them in
		// 1024-byte pieces, and all of it is sent as a single element.
		deflater.finish();
	
		while (!deflater.finished()) {
		    byte[] decompressedData = new byte[1024];
		    int size = deflater.deflate(decompressedData);
	
		    if (size > 0) {
		        deflatedOutput.write(decompressedData, 0, size);
		    }
		}
	
		setData(ByteBuffer.wrap(deflatedOutput.toByteArray()));
	
		write(stream);

		deflatedOutput = new ByteArrayOutputStream();
		deflater.reset();
	}

	/*
	 * Only the compressed output produced so far is written; the rest is sent on a later call or by flush()
	 */
	public void addDescriptor(FileDescriptor fdesc) throws Exception
	{
		byte[] serialized = fdesc.serialize();
		
		deflater.setInput(serialized);
		
	    // Loops until the Deflater has taken all of this input. The Deflater may hold bytes back,
	    // so a call can send nothing, and each non-empty piece goes out at once as its own
	    // element.
	    while (!deflater.needsInput()) {
	        byte[] decompressedData = new byte[30000];
	        int size = deflater.deflate(decompressedData);

	        if (size > 0) {
	            deflatedOutput.write(decompressedData, 0, size);
	            
	    		setData(ByteBuffer.wrap(deflatedOutput.toByteArray()));
	    		write(stream);
	    		
	    		deflatedOutput = new ByteArrayOutputStream();
	        }
	    }
	}
}
