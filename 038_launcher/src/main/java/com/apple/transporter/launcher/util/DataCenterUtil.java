package com.apple.transporter.launcher.util;

import com.apple.transporter.launcher.api.LaunchLogger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Provide logic around DataCenter properties.
 * <br>
 * This is primarily to simplify and centralize the logic around processing of DataCenter-related properties such that
 * the logic is consistent throughout the application.
 *
 */
public class DataCenterUtil {

    public static final String DEFAULT_DATA_CENTER = "contentdelivery.itunes.apple.com";
    private final LaunchLogger logger = new PrintStreamLogger(true);
    private final LaunchLogger debugLogger;
    private final LaunchLogger smartClientLogger;

    public DataCenterUtil(final boolean debug) {
        this.debugLogger = new PrintStreamLogger(debug);
        // Smart-client logging is enabled only by the system property debugSmartClient being
        // "true".
        this.smartClientLogger = new PrintStreamLogger(Boolean.getBoolean("debugSmartClient"));
    }



    /**
     * Get the effective data center value as parsed from the command line argument, -DDataCenters=...
     * @return The effective data center value.
     */
    public String getDataCenter() {
        return System.getProperty("DataCenters.host", DEFAULT_DATA_CENTER);
    }

    public boolean isDebug() {
        return this.debugLogger.isLoggingEnabled();
    }

    /**
     * Default value for DataCenter.static.content.host. Uses the DataCenter.host value as necessary.
     * @return Uses the System property -DDataCenter.static.content.host or uses the DataCenter.host value (as
     * available from getDataCenter() method).
     */
    public String defaultStaticContentHost() {
        return System.getProperty("DataCenter.static.content.host", this.getDataCenter());
    }

    /**
     * Default value for Data Center scheme property.
     * @return
     */
    public String defaultStaticContentScheme() {
        return System.getProperty("DataCenter.static.content.scheme", "https");
    }

    /**
     * Return an optional port value specifically for use with the static content for the datacenter.
     *
     * @return An Optional port for use with the static content datacenter.
     */
    public Optional<Integer> defaultStaticContentPort() {
        // -1 marks an unset or unparsable port, since Integer.getInteger falls back to the default
        // in both cases.
        final Integer staticPort = Integer.getInteger("DataCenter.static.content.port", -1);
        if (staticPort == -1) {
            return Optional.empty();
        }
        return Optional.of(staticPort);
    }

    public String defaultStaticUrlPrefix() {
        final StringBuilder builder = new StringBuilder()
                .append(this.defaultStaticContentScheme())
                .append("://")
                .append(this.defaultStaticContentHost());

        this.defaultStaticContentPort().ifPresent(port -> builder.append(':').append(port));

        return builder.append("/transporter").toString();
    }

    public void processDataCenterArgs(final String[] argv, final String setBy) {
        Optional<String> optDataCenters = Optional.empty();
        Optional<String> optIgnoreDataCenters = Optional.empty();
        Optional<String> optDataCenterStatic = Optional.empty();
        // Matching ignores case and the last occurrence of each option wins.
        for (final String arg : argv) {
            final String lcArg = arg.toLowerCase();
            if (lcArg.startsWith("-ddatacenters=")) {
                optDataCenters = Optional.of(arg);
            } else if (lcArg.startsWith("-ddatacenters.ignore=")) {
                optIgnoreDataCenters = Optional.of(arg);
            } else if (lcArg.startsWith("-ddatacenter.static.content=")) {
                optDataCenterStatic = Optional.of(arg);
            }
        }
        // An explicit argument takes priority; otherwise an existing DataCenter.static.content
        // property is rewritten into argument form so both paths are parsed the same way.
        final String staticContentKey = "DataCenter.static.content";
        if (optDataCenterStatic.isPresent()) {
            this.processPotentialURL(staticContentKey, optDataCenterStatic.get(), setBy, false);
        } else {
            // If the key is already explicitly set, the propagate it as DataCenter.static.content
            final String staticContentValue = System.getProperty(staticContentKey);
            if (null != staticContentValue) {
                final String tmp = "-DDataCenter.static.content=" + staticContentValue;
                processPotentialURL(staticContentKey, tmp, setBy, false);
            }
        }
        // DataCenters is processed before processIgnore because processIgnore reads the
        // DataCenters.host value this sets.
        optDataCenters.ifPresent(v -> processPotentialURL("DataCenters", v, setBy, false));
        processIgnore(optIgnoreDataCenters);
        System.getProperties().entrySet().stream()
                // Filter all properties to just include those that start with DataCenter(s)
                .filter(e -> ((String) e.getKey()).startsWith("DataCenter"))
                .sorted((a, b) -> a.getKey().toString().compareTo(b.getKey().toString()))
                .forEach(e -> {
                    final String msg = "Setting System property: " + e.getKey() + " = " + e.getValue();
                    this.debugLogger.debug(msg);
                    this.smartClientLogger.debug(msg);
                });
    }

