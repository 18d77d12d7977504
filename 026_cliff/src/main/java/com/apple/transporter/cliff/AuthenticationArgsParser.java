/*
 * Splits a command line into the options this parser consumes and the tokens that should be passed
 * on. parseArgs works in passes over the remaining tokens. Each pass parses, with Commons CLI, the
 * longest prefix that holds only declared options, records their values in a dictionary keyed by
 * option name, and moves one unparsed token into the leftover list. The -u, -p and
 * -primaryBundleId pairs are both read and re-emitted in the leftovers, while the four cliff
 * switches are only recorded, so they are stripped from the output.
 */
package com.apple.transporter.cliff;

import com.apple.transporter.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class AuthenticationArgsParser {
    /**
     * Only static members are used, so instances are blocked.
     */
    private AuthenticationArgsParser() {
    }

    /**
     * Returns the leftover tokens as the left side and the parsed values as the right. The keys
     * are "u", "p", "cliffHome" and "cliffPropertiesFile" with string values, and "disableCliff"
     * and "enableCliff" with Boolean.TRUE; primaryBundleId is passed through but never stored. A
     * key found again in a later pass overwrites the earlier value.
     */
    public static Pair<String[], Dictionary<String, Object>> parseArgs(String[] argv) throws IllegalArgumentException, ParseException {
        Options options = new Options();

        Option userNameOption = Option.builder("u").numberOfArgs(1).hasArg(true).required(false).build();
        options.addOption(userNameOption);
        Option passwordOption = Option.builder("p").numberOfArgs(1).hasArg(true).required(false).build();
        options.addOption(passwordOption);
        Option disableCliffOption = Option.builder("disableCliff").hasArg(false).required(false).build();
        options.addOption(disableCliffOption);
        Option enableCliffOption = Option.builder("enableCliff").hasArg(false).required(false).build();
        options.addOption(enableCliffOption);
        Option cliffHomeOption = Option.builder("cliffHome").hasArg(true).required(false).build();
        options.addOption(cliffHomeOption);
        Option cliffPropFileOption = Option.builder("cliffPropertiesFile").hasArg(true).required(false).build();
        options.addOption(cliffPropFileOption);
        Option primaryBundleIdOption = Option.builder("primaryBundleId").numberOfArgs(1).hasArg(true).required(false).build();
        options.addOption(primaryBundleIdOption);

        Dictionary<String, Object> results = new Hashtable<>();
        CommandLineParser parser = new DefaultParser();

        List<String> leftovers = new ArrayList<>();

        // We're going to parse and stop at the first unknown option ("stopAtNonOption=true"), so
        //  we keep parsing the rest until nothing is left.
        String[] remainingArgs = argv;
        int len = remainingArgs.length;
        // Each pass removes at least one token, so the loop ends. Example:
        // ["-m","upload","-u","a@x","-enableCliff"] moves "-m" in pass 1 and "upload" in pass 2,
        // and parses -u and -enableCliff in pass 3, giving leftovers ["-m","upload","-u","a@x"].
        while (len > 0) {
            int cut = firstUndeclaredOption(options, remainingArgs);
            // With stopAtNonOption set to true, the first plain token and every token after it in
            // the prefix go to cmd.getArgs() instead of being parsed. The prefix never holds an
            // undeclared dash option, so unknown options cannot make parsing fail.
            CommandLine cmd = parser.parse(options, Arrays.copyOfRange(remainingArgs, 0, cut), true);
            String[] tail = Arrays.copyOfRange(remainingArgs, cut, len);
            if (cmd.hasOption(userNameOption.getOpt())) {
                String userName = cmd.getOptionValue(userNameOption.getOpt());
                results.put(userNameOption.getOpt(), userName);
                // The pair is re-added so the downstream command still receives the user name.
                leftovers.add("-" + userNameOption.getOpt());
                leftovers.add(userName);
            }
            if (cmd.hasOption(passwordOption.getOpt())) {
                String password = cmd.getOptionValue(passwordOption.getOpt());
                results.put(passwordOption.getOpt(), password);
                leftovers.add("-" + passwordOption.getOpt());
                leftovers.add(password);
            }
            if (cmd.hasOption(primaryBundleIdOption.getOpt())) {
                String primaryBundleId = cmd.getOptionValue(primaryBundleIdOption.getOpt());
                leftovers.add("-" + primaryBundleIdOption.getOpt());
                leftovers.add(primaryBundleId);
            }
            // These switches go only into the results, never into leftovers, so they are removed
            // from the forwarded arguments.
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

            // Unparsed plain tokens come first, then the tail that starts at the undeclared
            // option, which keeps the original token order.
            List<String> rest = new ArrayList<>(Arrays.asList(cmd.getArgs()));
            rest.addAll(Arrays.asList(tail));
            remainingArgs = rest.toArray(new String[0]);
            len = remainingArgs.length;
            if (len > 0) {
                // Exactly one token, either a plain argument or an undeclared option, is forwarded
                // without parsing. A separate value that follows an undeclared option becomes the
                // first token of the next pass and is forwarded the same way.
                leftovers.add(remainingArgs[0]);
                // Slide everything over...
                remainingArgs = Arrays.copyOfRange(remainingArgs, 1, len);
                len = remainingArgs.length;
            }
        }

        String[] leftoverArgs = new String[leftovers.size()];
        leftovers.toArray(leftoverArgs);

        return Pair.of(leftoverArgs, results);
    }

    /**
     * Returns the index of the first dash token whose name is not declared, or args.length if
     * there is none. Options.hasOption ignores leading hyphens, so "-u" matches "u", and in
     * "-cliffHome=/x" only the part before '=' is checked. A lone "-" and "--" are not treated as
     * options. A declared option that takes an argument and has no '=' also skips the next token
     * as its value, so in "-u -x" the "-x" is taken as the user name.
     */
    private static int firstUndeclaredOption(Options options, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String token = args[i];
            if (token.startsWith("-") && token.length() > 1 && !"--".equals(token)) {
                int eq = token.indexOf('=');
                String name = eq == -1 ? token : token.substring(0, eq);
                if (!options.hasOption(name)) {
                    return i;
                }
                if (options.getOption(name).hasArg() && eq == -1) {
                    i++;
                }
            }
        }
        return args.length;
    }
}
