/*
 * Splits a command line into the authentication and cliff-related options, which are parsed with
 * Apache Commons CLI, and the remaining arguments, which are handed back unchanged. ArgumentFilter
 * receives the raw arguments with two sets of flags and yields both the subset to parse and the
 * subset to keep. Only the parsed subset reaches DefaultParser, and each option found is stored in
 * a dictionary under its option name, as its value or as Boolean.TRUE for the two switches.
 */
package com.apple.transporter.cliff;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.launcher.util.ArgumentFilter;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class AuthenticationArgsParser {
    public static Pair<String[],Dictionary<String, Object>> parseArgs(String[] argv) throws IllegalArgumentException, ParseException {
        Options options = new Options();
        Option userNameOption = Option.builder("u").numberOfArgs(1).hasArg(true).required(false).build();
        options.addOption(userNameOption);

        // optionalArg lets a bare "-p" parse without a value; getOptionValue then returns null, so
        // the caller can tell a bare flag from a supplied password.
        Option passwordOption = Option.builder("p").numberOfArgs(1).hasArg(true).optionalArg(true).required(false).build();
        options.addOption(passwordOption);

        Option disableCliffOption = Option.builder("disableCliff").hasArg(false).required(false).build();
        options.addOption(disableCliffOption);

        Option enableCliffOption = Option.builder("enableCliff").hasArg(false).required(false).build();
        options.addOption(enableCliffOption);

        Option cliffHomeOption = Option.builder("cliffHome").hasArg(true).required(false).build();
        options.addOption(cliffHomeOption);

        Option cliffPropFileOption = Option.builder("cliffPropertiesFile").hasArg(true).required(false).build();
        options.addOption(cliffPropFileOption);

        // "-u" and "-p" go in the first flag set and the four cliff flags in the second; the
        // filter's split is what lets unrelated arguments bypass the parser and come back through
        // argsToKeep.
        ArgumentFilter argumentFilter = new ArgumentFilter(argv, Set.of("-u", "-p"), Set.of("-disableCliff" , "-enableCliff", "-cliffHome", "-cliffPropertiesFile"));
        String[] argsToProcess = argumentFilter.argsToProcess();

        DefaultParser parser = new DefaultParser();
        // With stopAtNonOption set to true, an unrecognised token and everything after it go to
        // the leftover argument list instead of raising UnrecognizedOptionException.
        CommandLine cmd = parser.parse(options, argsToProcess, true);

        // Hashtable rejects null values, so every put below sits behind a presence or null check.
        Hashtable<String, Object> results = new Hashtable<>();
        if (cmd.hasOption(userNameOption.getOpt())) {
            String userName = cmd.getOptionValue(userNameOption.getOpt());
            results.put(userNameOption.getOpt(), userName);
        }

        // -p without a value asks for the password later (PasswordOption); only a value is kept.
        if (null != cmd.getOptionValue(passwordOption.getOpt())) {
            String password = cmd.getOptionValue(passwordOption.getOpt());
            results.put(passwordOption.getOpt(), password);
        }

        if (cmd.hasOption(disableCliffOption.getOpt())) {
            results.put(disableCliffOption.getOpt(), Boolean.TRUE);
        }

        if (cmd.hasOption(enableCliffOption.getOpt())) {
            results.put(enableCliffOption.getOpt(), Boolean.TRUE);
        }

        if (cmd.hasOption(cliffHomeOption.getOpt())) {
            String cliffHome = cmd.getOptionValue(cliffHomeOption.getOpt());
            results.put(cliffHomeOption.getOpt(), cliffHome);
        }

        if (cmd.hasOption(cliffPropFileOption.getOpt())) {
            String cliffPropFile = cmd.getOptionValue(cliffPropFileOption.getOpt());
            results.put(cliffPropFileOption.getOpt(), cliffPropFile);
        }

        // The left side holds the arguments kept from the original line and the right side holds
        // the parsed options keyed by "u", "p", "disableCliff", "enableCliff", "cliffHome" and
        // "cliffPropertiesFile".
        return Pair.of(argumentFilter.argsToKeep(), results);
    }

}
