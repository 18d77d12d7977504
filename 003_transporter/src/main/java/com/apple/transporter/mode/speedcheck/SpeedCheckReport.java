/*
 * Writes a readable speed test summary to the log: a banner, the test file's name and size, the
 * network interfaces that mattered, and the successful transfer runs from fastest to slowest. The
 * info, runs and interfaces passed to the constructor are held as given and only read. logSummary
 * drives the private helpers that filter, sort and format each line.
 */
package com.apple.transporter.mode.speedcheck;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.net.NetworkInfoCollector.NWInterface;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.mode.speedcheck.model.SpeedCheckInfo;
import com.apple.transporter.mode.speedcheck.model.SpeedCheckMetrics;
import com.apple.transporter.mode.speedcheck.model.SpeedCheckRun;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

public class SpeedCheckReport {

    private final SpeedCheckInfo info;
    private final List<SpeedCheckRun> runs;
    private final List<NWInterface> interfaces;

    public SpeedCheckReport(SpeedCheckInfo info, List<SpeedCheckRun> runs, List<NWInterface> interfaces) {
        this.info = info;
        this.runs = runs;
        this.interfaces = interfaces;
    }

    public void logSummary() {

        final String star80 = StringUtil.fillString(80, "*");

        Logger.info(star80);
        Logger.info("Speed Test Summary:");
        Logger.info("  File Name: " + info.getFilePath());
        // The %,d format groups digits, so a size of 1234567 is logged as 1,234,567 bytes.
        Logger.info(String.format("  File Size: %,d bytes", info.getFileSize()));
        Logger.info("  Network Interface(s):");
        if (interfaces.isEmpty()) {
            Logger.info("    None Found");
        } else {
            // Find which interfaces were used
            Set<String> effectiveInterfaceNames = interfaces.stream()
                    .map(NWInterface::getEffectiveInterface)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            // An interface is listed only when some interface names it as its effective interface
            // or when it has routes to hosts.
            interfacesUsed(effectiveInterfaceNames)
                    .map(this::toLogString)
                    .forEach(Logger::info);
        }
        Logger.info("  Transfers:");
        if (runs.isEmpty()) {
            Logger.info("    None Found");
        } else {
            sortedRunsDesc()
                    .map(this::toLogString)
                    .forEach(Logger::info);
        }
        Logger.info(star80);
    }

    private Stream<NWInterface> interfacesUsed(Set<String> effectiveInterfaceNames) {
        return interfaces.stream()
                .filter(nic -> effectiveInterfaceNames.contains(nic.getName()) || !nic.getRoutesToHosts().isEmpty())
                .sorted(Comparator.comparing(NWInterface::getName));
    }

    private Stream<SpeedCheckRun> sortedRunsDesc() {
        return runs.stream()
                .filter(r -> r.getExitCode() == 0 )
                .sorted(new Comparator<SpeedCheckRun>() {
                    @Override
                    public int compare(SpeedCheckRun a, SpeedCheckRun b) {
                        SpeedCheckMetrics am = a.getMetrics();
                        SpeedCheckMetrics bm = b.getMetrics();
                        // Negating the comparison sorts by bytes per second in descending order,
                        // so the fastest run prints first.
                        return -1 * am.getBytesPerSecond().compareTo(bm.getBytesPerSecond());
                    }
                });
    }

    private String toLogString(@Nonnull final NWInterface iface) {
        final String wifi = Optional.ofNullable(iface.getWifi()).map(ssid -> " Wi-Fi (" + ssid + ")").orElse("");
        final String effectiveInterface = Optional.ofNullable(iface.getEffectiveInterface()).map(s -> " Effective (" + s + ")")
                                                                                   .orElse("");
        // Interfaces with routes to hosts get a trailing *** marker, which counts toward the
        // 15-character name column.
        final String star = iface.getRoutesToHosts().isEmpty() ? "" : " ***";
        return String.format("    %-15s%s%s", iface.getName() + star, wifi, effectiveInterface);
    }

    private String toLogString(@Nonnull final SpeedCheckRun run) {
        final SpeedCheckMetrics met = run.getMetrics();
        // Name and category are padded to 15 characters. Throughput shows three decimals in a
        // 7-wide field followed by its unit, and elapsed time uses digit grouping with three
        // decimals.
        return String.format("    %-15s %-15s %7.3f %-10s %,8.3f secs",
                             run.getName(), run.getCategory(), met.getThroughput(), met.getThroughputUOM(), met.getElapsedTimeSecs());
    }

}
