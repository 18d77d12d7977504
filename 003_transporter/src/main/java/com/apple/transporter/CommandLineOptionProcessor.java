package com.apple.transporter;

import com.apple.transporter.arg.EnhancedOptionsSupplier;
import com.apple.transporter.core.api.TransporterGlobalValues;
import com.apple.transporter.core.collections.ImmutableSetBuilder;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.webservice.WebServiceOperation;
import com.apple.transporter.factory.OperationFactory;
import com.apple.transporter.factory.WebServiceFactory;
import com.apple.transporter.operation.Diagnostic;
import com.apple.transporter.operation.Upload;
import com.apple.transporter.operation.option.AuthSessionIdOption;
import com.apple.transporter.operation.option.AuthSharedSecretOption;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.ConnectionServiceAuthTokenOption;
import com.apple.transporter.operation.option.ConnectionServicePoolSizeOption;
import com.apple.transporter.operation.option.ConnectionServicePortOption;
import com.apple.transporter.operation.option.EnumeratedValueOption;
import com.apple.transporter.operation.option.ExtendedOptions;
import com.apple.transporter.operation.option.FileOption;
import com.apple.transporter.operation.option.FlagOption;
import com.apple.transporter.operation.option.LogPasswordOption;
import com.apple.transporter.operation.option.MaxHeapOption;
import com.apple.transporter.operation.option.MessageLanguageOption;
import com.apple.transporter.operation.option.OptionValidationException;
import com.apple.transporter.operation.option.UpdateChannelOption;
import com.apple.transporter.operation.option.Validatable;
import com.apple.transporter.operation.option.WONoPauseOption;
import com.apple.transporter.softwaresupport.metadata.SoftwareMetadataXml;
import com.apple.transporter.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.io.FilenameUtils;

public class CommandLineOptionProcessor {
	public static class TransporterParser extends Parser {
		Options globalOptions;
		List<String> unsupportedOptions = new ArrayList<>();

		public TransporterParser(Options globalOptions) {
			this.globalOptions = globalOptions;
		}

		/**
		 * Rebuilds the token list so that only this parser's options reach commons-cli. Global
		 * options are dropped along with any value they take. Options this mode doesn't know are
		 * recorded in unsupportedOptions, and the plain values after them are dropped until the
		 * next hyphenated argument.
		 */
		protected String[] flatten(Options options, String[] arguments, boolean stopAtNonOption) {
			List<String> tokens = new ArrayList<>();
			// eatTheRest copies every later argument verbatim. skipNextArg drops the single value
			// of a skipped global option. skipUntilHyphen drops the values of an unsupported
			// option.
			boolean eatTheRest = false;
			boolean skipNextArg = false;
			boolean skipUntilHyphen = false;
			for (int i = 0; i < arguments.length; i++) {
				String arg = arguments[i];
				// "--" ends option parsing, so it and everything after it pass through unchanged.
				if ("--".equals(arg)) {
					eatTheRest = true;
					skipUntilHyphen = false;
					tokens.add("--");
				} else if ("-".equals(arg)) {
					skipUntilHyphen = false;
					tokens.add("-");
				} else if (arg.startsWith("-")) {
					skipUntilHyphen = false;
					String opt = arg;
					if (arg.startsWith("--")) {
						opt = arg.substring(2);
					} else if (arg.startsWith("-")) {
						opt = arg.substring(1);
					}
					// This only rewrites the name when a mode parser is active, because
					// globalOptions is non-null. For example, "-F" becomes "f" if the mode defines
					// option "f".
					opt = findCaseInsensitiveOption(options, opt);
					if (options.hasOption(opt)) {
						if (arg.startsWith("--")) {
							// The original prefix is put back, so a case-corrected option keeps
							// its one- or two-dash form.
							opt = "--" + opt;
						} else if (arg.startsWith("-")) {
							opt = "-" + opt;
						}
						tokens.add(opt);
					} else if (globalOptions != null && globalOptions.hasOption(opt)) {
						if (globalOptions.getOption(opt).hasArg()) {
							skipNextArg = true;
						}
					} else if (opt.indexOf('=') != -1 && options.hasOption(opt.substring(0, opt.indexOf('=')))) {
						tokens.add(arg.substring(0, arg.indexOf('=')));
						tokens.add(arg.substring(arg.indexOf('=') + 1));
					} else if (globalOptions != null && opt.indexOf('=') != -1 && globalOptions.hasOption(opt.substring(0, opt.indexOf('=')))) {
						// noop. skip the entire argument
            		} else if (options.hasOption(arg.substring(0, 2)) && arg.startsWith("-D")) {
						tokens.add(arg.substring(0, 2));
						tokens.add(arg.substring(2));
					} else if (globalOptions != null && globalOptions.hasOption(arg.substring(0, 2))) {
						// noop. skip the entire argument
						// Dname
					} else {
						// noop. skip the entire option because it's for a different mode, otherwise it's an error. Either way we skip it.
						// From the mode's perspective, it's unsupported, so the caller can test for that and act appropriately.
						eatTheRest = stopAtNonOption;
						skipUntilHyphen = true;
						unsupportedOptions.add(arg);
					}
				} else {
					// The value of a skipped global option is consumed here, and only that one
					// value.
					if (skipNextArg) {
						skipNextArg = false;
					} else {
						if (!skipUntilHyphen) {
							tokens.add(arg);
						}
					}
				}

				// i is advanced past the current argument, so the copy starts at the next one.
				if (eatTheRest) {
					i++;
					for (; i < arguments.length; i++) {
						tokens.add(arguments[i]);
					}
				}
			}
			return tokens.toArray(new String[0]);
		}

