/*
 * Gathers network diagnostics into a zip stream. collectNetworkInterfaces wraps each interface
 * that is up and not loopback in an NWInterface. performChecks then runs the per-interface checks
 * and after them the route checks, which fill routesToHosts on interfaces already in the list. On
 * macOS each check runs a system command, writes its command line and output into its own zip
 * entry, and parses one value from that output. On other systems the per-interface checks only
 * record a warning and route checks do nothing. Failures go into an interface's errors list or the
 * Logger instead of being thrown.
 */
package com.apple.transporter.core.net;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

@SuppressWarnings("unused")
public class NetworkInfoCollector {

	/**
	 * Group 1 captures the text after the colon on a line containing " Wi-Fi", so "Current Wi-Fi
	 * Network: Home" yields "Home".
	 */
	public static Pattern MACOS_WIFI_PATTERN = Pattern.compile(".*? Wi-Fi.*?: (.*?)$");
	/**
	 * Matches route output such as "  interface: en0", capturing "en0" as the outgoing interface
	 * name.
	 */
	public static Pattern MACOS_ROUTE_PATTERN = Pattern.compile(".*? interface: (.*?)$");
	/**
	 * Matches an ifconfig -v line such as "effective interface: en0", capturing the name after the
	 * colon.
	 */
	public static Pattern EFFECTIVE_INTERFACE_PATTERN = Pattern.compile(".*?effective interface: (.*?)$");

	/**
	 * Snapshot of one NetworkInterface plus the results of checks; wifi and effectiveInterface
	 * stay null unless a matching output line is found.
	 */
	public static class NWInterface {

		String name;
		String displayName;
		boolean isVirtual;
		String wifi;
		String effectiveInterface;
		/**
		 * Route checks add a host here each time a route output line names this interface.
		 */
		List<String> routesToHosts = new ArrayList<>();
		List<String> addresses;
		List<NWInterface> subInterfaces;

		List<String> warnings = new ArrayList<>();
		List<String> errors = new ArrayList<>();

		public NWInterface(NetworkInterface networkInterface) {

			this.name = networkInterface.getName();
			this.displayName = networkInterface.getDisplayName();
			this.isVirtual = networkInterface.isVirtual();
			// Sub-interfaces are wrapped recursively, but checks run only on the NWInterface
			// objects in the list given to performChecks.
			this.subInterfaces = networkInterface.subInterfaces().map(NWInterface::new).toList();
			this.addresses = networkInterface.getInterfaceAddresses().stream().map(InterfaceAddress::toString).toList();
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public List<String> getRoutesToHosts() {
			return routesToHosts;
		}

		public boolean isVirtual() {
			return isVirtual;
		}

		public List<String> getAddresses() {
			return addresses;
		}

		public List<NWInterface> getSubInterfaces() {
			return subInterfaces;
		}

		public String getEffectiveInterface() {
			return effectiveInterface;
		}

		public String getWifi() {
			return wifi;
		}

		public List<String> getWarnings() {
			return warnings;
		}

		public List<String> getErrors() {
			return errors;
		}

		// executes the OS appropriate commands to get the statuses of
		// this interface.
		private void runChecks(@Nonnull ZipOutputStream zos) {
			// If there is more than one check, add to this list.
			this.checkForWifi(zos);
			// Each check writes its own zip entry in turn, because a ZipOutputStream holds only
			// one open entry at a time.
			this.checkIfConfig(zos);
		}

		// get the Wi-fi information
		private void checkForWifi(@Nonnull ZipOutputStream zos) {

			try {
				if ( OperatingSystemUtil.isOSMac()) {
					// zipEntry opens the entry, the lambda writes into it, and zipEntry closes it
					// even if the lambda throws.
					zipEntry(zos, "macOS/getairportnetwork-" + this.name + ".txt", () -> this.macOs_checkForWifi(zos));
				} else {
					this.warnings.add("Wi-Fi Detection not available for: " + OperatingSystemUtil.getOSIdentifier());
				}

			} catch (IOException iox) {
				this.errors.add("Error checking for Wi-Fi:" + iox.getMessage());
			}

		}

		private void macOs_checkForWifi(@Nonnull ZipOutputStream zos) {

			try {

				ProcessBuilder pb = (new ProcessBuilder()).command("networksetup", "-getairportnetwork", this.name);
				writeCommand(pb, zos);

				Process process = pb.start();
				// The process is waited on before its output is read; a non-zero exit leaves wifi
				// null, and the entry then holds only the command line.
				boolean wasError = process.waitFor() != 0;
				if (wasError) {
					this.wifi = null;
				} else {
					try (BufferedReader reader = process.inputReader()) {
						String line;
						while ((line = reader.readLine()) != null) {
							// append a copy to the zip
							zos.write(line.getBytes(StandardCharsets.UTF_8));
							zos.write('\n');
							// Only the first matching line sets wifi, but every later line is
							// still copied into the zip entry.
							if (this.wifi == null) {
								Matcher matcher = MACOS_WIFI_PATTERN.matcher(line);
								if (matcher.find()) {
									this.wifi = matcher.group(1);
								}
							}
						}
					}
				}

				process.destroy();

			}  catch (Exception ex) {
				// Every exception is caught here because the Runnable passed to zipEntry cannot
				// throw checked ones; write errors on the zip stream land here too.
				this.errors.add("Could Not Detect Wi-Fi: " + ex.getMessage());
			}
		}

		private void checkIfConfig(@Nonnull ZipOutputStream zos) {

			try {

				if ( OperatingSystemUtil.isOSMac()) {
					zipEntry(zos, "macOS/ifconfig-v-" + this.name + ".txt", () -> this.macOs_checkIfConfig(zos));
				} else {
					this.warnings.add("ifconfig -v not available for: " + OperatingSystemUtil.getOSIdentifier());
				}

			} catch (IOException iox) {
				this.errors.add("Error running ifconfig - v : " + iox.getMessage());
			}

		}

		private void macOs_checkIfConfig(@Nonnull ZipOutputStream zos) {

			try {

				ProcessBuilder pb = (new ProcessBuilder()).command("ifconfig", "-v", this.name);
				writeCommand(pb, zos);

				Process process = pb.start();
				boolean wasError = process.waitFor() != 0;
				// A non-zero exit records no error and leaves effectiveInterface null; only the
				// command line reaches the entry.
				if (!wasError) {

					try (BufferedReader reader = process.inputReader()) {
						String line;
						while ((line = reader.readLine()) != null) {
							// append a copy to the zip
							zos.write(line.getBytes(StandardCharsets.UTF_8));
							zos.write('\n');
							// The first matching line wins; later lines are still copied but not
							// parsed.
							if (this.effectiveInterface == null) {
								Matcher matcher = EFFECTIVE_INTERFACE_PATTERN.matcher(line);
								if (matcher.find()) {
									this.effectiveInterface = matcher.group(1);
								}
							}
						}
					}

				}

				process.destroy();


			} catch (Exception ex) {
				this.errors.add("could not run ifconfig -v " + this.name + " : " + ex.getMessage());
			}

		}
	}

