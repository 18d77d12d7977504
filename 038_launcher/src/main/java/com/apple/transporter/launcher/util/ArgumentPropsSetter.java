/*
 * Copies selected command-line option values into system properties and records who set each one
 * in a companion .setBy property; a value already present always wins. setArguments runs the
 * provider, session id and update channel steps in turn.
 */
package com.apple.transporter.launcher.util;

import java.util.Arrays;

public class ArgumentPropsSetter {

    public final boolean debug;

    public ArgumentPropsSetter(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns true when the property was already set or when a non-blank value follows
     * argumentName, matched ignoring case. A blank value or a missing flag returns false. For
     * example, args -sessionid S1 set x-tx-session-id to S1.
     */
    public boolean set(String[] args, String argumentName, String propertyKey, String setBy) {
        String setByKey = propertyKey + ".setBy";
        String currentValue = System.getProperty(propertyKey);

        if (null != currentValue) {
            String ignoreKey = propertyKey + ".ignore";
            if (Boolean.getBoolean(ignoreKey)) System.err.println("INFO: " + propertyKey + " is being ignored");
            if (debug) {
                String alreadySetBy = System.getProperty(setByKey);
                System.err.println("INFO: " + propertyKey + " already set by: " + alreadySetBy);
            }
            return true;
        } else {
            String previous = "$$-NEVER-MATCH-$$";
            for (String arg:args) {
                if (previous.equalsIgnoreCase(argumentName)) {
                    arg = arg.trim();
                    if (arg.length() > 0) {
                        System.setProperty(propertyKey, arg);
                        System.setProperty(setByKey, setBy);
                        return true;
                    } else {
                        return false;
                    }
                }
                previous = arg;
            }
            return false;
        }
    }

    public void setArguments(String[] args, String setBy) {
        setXTxProvider(args, setBy);
        setXTxSessionId(args, setBy);
        setXTxUpdateChannel(args, setBy);
    }

    public void setXTxProvider(String[] args, String setBy) {
        // The stream is lazy, so flags are tried in order and stop at the first success: with only
        // -s P1 present, the first two fail and -s sets the provider.
        Arrays.asList("-asc_provider", "-itc_provider", "-s").stream().filter(arg -> set(args, arg, "x-apple-tx-provider", setBy)).findFirst();
    }

    public void setXTxSessionId(String[] args, String setBy) {
        Arrays.asList("-sessionid").stream().filter(arg -> set(args, arg, "x-tx-session-id", setBy)).findFirst();
    }

    public void setXTxUpdateChannel(String[] args, String setBy) {
        Arrays.asList("-updateChannel").stream().filter(arg -> set(args, arg, "x-apple-tx-update-channel", setBy)).findFirst();
    }
}