		/**
		 * Returns the option's short name when opt matches a short or long name ignoring case.
		 * Otherwise opt is returned unchanged. The search only runs for mode parsers, where
		 * globalOptions is non-null, and only when no exact match exists.
		 */
		private String findCaseInsensitiveOption(Options options, String opt) {
			if (options == null || globalOptions == null || options.hasOption(opt)) {
				return opt;
			} else {
				Collection<Option> opts = options.getOptions();
				if (opts != null) {
					for (Option option : opts) {
						if (opt.equalsIgnoreCase(option.getOpt()) || opt.equalsIgnoreCase(option.getLongOpt())) {
							return option.getOpt();
						}
					}
				}
				return opt;
			}
		}

		/**
		 * This is valid only after parse has run, since cmd is set by the commons-cli Parser
		 * during parsing.
		 */
		public List<String> getLeftoverArguments() {
			String[] args = cmd.getArgs();
			return null == args? Collections.emptyList() : Arrays.asList(args);
		}

		public List<String> getUnsupportedOptions() {
			return unsupportedOptions;
		}
	}

	private final static String HELP = "help";
	private final static String VERSION = "version";
	private final static String INFO = "info";
	private final static String MODE = "m";
	private final static String VERBOSITY = "v";
	private final static String OUTPUT = "o";
	private final static String PROPERTY = "D";

	private final static int DEFAULT_HELP_TEXT_WIDTH = 86;

	// There are cases where the -D property option needs to only be taken into account if there is not already a value
	// for that same option specified by other means, such as an environment variable. If so, this set contains those
	// options, so they can be checked for. Be sure to add both long and short names.
	private final Set<String> propertiesToIgnoreIfExists = ImmutableSetBuilder.<String>builder()
			.add("DataCenters")
			.add("ignoreDataCenters")
			.build();

