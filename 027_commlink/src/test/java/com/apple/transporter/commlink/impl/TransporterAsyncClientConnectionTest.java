package com.apple.transporter.commlink.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.transporter.commlink.api.TransporterConnectionService;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TransporterAsyncClientConnectionTest {
	// The connection holds its service weakly, so the test keeps it.
	private final TransporterConnectionService service = (TransporterConnectionService) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {TransporterConnectionService.class}, (p, m, args) -> null);

	/** A client that sends its requests before it reads the responses still gets one for each. */
	@Test
	void eachRequestSentBeforeTheResponsesAreReadGetsAResponse() throws Exception {
		int count = 10_000;
		AsynchronousChannelGroup group = AsynchronousChannelGroup.withThreadPool(Executors.newFixedThreadPool(1));
		try (AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open(group)
				.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)); Socket socket = new Socket()) {
			// small buffers, so that the unread responses fill them while requests keep coming
			socket.setReceiveBufferSize(4096);
			socket.connect(server.getLocalAddress());
			AsynchronousSocketChannel channel = server.accept().get();
			channel.setOption(StandardSocketOptions.SO_SNDBUF, 4096);
			new TransporterAsyncClientConnection(channel, service, null).start();

			OutputStream out = socket.getOutputStream();
			byte[] requests = "CONNECT\nversion:1.0\n\n\0".repeat(count).getBytes(StandardCharsets.UTF_8);
			CompletableFuture.runAsync(() -> {
				try {
					out.write(requests);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}).get(5, TimeUnit.SECONDS);

			socket.setSoTimeout(5_000);
			InputStream in = socket.getInputStream();
			for (int i = 0; i < count; i++) {
				StringBuilder response = new StringBuilder();
				for (int b = in.read(); b > 0; b = in.read()) {
					response.append((char) b);
				}
				assertTrue(response.toString().startsWith("CONNECTED\r\n"), i + ": " + response);
			}
		} finally {
			group.shutdownNow();
		}
	}
}
