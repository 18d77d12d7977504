/*
 * Decides whether to obtain a token from an external cliff executable before the arguments are
 * handed on, and rewrites the argument list to match. editArgs parses the arguments and returns
 * the leftovers early when a password is given or cliff is not enabled. Otherwise it builds a
 * properties set, either loaded from a file or derived from the user name or both, writes it to a
 * temporary file, finds the executable through `which`, and runs it. The first output line of that
 * run is appended as the DSToken option, and a user name option is appended when -u was absent.
 * Both external commands run through Commons Exec with a 60-second watchdog.
 */
package com.apple.transporter.cliff;

import com.apple.transporter.args.api.AbstractArgumentEditor;
import com.apple.transporter.args.api.ArgumentEditor;
import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.LineCollectingLogOutputStream;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.SysProps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.cli.ParseException;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ServiceScope;

/**
 * Uses the <code>AuthenticationArgsParser</code> to scan the command-line args to prepare the correct arguments to be shipped over to Transporter CLI.
 */
@Component(service = ArgumentEditor.class, scope = ServiceScope.SINGLETON)
public class CliffArgumentEditor extends AbstractArgumentEditor {
    /**
     * Read as a JVM system property with Boolean.getBoolean, so only the value "true" in any case
     * turns cliff on by default.
     */
    public static final String CLIFF_ENABLED_PROP = "CLIFF.enabled";
    /**
     * Environment variable that is used when -cliffHome is absent; its bin directory is put at the
     * front of PATH for the lookup.
     */
    public static final String CLIFF_HOME_ENV_VAR = "CLIFF_HOME";
    /**
     * Environment variable that is used when -cliffPropertiesFile is absent.
     */
    public static final String CLIFF_PROPS_FILE_ENV_VAR = "CLIFF_PROPS_FILE";

    public CliffArgumentEditor() {
        super("cliff", Version.parseVersion("1.0.6"), 100);
    }

    @Override
    public String[] editArgs(String[] args) {
        try {
            // Attempt to parse the authentication parameters. Filter them out, and replace them with adjusted args, based on what CLIFF generates.
            Pair<String[], Dictionary<String, Object>> results = AuthenticationArgsParser.parseArgs(args);

            // Any left-over args go to the transporter process
            String[] argsToReturn = results.left;

            // If they put a password on the command line, don't even log into CLIFF
            String password = (String) results.right.get("p");
            // A non-blank -p skips cliff entirely; the -u and -p pairs stay in the returned
            // leftovers, while the cliff switches are already stripped.
            if (null != password && password.trim().length() > 0) {
                // Send the args back unmodified, and we're done...
                return argsToReturn;
            }

            // If there is a System Property set to enable CLIFF (which defaults to 'false'), then CLIFF is
            //  enabled by default unless the -disableCliff was specified.
            if (Boolean.getBoolean(CLIFF_ENABLED_PROP)) {
                // Check the results. If "disableCliff" was set to "true", then don't even try to run CLIFF.
                Boolean disableCliff = (Boolean) results.right.get("disableCliff");
                // When enabled by default, only -disableCliff opts out; -enableCliff is ignored
                // here.
                if (null != disableCliff && disableCliff) {
                    return argsToReturn;
                }
            } else {
                // Don't bother with running CLIFF unless the -enableCliff command-line option was specified.
                Boolean enableCliff = (Boolean) results.right.get("enableCliff");
                // The parser stores only Boolean.TRUE for this key, so in practice a present value
                // always continues to the cliff run.
                if (null == enableCliff) {
                    return argsToReturn;
                }
                //noinspection RedundantIfStatement
                if (!enableCliff) {
                    return argsToReturn;
                }
            }

            Optional<Properties> cliffProperties = loadOrGenerateProperties(results.right);
            // An empty result means there is no user name, or the user name's domain is not one of
            // the cliff domains; in either case the arguments are forwarded without a token.
            if (!cliffProperties.isPresent()) {
                return argsToReturn;
            }

            // The executable reads its settings from a file, so the merged properties are written
            // out first.
            Path cliffPropsFilePath = Files.createTempFile("cliff", ".properties");
            cliffProperties.get().store(Files.newOutputStream(cliffPropsFilePath), null);

            // locate the CLIFF exe
            Optional<Path> cliffExePathOption = locateCliff(results.right);
            if (!cliffExePathOption.isPresent()) {
                // Once the properties exist, a missing executable is an error rather than a silent
                // fallback.
                throw new RuntimeException("The cliff executable cannot be found. Please install cliff and/or set the CLIFF_HOME environment variable.");
            }

            // The CLI will need a username, so make sure it is included.
            String username = (String) results.right.get("u");
            // When props were produced without -u, the email property was set from the user name,
            // so a non-null name is appended here. When -u was given, it is already in the
            // leftovers and is not added twice.
            if (null == username) {
                username = cliffProperties.get().getProperty("APPLECONNECT_PRIMARY_EMAIL");
                argsToReturn = addUsernameResults(username, argsToReturn);
            }

            // Token lookup runs last, after the arguments and the props file are both ready.
            String dawToken = runCliff(cliffExePathOption.get(), cliffPropsFilePath);
            argsToReturn = addDawTokenToResults(dawToken, argsToReturn);

            return argsToReturn;

        } catch (ParseException | IllegalArgumentException e) {
            // An IllegalArgumentException from a mismatched email in loadOrGenerateProperties also
            // ends up here. An IllegalStateException for a missing app id key is not caught and
            // propagates unwrapped.
            throw new RuntimeException("An error occurred parsing the authentication paramters", e);
        } catch (IOException iox) {
            throw new RuntimeException("Could not write a temporary properties file for CLIFF", iox);
        }
    }

