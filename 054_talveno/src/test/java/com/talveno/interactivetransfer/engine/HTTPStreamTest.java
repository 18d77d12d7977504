/*
 * Runs HTTPStream in receive mode against a local HttpServer that answers every request with its
 * own request path. It checks that two files both named a.txt, in different folders, are written
 * to separate destination paths, each with its own content.
 */
package com.talveno.interactivetransfer.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTTPStreamTest {

    @Test
    void filesOfTheSameNameInDifferentFoldersAreKeptApart(@TempDir Path destination) throws Exception {
        // Port 0 lets the system choose a free port, read back below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            TransferEngine engine = new TransferEngine() {
                // FULL handling is expected to keep each file's folder part under the destination,
                // which is what keeps the two a.txt files apart.
                public FileTransfer.DirectoryHandlingMode getDirectoryHandlingMode() {
                    return FileTransfer.DirectoryHandlingMode.FULL;
                }
            };
            engine.setMode(TransferMode.RECEIVE);
            engine.setFiles(new String[] { "dir1/a.txt", "dir2/a.txt" });
            engine.setDestination(destination.toString());
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            new HTTPStream(engine, new TransferInstance(engine, url)).transfer();

            // endsWith, because the served body is the whole request path and the file path is
            // only its tail.
            assertTrue(Files.readString(destination.resolve("dir1/a.txt")).endsWith("/dir1/a.txt"));
            assertTrue(Files.readString(destination.resolve("dir2/a.txt")).endsWith("/dir2/a.txt"));
        } finally {
            // Stopping in finally, with no delay, frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