	/**
	 * Builds the global option set. Help, version, info and mode form one group, so at most one of
	 * them may be given. When includeHidden is false, the internal options are left out, which the
	 * plain help listing uses.
	 */
	private Options makeGlobalOptions(boolean includeHidden) {
		Options options = new Options();
		Option helpOption = new Option(HELP, true, "Show this help. If a mode value is specified, show help specific to that mode. For additional help see the iTMSTransporter user's guide at: https://help.apple.com/itc/transporteruserguide");
		helpOption.setOptionalArg(true);

		OptionGroup group = new OptionGroup();
		group.addOption(helpOption);
		group.addOption(new Option(VERSION, false, "The -version option should be used by itself and returns the version of the tool."));
		group.addOption(new Option(INFO, false, "The -info option should be used by itself and returns the copyright notice and acknowledgements."));

		List<String> modeNameList = List.of("verify", Upload.UPLOAD_MODE_VALUE, "uploadAssetPack", "assetPackStatus", "listAssetPacks", "listAssetPackVersions",
			"provider", Diagnostic.MODE_VALUE, "lookupMetadata", "createArtist", "lookupArtist", "status", "statusAll",
			"createMetadataTicket", "queryTickets", "generateSchema", "speedCheck", "transferTest", "listReportTypes", "listReports",
			"requestReport", "validateRawAssets", "repairEpubAssets", "getAssetList", "retrieveAsset", "downloadInstaller");
		String modeNames = StringUtil.join(modeNameList, ", ", ", and ", null);
		group.addOption(new Option(MODE, true, "The -m option specifies the tool's mode. The valid values are: " + modeNames + "."));
		options.addOptionGroup(group);
		options.addOption(new EnumeratedValueOption(VERBOSITY, new String[] { "off", "detailed", "informational", "critical", "eXtreme" }, "The -v option specifies the level of logging.  The five values are: off, detailed, informational, critical, eXtreme."));
		options.addOption(new BaseOption(OUTPUT, true, "The -o option specifies the directory and filename you want to use to log output information.  By default, Transporter logs output information to standard out. If you specify a filename, Transporter logs the output to the specified file, as well as to standard out."));
		options.addOption(new MaxHeapOption(xmMemory()));
		options.addOption(new WONoPauseOption());
		options.addOption(new UpdateChannelOption());

		if (includeHidden) {
			// Two values joined by a value separator, so "-Dname=value" yields getValue(0) as
			// "name" and getValue(1) as "value". A missing value leaves only index 0.
			Option property = Option.builder(PROPERTY).argName("property=value").numberOfArgs(2).valueSeparator().build();
			options.addOption(property);
			options.addOption(new LogPasswordOption());
			options.addOption(new MessageLanguageOption());
			options.addOption(new BaseOption("serviceAddress", true));
			options.addOption(new BaseOption("iTPServiceAddress", true));
			options.addOption(new BaseOption("encodingHouseServiceAddress", true));
			options.addOption(new BaseOption("WebServiceClass", true));
			options.addOption(new EnumeratedValueOption("simpleLogDefaultLog", new String[] { "trace", "debug", "info", "warn", "error", "fatal" }));
			options.addOption(new BaseOption("callerPWD", true));
			options.addOption(new AuthSessionIdOption());
			options.addOption(new AuthSharedSecretOption());
			options.addOption(new ConnectionServiceAuthTokenOption());
			options.addOption(new ConnectionServicePoolSizeOption());
			options.addOption(new ConnectionServicePortOption());
			options.addOption(new BaseOption("dumpStats", true, true));
			options.addOption(new BaseOption("dumpVersions", true, true));
            options.addOption(new FlagOption("showBundles", "Lists OSGi Bundles that are loaded", true).setHidden(true));
        }

		return options;
	}

	/**
	 * Returns the -Xmx size the JVM was started with, or 0 if there is none. When several -Xmx
	 * flags are present, the last one is used. A bare "-Xmx" is ignored by the length check.
	 */
	private long xmMemory() {
		long memorySize = 0;
		List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
		for (String next : arguments) {
			if (next.startsWith("-Xmx")) {
				int length = next.length();
				if (length > 4) {
					String value = next.substring(4);
					memorySize = StringUtil.sizeSpecToLong(value);
				}
			}
		}
		return memorySize;
	}

