/*
 * Launches an external network_test binary and hands back the running process together with a
 * future for its stdout lines. The binary's path comes from the NetworkTest.bin system property,
 * and its arguments come from the /network_test.json classpath resource. run either delegates to
 * runNetworkTest or, when the property is unset, returns a null process and a future already
 * completed with null. A setup failure also yields a null process, but with a future completed
 * exceptionally, so callers must null-check the process and handle both outcomes of the future.
 */
package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class NetworkTestRunner {

    /**
     * Used to locate the pre-provided network_test binary if provided.
     */
    public static final String NETWORK_TEST_BIN_KEY = "NetworkTest.bin";

    /**
     * Jackson maps the JSON resource onto these public fields by name, which is why match_domain
     * keeps the resource's key spelling.
     */
    private static class Config {
        public String protocol;
        public String name;
        public Short port;
        public String rpk;
        public List<String> match_domain;

        /**
         * Builds binPath proxy_config -verbose -key rpk -protocol protocol -name name -port port,
         * then one -match_domain pair per domain, so two domains add four trailing arguments. A
         * port or match_domain missing from the resource causes a NullPointerException here, which
         * runNetworkTest's catch turns into a failed future.
         */
        public List<String> commandParameters(@Nonnull String binPath) {
            ArrayList<String> cmd = new ArrayList<>();
            cmd.add(binPath);
            cmd.add("proxy_config");
            cmd.add("-verbose");
            cmd.add("-key");
            cmd.add(rpk);
            cmd.add("-protocol");
            cmd.add(protocol);
            cmd.add("-name");
            cmd.add(name);
            cmd.add("-port");
            cmd.add(port.toString());
            match_domain.forEach(domain -> {
                cmd.add("-match_domain");
                cmd.add(domain);
            });
            return cmd;
        }
    }

    /**
     * @param executor - runs the blocking read of the process output
     * @return
     * Returns Pair&lt;Process, Future&lt;stdoutput from process&gt;&gt;
     * when system property {{@value NETWORK_TEST_BIN_KEY}} not set, returns Pair&lt;null, CompletableFuture&lt;&gt;&gt; which completes immediately
     * with null
     */
    public Pair<Process, Future<List<String>>> run(ExecutorService executor) {
        return SysProps.getString(NETWORK_TEST_BIN_KEY)
                .map(bin -> runNetworkTest(executor, bin))
                .orElseGet(() -> {
                    CompletableFuture<List<String>> future = new CompletableFuture<>();
                    future.complete(null);
                    return Pair.of(null, future);
                });
    }

    private Pair<Process, Future<List<String>>> runNetworkTest(@Nonnull ExecutorService executor, @Nonnull String binPath) {
        try {
            JsonMapper jsonMapper = new JsonMapper();
            // Any exception from loading the resource, building the command or starting the
            // process is caught below and reported through the returned future.
            URL networkTestUrl = getClass().getResource("/network_test.json");
            Config config = jsonMapper.readValue(networkTestUrl, Config.class);
            List<String> params = config.commandParameters(binPath);
            Logger.info("Starting network_test");
            Logger.info(StringUtil.join(params, " ", " ", " "));
            // command(params) replaces the command given to the constructor, but its first element
            // is binPath again, so the executable is the same.
            Process process = new ProcessBuilder(binPath)
                    .command(params)
                    .start();

            // The task polls waitFor in 10 ms steps until the process exits and swallows
            // interrupts, so cancelling the future does not end the wait; only process exit does.
            // Standard output is read only after that.
            Future<List<String>> future = executor.submit(() -> {
                while(process.isAlive()) {
                    try {
                        process.waitFor(10, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                List<String> results = new ArrayList<>();
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        results.add(line);
                    }
                } catch (Exception ex1) {
                    Logger.error(ex1.getMessage());
                }
                return results;
            });

            return Pair.of(process, future);
        } catch (Exception ex) {
            // The process is null on this path too, so callers can tell failure from an unset
            // property only by whether the future completed exceptionally.
            CompletableFuture<List<String>> future = new CompletableFuture<>();
            future.completeExceptionally(ex);
            return Pair.of(null, future);
        }
    }

}
