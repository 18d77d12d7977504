/*
 * Implements the createMetadataTicket command-line mode: it declares the mode's options, checks
 * and normalizes their values, and sends them as one metadata ticket request through the web
 * service. The nested option classes share state through the outer class's static fields: their
 * process methods append raw strings to the track lists, and their validate methods parse those
 * lists or normalize artist values into the same fields. The artist options also publish their
 * normalized values as system properties. execute then passes these fields, plus the playlist
 * title, its translation and the note read from system properties, to service.createMetadataTicket
 * under the retry invoker. The list validators read what process collected, so process must run
 * before validate, and both must run before execute.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.BaseOption;
import com.apple.transporter.operation.option.DSTokenOption;
import com.apple.transporter.operation.option.ExtendedOptions;
import com.apple.transporter.operation.option.Hsa2HeadersOption;
import com.apple.transporter.operation.option.ItcProviderNameOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OptionValidationException;
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.UsernameOption;
import com.apple.transporter.operation.option.Validatable;
import com.apple.transporter.operation.option.VendorIdOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang3.StringUtils;

/**
 * Represents the createMetadataTicket mode. The createMetadataTicket mode creates a
 * new metadata ticket containing specified metadata using the Metadata Ticket
 * web service.
 *
 */
public class CreateMetadataTicket extends Operation {

    public static final String MODE_VALUE = "createMetadataTicket";
    
    // pattern constants
    private static final String AllNumbersPattern = "(\\d+)";
    /**
     * One or more digits captured as a group, used for a bare numeric artist ID.
     */
    private static final String AdamIdPattern = "(\\d+)";
    /**
     * Matches an https address with no colon after the scheme and captures only the digits after
     * its final slash. A URL field therefore yields the same kind of numeric group as a bare ID.
     * Because the path cannot contain a colon, the next colon after those digits marks the start
     * of the following field.
     */
    private static final String ArtistURLPattern = "https:\\/\\/[^:]*?\\/(\\d+)";

    // collected parameters
    private static List<String> trackTitles = new ArrayList<String>();
    /**
     * Raw strings appended by the matching options' process methods and passed to the service as
     * collected; validation only checks them and never rewrites them.
     */
    private static List<String> trackTitleTranslations = new ArrayList<String>();
    private static List<String> trackTitleVersions = new ArrayList<String>();
    private static List<String> trackGenres = new ArrayList<String>();

    /**
     * Set by whichever spelling of TitleVersionOption was supplied; stays null if neither was
     * given.
     */
    private static String titleVersion;
    /**
     * Holds only a non-blank value; null when the option is absent or blank.
     */
    private static String playlistGenre;

    /**
     * Normalized to new:old numeric IDs by PlaylistArtistOption.validate, or null when absent or
     * rejected.
     */
    private static String playlistArtist;
    /**
     * Replaced with a fresh list by TrackArtistOption.validate and filled with unique
     * disc:track:new:old entries.
     */
    private static List<String> trackArtists = new ArrayList<String>();
    
