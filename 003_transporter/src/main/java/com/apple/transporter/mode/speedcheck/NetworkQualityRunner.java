/*
 * Runs the system networkQuality tool through ProcessRunner, with this object acting as its own
 * ProcessSupplier, and returns the tool's JSON report. The constructor fixes which directions are
 * measured and an optional remote host. getCommandLine turns those choices into flags, and run
 * starts the process on the given executor, waits for it, logs stderr, optionally copies stdout
 * into a zip entry named after the host, then parses stdout. Parse failures, completion failures
 * and interruption all produce null instead of an exception.
 */
package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.ProcessRunner;
import com.apple.transporter.util.ZipHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class NetworkQualityRunner implements ProcessRunner.ProcessSupplier {

    private final String hostname;
    private final boolean runDownload;
    private final boolean runUpload;

    public NetworkQualityRunner(@Nullable String hostname, boolean runDownload, boolean runUpload) {
        this.hostname = hostname;
        this.runUpload = runUpload;
        this.runDownload = runDownload;
        // Both directions off is rejected because getCommandLine adds -d and -u for each disabled
        // direction, and both flags together would leave nothing to run.
        if (!runDownload && !runUpload) {
            throw new IllegalArgumentException("either runDownload || runUpload should be set");
        }
    }

    @Nonnull
    public List<String> getCommandLine() {
        LinkedList<String> params = new LinkedList<String>();
        params.add("/usr/bin/networkQuality");
        params.add("-v");
        params.add("-c"); // outputs json
        params.addAll(List.of("-m", "30"));
        params.addAll(List.of("-M", "60"));
        // Flags go in for the directions that are off. For example, a null hostname with
        // runDownload false and runUpload true gives /usr/bin/networkQuality -v -c -m 30 -M 60 -d
        // -f h1.
        if (!runDownload) {
            params.add("-d");
        }
        if (!runUpload) {
            params.add("-u");
        }
        params.addAll(List.of("-f", "h1"));
        // -r and the host are appended only when a hostname was given; with null, no -r flag is
        // passed.
        Optional.ofNullable(hostname).ifPresent(h -> params.addAll(List.of("-r", h)));
        return params;
    }

    private ZipEntry zipEntry() {
        // A null hostname gives networkQuality/networkQuality-local-POP.json, and hostname host1
        // gives networkQuality/networkQuality-host1.json, so runs against different hosts land in
        // separate entries.
        return new ZipEntry("networkQuality/networkQuality-" +
                Optional.ofNullable(this.hostname).orElse("local-POP") + ".json");
    }

    /**
     * Runs networkQuality and optionally writes its output to the given zip stream.
     *
     * @return the parsed JSON output, or null on failure
     */
    @Nullable
    public JSONObject run(@Nonnull ExecutorService executorService, @Nullable ZipOutputStream zipOutputStream) throws IOException {
        ProcessRunner processRunner = new ProcessRunner();
        ProcessRunner.Result result = processRunner.run(this, executorService);
        StringBuilder sbStdOut = new StringBuilder();
        try {
            // The wait happens before stdout and stderr are read. A CompletionException thrown
            // anywhere in this block is logged through its cause's message and ends in null.
            result.waitFor();
            for(String line : result.getStdOut()) {
                sbStdOut.append(line).append('\n');
            }
            final String stdOutString = sbStdOut.toString();
            for(String line : result.getStdErr()) {
                Logger.info(line);
            }
            // Writing to the zip is best effort: an IOException there is logged and parsing still
            // goes ahead.
            if(zipOutputStream != null) {
                ZipHelper helper = new ZipHelper(zipOutputStream);
                try {
                    helper.writeLines(List.of(stdOutString), zipEntry());
                } catch (IOException e) {
                    Logger.error(e.getMessage(), e);
                }
            }
            try {
                JSONParser jsonParser = new JSONParser();
                // The same text that went into the zip is parsed, so the stored copy matches what
                // was parsed. A ParseException is logged without its stack trace and gives null.
                Object jsonResult = jsonParser.parse(stdOutString);
                return (JSONObject) jsonResult;
            } catch (ParseException parseException) {
                Logger.error(parseException.getMessage());
                return null;
            }
        } catch (CompletionException completionException) {
            Logger.error(completionException.getCause().getMessage());
        } catch (InterruptedException e) {
            // An interrupted wait returns null without logging anything.
            return null;
        }
        return null;
    }
}
