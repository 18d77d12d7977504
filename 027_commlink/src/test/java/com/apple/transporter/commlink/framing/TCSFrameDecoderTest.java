package com.apple.transporter.commlink.framing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.apple.transporter.commlink.TCSRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TCSFrameDecoderTest {
	private final List<TCSRequest> requests = new ArrayList<>();
	// The decoder holds its delegate weakly, so the test keeps it.
	private final TCSFrameDecoderDelegate delegate = requests::add;
	private final TCSFrameDecoder decoder = new TCSFrameDecoder(delegate);
	private final ByteBuffer readBuffer = ByteBuffer.allocate(1024);

	private void read(String text) throws Exception {
		readBuffer.put(text.getBytes(StandardCharsets.UTF_8));
		decoder.decodeBytes(readBuffer);
	}

	/** An escape split between two reads still decodes to the escaped character. */
	@Test
	void anEscapeSplitAcrossReadsIsDecoded() throws Exception {
		read("PERFORM\nname:a\\");
		read("cb\n\n\0");

		assertEquals(1, requests.size());
		assertEquals("a:b", requests.get(0).headers.get("name"));
	}

	/** A character outside the Basic Multilingual Plane is kept in a header value. */
	@Test
	void aSupplementaryCharacterIsDecoded() throws Exception {
		read("PERFORM\nname:a\uD83C\uDFB5b\n\n\0");

		assertEquals(1, requests.size());
		assertEquals("a\uD83C\uDFB5b", requests.get(0).headers.get("name"));
	}
}
