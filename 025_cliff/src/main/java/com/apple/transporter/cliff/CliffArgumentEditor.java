/*
 * Rewrites launcher arguments so that a user without a password can authenticate with a token
 * obtained from an external cliff executable, registered as a singleton OSGi ArgumentEditor.
 * editArgs parses the arguments through AuthenticationArgsParser, decides whether cliff should
 * run, builds its properties with loadOrGenerateProperties, writes them to a temporary file, finds
 * the executable with locateCliff and runs it with runCliff. The token from the first output line
 * is appended to the arguments as the DSToken option. credentialCache is state shared between
 * calls: loadOrGenerateProperties sets the cookie name and runCliff adds the token and hands the
 * map to the credential provider, so properties must be generated before cliff runs.
 */
package com.apple.transporter.cliff;

import com.apple.transporter.args.api.AbstractArgumentEditor;
import com.apple.transporter.args.api.ArgumentEditor;
import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.LineCollectingLogOutputStream;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.credential.api.CredentialProvider;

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

import javax.annotation.Nonnull;

import org.apache.commons.cli.ParseException;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.osgi.framework.Version;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.SINGLETON, service = ArgumentEditor.class)
public class CliffArgumentEditor extends AbstractArgumentEditor {

    /**
     * Read with Boolean.getBoolean, so only a system property whose value is "true", ignoring
     * case, turns cliff on by default.
     */
    public static final String CLIFF_ENABLED_PROP = "CLIFF.enabled";
    public static final String CLIFF_HOME_ENV_VAR = "CLIFF_HOME";
    public static final String CLIFF_PROPS_FILE_ENV_VAR = "CLIFF_PROPS_FILE";

    /**
     * Injected by the OSGi runtime, restricted by the filter to the provider with that name;
     * runCliff checks it for null before use.
     */
    @Reference(target = "(provider.name=DAWTokenCredentialProvider)")
    private CredentialProvider dawTokenCredentialProvider;

    /**
     * Holds "COOKIE_NAME" and "TOKEN"; the component is a singleton, so these entries persist
     * across editArgs calls until cleared.
     */
    private final Map<String, String> credentialCache = new HashMap<>();

    public CliffArgumentEditor() {
        super("cliff", Version.parseVersion("1.0.6"), 100);
    }

    @Override
    public @Nonnull String[] editArgs(@Nonnull final String[] args) {
        try {
            Pair<String[], Dictionary<String, Object>> results = AuthenticationArgsParser.parseArgs(args);
            String[] argsToReturn = results.left;

            // If a password is provided, CLIFF is not needed.
            String password = (String) results.right.get("p");
            // A blank value is treated like no password, so cliff can still run in that case.
            if (null != password && !password.isBlank()) {
                return argsToReturn;
            }

            // If CLIFF is not enabled, return.
            if (Boolean.getBoolean(CLIFF_ENABLED_PROP)) {
                // It is on by default, we just check if the -disableCliff option was provided
                Boolean disableCliff = (Boolean) results.right.get("disableCliff");
                if (null != disableCliff && disableCliff) {
                    return argsToReturn;
                }
            } else {
                // It is off by default, we check for the -enableCliff option
                Boolean enableCliff = (Boolean) results.right.get("enableCliff");
                if (null == enableCliff) {
                    return argsToReturn;
                } else if (!enableCliff) {
                    return argsToReturn;
                }
            }

            // Now we have to generate the CLIFF properties file if we can.
            Optional<Properties> cliffProperties = loadOrGenerateProperties(results.right);
            // Empty means no user name was found, or the name's domain matched no configured
            // domain.
            if (cliffProperties.isEmpty()) {
                // Neither a CLIFF properties file was provided nor was
                // a valid username argument (-u option) provided.
                // We can't authenticate.
                return argsToReturn;
            }

            // We create a temporary properties file for CLIFF to load
            Path cliffPropsFilePath = Files.createTempFile("cliff", ".properties");
            cliffProperties.get().store(Files.newOutputStream(cliffPropsFilePath), null);

            // Not finding the executable is an error here rather than a silent skip, because the
            // user has already asked for cliff authentication.
            Optional<Path> cliffExePthOption = locateCliff(results.right);
            if (cliffExePthOption.isEmpty()) {
                // Did not find the CLIFF executable
                throw new RuntimeException("The cliff executable cannot be found. Please install cliff and/or set the " + CLIFF_HOME_ENV_VAR + " environment variable.");
            }

            // Get the username
            String username = (String)results.right.get("u");
            // loadOrGenerateProperties returns empty when both -u and the file email are missing,
            // so on this path the name taken from the file is never null.
            if (null == username) {
                // It might have been provided in the CLIFF properties file. Check it.
                username = cliffProperties.get().getProperty("APPLECONNECT_PRIMARY_EMAIL");
                argsToReturn = addUsernameResults(username, argsToReturn);
            }

            // Run CLIFF and get the DAWTKN
            String dawToken = runCliff(cliffExePthOption.get(), cliffPropsFilePath);
            argsToReturn = addDawTokenToResults(dawToken, argsToReturn);
            return argsToReturn;
        } catch (ParseException | IllegalArgumentException e) {
            throw new RuntimeException("An error occurred parsing the authentication parameters", e);
        } catch (IOException iox) {
            throw new RuntimeException("Could not write a temporary properties file for CLIFF", iox);
        }
    }