	/**
	 * Returns 0 when help, version or info was handled, or when no mode was given, and 1 on error.
	 * Otherwise it returns whatever parseMode returns, where -1 means the mode options are valid
	 * and processing should continue.
	 */
	public int parse(String[] argv) {
		try {
			// A null globalOptions puts this parser in plain mode. Nothing is skipped or
			// case-folded, and every option in argv must be global. Options this set doesn't know
			// are only recorded.
			CommandLineParser parser = new TransporterParser(null);

			Options globalOptions = makeGlobalOptions(true);
			CommandLine line = parser.parse(globalOptions, argv, false);

			// handle D* System property options
			for (Option option : line.getOptions()) {
				// System properties are set before the BaseOption processing below, so that
				// processing can read them.
				if (option.getOpt().equals(PROPERTY)) {
					// we require a name-value pair.  We might get "D = + <name>" or "D <name>" if value is missing.
					String propName = option.getValue(0);

					// Avoid adding properties that should only be added if missing, and which are already set.
					if (propertiesToIgnoreIfExists.contains(propName)) {
						// A listed property that is already set, for example from the environment,
						// keeps its existing value.
						Optional<String> optValue = SysProps.getString(propName);
						if (optValue.isPresent()) {
							continue;
						}
					}

					try {
						String propValue = option.getValue(1);
						System.setProperty(propName, propValue);

					} catch (IndexOutOfBoundsException indexOOBX) {
						// A missing value often means a mistyped option that starts with D. For
						// example, "-DataCenters" parses as -D with name "ataCenters", and
						// "D"+"ataCenters" is matched ignoring case against the global options to
						// suggest the right one.
						String possibleOption = option.getOpt() + propName;
						for (Option innerOption : globalOptions.getOptions()) {
							if (innerOption.getOpt().equalsIgnoreCase(possibleOption)) {
								throw new IllegalArgumentException("The set property option -" + option.getOpt() +
									" for property " + propName + " is missing a value. Did you mean to use -" + innerOption.getOpt() + "?");
							}
						}
						// It wasn't a simple missing -[option] case, so it's probably an extra space between -D and the property name.
						throw new IllegalArgumentException("The set property option -" + option.getOpt() + " for property \"" + propName + "\" is missing a value.");
					}
				}
			}

			// handle other known global options
			for (Option option : globalOptions.getOptions()) {
				if (option instanceof BaseOption) {
					BaseOption baseOption = (BaseOption) option;
					baseOption.process(line);
				}
			}

			// Running with no options at all shows the general help.
			if (line.getOptions().length == 0 || line.hasOption(HELP)) {
				// no arguments, or just -help; show help message
				showHelp(line);
				return 0;
			} else if (line.hasOption(VERSION)) {
				showVersion();
				return 0;
			} else if (line.hasOption(INFO)) {
				showInfo();
				return 0;
			}

			// Without -m there is nothing more to do, and this counts as success.
			if (!line.hasOption(MODE)) {
				// we should have a mode value
				return 0;
			}

			String mode = line.getOptionValue(MODE);
			return parseMode(argv, mode, globalOptions);

		} catch (AlreadySelectedException e) {
			logExclusiveOptionError(e);
			showHelp(null);
			return 1;
		} catch (MissingOptionException e) {
			logMissingOptions(e);
			return 1;
		} catch (MissingArgumentException e) {
			Logger.error(e.getMessage());
			showHelp(null);
			return 1;
        } catch (IllegalArgumentException e) {
            // This is a specific error where we don't want to dump the stack trace.
            Logger.error(e.getMessage());
            return 1;
		} catch (Exception exp) {
			Logger.error("Failed to process command-line arguments", exp);
			return 1;
		}
	}

	private void logMissingOptions(MissingOptionException e) {
		for (Object o : e.getMissingOptions()) {
			if (o instanceof Option) {
				Option option = (Option) o;
				Logger.error("Please specify a value for required option: " + option.getOpt());
			} else if (o instanceof String) {
				String s = (String) o;
				Logger.error("Please specify a value for required option: " + s);
			} else if (o instanceof OptionGroup) {
				OptionGroup group = (OptionGroup) o;
				StringBuilder buf = new StringBuilder();
				for (Option opt : group.getOptions()) {
					if (opt instanceof BaseOption && ((BaseOption) opt).isHidden()) {
						continue;
					}
					buf.append(opt.getOpt()).append(", ");
				}
				// The last two characters, the trailing ", ", are dropped. If every option in the
				// group is hidden, buf is empty.
				Logger.error("Please specify a value for one of required options: " + buf.substring(0, buf.toString().length() - 2));
			}
		}
	}

	private void logExclusiveOptionError(AlreadySelectedException e) {
		StringBuilder buf = new StringBuilder();
		for (Option option : e.getOptionGroup().getOptions()) {
			buf.append(option.getOpt()).append(", ");
		}
		Logger.error("More than one of the following options was specified: " + buf.substring(0, buf.toString().length() - 2));
	}

	private void logUnknownValues(List<String> values, Consumer<String> loggingFunc) {
		for (String value : values) {
			loggingFunc.accept("The following value was specified but is not recognized as an option value: " + value + ". It may need to be in quotes.");
		}
	}

	private void logUnsupportedOptions(List<String> options, Consumer<String> loggingFunc) {
		for (String option : options) {
			loggingFunc.accept("The following option was specified but is not recognized: " + option);
		}
	}