    /**
     * Splits a "-Dkey=a,b,c" value and publishes key.host, key.scheme, key.port, key and
     * key.setBy. The first entry supplies host, scheme and port; the rest are kept as given.
     * Without override, an earlier setter that also left a host wins.
     */
    private void processPotentialURL(final String key, final String value, final String setBy,
                                     final boolean override) {
        final String hostKey = key + ".host";
        final String setByKey = key + ".setBy";
        final String alreadySetBy = System.getProperty(setByKey);
        if (null != alreadySetBy && !override) {
            final String existingHost = System.getProperty(hostKey);
            if (null != existingHost) {
                final String msg = key + " already set by: " + alreadySetBy;
                this.debugLogger.debug(msg);
                this.smartClientLogger.debug(msg);
                return; // key was already set, short-circuit here.
            }
        }
        // A value holding more than one '=' (for example, a URL with a query) yields more than two
        // parts and is rejected.
        final String[] propSplit = value.split("="); // -DDataCenters=...,...
        if (propSplit.length != 2) {
            final String msg = "The -DDataCenters property is set incorrectly: " + value;
            this.logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        final List<String> dataCenters = Arrays.stream(propSplit[1].split(",")) // data centers exist on rhs
                .map(String::trim).filter(s -> s.length() > 0).collect(Collectors.toList());
        // A right-hand side made only of commas or spaces leaves all properties untouched.
        if (dataCenters.isEmpty()) {
            return;
        }
        final String previousValue = System.getProperty(key);
        final StringBuilder sb = new StringBuilder();
        final Iterator<String> it = dataCenters.iterator();
        String dc = it.next();
        String host = "";
        if (override) {
            System.clearProperty(key + ".scheme");
            System.clearProperty(key + ".port");
        }
        try {
            final URL uri = new URL(dc);
            final String scheme = uri.getProtocol();
            System.setProperty(key + ".scheme", scheme);
            final int port = uri.getPort();
            if (port != -1) {
                System.setProperty(key + ".port", String.valueOf(port));
            }
            // A parseable URL with no host component falls back to the raw entry.
            host = Optional.ofNullable(uri.getHost()).orElse(dc);
        } catch (final MalformedURLException urx) {
            // grab host from whole string
            host = dc;
        }
        System.setProperty(hostKey, host);
        sb.append(host);
        while (it.hasNext()) {
            sb.append(',').append(it.next());
        }
        final String newValue = sb.toString();
        // Only the first entry is reduced to its host; later entries keep any scheme or port they
        // had.
        System.setProperty(key, newValue); // -DDataCenters=...,... (no scheme or port info)
        System.setProperty(setByKey, setBy);
        // Only overrides that actually change an existing value (ignoring case) are reported.
        if (override && null != previousValue && !previousValue.equalsIgnoreCase(newValue)) {
            // Only alert users via output that Defaults.properties overrides user request in this way.
            final String msg = "Updating System property: " + key + ", from: " + previousValue + ", to: " + newValue + " (" + setBy + ")";
            this.debugLogger.debug(msg);
            this.smartClientLogger.debug(msg);
        }
    }

    /**
     * Sets DataCenters.ignore to true when the argument ends in "=true" (ignoring case) or the
     * DataCenters host names a local-contentdelivery server. It is never set to false here.
     */
    private void processIgnore(final Optional<String> optIgnoreDataCenters) {
        boolean ignoreDataCenters = false;
        if (optIgnoreDataCenters.isPresent()) {
            ignoreDataCenters = optIgnoreDataCenters.get().toLowerCase().endsWith("=true");
        }
        final String host = System.getProperty("DataCenters.host");
        if (null != host) {
            if (host.toLowerCase().contains("local-contentdelivery") || ignoreDataCenters) {
                // if the first value contains local-contentdelivery, then set this value to true
                System.setProperty("DataCenters.ignore", String.valueOf(true));
            }
        }
        else {
            if (ignoreDataCenters) {
                this.logger.warn("-DDataCenters.ignore property is not valid without -DDataCenters, ignoring this property");
            }
        }
    }

    /**
     * Parse and set the -DDataCenters value from the Defaults.properties.
     * <br>
     * This can override any value directly set from the command line.
     * @param props
     */
    public void setDataCenterFromDefaults(final Properties props) {
        // When DataCenters.ignore is true, Defaults.properties cannot replace what the command
        // line chose.
        if (Boolean.getBoolean("DataCenters.ignore")) {
            this.logger.debug("DataCenters is being ignored");
            return;
        }
        final String dataCenters = props.getProperty("DataCenters");
        if (null == dataCenters) {
            this.logger.warn("DataCenters was not present in Defaults.properties.");
            return;
        }
        // The entry is removed even when empty, so later handling of these properties does not see
        // it.
        props.remove("DataCenters");
        if (dataCenters.trim().isEmpty()) {
            this.logger.warn("DataCenters was an empty string in Defaults.properties, skipping update.");
            return;
        }
        final String setBy = "Defaults.properties";
        // Override is true, so this replaces a command-line value even when a setBy marker already
        // exists.
        this.processPotentialURL("DataCenters", "-DDataCenters=" + dataCenters, setBy, true);
    }

    /**
     * Adjust the incoming resourceUri to use the data center.
     * @param resourceUri Uri for a resource that is to be adjusted to fit within the configured data center
     * @return URI that is adjusted
     */
    public URI adjustUriForDataCenter(final String resourceUri) {
        try {
            final URI uri = new URI(resourceUri);
            // Only path, query and fragment survive; scheme, host and port always come from the
            // static-content settings, and user info is dropped.
            return new URI(
                    this.defaultStaticContentScheme(), null, this.defaultStaticContentHost(),
                    this.defaultStaticContentPort().orElse(-1), uri.getPath(),
                    uri.getQuery(), uri.getFragment());
        }
        catch (URISyntaxException usx) {
            throw new IllegalArgumentException(usx);
        }
    }

    /**
     * Compare two hostnames and return true if they are equivalent.
     * @param host1 Host name to check.
     * @param host2 Host name to check.
     * @return True if host1 matches host2. This will try to accommodate for cases where hosts may be numbered, but still
     * equivalent. For example: host1.domain.example and host2.domain.example would match.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean hostsAreEquivalent(final String host1, final String host2) {
        if (null == host1 || null == host2) {
            return false;
        }
        final String h1lc = host1.toLowerCase();
        final String h2lc = host2.toLowerCase();
        if (Objects.equals(h1lc, h2lc)) {
            return true;
        }
        // Optional "itms<digit>-" prefix, lazy host name, trailing digits, then everything after
        // the first dot. For example, "host1.domain.example" and "host2.domain.example" both
        // become host "host" and domain "domain.example".
        final Pattern pattern = Pattern.compile("(?<env>itms\\d-)?(?<host>.*?)(\\d*)\\.(?<domain>.*)$");
        final Matcher m1 = pattern.matcher(h1lc);
        final Matcher m2 = pattern.matcher(h2lc);
        if (!m1.find() || !m2.find()) {
            return false;
        }
        final String env1 = m1.group("env");
        final String env2 = m2.group("env");

        // The prefixes must be equal, so "itms7-a.x" does not match "a.x" or "itms8-a.x".
        if (!(null == env1 && null == env2 || Objects.equals(env1, env2))) {
            return false;
        }
        final String h1 = m1.group("host");
        final String dom1 = m1.group("domain");

        final String h2 = m2.group("host");
        final String dom2 = m2.group("domain");
        return Objects.equals(h1, h2) && Objects.equals(dom1, dom2);
    }
}