    /**
     * Searches in this order: the -cliffHome argument, then the CLIFF_HOME environment variable
     * (trying "Cliff" in the home, then "bin/cliff"), then the first path printed by "which
     * cliff". Any failure during the last step yields empty.
     */
    private Optional<Path> locateCliff(Dictionary<String, Object> parsedArguments) {
        // First check the -cliffHome argument
        Optional<String> cliffHome = Optional.ofNullable((String)parsedArguments.get("cliffHome"));
        if (cliffHome.isEmpty()) {
            // try from the process environment
            cliffHome = SysProps.getEnvString(CLIFF_HOME_ENV_VAR, true);
        }
        if (cliffHome.isPresent()) {
            // Check it
            Path cliffHomePath = Paths.get(cliffHome.get());
            // Native executable in the CLIFF_HOME
            Path swiftCliffPath = cliffHomePath.resolve("Cliff");
            if (Files.isExecutable(swiftCliffPath)) {
                return Optional.of(swiftCliffPath);
            }
            // Java version in the CLIFF_HOME/bin directory
            Path cliffBinPath = cliffHomePath.resolve("bin");
            Path javaCliffPath = cliffBinPath.resolve("cliff");
            if (Files.isExecutable(javaCliffPath)) {
                return Optional.of(javaCliffPath);
            }
        }
        // Lastly check using "which"
        CommandLine cmdLine = new CommandLine("which");
        cmdLine.addArgument("cliff");
        try (LineCollectingLogOutputStream outStream = new LineCollectingLogOutputStream();
             LineCollectingLogOutputStream errStream = new LineCollectingLogOutputStream()) {
            PumpStreamHandler psh = new PumpStreamHandler(outStream, errStream);
            DefaultExecutor executor = new DefaultExecutor();
            executor.setStreamHandler(psh);
            // A nonzero exit, such as "which" finding nothing, makes execute throw, and the catch
            // below turns that into empty.
            executor.setExitValue(0);
            // The watchdog kills the lookup after 60000 milliseconds, which is 60 seconds.
            ExecuteWatchdog watchdog = new ExecuteWatchdog(60000);
            executor.setWatchdog(watchdog);

            try {
                executor.execute(cmdLine, System.getenv());
                if (outStream.getLines().isEmpty()) {
                    return Optional.empty();
                }
                Path cliffExePath = Paths.get(outStream.getLines().get(0));
                if (!Files.isExecutable(cliffExePath)) {
                    // This exception is caught just below, so a non-executable path also ends as
                    // empty and editArgs reports the tool as not found.
                    throw new IllegalArgumentException("The CLIFF tool at: " + cliffExePath + " is not executable.");
                }
                return Optional.of(cliffExePath);
            } catch (Exception ex) {
                return Optional.empty();
            }
        } catch (IOException iox) {
            return Optional.empty();
        }
    }

