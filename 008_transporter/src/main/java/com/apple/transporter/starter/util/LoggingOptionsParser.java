/*
 * Splits a command line into logging settings and everything else. parseArgs registers the logging
 * options plus a few pass-through options. It then repeatedly runs a Commons CLI parse that stops
 * at the first unknown token, records any logging values it recognized, and moves that first
 * unparsed token into a leftover list before parsing the rest again. checkOptionValues maps
 * enumerated values to their canonical spelling and decides whether a bad value is dropped or
 * rejected. The caller gets the leftover tokens in their original order, together with a Hashtable
 * keyed by each option's short name, such as "v" for verbosity and "o" for output.
 */
package com.apple.transporter.starter.util;

import com.apple.transporter.launcher.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class LoggingOptionsParser {

    /**
     * Parses the logging options from the provided <b>args</b>. If an option is detected
     * which should be managed by another class and ignored by this, that option is added
     * to the returned array.
     *
     * @param args The command line args
     * @return A {@code Pair} containing the remaining args not processed, and a dictionary
     * holding the input details related to logging.
     * @throws IllegalArgumentException if an illegal input is detected.
     */
    public static Pair<String[], Dictionary<String, Object>> parseArgs(String[] args) throws IllegalArgumentException, ParseException {
        Options options = new Options();
        // The pass-through options are registered so the parser consumes them together with their
        // values instead of stopping there; nothing for them is written to results.
        addIgnoredOptions(options);
        Option enableOSGiLogging = Option.builder("enableOSGiLogging")
                .desc("The -enableOSGiLogging option turns on logging of OSGi messages")
                .hasArg(false)
                .required(false)
                .build();
        options.addOption(enableOSGiLogging);
        Option version = Option.builder("version")
                .desc("The -version option should be used by itself and returns the version of the tool.")
                .hasArg(false)
                .required(false)
                .build();
        options.addOption(version);

        Option verbosity = Option.builder("v")
                .longOpt("verbosity")
                .desc("The -v option specifies the level of logging.  The five values are: off, detailed, informational, critical, eXtreme.")
                .hasArg()
                .required(false)
                .type(String.class)
                .build();
        options.addOption(verbosity);

        Option output = Option.builder("o")
                .desc("The -o option specifies the directory and filename you want to use to log output information." +
                        "  By default, Transporter logs output information to standard out." +
                        " If you specify a filename, Transporter logs the output to the specified file, as well as to standard out.")
                .hasArg()
                .required(false)
                .type(String.class)
                .build();
        options.addOption(output);

        Option outputFormat = Option.builder("outputFormat")
                .desc("The -outputFormat option's only valid value is 'xml'. If this option is not specified then the status information will be displayed textually.")
                .hasArg()
                .required(false)
                .type(String.class)
                .build();
        options.addOption(outputFormat);

        Option simpleLogDefaultLog = Option.builder("simpleLogDefaultLog")
                .desc("The -simpleLogDefaultLog option specifies the level of logging.  The five values are: trace, debug, info, error, fatal.")
                .hasArg()
                .required(false)
                .type(String.class)
                .build();
        options.addOption(simpleLogDefaultLog);

        Option errorLogs = Option.builder("errorLogs")
                .desc("The -errorLogs option specifies the directory where log files for failed uploads should be created.")
                .hasArg()
                .required(false)
                .type(String.class)
                .build();
        options.addOption(errorLogs);

        Option loghistory = Option.builder("loghistory")
                .desc("The -loghistory option specifies the directory and filename you want to use to log successfully uploaded package and file information, using the following file format: <packageAndFileName> TAB <date> TAB <filesize>")
                .hasArg()
                .required(false)
                .type(String.class)
                .build();
        options.addOption(loghistory);

        // Values are Boolean.TRUE for the two flags and the option's string otherwise; an empty
        // args array skips the loop, so both this and the leftovers come back empty.
        Dictionary<String, Object> results = new Hashtable<>();
        CommandLineParser parser = new DefaultParser();

        List<String> leftovers = new ArrayList<>();

        String[] remainingArgs = args;
        int len = remainingArgs.length;

        // Each pass either consumes tokens as options or moves one token into leftovers, so the
        // array shrinks every pass and the loop ends.
        while (len > 0) {
            // With stopAtNonOption set to true, the first unknown token and everything after it
            // come back from getArgs rather than causing a ParseException; a known option missing
            // its argument can still throw.
            CommandLine cmd = parser.parse(options, remainingArgs, true);
            if (cmd.hasOption(enableOSGiLogging.getOpt())) {
                results.put(enableOSGiLogging.getOpt(), Boolean.TRUE);
            }
            // -version forces verbosity to "off", but the verbosity check runs afterwards, so
            // "-version -v detailed" ends with v = "detailed".
            if (cmd.hasOption(version.getOpt())) {
                results.put(version.getOpt(), Boolean.TRUE);
                results.put(verbosity.getOpt(), "off");
            }
            // Only verbosity passes true, so an unrecognized verbosity value is silently left out
            // of results, while bad outputFormat or simpleLogDefaultLog values throw.
            checkOptionValues(results, cmd, verbosity, Stream.of("off", "detailed", "informational", "critical", "eXtreme"), true);
            checkOptionValues(results, cmd, outputFormat, Stream.of("xml"), false);
            // A fresh Stream is built on every pass because checkOptionValues consumes it; six
            // values are accepted here, including warn.
            checkOptionValues(results, cmd, simpleLogDefaultLog, Stream.of("trace", "debug", "info", "warn", "error", "fatal"), false);

            // Path options are stored as given without validation, and a later occurrence in a
            // following pass overwrites an earlier one.
            if (cmd.hasOption(errorLogs.getOpt())) {
                results.put(errorLogs.getOpt(), cmd.getOptionValue(errorLogs.getOpt()));
            }
            if (cmd.hasOption(loghistory.getOpt())) {
                results.put(loghistory.getOpt(), cmd.getOptionValue(loghistory.getOpt()));
            }
            if (cmd.hasOption(output.getOpt())) {
                results.put(output.getOpt(), cmd.getOptionValue(output.getOpt()));
            }

            // if intermediary stuff that we ignore is in the args, the arguments parser
            // will have found something in the command line options, leaving the rest
            // in the array after skipping the responsible args.  We have to
            // continue parsing, or get an error from the parser if it doesn't
            // understand the option.
            remainingArgs = cmd.getArgs();
            len = remainingArgs.length;
            // Trace for -v detailed -u me -o log.txt: pass one stores v and stops at -u, which
            // goes to leftovers; pass two stops at once at me, which goes to leftovers; pass three
            // stores o and returns no args, leaving leftovers [-u, me].
            if (len > 0) {
                leftovers.add(remainingArgs[0]);
                remainingArgs = Arrays.copyOfRange(remainingArgs, 1, len);
                len = remainingArgs.length;
            }
        }

        String[] leftoverArgs = new String[leftovers.size()];
        leftovers.toArray(leftoverArgs);

        return Pair.of(leftoverArgs, results);
    }

    /**
     * NO CHECKING WILL BE GOING ON HERE AS TO WHETHER THE VALUES MATCH REGEX ETC.
     */
    private static void addIgnoredOptions(Options options) {
        // Only vendor_ids accepts several values, so the parser keeps consuming following tokens
        // for it until the next token that looks like an option.
        final Option vendor_ids = Option.builder("vendor_ids")
                .hasArgs()
                .required(false)
                .build();
        options.addOption(vendor_ids);

        final Option vendor_id = Option.builder("vendor_id")
                .hasArg()
                .required(false)
                .build();
        options.addOption(vendor_id);

        final Option vp = Option.builder("vp")
                .hasArg()
                .required(false)
                .build();
        options.addOption(vp);

        final Option os = Option.builder("os")
                .hasArg()
                .required(false)
                .build();
        options.addOption(os);
    }

    /**
     * Returns without touching results when the option is absent; otherwise stores the allowed
     * value that matches case-insensitively, in the allowed list's spelling, so -v DETAILED is
     * stored as "detailed" and -outputFormat XML as "xml".
     */
    private static void checkOptionValues(Dictionary<String, Object> results, CommandLine cmd, Option o, Stream<String> vals, boolean ignoreInvalidValue) throws IllegalArgumentException {
        if (!cmd.hasOption(o.getOpt())) {
            return;
        }
        // find the allowed value matching the given one, ignoring case
        String value = cmd.getOptionValue(o.getOpt());
        Optional<String> r = vals.filter(v -> v.equalsIgnoreCase(value)).findFirst();
        if (r.isPresent()) {
            results.put(o.getOpt(), r.get());
        } else if (!ignoreInvalidValue) {
            // The message quotes the rejected value and appends the option's description, so the
            // user sees which values are expected.
            throw new IllegalArgumentException("The option " + o.getOpt() + " has an invalid value of \"" + value + "\"  " + o.getDescription());
        }
    }
}