	/**
	 * Primary entrance for collecting all Network interfaces
	 * @return A list of network interfaces
	 * @throws SocketException if there's a socket error.
	 */
	public List<NWInterface> collectNetworkInterfaces() throws SocketException {
		ArrayList<NWInterface> interfaces = new ArrayList<>();
		Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
		for (NetworkInterface networkInterface : Collections.list(nets)) {

			// Interfaces that are down or loopback are skipped, so they never get checks or route
			// matches.
			if ( networkInterface.isUp() && ! networkInterface.isLoopback()) {
				NWInterface nwIface = new NWInterface(networkInterface);
				interfaces.add(nwIface);
			}

		}
		return interfaces;
	}

	// Primary entrance for performing OS specific checking against network interfaces.
	public void performChecks(@Nonnull List<NWInterface> interfaces, @Nonnull ZipOutputStream zos) {
		// check likely info we are interested in
		for (NWInterface iface : interfaces) {
			// Per-interface checks run before routes; route matching only adds hosts and does not
			// read wifi or effectiveInterface.
			iface.runChecks(zos);
		}

		// finally the routes
		checkRoutes(interfaces, zos);
	}

	/**
	 * Each of the three host groups reads its own comma-separated system property, with a single
	 * placeholder host as the default.
	 */
	private void checkRoutes(@Nonnull List<NWInterface> interfaces, @Nonnull ZipOutputStream zos) {
		checkAsperaRoute(interfaces, zos, "transport.Aspera.hosts");
		checkObjectStoreRoute(interfaces, zos, "transport.HTTP.hosts");
		checkTalvenoRoute(interfaces, zos, "transport.Talveno.hosts");
	}

	private Set<String> getHosts(@Nonnull String propertyKey, @Nonnull String defaultValue) {

		String hosts = System.getProperty(propertyKey, defaultValue);
		// Entries are trimmed and only the first three are kept before duplicates collapse, so "a,
		// b,a,c" keeps {a, b}, because the fourth entry c is dropped; set order is not preserved.
		Set<String> result = Arrays.stream(hosts.split(",")).map(String::trim).limit(3).collect(Collectors.toSet());
		return result;
	}

