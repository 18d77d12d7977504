/*
 * Wraps a JSON-RPC request as an HttpClient entity whose body is the codec's JSON output,
 * serialized once on first demand and cached. getContent, getContentLength, writeTo and checksum
 * each fill the cache when it is empty. The same bytes are therefore sent, measured and hashed,
 * and the body can be replayed.
 */
package com.apple.transporter.core.ws.jsonrpc2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class JsonRpc2HttpEntity implements HttpEntity {
	private final JsonRpc2Request<?> value;
	/**
	 * Null until the first serialization and never recomputed afterwards, so later changes to the
	 * request object do not reach the body.
	 */
	private byte[] bytes;
	
	public JsonRpc2HttpEntity(JsonRpc2Request<?> value) {
		this.value = value;
	}
	
	@Override
	@Deprecated
	public void consumeContent() throws IOException {
	}

	@Override
	public InputStream getContent() throws IOException, UnsupportedOperationException {
		if (null == bytes) {
			JsonRpc2Codec codec = new JsonRpc2Codec();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
			codec.writeValueToStream(value, baos);
			bytes = baos.toByteArray();
		}
		return new ByteArrayInputStream(bytes);
	}

	public byte[] checksum(String algorithm) throws IOException, NoSuchAlgorithmException, UnsupportedOperationException {
		// Called only to fill bytes; the returned stream is discarded.
		getContent();
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		return digest.digest(bytes);
	}
	
	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public long getContentLength() {
		if (null == bytes) {
			try {
				getContent();
			} catch (IOException iox) {
				// An IOException while serializing makes the length -1, which HttpEntity treats as
				// unknown.
				return -1;
			}
		}
		return bytes.length;
	}

	@Override
	public Header getContentType() {
		return new BasicHeader(HttpHeaders.CONTENT_TYPE, 
				ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8).toString());
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public boolean isStreaming() {
		return true;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		if (null == bytes) {
			getContent();
		}
		out.write(bytes);
	}

}