	/**
	 * @return true if there are disallowed options found and logged, false otherwise
	 */
	private boolean disallowedOptionsFoundAndLogged(String mode, WebServiceOperation op, List<String> options) {
		for (String option : options) {
			if (op.unsupportedOptionIsDisallowed(option, mode)) {
				Logger.error("The following option was specified but is not allowed: " + option);
				return true;
			}
		}
		return false;
	}

	private boolean helpShowsHiddenOptions() {
		return Boolean.getBoolean("com.apple.transporter.showHiddenOptions");
	}

	private void showHelp(CommandLine line) {
		// A bare -help, or a help request without its CommandLine, prints the global options.
		// "-help <mode>" prints that mode's options instead.
		if (line == null || line.getOptionValue(HELP) == null) {
			HelpFormatter helpFormatter = new HelpFormatter();
			helpFormatter.printHelp(DEFAULT_HELP_TEXT_WIDTH, System.getProperty("projectName"), System.getProperty("projectName") + " : iTunes Store Transporter " + System.getProperty("versionNumber"), makeGlobalOptions(helpShowsHiddenOptions()), " ", true);
		} else {
			String mode = line.getOptionValue(HELP);
			WebService service = WebServiceFactory.instance().createWebService();
			WebServiceOperation op = OperationFactory.defaultFactory(service).operationForMode(mode);
			if (op != null) {
				boolean helpShowsHiddenOptions = helpShowsHiddenOptions();
				Options modeOptions;

				if (op instanceof EnhancedOptionsSupplier) {
					EnhancedOptionsSupplier enhancedOptionsSupplier = (EnhancedOptionsSupplier) op;
					// Mode help for an enhanced supplier is computed from the leftover arguments
					// of the global parse.
					modeOptions = enhancedOptionsSupplier.getEnhancedOptions(line.getArgs(), helpShowsHiddenOptions, mode);
				} else {
					modeOptions = op.getOptions(helpShowsHiddenOptions, mode);
				}
				// Header and footer stay empty unless the mode supplies ExtendedOptions.
				String header = modeOptions instanceof ExtendedOptions ? ((ExtendedOptions) modeOptions).getHelpTextHeader() : "";
				String footer = modeOptions instanceof ExtendedOptions ? ((ExtendedOptions) modeOptions).getHelpTextFooter() : "";
				if (modeOptions != null) {
					HelpFormatter helpFormatter = new HelpFormatter();

					helpFormatter.printHelp(DEFAULT_HELP_TEXT_WIDTH, "iTMSTransporter -m " + mode, header, modeOptions, footer, true);
				}
			} else {
				Logger.error("Unknown mode: " + mode);
			}
		}
	}

	private void showVersion() {
		System.out.println(" ");
		System.out.println(System.getProperty("projectName") + ", version " + System.getProperty("versionNumber"));
		System.out.println(" ");
	}

	private void showInfo() {
		System.out.println();
		System.out.println(System.getProperty("projectName") + ", version " + System.getProperty("versionNumber"));
		System.out.println(System.getProperty("com.apple.transporter.copyright"));
		System.out.println();
		try {
			String info = StreamUtil.getResourceAsString(TransporterGlobalValues.getMainBundle(), "Acknowledgements");
			System.out.println(info);
		} catch (IOException ignored) {
			// okay to ignore
		}
	}