	/*
	  Check the routes to the Aspera hosts
	 */
	private void checkAsperaRoute(@Nonnull List<NWInterface> interfaces, @Nonnull ZipOutputStream zos, @Nonnull String hostPropertyKey) {
		if ( OperatingSystemUtil.isOSMac()) {
			Set<String> hosts = getHosts(hostPropertyKey, "aspera-route.example");
			for (String host : hosts) {
				// The consumer captures this host, so every interface named in the route output
				// gets it added to routesToHosts.
				this.macOs_checkRoute(interfaces, host, zos, (nwi) -> nwi.routesToHosts.add(host));
			}
		}
	}

	/*
	  Check the routes to the object store hosts
	 */
	private void checkObjectStoreRoute(@Nonnull List<NWInterface> interfaces, @Nonnull ZipOutputStream zos, @Nonnull String hostPropertyKey) {
		if ( OperatingSystemUtil.isOSMac()) {
			Set<String> hosts = getHosts(hostPropertyKey, "object-store-route.example");
			for (String host : hosts) {
				this.macOs_checkRoute(interfaces, host, zos, (nwi) -> nwi.routesToHosts.add(host));
			}
		}
	}

	/*
	  Check the routes to the Talveno hosts
	 */
	private void checkTalvenoRoute(@Nonnull List<NWInterface> interfaces, @Nonnull ZipOutputStream zos, @Nonnull String hostPropertyKey) {
		if ( OperatingSystemUtil.isOSMac()) {
			Set<String> hosts = getHosts(hostPropertyKey, "talveno-route.example");
			for (String host : hosts) {
				this.macOs_checkRoute(interfaces, host, zos,  (nwi) -> nwi.routesToHosts.add(host));
			}
		}
	}

	// check to see if interface can route to destination host.
	private void macOs_checkRoute(List<NWInterface> interfaces, String host, @Nonnull ZipOutputStream zos, Consumer<NWInterface> setter) {

		Logger.info("Checking the route to host: " + host);

		try {

			ZipEntry entry = new ZipEntry("macOS/route-get-" + host + ".txt");
			zos.putNextEntry(entry);
			try {

				ProcessBuilder pb =  (new ProcessBuilder()).command("route", "get", host);
				writeCommand(pb, zos);

				Process process = pb.start();
				boolean wasError = process.waitFor() != 0;
				// On failure, stderr goes to the Logger and not to the zip, so the entry holds
				// just the command line.
				if (wasError) {

					try (BufferedReader reader = process.errorReader()) {

						Logger.error("route command error: ");
						String line;
						while ((line = reader.readLine()) != null) {
							Logger.error("\t" + line);
						}

					} catch (Exception ex) {
						Logger.error(ex.getMessage());
					}
				} else {

					try (BufferedReader reader = process.inputReader()) {
						String line;
						while ((line = reader.readLine()) != null) {

							zos.write(line.getBytes(StandardCharsets.UTF_8));
							zos.write('\n');

							Matcher matcher = MACOS_ROUTE_PATTERN.matcher(line);
							if (matcher.find()) {
								String interfaceName = matcher.group(1);
								// Interface names are compared case-insensitively, and each
								// matching line adds the host again to every interface that
								// matches.
								interfaces.stream()
										.filter((itf) -> itf.name.equalsIgnoreCase(interfaceName))
										.forEach(setter);
							}
						}
					}
				}
			} finally {
				// The entry is closed even when the command fails, so the next putNextEntry on the
				// shared stream can proceed.
				zos.closeEntry();
			}

		} catch (Exception ex) {
			Logger.error("Unexpected error: " + ex.getMessage());
		}
	}


	private static void writeCommand(@Nonnull ProcessBuilder pb, @Nonnull ZipOutputStream zos) throws IOException {

		// Each entry starts with a shell-style line made of "% " followed by the command words
		// joined by StringUtil.
		zos.write(("% " + StringUtil.join(pb.command(), " ", " ", " ")).getBytes(StandardCharsets.UTF_8));
		zos.write('\n');
	}

	private static void zipEntry(@Nonnull ZipOutputStream zos, String entryName, Runnable runnable) throws IOException {

		ZipEntry entry = new ZipEntry(entryName);
		// Opens a named entry for the duration of the runnable; the finally block closes it so
		// later entries can open.
		zos.putNextEntry(entry);
		try {

			runnable.run();

		} finally {

			zos.closeEntry();
		}

	}
}