    public CreateMetadataTicket(final WebService service) {
        super(service);
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    @Override
    public void preExecuteHook() {
        // Switches the shared error collector to its setup for non-package modes before the
        // request is made.
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    @Override
    public boolean execute() {
        boolean success = true;
        // The request goes through the shared invoker's retry wrapper. The anonymous Invocation
        // builds the call and ignores the network-reachability callback.
        final Map results = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map>() {
            public void setNetworkIsReachable(boolean isReachable) {
            }

            @Override
            public Map invoke() {
                // The playlist title, its translation and the note come from JVM system properties
                // keyed by option name. Every other argument comes from the static fields filled
                // during option processing and validation.
                return service.createMetadataTicket(
                        System.getProperty("playlistTitle"),
                        System.getProperty("playlistTitleTranslation"),
                        titleVersion,
                        trackTitles,
                        trackTitleTranslations,
                        trackTitleVersions,
                        playlistGenre,
                        trackGenres,
                        playlistArtist,
                        trackArtists,
                        System.getProperty("note")
                );
            }
        });
        // A null result and a result carrying a SOAP fault both count as failure. Only a non-null
        // result without a fault counts as success, and fault messages are displayed before
        // returning.
        if (results != null) {
            if (WebServiceUtil.doesContainSOAPError(results)) {
                WebServiceUtil.displaySOAPErrorMessages(results);
                success = false;
            }
        } else {
            success = false;
        }
        // On failure the collected error summary is shown; on success a short request summary is
        // logged. The flag returned is the mode's outcome.
        if (!success)
			Application.showNonPackageBasedErrorSummary();
		else {
            Logger.essential("\n\nRequest Summary\n");
            Logger.essential("Metadata ticket was successfully created.");
        }
        return success;
    }

    /**
     * Returns an Options object containing all of the valid command line
     * options recognized by this mode.
     * 
     * @param includeHidden Whether to include hidden command line arguments
     * @param modeValue Not used
     * @return a set of command line options
     */
    @Override
    public Options getOptions(boolean includeHidden, String modeValue) {
        final Options options = new ExtendedOptions("", getHelpTextFooter());
        options.addOption(new UsernameOption());
        options.addOption(new PasswordOption());
        final ItcProviderNameOption iTCProviderName = new ItcProviderNameOption();
        // The provider name is made optional for this mode by clearing its required flag before it
        // is added.
        iTCProviderName.setRequired(false);
        options.addOption(iTCProviderName);
        // Adds the shared ID-or-vendor-ID option group from OptionHelper, using generic variants
        // for both options.
        options.addOptionGroup(OptionHelper.appleIdOrVendorIdOptionGroup(true, AppleIdOption.Variant.Generic, VendorIdOption.Variant.Generic));

        options.addOption(new BaseOption("playlistTitle", true, "New playlist title."));
        // Both title-version spellings are instances of the same class and write the same
        // titleVersion field. The versionTitle alias and the token and header options are listed
        // only when hidden options are requested.
        options.addOption(new TitleVersionOption("titleVersion"));

        if (includeHidden) {
            options.addOption(new TitleVersionOption("versionTitle"));
            options.addOption(new DSTokenOption());
            options.addOption(new Hsa2HeadersOption());
        }

        options.addOption(new PlaylistTitleTranslationOption());
        options.addOption(new TrackTitleOption());
        options.addOption(new TrackTitleTranslationOption());
        options.addOption(new TrackTitleVersionOption());
        options.addOption(new PlaylistGenreOption());
        options.addOption(new PlaylistArtistOption());
        options.addOption(new TrackArtistOption());
        BaseOption noteOption = new BaseOption("note", true, "A note to include with the newly opened ticket.");
        // note is the only content option marked required. The help footer describes the rule for
        // the remaining content options.
        noteOption.setRequired(true);
        options.addOption(noteOption);
        return options;
    }

    public String getHelpTextFooter() {
        // Starts with the platform line separator so the footer sits on its own line below the
        // option list.
        return System.getProperty("line.separator") + "At least one of the following parameters must be specified in this mode: " +
            "playlistTitle, titleVersion, playlistTitleTranslation, trackTitle, trackTitleTranslation, trackTitleVersion, " +
            "playlistGenre, playlistArtist, trackArtist";
    }

    /**
     * Exact, case-sensitive language names accepted by both translation options. Locale-suffixed
     * phonetic variants are accepted separately through a case-insensitive prefix check.
     */
    private static final Set<String> validLang = new HashSet<String>();
    static {
        validLang.addAll(Arrays.asList("english", "japanese", "phonetic", "native"));
    }

    /**
     * Only validates the value and stores nothing itself; execute reads the translation from the
     * system property of the same name.
     */
    public static class PlaylistTitleTranslationOption extends BaseOption implements Validatable {
        private static final long serialVersionUID = -8157679789254108439L;
        private static String usage = "<lang>:<translation> where <lang> is one of 'english', 'japanese', 'native', 'phonetic', or 'phonetic_<locale code>'. Example: \"english:LoremIpsum\", or \"phonetic_ja:LoremIpsum\"";

        public static final String NAME = "playlistTitleTranslation";

        /**
         * The language is everything before the first colon, and the rest, including further
         * colons, is the translation. For example, phonetic_ja:a:b gives language phonetic_ja and
         * translation a:b.
         */
        private final Pattern TitleTranslationPattern = Pattern.compile("^([^:]+):(.*)$");

        public PlaylistTitleTranslationOption() {
            super(NAME, true, "New playlist title translation. This argument may only be supplied once, and must be in the form " + usage);
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            final String[] values = commandLine.getOptionValues(getOpt());
            // An absent or empty value leaves nothing to check, while a second occurrence is
            // rejected.
            if (null == values || values.length == 0) {
                return;
            }

            if (values.length > 1) {
                throw new OptionValidationException("Only one playlistTitleTranslation option may be specified.");
            }
        
            final String value = values[0];
            if (value == null || value.length() <= 0) {
                return;
            }
            
            Matcher matcher = TitleTranslationPattern.matcher(value);
            if (matcher.matches()) {
                final String lang = matcher.group(1);
                final String translation = matcher.group(2);

                // A blank translation gets its own message. Otherwise the language must be an
                // exact listed name or start with phonetic_ in any case: Phonetic_JA passes, while
                // English falls through to the usage error.
                if (null == translation || translation.trim().isEmpty()) {
                    throw new OptionValidationException(String.format("The playlist title translation cannot be empty for language: %s.", lang));
                }
                if (validLang.contains(lang)) return;
                if (lang.toLowerCase().startsWith("phonetic_")) return;
            }
            
            // Reached when the value has no language:translation shape or its language is not
            // accepted.
            throw new OptionValidationException("playlistTitleTranslation parameter must conform to pattern: " + usage);
        }
    }

    /**
     * One class serves both spellings, titleVersion and versionTitle. Each instance copies the
     * value of its own spelling into the shared titleVersion field.
     */
    public static class TitleVersionOption extends BaseOption implements Validatable {
        private static final long serialVersionUID = 47093622572079268L;

        /**
         * Static and never reset, so it is shared by both instances. The mutual-exclusion check
         * runs only on the first validate call in the process, and later calls return at once.
         */
        static boolean validated = false;

        public TitleVersionOption(final String opt) throws IllegalArgumentException {
            super(opt, true, "New title version.");
        }

        @Override
        public void process(CommandLine commandLine) {
            // Overwrites the field only when this spelling was given, so the absent alias does not
            // erase the value of the one present.
            super.process(commandLine);
            final String value = commandLine.getOptionValue(getOpt());
            if (value != null) {
                titleVersion = value;
            }
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            if (validated)
                return;
            validated = true;

            // Looks up both spellings by name regardless of which instance is running, which is
            // why running the check once covers both.
            if (commandLine.getOptionValue("versionTitle") != null
                    && commandLine.getOptionValue("titleVersion") != null) {
                throw new OptionValidationException(
                        "Use either the -versionTitle or the -titleVersion option, but not both.");
            }
        }
    }

    /**
     * This is validator/processor for the trackTitle argument. We must collect the raw
     * strings during argument processing, then do the actual matching and processing of
     * each track title string during validation.
     *
     * (New track title. This argument may be specified multiple times, once
     * per track number. If the disc number is not specified it will be 1.
     * Example: "[disc_number:]track_number:title" or
     * "1:LoremIpsum" or "4:Live" or "3:2:22nd Movement" )
     */
    public static class TrackTitleOption extends BaseOption implements Validatable {
        private static final long serialVersionUID = 7695274805355988760L;

        /**
         * Static and never reset: the collected titles are validated once per process, even if
         * validate is called again or on a new instance.
         */
        static boolean validated = false;
        private static String usage = "[<disc_number>:]<track_number>:<title>. Example: \"1:LoremIpsum\"";

        public static final String NAME = "trackTitle";

        /**
         * The disc form is tried before the track-only form, so a title that itself starts with
         * digits and a colon is read as disc:track:title. For example, 5:12:00 AM becomes disc 5,
         * track 12, title 00 AM.
         */
        private final Pattern VolumeTrackTitlePattern = Pattern.compile("^(\\d+):(\\d+):(.*)$");
        private final Pattern TrackTitlePattern = Pattern.compile("^(\\d+):(.*)$");

        public TrackTitleOption() throws IllegalArgumentException {
            super(NAME, true, "New track title. This parameter may be specified multiple times, once per disc and track number. " +
                    "If the disc number is not specified it will default to 1. Parameter must be in the form " + usage);
        }

        @Override
        public void process(CommandLine commandLine) {
            // Appends every occurrence to the shared list. validate parses that list rather than
            // the command line, so it checks nothing unless process has run first.
            super.process(commandLine);
            final String[] values = commandLine.getOptionValues(getOpt());
            if (values != null) {
                trackTitles.addAll(Arrays.asList(values));
            }
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            if (validated)
                return;
            validated = true;
            Set<String> trackNumbers = new HashSet<String>();
            // Each entry is reduced to a disc:track key, with the disc defaulting to 1. For
            // example, 4:Live gives key 1:4, so a later 1:4:Encore repeats that key and is
            // rejected.
            for (String trackTitle : trackTitles) {
                boolean parameterBad = false;
                Matcher matcher = VolumeTrackTitlePattern.matcher(trackTitle);
                int discNumber = 1;
                int groupIndex = 1;
                if (matcher.matches()) {
                    try {
                        // groupIndex moves past the disc group, so the track number is read from
                        // group 2 in the disc form and from group 1 in the track-only form.
                        discNumber = Integer.parseInt(matcher.group(groupIndex++));
                    } catch (NumberFormatException badDisc) {
                        parameterBad = true;
                    }
                } else {
                    matcher = TrackTitlePattern.matcher(trackTitle);
                }
                // Calling matches again on a disc-form matcher that already matched succeeds
                // again. This single test therefore covers both outcomes: the disc form passed, or
                // the fallback pattern was tried.
                if (!matcher.matches()) {
                    parameterBad = true;
                } else {
                    try {
                        // A digit run too large for an int, such as 3000000000, throws
                        // NumberFormatException and is reported with the usage message.
                        int trackNumber = Integer.parseInt(matcher.group(groupIndex++));
                        
                        // A zero disc or track number, as in 0:Intro, marks the entry bad, but its
                        // key is still recorded before the usage error is thrown below.
                        if (discNumber < 1 || trackNumber < 1) {
                            parameterBad = true;
                        }

                        String key = discNumber + ":" + trackNumber;
                        // The duplicate check runs before the format error is raised, so a
                        // repeated key is reported with the duplicate message even when the entry
                        // is also malformed.
                        if (trackNumbers.contains(key)) {
                            throw new OptionValidationException("Only one title may be specified for each disc and track number.");
                        } else {
                            trackNumbers.add(key);
                        }
                    } catch (NumberFormatException numberFormatException) {
                        parameterBad = true;
                    }
                }

                if (parameterBad) {
                    throw new OptionValidationException(NAME + " parameter must conform to pattern: " + usage);
                }
            }
        }
    }

    /**
     * Collects raw values the same way the track title option does. On validation it allows at
     * most one translation for each combination of disc, track and normalized language.
     */
    public static class TrackTitleTranslationOption extends BaseOption implements Validatable {
        private static final long serialVersionUID = -4880272113503128733L;
        /**
         * Static and never reset, so the collected translations are checked only once per process.
         */
        static boolean validated = false;
        private static String usage = "[<disc_number>:]<track_number>:<lang>:<translation> where <lang> is one of 'english', 'japanese', 'native', 'phonetic' or 'phonetic_<locale code>'. Example: \"4:english:LoremIpsum\", or \"4:phonetic_ja:LoremIpsum\"";

        public static final String NAME = "trackTitleTranslation";

        /**
         * The language may not contain a colon, but the translation may. Because the disc form is
         * tried first, 4:english:12:30 fails it (english is not a number) and is read as track 4,
         * language english, translation 12:30.
         */
        private final Pattern VolumeTrackLanguageTranslationPattern = Pattern.compile("^(\\d+):(\\d+):([^:]+):(.*)$");
        private final Pattern TrackLanguageTranslationPattern = Pattern.compile("^(\\d+):([^:]+):(.*)$");

        public TrackTitleTranslationOption() throws IllegalArgumentException {
            super(NAME, true, "New track title translation. This parameter may be specified multiple times, once per disc, " +
                    "track number, and language combination. If the disc number is not specified it will default to 1. Parameter must be in the form " + usage);
        }

        @Override
        public void process(CommandLine commandLine) {
            // Appends every occurrence to the shared list that validate parses afterwards.
            super.process(commandLine);
            final String[] values = commandLine.getOptionValues(getOpt());
            if (values != null) {
                trackTitleTranslations.addAll(Arrays.asList(values));
            }
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            if (validated)
                return;
            validated = true;

            Set<String> trackNumbers = new HashSet<String>();
            for (String trackTitleTranslation : trackTitleTranslations) {
                boolean parameterBad = false;
                Matcher matcher = VolumeTrackLanguageTranslationPattern.matcher(trackTitleTranslation);
                int discNumber = 1;
                int groupIndex = 1;
                if (matcher.matches()) {
                    try {
                        discNumber = Integer.parseInt(matcher.group(groupIndex++));
                    } catch (NumberFormatException badDisc) {
                        parameterBad = true;
                    }
                } else {
                    matcher = TrackLanguageTranslationPattern.matcher(trackTitleTranslation);
                }
                if (!matcher.matches()) {
                    parameterBad = true;
                } else {
                    try {
                        int trackNumber = Integer.parseInt(matcher.group(groupIndex++));

                        if (discNumber < 1 || trackNumber < 1) {
                            parameterBad = true;
                        }

                        String lang = matcher.group(groupIndex++);
                        // Uses the same language rule as the playlist option: an exact listed
                        // name, or a phonetic_ prefix in any case.
                        if (!validLang.contains(lang) && !lang.toLowerCase().startsWith("phonetic_")) {
                            parameterBad = true;
                        }

                        // normalize key for duplicate lang checking
                        final String key = discNumber + ":" + trackNumber + ":"
                                + (lang.equalsIgnoreCase("phonetic") ? "phonetic_ja" : lang.trim().toLowerCase());

                        // Because a bare phonetic maps to phonetic_ja, 4:phonetic:X followed by
                        // 1:4:phonetic_ja:Y produces key 1:4:phonetic_ja twice. The second entry
                        // raises the duplicate error with the equivalence note.
                        if (trackNumbers.contains(key)) {
                            String errorMessage = String.format("The track title translation for disc: %d, track: %d, language: %s is specified more than once.",
                                    discNumber, trackNumber, lang);
                            if (key.endsWith("phonetic_ja")) {
                                throw new OptionValidationException(errorMessage + " Note: phonetic is equivalent to phonetic_ja.");
                            } else {
                                throw new OptionValidationException(errorMessage);
                            }
                        }

                        // A blank translation is rejected with its own message. The duplicate and
                        // blank checks both throw before any usage error for this entry.
                        final String translation = matcher.group(groupIndex++);
                        if (null == translation || translation.trim().isEmpty()) {
                            throw new OptionValidationException(String.format("The track title translation cannot be empty for disc: %d, track: %d, language: %s.",
                                    discNumber, trackNumber, lang));
                        }

                        // A key is recorded only after the entry passes the duplicate and blank
                        // checks.
                        trackNumbers.add(key);
                    } catch (NumberFormatException numberFormatException) {
                        parameterBad = true;
                    }
                }

                if (parameterBad) {
                    throw new OptionValidationException(NAME + " parameter must conform to pattern: " + usage);
                }
            }

        }
    }

    public static class TrackTitleVersionOption extends BaseOption implements Validatable {
        private static final long serialVersionUID = 3990208953244282271L;
        /**
         * Static and never reset, so the collected versions are checked only once per process.
         */
        static boolean validated = false;

        private static String usage = "[<disc_number>:]<track_number>:version. Example: \"4:Live\"";

        public static final String NAME = "trackTitleVersion";

        /**
         * Uses the same disc-first parsing as track titles. For example, 4:Live is disc 1, track
         * 4, version Live, and 2:4:Live is disc 2, track 4.
         */
        private final Pattern VolumeTrackVersionPattern = Pattern.compile("^(\\d+):(\\d+):(.*)$");
        private final Pattern TrackVersionPattern = Pattern.compile("^(\\d+):(.*)$");

        public TrackTitleVersionOption() throws IllegalArgumentException {
            super(NAME, true, "New track title version. This parameter may be specified multiple times, once per disc and track number. " +
                        "If the disc number is not specified it will default to 1. Parameter must be in the form " + usage);
        }

        @Override
        public void process(CommandLine commandLine) {
            super.process(commandLine);

            final String[] values = commandLine.getOptionValues(getOpt());
            if (values != null) {
                // Appends every occurrence to the shared list that validate parses afterwards.
                trackTitleVersions.addAll(Arrays.asList(values));
            }
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            if (validated)
                return;
            validated = true;
            Set<String> trackNumbers = new HashSet<String>();
            for (String trackTitleVersion : trackTitleVersions) {
                boolean parameterBad = false;
                Matcher matcher = VolumeTrackVersionPattern.matcher(trackTitleVersion);
                int discNumber = 1;
                int groupIndex = 1;
                if (matcher.matches()) {
                    try {
                        discNumber = Integer.parseInt(matcher.group(groupIndex++));
                    } catch (NumberFormatException badDisc) {
                        parameterBad = true;
                    }
                } else {
                    matcher = TrackVersionPattern.matcher(trackTitleVersion);
                }
                if (!matcher.matches()) {
                    parameterBad = true;
                } else {
                    try {
                        int trackNumber = Integer.parseInt(matcher.group(groupIndex++));

                        if (discNumber < 1 || trackNumber < 1) {
                            parameterBad = true;
                        }

                        // Only one version is allowed per disc:track key. A second entry for 1:4
                        // throws the duplicate error before the format check.
                        String key = discNumber + ":" + trackNumber;
                        if (trackNumbers.contains(key)) {
                            throw new OptionValidationException("Only one version may be specified for each disc and track number.");
                        } else {
                            trackNumbers.add(key);
                        }
                    } catch (NumberFormatException numberFormatException) {
                        parameterBad = true;
                    }
                }

                if (parameterBad) {
                    throw new OptionValidationException(NAME + " parameter must conform to pattern: " + usage);
                }
            }
        }
    }

    /**
     * validate reads the command line directly rather than a collected field, so it does not
     * depend on process having run, and it checks again on every call.
     */
    public static class PlaylistGenreOption extends BaseOption implements Validatable {
        public static final String NAME = "playlistGenre";
        static boolean validated = false;

        public PlaylistGenreOption() throws IllegalArgumentException {
            super(NAME, true, "New playlist or music video genre code. The argument may only be specified once.");
        }

        @Override
        public void process(CommandLine commandLine) {
            super.process(commandLine);
            final String value = commandLine.getOptionValue(getOpt());
            // A blank value is not stored, leaving playlistGenre null; validate rejects it
            // separately with its own message.
            if (value != null && value.trim().length() > 0) {
                playlistGenre = value;
            }
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            final String[] values = commandLine.getOptionValues(getOpt());
            if (null == values || values.length == 0) {
                return;
            }
            if (values.length > 1) {
                throw new OptionValidationException("Only one playlistGenre option may be specified.");
            }
            if (values[0].trim().length() == 0) {
                throw new OptionValidationException("The value for the playlistGenre option may not be blank.");
            }
        }
    }

    /**
     * Accepts disc:track:genre entries, either as several values or as one comma-separated value,
     * into the shared trackGenres list. The genre text itself is not checked.
     */
    @Deprecated
    public static class TrackGenreOption extends BaseOption implements Validatable {
        private static String usage = "[<disc_number>:]<track_number>:<genre_code>. Examples: " +
            "\"1:ROCK-00\" or \"1:ROCK-00,3:JAZZ-00\" or \"1:1:ROCK-00,2:3:JAZZ-00\"";

        public static final String NAME = "trackGenre";
        static boolean validated = false;

        private final Pattern VolumeTrackTitlePattern = Pattern.compile("^(\\d+):(\\d+):(.*)$");
        private final Pattern TrackTitlePattern = Pattern.compile("^(\\d+):(.*)$");

        public TrackGenreOption() throws IllegalArgumentException {
            super(NAME, true, "New track genre code. " +
                    " This parameter may be specified multiple times (separated by a comma), once per disc and " +
                    "track number. If the disc number is not specified it will default to 1. " +
                    "Parameter must be in the form " + usage);
                setValueSeparator(',');
            }

        @Override
        public void process(CommandLine commandLine) {
            super.process(commandLine);
            final String[] values = commandLine.getOptionValues(getOpt());
            if(values != null) {
                // A single value is split on commas and each piece is trimmed, so 1:ROCK-00,
                // 3:JAZZ-00 becomes two entries. Several values are added as they are.
                if ( values.length == 1 ) {
                    List<String> list = new ArrayList<String>();
                    for ( String v : values[0].split(",") ) {
                        list.add(v.trim());
                    }
                    trackGenres.addAll(list);
                } else {
                    trackGenres.addAll(Arrays.asList(values));
                }
            }
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            if (validated)
                return;
            validated = true;
            Set<String> trackNumbers = new HashSet<String>();
            // Uses the same disc-first parsing and one-entry-per-key rule as the track title
            // option. For example, 1:1:ROCK-00 and 1:ROCK-00 both map to key 1:1, so the second is
            // rejected.
            Boolean hasTrackGenre = trackGenres.size() > 0;
            if (hasTrackGenre) {
                for (String trackGenre : trackGenres) {
                    boolean parameterBad = false;
                    Matcher matcher = VolumeTrackTitlePattern.matcher(trackGenre);
                    int discNumber = 1;
                    int trackNumber = 0;
                    int groupIndex = 1;
                    if (matcher.matches()) {
                        try {
                            discNumber = Integer.parseInt(matcher.group(groupIndex++));
                        } catch (NumberFormatException badDisc) {
                            parameterBad = true;
                        }
                    } else {
                        matcher = TrackTitlePattern.matcher(trackGenre);
                    }
                    if (!matcher.matches()) {
                        parameterBad = true;
                    } else {
                        try {
                            // groupIndex is not advanced past the track number, since the genre
                            // group is never read.
                            trackNumber = Integer.parseInt(matcher.group(groupIndex));
                            
                            if (discNumber < 1 || trackNumber < 1) {
                                parameterBad = true;
                            }
                            
                            String key = discNumber + ":" + trackNumber;
                            if (trackNumbers.contains(key)) {
                                throw new OptionValidationException("Only one genre may be specified for each disc and track number combination.");
                            } else {
                                trackNumbers.add(key);
                            }
                        } catch (NumberFormatException numberFormatException) {
                            parameterBad = true;
                        }
                    }

                    if (parameterBad) {
                        throw new OptionValidationException(NAME + " parameter must conform to pattern: " + usage);
                    }
                }
            }
        }
    }

    /**
     * For every combination of URL flags, group groupIndex is parsed as the new ID and the next
     * group as the old ID, and the pair is returned as new:old. URL patterns capture just the
     * trailing digits, so both shapes yield plain numbers. The method returns null only when the
     * matcher, name or usage is null.
     */
    private static String getArtistIdValues(int groupIndex, Matcher matcher, boolean firstIdIsURL, boolean secondIdIsURL, String optionName, String optionUsage) throws OptionValidationException {
        // validate incoming parameters
        if (matcher == null || optionName == null || optionUsage == null ) {
            return null;
        }

        String returnValue = null;

        int artistIdNew = 0;
        int artistIdOld = 0;
        boolean parameterBad = false;

        if ( !firstIdIsURL && !secondIdIsURL ) { 
            try {
                artistIdNew = Integer.parseInt(matcher.group(groupIndex++));
            } catch (NumberFormatException nfe) {
                parameterBad = true;
            }
            try {
                artistIdOld = Integer.parseInt(matcher.group(groupIndex++));
            } catch (NumberFormatException nfe) {
                parameterBad = true;
            }
        } else if ( firstIdIsURL && secondIdIsURL ) { 
            try {
                artistIdNew = Integer.parseInt(matcher.group(groupIndex++));
            } catch (NumberFormatException nfe) {
                parameterBad = true;
            }
            try {
                artistIdOld = Integer.parseInt(matcher.group(groupIndex++));
            } catch (NumberFormatException nfe) {
                parameterBad = true;
            }
        } else if ( !firstIdIsURL && secondIdIsURL ) { 
            try {
                artistIdNew = Integer.parseInt(matcher.group(groupIndex++));
            } catch (NumberFormatException nfe) {
                parameterBad = true;
            }
            try {
                artistIdOld = Integer.parseInt(matcher.group(groupIndex++));
            } catch (NumberFormatException nfe) {
                parameterBad = true;
            }
        } else if ( firstIdIsURL && !secondIdIsURL ) {
            try {
                artistIdNew = Integer.parseInt(matcher.group(groupIndex++));
            } catch (NumberFormatException nfe) {
                parameterBad = true;
            }
            try {
                artistIdOld = Integer.parseInt(matcher.group(groupIndex++));
            } catch (NumberFormatException nfe) {
                parameterBad = true;
            }
        }

        if (artistIdNew < 0 || artistIdOld < 0) {
            parameterBad = true;
        }

        // Any failure to parse becomes one usage error naming the option; IDs beyond int range
        // fail here too. For example, new ID 123 and old ID 456 give 123:456.
        if (parameterBad) {
            throw new OptionValidationException(optionName + " parameter must conform to pattern: " + optionUsage);
        }

        returnValue = artistIdNew + ":" + artistIdOld;

        return returnValue;
    }

    /**
     * Reads the disc number when isDiscSpecified is set, otherwise defaulting it to 1, then the
     * track number, and passes the next group index to getArtistIdValues. The result is
     * disc:track:new:old: the track-only entry 3:123:456 gives 1:3:123:456.
     */
    private static String getTrackArtistValues(Matcher matcher, boolean isDiscSpecified, boolean firstIdIsURL, boolean secondIdIsURL, String optionName, String optionUsage) throws OptionValidationException {
        // validate incoming parameters
        if (matcher == null || optionName == null || optionUsage == null ) {
            return null;
        }

        int groupIndex = 1;
        int discNum = 1;
        int trackNum = 0;
        boolean parameterBad = false;
        String returnValue = null;
        String tempArtistIdValues = null;

        try {
            if (isDiscSpecified) {
                discNum = Integer.parseInt(matcher.group(groupIndex++));
            }        
        } catch (NumberFormatException nfe) {
            parameterBad = true;
        }

        try {
            trackNum = Integer.parseInt(matcher.group(groupIndex++));
        } catch (NumberFormatException nfe) {
            parameterBad = true;
        }

        // groupIndex is passed by value and now points just past the track group: 3 when a disc is
        // present, 2 when it is not.
        tempArtistIdValues = getArtistIdValues(groupIndex, matcher, firstIdIsURL, secondIdIsURL, optionName, optionUsage);

        // A parse failure here, or a null from the helper, becomes a usage error. Errors thrown by
        // the helper itself propagate unchanged.
        if ( parameterBad || tempArtistIdValues == null ) {
            throw new OptionValidationException(optionName + " parameter must conform to pattern: " + optionUsage);
        }

        returnValue = discNum + ":" + trackNum + ":" + tempArtistIdValues;

        return returnValue;
    }
    

    /**
     * This is validator/processor for the new and original artist. The raw
     * value is read and matched during validation.
     */
    public static class PlaylistArtistOption extends BaseOption implements Validatable {
        private static final long serialVersionUID = -4194847158340620541L;

        /**
         * Per-instance guard, so a new option object validates again, unlike the static guards of
         * the track options.
         */
        private boolean validated = false;
        private static String usage = "<new-artist>:<old-artist> Examples: \"123:456\" or \"https://music.apple.com/us/artist/artisName1/123:https://music.apple.com/us/artist/artisName2/456\" or \"123:https://music.apple.com/us/artist/artisName2/456\" or \"https://music.apple.com/us/artist/artisName1/123:456\"";
        public static final String NAME = "playlistArtist";
        private static String playlistArtistFromCommandLine = null;

        /**
         * The four accepted shapes are ID:ID, URL:URL, ID:URL and URL:ID, and matches requires
         * each pattern to cover the whole value. A bare ID starts with a digit and a URL with
         * https, so at most one shape fits a given value.
         */
        private final Pattern PlaylistArtistTwoAppleIdsPattern = Pattern.compile("^" + AdamIdPattern + ":" + AdamIdPattern);
        private final Pattern PlaylistArtistTwoURLsPattern = Pattern.compile("^" + ArtistURLPattern + ":" + ArtistURLPattern + "$");
        private final Pattern PlaylistArtistAppleIdURLPattern = Pattern.compile("^" + AdamIdPattern + ":" + ArtistURLPattern + "$");
        private final Pattern PlaylistArtistURLAppleIdPattern = Pattern.compile("^" + ArtistURLPattern + ":" + AdamIdPattern);


        public PlaylistArtistOption() throws IllegalArgumentException {
            super(NAME, true, "New playlist artist. " +
                    " Artist may be specified with Apple ID or URL of artist page. Parameter must be in the form " + usage);
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            if ( validated ) {
                return;
            }
            validated = true;
            // Cleared first so that an absent or rejected value leaves playlistArtist null, which
            // makes the finally block remove the system property.
            playlistArtist = null;
            playlistArtistFromCommandLine = commandLine.getOptionValue(getOpt());

            try {
                if (playlistArtistFromCommandLine == null) {
                    return;
                }
                // initial validation matching
                boolean foundMatch = false;
                int groupIndex = 1;
                String tempPlaylistArtistValue = null;

                // match on New Apple ID:Old Apple ID
                Matcher matcher = PlaylistArtistTwoAppleIdsPattern.matcher(playlistArtistFromCommandLine);
                if (matcher.matches()) {
                    foundMatch = true;
                    tempPlaylistArtistValue = getArtistIdValues(groupIndex, matcher, false, false, NAME, usage);
                }


                if (!foundMatch) {
                    // match on New Artist URL:Old Artist URL
                    matcher = PlaylistArtistTwoURLsPattern.matcher(playlistArtistFromCommandLine);
                    if (matcher.matches()) {
                        foundMatch = true;
                        tempPlaylistArtistValue = getArtistIdValues(groupIndex, matcher, true, true, NAME, usage);
                    }
                }

                if (!foundMatch) {
                    // match on New Apple ID:Old Artist URL
                    matcher = PlaylistArtistAppleIdURLPattern.matcher(playlistArtistFromCommandLine);
                    if (matcher.matches()) {
                        foundMatch = true;
                        tempPlaylistArtistValue = getArtistIdValues(groupIndex, matcher, false, true, NAME, usage);
                    }
                }

                if (!foundMatch) {
                    // match on New Artist URL:Old Apple ID
                    matcher = PlaylistArtistURLAppleIdPattern.matcher(playlistArtistFromCommandLine);
                    if (matcher.matches()) {
                        foundMatch = true;
                        tempPlaylistArtistValue = getArtistIdValues(groupIndex, matcher, true, false, NAME, usage);
                    }
                }

                // Raised when no shape matched. Parse errors from the helper have already been
                // thrown as the same usage error.
                if (!foundMatch || tempPlaylistArtistValue == null) {
                    throw new OptionValidationException(NAME + " parameter must conform to pattern: " + usage);
                } else {
                    playlistArtist = tempPlaylistArtistValue;
                }
            } finally {
				// Runs on every exit, including a thrown validation error. It keeps the
				// playlistArtist system property in step with the field: set to new:old on
				// success, removed otherwise.
				if ( playlistArtist==null ) {
					System.clearProperty(NAME);
				} else {
                    System.setProperty(NAME, playlistArtist);
                }
            }
        }
    }

    /**
     * This is validator/processor for the track and new and original artist. The raw
     * values are read and matched during validation.
     */
    public static class TrackArtistOption extends BaseOption implements Validatable {
        private static final long serialVersionUID = 902636191849460503L;

        /**
         * Per-instance guard; a new option object parses its own command-line values again.
         */
        private boolean validated = false;
        private static String usage = "[<disc_number>:]<track-number>:<new-artist>:<old-artist> Examples: \"1:123:456\" or \"1:1:https://music.apple.com/us/artist/artisName1/123:https://music.apple.com/us/artist/artisName2/456\" or \"1:1:123:https://music.apple.com/us/artist/artisName2/456,1:789:123\" or \"1:1:https://music.apple.com/us/artist/artisName1/123:456,1:789:123\"";
        public static final String NAME = "trackArtist";
        /**
         * Raw entries are gathered here on the instance before parsing; only the normalized
         * results reach the shared trackArtists field.
         */
        private List<String> trackArtistsFromCommandLine = new ArrayList<String>();

        // one Pattern per format accepted
        private final Pattern TrackAppleIdAppleIdPattern = Pattern.compile("^" + AllNumbersPattern + ":" + AdamIdPattern + ":" + AdamIdPattern);
        private final Pattern TrackUrlUrlPattern = Pattern.compile("^" + AllNumbersPattern + ":" + ArtistURLPattern + ":" + ArtistURLPattern + "$");
        private final Pattern TrackAppleIdURLPattern = Pattern.compile("^" + AllNumbersPattern + ":" + AdamIdPattern + ":" + ArtistURLPattern + "$");
        private final Pattern TrackURLAppleIdPattern = Pattern.compile("^" + AllNumbersPattern + ":" + ArtistURLPattern + ":" + AdamIdPattern); 

        /**
         * Disc forms have four fields and track-only forms three. Since validate tries disc forms
         * first, 1:123:456 fails them and is read as track 1 with IDs 123 and 456, while
         * 2:3:123:456 is read as disc 2, track 3.
         */
        private final Pattern DiscTrackAppleIdAppleIdPattern = Pattern.compile("^" + AllNumbersPattern + ":" + AllNumbersPattern + ":" + AdamIdPattern + ":" + AdamIdPattern);
        private final Pattern DiscTrackUrlUrlPattern = Pattern.compile("^" + AllNumbersPattern + ":" + AllNumbersPattern + ":" + ArtistURLPattern + ":" + ArtistURLPattern + "$");
        private final Pattern DiscTrackAppleIdURLPattern = Pattern.compile("^" + AllNumbersPattern + ":" + AllNumbersPattern + ":" + AdamIdPattern + ":" + ArtistURLPattern + "$");
        private final Pattern DiscTrackURLAppleIdPattern = Pattern.compile("^" + AllNumbersPattern + ":" + AllNumbersPattern + ":" + ArtistURLPattern + ":" + AdamIdPattern); 

        public TrackArtistOption() throws IllegalArgumentException {
            super(NAME, true, "New track artist. " +
                    "This parameter may be specified multiple times, once per disc and track number. " +
                    "If the disc number is not specified it will default to 1. " +
                    "Artist may be specified with Apple ID or URL of artist page. " +
                    "Parameter must be in the form " + usage);

            // The comma separator and unlimited value count let entries arrive either as separate
            // values or as one comma-joined string. validate handles both cases.
            setValueSeparator(',');
            setArgs(Option.UNLIMITED_VALUES);
        }

        @Override
        public void validate(CommandLine commandLine) throws OptionValidationException {
            if ( validated ) {
                return;
            }
            validated = true;

            // Starts a fresh shared list so results from an earlier validation do not carry over.
            trackArtists = new ArrayList<String>();

            final String[] values = commandLine.getOptionValues(getOpt());
            if(values != null) {
                // A single value is split on commas and each piece trimmed; several values are
                // taken as they are.
                if ( values.length == 1 ) {
                    List<String> list = new ArrayList<String>();
                    for ( String v : values[0].split(",") ) {
                        list.add(v.trim());
                    }
                    trackArtistsFromCommandLine.addAll(list);
                } else {
                    trackArtistsFromCommandLine.addAll(Arrays.asList(values));
                }
            }

            try {
                for (String trackArtistChange : trackArtistsFromCommandLine) {
                    boolean foundMatch = false;
                    String tempTrackArtistValue = null;

                    // perform initial validation matching
                    Matcher matcher = DiscTrackAppleIdAppleIdPattern.matcher(trackArtistChange);
                    // Eight shapes are tried in order, disc forms first. The first match decides,
                    // and its flags tell the helper whether a disc group leads.
                    if (matcher.matches()) {
                        foundMatch = true;
                        tempTrackArtistValue = getTrackArtistValues(matcher, true, false, false, NAME, usage);
                    }

                    if (!foundMatch) {
                        matcher = DiscTrackUrlUrlPattern.matcher(trackArtistChange);
                        if (matcher.matches()) {
                            foundMatch = true;
                            tempTrackArtistValue = getTrackArtistValues(matcher, true, true, true, NAME, usage);
                        }
                    }

                    if (!foundMatch) {
                        matcher = DiscTrackAppleIdURLPattern.matcher(trackArtistChange);
                        if (matcher.matches()) {
                            foundMatch = true;
                            tempTrackArtistValue = getTrackArtistValues(matcher, true, false, true, NAME, usage);
                        }
                    }

                    if (!foundMatch) {
                        matcher = DiscTrackURLAppleIdPattern.matcher(trackArtistChange);
                        if (matcher.matches()) {
                            foundMatch = true;
                            tempTrackArtistValue = getTrackArtistValues(matcher, true, true, false, NAME, usage);
                        }
                    }

                    if (!foundMatch) {
                        matcher = TrackAppleIdAppleIdPattern.matcher(trackArtistChange);
                        if (matcher.matches()) {
                            foundMatch = true;
                            tempTrackArtistValue = getTrackArtistValues(matcher, false, false, false, NAME, usage);
                        }
                    }

                    if (!foundMatch) {
                        matcher = TrackUrlUrlPattern.matcher(trackArtistChange);
                        if (matcher.matches()) {
                            foundMatch = true;
                            tempTrackArtistValue = getTrackArtistValues(matcher, false, true, true, NAME, usage);
                        }
                    }

                    if (!foundMatch) {
                        matcher = TrackAppleIdURLPattern.matcher(trackArtistChange);
                        if (matcher.matches()) {
                            foundMatch = true;
                            tempTrackArtistValue = getTrackArtistValues(matcher, false, false, true, NAME, usage);
                        }
                    }

                    if (!foundMatch) {
                        matcher = TrackURLAppleIdPattern.matcher(trackArtistChange);
                        if (matcher.matches()) {
                            foundMatch = true;
                            tempTrackArtistValue = getTrackArtistValues(matcher, false, true, false, NAME, usage);
                        }
                    }

                    // An entry that fits no shape, or whose groups fail to parse, stops validation
                    // with the usage message.
                    if (!foundMatch || tempTrackArtistValue == null) {
                        throw new OptionValidationException(NAME + " parameter must conform to pattern: " + usage);
                    } else {
                        // Entries are compared after normalization, so 3:123:456 and 1:3:123:456
                        // are the same and only one is kept. Different artist pairs for the same
                        // track are both kept.
                        if ( !trackArtists.contains(tempTrackArtistValue) ) {
                            trackArtists.add(tempTrackArtistValue);
                        }
                    }

                }
            } catch (Exception e) {
                // On any failure the list is emptied, so the finally block clears the system
                // property instead of publishing a partial result. The original exception is then
                // rethrown.
                trackArtists = new ArrayList<String>();
                throw e;
            } finally {
                // Publishes the normalized entries as one comma-joined trackArtist system
                // property, for example 1:3:123:456,2:1:7:8, or removes the property when there
                // are none.
                if ( trackArtists == null || trackArtists.isEmpty() ) {
					System.clearProperty(NAME);
				} else {
                    String trackArtistValues = StringUtils.join(trackArtists, ',');
                    System.setProperty(NAME, trackArtistValues);
                }
            }
        }       
    }
}