    /**
     * Resolves the executable with `which cliff` in a copy of this process's environment. When a
     * home is known from -cliffHome or CLIFF_HOME, home/bin is placed before PATH, or before
     * "/usr/local/bin" if PATH is unset. A failure, a timeout, a non-zero exit, empty output or a
     * non-executable path all return an empty result.
     */
    private Optional<Path> locateCliff(Dictionary<String, Object> parsedArguments) {
        Map<String, String> environment = new HashMap<>(System.getenv());
        Optional<String> cliffHome = Optional.ofNullable((String) parsedArguments.get("cliffHome"));
        if (!cliffHome.isPresent()) {
            cliffHome = SysProps.getEnvString(CLIFF_HOME_ENV_VAR, true);
        }
        if (cliffHome.isPresent()) {
            Path cliffExePath = Paths.get(cliffHome.get(), "bin");
            Optional<String> pathOption = SysProps.getEnvString("PATH", true);
            environment.put("PATH", cliffExePath.toString() + File.pathSeparator + pathOption.orElse("/usr/local/bin"));
        }

        CommandLine cmdLine = new CommandLine("which");
        cmdLine.addArgument("cliff");

        try (LineCollectingLogOutputStream outStream = new LineCollectingLogOutputStream();
                LineCollectingLogOutputStream errStream = new LineCollectingLogOutputStream()) {

            PumpStreamHandler psh = new PumpStreamHandler(outStream, errStream);
            DefaultExecutor executor = new DefaultExecutor();
            executor.setStreamHandler(psh);
            executor.setExitValue(0);

            ExecuteWatchdog watchdog = new ExecuteWatchdog(60_000);
            executor.setWatchdog(watchdog);
            try {
                executor.execute(cmdLine, environment);
                // The first stdout line is taken as the path; an executable that cannot be found
                // gives no output.
                if (outStream.getLines().isEmpty()) return Optional.empty();
                Path cliffExePath = Paths.get(outStream.getLines().get(0));
                // This exception is caught just below, so a non-executable file also yields an
                // empty result.
                if (!Files.isExecutable(cliffExePath)) throw new IllegalArgumentException("The CLIFF tool at: " + cliffExePath.toString() + " is not executable.");
                return Optional.of(cliffExePath);
            } catch (Exception ex) {
                return Optional.empty();
            }
        } catch (IOException iox) {
            return Optional.empty();
        }
    }