    /**
     * Loads properties from -cliffPropertiesFile or the CLIFF_PROPS_FILE environment variable,
     * settles the user name, checks its domain to choose PROD or UAT, and fills in defaults
     * without overwriting values from the file.
     */
    private Optional<Properties> loadOrGenerateProperties(Dictionary<String,Object> parsedArguments) {
        // First try and see if the user provided the file as an argument
            String cliffPropsFile = (String)parsedArguments.get("cliffPropertiesFile");
            if (null == cliffPropsFile) {
                // The user did not provided it as a command argument, check the environment
                cliffPropsFile = SysProps.getEnvString(CLIFF_PROPS_FILE_ENV_VAR, true).orElse(null);
            }
            Properties props = new Properties();
            if (null != cliffPropsFile) {
                // User provided properties file. Load it
                try {
                    Path path = Paths.get(cliffPropsFile);
                    props.load(Files.newInputStream(path));
                } catch (IOException iox) {
                    throw new RuntimeException("Could not load the properties file (" + cliffPropsFile + ") for CLIFF", iox);
                }
            }
            // Get the user name from the parameter list, independent of whether we had a properties file or not
            String userName = (String) parsedArguments.get("u");
            String acEmail = props.getProperty("APPLECONNECT_PRIMARY_EMAIL");

            if (null == userName) {
                // Take it from the property file if not provided.
                userName = acEmail;
                if (null == userName) {
                    return Optional.empty();
                }
            }
            // Check that the domain is one of the corporate domains, otherwise exit
            String[] cliffDomains = SysProps.getString("CLIFF.domains")
                    .orElse("apple.com,euro.apple.com,apple.co.jp,beatsbydre.com,claris.com,filemaker.com").split(",");

            // Check that the domain is one of the approved ones, at Apple
            // if it's not, we do not attempt DAW auth
            boolean foundPROD;
            boolean foundUAT;
            String lcUserName = userName.toLowerCase();
            foundPROD = Arrays.stream(cliffDomains).map(domain -> "@" + domain.trim().toLowerCase()).anyMatch(lcUserName::endsWith);
            foundUAT = Arrays.stream(cliffDomains).map(domain -> "@ac." + domain.trim().toLowerCase()).anyMatch(lcUserName::endsWith);

            String cliffEnv;
            if (foundPROD) {
                cliffEnv = "PROD";
                credentialCache.put("COOKIE_NAME", "myacinfo");
            } else if (foundUAT) {
                cliffEnv = "UAT";
                credentialCache.put("COOKIE_NAME", "myacinfo-uat");
            } else {
                // Not an Apple email, skip altogether DAW authentication.
                credentialCache.clear();
                return Optional.empty();
            }
            // If acEmail is not null, it came from the properties file; it must match the username
            if (null == acEmail) {
                props.put("APPLECONNECT_PRIMARY_EMAIL", userName);
            } else if (!acEmail.equalsIgnoreCase(userName)) {
                throw new IllegalArgumentException("The '" + "APPLECONNECT_PRIMARY_EMAIL" + "' property [" + acEmail + "]" +
                        " does not match the one provided on the command line (-u) [" + userName + "]");
            }

            // Values already in the file win; otherwise CLIFF_ENV is the detected environment and
            // CLIFF_METHOD comes from the environment variable, falling back to "USER_AUTH".
            if (!props.containsKey("CLIFF_ENV")) {
                props.put("CLIFF_ENV", cliffEnv);
            }
            if (!props.containsKey("CLIFF_METHOD")) {
                Optional<String> cliffMethod = SysProps.getEnvString("CLIFF_METHOD", true);
                props.put("CLIFF_METHOD", cliffMethod.orElse("USER_AUTH"));
            }
            Optional<String> acAppIdKey = SysProps.getString("CLIFF_AC_APP_ID_KEY");
            if (acAppIdKey.isPresent()) {
                props.put("CLIFF_AC_APP_ID_KEY", acAppIdKey.get());
            } else {
                // editArgs does not catch IllegalStateException, so this propagates to its caller
                // unwrapped.
                throw new IllegalStateException("CLIFF_AC_APP_ID_KEY is not available.");
            }
            return Optional.of(props);
        }

    /**
     * Runs "<exe> -file <propsFile>" under a 60-second watchdog, takes the first standard-output
     * line as the token, stores it in credentialCache and passes the cache to the provider.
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
            ExecuteWatchdog watchdog = new ExecuteWatchdog(60000);
            executor.setWatchdog(watchdog);

            try {
                executor.execute(cmdLine);
                if (outStream.getLines().isEmpty()) {
                    // Thrown inside the try, so the catch below also logs any stderr lines and
                    // wraps this error.
                    throw new RuntimeException("CLIFF did not return a DAWTKN");
                } else {
                    String dawToken = outStream.getLines().get(0);
                    credentialCache.put("TOKEN", dawToken);
                    if (null != dawTokenCredentialProvider) {
                        dawTokenCredentialProvider.setCredentialCache(credentialCache);
                    }
                    return dawToken;
                }
            } catch (Exception ex) {
                // The stderr lines are logged before rethrowing so that cliff's own error messages
                // reach the log.
                for (String line : errStream.getLines()) {
                    Logger.error(line);
                }
                throw new RuntimeException("Could not authenticate user with CLIFF", ex);
            }
        } catch (IOException iox) {
            throw new RuntimeException("Could not authenticate user with CLIFF", iox);
        }
    }

    // region Helper methods
    static String[] addUsernameResults(String username, String[] original) {
        if (null == username) {
            return original;
        } else {
            String[] results = Arrays.copyOf(original, original.length + 2);
            results[original.length] = "-" + OptionName.Username.getPropertyKey();
            results[original.length + 1] = username;

            return results;
        }
    }

    /**
     * Appends "-" + DSToken key and the token the same way, returning the original array when the
     * token is null.
     */
    static String[] addDawTokenToResults(String dawToken, String[] original) {
        if (null == dawToken) {
            return original;
        } else {
            String[] results = Arrays.copyOf(original, original.length + 2);
            results[original.length] = "-" + OptionName.DSToken.getPropertyKey();
            results[original.length + 1] = dawToken;

            return results;
        }
    }

    // endregion
}
