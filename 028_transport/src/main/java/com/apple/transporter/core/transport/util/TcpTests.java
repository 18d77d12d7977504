/*
 * Tests in parallel whether TCP connections to several hosts on one port can be opened, and
 * gathers a result for each host instead of throwing. Each host becomes a socket address. A
 * FastTcpFailTester then connects with a timeout and closes the socket at once. The outcome is a
 * TcpTestResult whose exception field is null on success.
 */
package com.apple.transporter.core.transport.util;

import com.apple.transporter.core.log.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public interface TcpTests {

    /*
     * Checks connectivity to a host/port using TCP,
     * with a configurable connect timeout.
     */
    static class FastTcpFailTester implements Supplier<TcpTestResult> {

        /**
         * This integer system property is read in each tester's constructor and gives the connect
         * timeout in milliseconds. It defaults to 10000 when the property is absent or not an
         * integer.
         */
        public static final String TRANSPORT_UTIL_TCP_CONNECT_TIMEOUT = "transport.util.tcp.connect.timeout";

        private final InetSocketAddress endpoint;
        private final int               timeout;

        public FastTcpFailTester(InetSocketAddress endpoint) {
            this.endpoint = endpoint;
            timeout = Integer.getInteger(TRANSPORT_UTIL_TCP_CONNECT_TIMEOUT, 10000);
        }

        public TcpTestResult get() {
            final String host = endpoint.getHostString();
            final int   portNum = endpoint.getPort();
            Logger.extreme("  testing host/port: " + host + "/" + portNum + " (tcp)");

            // Try-with-resources closes the socket whether or not the connect succeeds. Any
            // exception, such as a timeout or a refused connection, is captured in the result
            // rather than thrown.
            try (Socket sock = new Socket()) {
                sock.connect(endpoint, timeout);
            } catch (Exception ex) {
                return new TcpTestResult(host, portNum, ex);
            }
            return new TcpTestResult(host, portNum, null);
        }
    }

    static class TcpTestResult {
        public final String host;
        public final int    port;
        public final Exception ex;

        public TcpTestResult(String host, int port, Exception ex) {
            this.host = host;
            this.port = port;
            this.ex = ex;
        }

        /**
         * Success and failure depend only on whether an exception was captured.
         */
        public boolean failed() { return null != ex; }
        public boolean successful() { return null == ex; }
    }

    /**
     * Tests TCP connections to the given hosts on a port
     *
     * @return Results containing host, port and status
     */
    @SuppressWarnings("javadoc")
    static List<TcpTestResult> testConnectionToHosts(List<String> hosts, int port) {
        // The testers run on a parallel stream, but collect keeps the results in the same order as
        // hosts. An empty host list gives an empty result list.
        return hosts.parallelStream()
                .map(h->new InetSocketAddress(h, port))
                .map(FastTcpFailTester::new)
                .map(FastTcpFailTester::get)
                .collect(Collectors.toList());
    }

}