	/**
	 * Returns -1 when the mode's options are valid and the caller should go on running the mode,
	 * and 1 after errors have been logged. The mode is stored in system property "m". For upload,
	 * the mode actually chosen is stored in "real.mode".
	 */
	private int parseMode(String[] argv, String mode, Options globalOptions) throws ParseException {
		System.setProperty(MODE, mode);		// save the mode
		if (mode.equalsIgnoreCase(Upload.UPLOAD_MODE_VALUE)) {
			// this is an upload mode, so we need to see if it's really an upload of a signed package or asset(s)
			// we determine this by looking at the file path which can be either an .itmsp or a .ipa/.pkg/.mpkg.
			// In the case of an .itmsp, we need to read its metadata file to see if it has any <software_asset> elements in it.
			// If so, we treat it as a signed upload and do the same if the file we get is a .ipa/.pkg/.mpkg.
			mode = determineRealUploadMode(argv);
			System.setProperty("real.mode", mode);	// save the real mode
		}
		WebService service = WebServiceFactory.instance().createWebService();
		WebServiceOperation op = OperationFactory.defaultFactory(service).operationForMode(mode);
		if (op != null) {
			try {
				Options modeOptions;
				if (op instanceof EnhancedOptionsSupplier) {
					EnhancedOptionsSupplier enhancedOptionsSupplier = (EnhancedOptionsSupplier) op;
					// The full argv is passed because enhanced suppliers may choose their options
					// from the arguments.
					modeOptions = enhancedOptionsSupplier.getEnhancedOptions(argv, true, mode);
				} else {
					modeOptions = op.getOptions(true, mode);
				}
				if (modeOptions == null) {
					return -1;
				}
				// Parse with the custom parser, which skips global options and collects
				// options the mode doesn't support.
				TransporterParser modeParser = new TransporterParser(globalOptions);
				CommandLine commandLine = modeParser.parse(modeOptions, argv, false);
				boolean exitBecauseOfInvalidOptionOrLeftoverArguments = false;
				if (!modeParser.getUnsupportedOptions().isEmpty()) {
					// A disallowed option fails at once, before unsupported options or leftover
					// values are logged.
					if (disallowedOptionsFoundAndLogged(mode, op, modeParser.getUnsupportedOptions())) {
						return 1;
					}
					if (op.shouldExitIfUnsupportedOptionFound()) {
						logUnsupportedOptions(modeParser.getUnsupportedOptions(), Logger::error);
						exitBecauseOfInvalidOptionOrLeftoverArguments = true;
					} else {
						logUnsupportedOptions(modeParser.getUnsupportedOptions(), Logger::warn);
					}
				}
				if (!modeParser.getLeftoverArguments().isEmpty()) {
					if (op.shouldExitIfLeftoverArgumentsExist()) {
						logUnknownValues(modeParser.getLeftoverArguments(), Logger::error);
						exitBecauseOfInvalidOptionOrLeftoverArguments = true;
					} else {
						logUnknownValues(modeParser.getLeftoverArguments(), Logger::warn);
					}
				}
				// Both checks run before any exit, so every unsupported option and every leftover
				// value is reported in one pass.
				if (exitBecauseOfInvalidOptionOrLeftoverArguments) {
					return 1;
				}

				// add CLI-supplied values and cli-options as system CLI properties
				for (Option option : commandLine.getOptions()) {
					// Only plain commons-cli options are copied here, as "CLI.<argName>".
					// BaseOptions handle their own values in the loop below.
					if (!(option instanceof BaseOption)) {
						Object value = commandLine.getParsedOptionValue(option.getOpt());
						if (value != null) {
							String key = "CLI." + option.getArgName();
							System.setProperty(key, value.toString());
						}
					}
				}

				// handle other known mode options
				// enumerating over modeOptions instead of commandLine.options because we are
				// interested in base options, instead of commandLine.options which are
				// *commandLine* options

				// add commandline passed in options only.
				// commandLine.getOptions() returns <Option>[] and not <BaseOption>[] type, so need to covert
				// into ArrayList to add all back to commandLineOptions.
				Collection<Option> commandLineOptions = new ArrayList<>(Arrays.asList(commandLine.getOptions()));

				// Dont use commandLine.getOptions() to iterate over the options provided.
				// Instead use modeOptions.getOptions() to iterate on the model options.
				// This is often different from commandLine.getOptions().
				for (Option option : modeOptions.getOptions()) {
					if (option instanceof BaseOption) {
						BaseOption baseOption = (BaseOption)option;

						baseOption.process(commandLine);
						// A mode option that wasn't given can still be validated when it asks to
						// be, which lets it report that it is required.
						if (baseOption.shouldValidateMissingOption(commandLine)) {
							commandLineOptions.add(baseOption);
						}
					}
				}

				List<String> failures = new ArrayList<>();

				// call validate method on each option that supports Validatable interface
				for (Option option : commandLineOptions) {
					if (option instanceof Validatable) {
						Validatable validatable = (Validatable)option;
						try {
							validatable.validate(commandLine);
						} catch (OptionValidationException e) {
							String message = e.getMessage();
							// Identical messages are logged once.
							if (!failures.contains(message)) {
								Logger.error(message);
								failures.add(message);
							}
						}
					}
				}

				if (failures.isEmpty()) {
					// mode is OK, so signal that
					return -1;
				}
				return 1;
			} catch (MissingOptionException e) {
				logMissingOptions(e);
				return 1;
			} catch (AlreadySelectedException e) {
				logExclusiveOptionError(e);
				return 1;
			} catch (Exception e) {
				Logger.error(e.getMessage());
				return 1;
			}
		}
		Logger.error("Unknown mode: " + mode);
		return -1;
	}