    /**
     * Load the CLIFF properties file, if the <code>cliffPropsFile</code> is provided by the command line or set as an env variable. If <code>cliffPropsFile</code> is not
     * provided, then the properties needed by CLIFF are automatically generated.
     */
    private Optional<Properties> loadOrGenerateProperties(Dictionary<String, Object> parsedArguments) {
        // The command-line value takes precedence over the CLIFF_PROPS_FILE environment variable.
        String cliffPropsFile = (String) parsedArguments.get("cliffPropertiesFile");
        if (null == cliffPropsFile) {
            cliffPropsFile = SysProps.getEnvString(CLIFF_PROPS_FILE_ENV_VAR, true).orElse(null);
        }

        Properties props = new Properties();
        if (null != cliffPropsFile) {
            try {
                Path path = Paths.get(cliffPropsFile);
                props.load(Files.newInputStream(path));
            } catch (IOException iox) {
                throw new RuntimeException("Could not load the properties file (" + cliffPropsFile + ") for CLIFF", iox);
            }
        }

        String userName = (String) parsedArguments.get("u");
        String acEmail = (String) props.getProperty("APPLECONNECT_PRIMARY_EMAIL");

        // The user name comes from -u, or otherwise from the file's email property; with neither,
        // no properties are produced.
        if (null == userName) {
            userName = acEmail;
            if (null == userName) {
                return Optional.empty();
            }
        }

        // The domain list can be overridden by the comma-separated system property CLIFF.domains;
        // each entry is trimmed and lowercased before matching.
        String[] cliffDomains =
                SysProps.getString("CLIFF.domains").orElse("vendor-a.example,eu.vendor-a.example,vendor-a-jp.example,vendor-b.example,vendor-c.example,vendor-d.example").split(",");

        // Decide the CLIFF environment from the domain of the user name
        String lcUserName = userName.toLowerCase();
        boolean foundPROD = Arrays.stream(cliffDomains).map(domain -> "@" + domain.trim().toLowerCase()).anyMatch(domain -> lcUserName.endsWith(domain));

        boolean foundUAT = Arrays.stream(cliffDomains).map(domain -> "@ac." + domain.trim().toLowerCase()).anyMatch(domain -> lcUserName.endsWith(domain));

        String cliffEnv;
        if (foundPROD) {
            cliffEnv = "PROD";
        } else if (foundUAT) {
            cliffEnv = "UAT";
        } else {
            return Optional.empty();
        }

        if (null == acEmail) {
            props.put("APPLECONNECT_PRIMARY_EMAIL", userName);
        } else {
            // The -u value and the file's email must agree, ignoring case; otherwise an
            // IllegalArgumentException is thrown.
            if (!acEmail.equalsIgnoreCase(userName)) {
                throw new IllegalArgumentException(
                        "The 'APPLECONNECT_PRIMARY_EMAIL' property [" + acEmail + "] does not match the one provided on the command line (-u) [" + userName + "]");
            }
        }
        // Values from the file win; CLIFF_ENV and CLIFF_METHOD are filled in only when the file
        // does not already define them.
        if (!props.containsKey("CLIFF_ENV")) {
            props.put("CLIFF_ENV", cliffEnv);
        }
        if (!props.containsKey("CLIFF_METHOD")) {
            Optional<String> cliffMethod = SysProps.getEnvString("CLIFF_METHOD", true);
            props.put("CLIFF_METHOD", cliffMethod.orElse("USER_AUTH"));
        }

        Optional<String> acAppIdKey = SysProps.getString("CLIFF_AC_APP_ID_KEY");
        // Unlike the keys above, this system property always replaces any file value, and the
        // property is required.
        if (acAppIdKey.isPresent()) {
            props.put("CLIFF_AC_APP_ID_KEY", acAppIdKey.get());
        } else {
            throw new IllegalStateException("CLIFF_AC_APP_ID_KEY is not available.");
        }

        return Optional.of(props);
    }

    /**
     * Runs the executable with "-file <props path>" and returns the first stdout line as the
     * token. Any failure, including empty output, a non-zero exit or the 60-second timeout, logs
     * every captured stderr line and is rethrown wrapped in a RuntimeException.
     */
    private String runCliff(Path cliffExePath, Path propsFilePath) {
        CommandLine cmdLine = new CommandLine(cliffExePath.toFile());
        cmdLine.addArgument("-file");
        cmdLine.addArgument(propsFilePath.toString());

        try (LineCollectingLogOutputStream outStream = new LineCollectingLogOutputStream();
                LineCollectingLogOutputStream errStream = new LineCollectingLogOutputStream()) {

            PumpStreamHandler psh = new PumpStreamHandler(outStream, errStream);
            DefaultExecutor executor = new DefaultExecutor();
            executor.setStreamHandler(psh);
            executor.setExitValue(0);

            ExecuteWatchdog watchdog = new ExecuteWatchdog(60_000);
            executor.setWatchdog(watchdog);
            try {
                executor.execute(cmdLine);
                if (outStream.getLines().isEmpty()) {
                    throw new RuntimeException("CLIFF did not return a DAWTKN");
                }
                return outStream.getLines().get(0);
            } catch (Exception ex) {
                for (String line2 : errStream.getLines()) {
                    Logger.error(line2);
                }
                throw new RuntimeException("Could not authenticate user with CLIFF", ex);
            }

        } catch (IOException iox) {
            throw new RuntimeException("Could not authenticate user with CLIFF", iox);
        }
    }

    /**
     * Returns a new array with "-" plus the Username key and the value appended at the end, or the
     * same array if the name is null. For example, ["-m","x"] becomes ["-m","x","-<key>","name"].
     */
    static String[] addUsernameResults(String username, String[] original) {
        if (null == username) {
            return original;
        }
        String[] results = Arrays.copyOf(original, original.length + 2);
        results[original.length] = "-" + OptionName.Username.getPropertyKey();
        results[original.length + 1] = username;
        return results;
    }

    /**
     * Works like addUsernameResults but appends the DSToken option, and a null token leaves the
     * array unchanged.
     */
    static String[] addDawTokenToResults(String dawToken, String[] original) {
        if (null == dawToken) {
            return original;
        }

        String[] results = Arrays.copyOf(original, original.length + 2);
        results[original.length] = "-" + OptionName.DSToken.getPropertyKey();
        results[original.length + 1] = dawToken;
        return results;
    }
}