	/**
	 * Returns a possibly new value for the mode. This is only called when mode==upload.
	 * Returns either "upload" or "developerAPIUpload". If "upload", then it's a normal upload. If "developerAPIUpload", it's for uploading signed software packages and assets.
	 *
	 * @param argv The array of command line arguments.
	 * @return Either "upload" or "developerAPIUpload".
	 * @throws MissingOptionException if the parsing fails.
	 */
	private String determineRealUploadMode(String[] argv) throws MissingOptionException {
		// We want to get the value of the -f option. Here we are scanning for the actual option, to avoid
		// the case of mis-scanning the value of an option, but can't use commons CLI directly because
		// we don't want to blow up for other missing options. To be more accurate we'd have to
		// process more options, but doing it this way is simpler.

		// This is the value to scan for with the -f option.
		boolean fileIsNext = false;
		// The first argument after any argument starting with "-f" is taken as the file. This also
		// matches other options that begin with -f.
		String file = null;
		for (String arg : argv) {
			if (arg.startsWith("-f")) {
				fileIsNext = true;
			} else if (fileIsNext) {
				// although the next check can probably just be for !arg.startsWith("-")
				// this way allows for finding files that start with "-".
				file = arg;
				break;
			}
		}

		// NOTE - begin metadata.xml based detection. we may want to consider updating the value of file, but
		// it seems this does not matter as the result is a non ".itmsp" file -> "upload" mode (request to redirect is made again)
		// if that isn't sufficient to handle the error case, we can always revisit later.
		if (file != null) {
			// before any type of deeper inspection is done, we check to see if the metadata.xml
			// has software assets, and if not, we are done.
			// argument format is "-f <file>"
			try {
				String path = FileUtil.absolutePathForPath(file);
				try {
					// For an .itmsp package, the metadata.xml inside it decides whether software
					// assets are present.
					if (path.toLowerCase().endsWith(".itmsp")) {
						path = Path.of(path, "metadata.xml").toString();
					}
					Path filePath = Path.of(path);

					// this throws SoftwarePackageParsingException if the metadata.xml cannot be parsed
					// or IOException if file doesn't exist. Other choices are to return a SMXml for the result type,
					// and if parsing fails the entire result that is propagated would be an error
					SoftwareMetadataXml metadataXml = SoftwareMetadataXml.load(filePath);

					// check if the metadata.xml has software assets
					Boolean hasSoftwareAssets = Optional.ofNullable(metadataXml)
						.flatMap(metadata -> Optional.ofNullable(metadata.softwareAsset))
						.map(softwareAsset -> !softwareAsset.assets.isEmpty())
						.orElse(false);

					if (hasSoftwareAssets) {
						return "developerAPIUpload";
					}
				} catch (SoftwareMetadataXml.SoftwarePackageParsingException spx) {
					// parsing exception, propagate as an exception, do not redirect to other modes at present moment.
					// If we do decide to redirect to some other mode, replace with a warning, and then
					// return Upload.UPLOAD_MODE_VALUE here instead.
					Logger.error(spx.getMessage());
					// A metadata file that fails to parse stops the run instead of falling back to
					// a normal upload.
					throw new RuntimeException(spx.getMessage(), spx.getCause());
				} catch (IOException ignored) {
					// if IOException reading file, it is okay to fall back and try what we were doing already with CLI options,
					// so do not propagate exception anymore.
				}
			} catch (IOException ignored) {
				// we got an exception getting the absolute path for the path. we handle this by continuing on and it will get handled later
			}
		}

		// If metadata inspection gave no answer, the options are parsed directly. -f and the
		// asset-file option are mutually exclusive, and an .itmsp directory together with an asset
		// description file also selects developerAPIUpload.
		DefaultParser parser = new DefaultParser();
		Option fileOption = Option.builder("f").hasArg().required(false).build();
		FileOption assetFileOption = FileOption.Variant.DeveloperApiAssetFile.option();
		OptionGroup group = new OptionGroup();
		group.addOption(fileOption);
		group.addOption(assetFileOption);
		FileOption assetDescriptionFileOption = FileOption.Variant.DeveloperApiAssetDescriptionFile.option();

		Options options = new Options();
		options.addOptionGroup(group);
		options.addOption(assetDescriptionFileOption);

		try {
			String[] args = argv.clone();
			boolean hasItmspFile = false;
			boolean hasAssetDescription = false;
			Set<String> validSoftwareExtensions = Set.of("pkg", "ipa", "mpkg");

			// Parse repeatedly, dropping the leading argument on each pass, until the
			// file options decide the mode or the arguments run out.
			while (args.length > 0) {
				// stopAtNonOption is set so that arguments of other options don't make the parse fail.
				CommandLine line = parser.parse(options, args, true);

				// check for case where the file options are software asset file(s)
				try {
					Boolean hasSoftwareAssetFile = Optional.ofNullable(line.getOptionValue(assetFileOption.getOpt()))
						.map(FilenameUtils::getExtension) // "pkg", "ipa", "mpkg" expected, but varying case possible
						.map(String::toLowerCase)
						.map(validSoftwareExtensions::contains)
						.orElse(false);

					if (hasSoftwareAssetFile)
						return "developerAPIUpload";
				} catch(IllegalArgumentException iae) {
					Logger.warn(iae.getMessage());
				}

				if (line.hasOption(fileOption.getOpt())) {
					String fileValue = line.getOptionValue(fileOption.getOpt());
					if (StringUtil.stringIsNotNullAndNotEmpty(fileValue)) {
						try {
							String filePath = FileUtil.absolutePathForPath(fileValue);
							File f = new File(filePath);
							if (f.exists() && f.isDirectory()) {
								// Only an existing directory whose name ends in .itmsp counts. The
								// flag keeps its value across passes and is overwritten only when
								// -f names an existing directory.
								hasItmspFile = f.getName().toLowerCase().endsWith(".itmsp");
							}
						} catch (IOException e) {
							// ignored
						}
					}
				}
				if (line.hasOption(assetDescriptionFileOption.getOpt())) {
					hasAssetDescription = true;
				}
				if (hasItmspFile && hasAssetDescription) {
					return "developerAPIUpload";
				}

				// now for some hacks. We still haven't parsed the command line,
				// so we may be have things like a short option in long form that we need to clean up,
				// such as "-batchChecksum" followed by "optarg". That should be a valid option, but
				// we need to process it so we know whether to consume "optarg" or not.
				String arg = args[0];
				if (arg.startsWith("-")) {
					// if "arg" is a case insensitive match to any option value, use it instead
					Optional<String> optOption = options.getOptions().stream()
						.filter(opt -> argIsCaseInsensitiveOption(arg, opt))
						.map(opt -> "-" + opt.getOpt())
						.findFirst();
					if (optOption.isPresent()) {
						// set the argument value to the matched option before parsing again
						args[0] = optOption.get();
						// "continue" here in order to parse again with the modified args
						continue;
					}
				}

				if (line.getArgList().isEmpty()) {
					// if there is any other CLI argument for which we need to find a "-", then
					// we add additional code here. Otherwise, we just give up and set the args
					// to an empty list, which causes the outer loop to exit and return the
					// default value, which in this case is "upload".
					args = new String[0];
				} else {
					// remove an argument and try again
					args = line.getArgList().stream().skip(1).toArray(String[]::new);
				}
			}
		} catch (ParseException ignored) {
			// will just return default value
		}
		return Upload.UPLOAD_MODE_VALUE;
	}

	/**
	 * True only when arg names opt with different letter case. An exact match returns false, so a
	 * corrected argument is not rewritten again.
	 */
	private boolean argIsCaseInsensitiveOption(String arg, Option opt) {
		// Since these are command-line arguments, they have to start with a leading options
		// char, which at this time is a dash. So in our case first be sure arg
		// actually starts with one.
		if (!arg.startsWith("-")) {
			return false;
		}

		// next get the rest of the option value
		if (arg.startsWith("--")) {
			arg = arg.substring(2);
		} else {
			arg = arg.substring(1);
		}

		// not worth evaluating if the case matches- we want to know if the case *doesn't* match.
		if (arg.equals(opt.getOpt()) || arg.equals(opt.getLongOpt())) {
			return false;
		}

		// now check using ignoreCase comparison
		return arg.equalsIgnoreCase(opt.getOpt()) || arg.equalsIgnoreCase(opt.getLongOpt());
	}


}
