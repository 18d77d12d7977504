/*
 * Runs an authenticated artist search through the shared web service and prints the matching
 * artists either as a text table or as XML. execute calls the search with retry and stops early on
 * a null reply or a SOAP error. Otherwise it sorts the "SearchResults" rows by name and then by
 * Apple ID, and XMLUtil.shouldGenerateXML() picks the output path. The text path feeds the rows to
 * a ColumnarOutputFormatter built from getColumns. The XML path goes through the nested
 * ArtistXMLOutputFormatter, which builds an artist_list tag tree and prints it to
 * Application.XMLStream. preExecuteHook prepares the shared ErrorMessageCollector for non-package
 * modes, and execute shows the matching error summary when it fails.
 */
package com.apple.transporter.operation;

import com.apple.transporter.Application;
import com.apple.transporter.ErrorMessageCollector;
import com.apple.transporter.WebService;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.UncheckedConversion;
import com.apple.transporter.core.util.WebServiceUtil;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.log.ColumnarOutputFormatter;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.ArtistNameOption;
import com.apple.transporter.operation.option.ArtistTypeOption;
import com.apple.transporter.operation.option.EscapeXMLOption;
import com.apple.transporter.operation.option.ItcProviderNameOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.OutputFormatOption;
import com.apple.transporter.operation.option.SearchLocaleOption;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * Class which defines an operation which retrieves details about an artist given the artist name.
 */
public class LookupArtist extends Operation {
    /**
     * The value which identifies the mode we can handle.
     */
    public static final String MODE_VALUE = "lookupArtist";

    /**
     * The key under which we'll find the artist name.
     */
    private static final String RESULTS__ARTIST_NAME_KEY = "artistName";
    /**
     * Keys into each artist map returned under SearchResults; both getColumns and the XML
     * formatter read them, and appleId, genre and isCurated also serve as XML element names.
     */
    private static final String RESULTS__APPLE_ID_KEY = "appleId";
    private static final String RESULTS__GENRE_KEY = "genre";
    private static final String RESULTS__LOCALE_KEY = "locale";
    private static final String RESULTS__IS_CURATED_KEY = "isCurated";
    private static final String RESULTS__WHEN_CREATED_KEY = "whenCreated";
    private static final String RESULTS__TITLES_KEY = "titles";
    /**
     * These three keys index the maps inside an artist's titles array, not the artist map itself;
     * the name key is also reused for the entries of the localizations array.
     */
    private static final String RESULTS__TITLES_NAME_KEY = "name";
    private static final String RESULTS__TITLES_ADAM_ID_KEY = "adamId";
    private static final String RESULTS__TITLES_PROVIDER_KEY = "contentProvider";

    /**
     * Instantiate an operation object that provides functionality for that mode.
     *
     * @param service The web service object which handles raw web service interaction.
     */
    public LookupArtist(WebService service) {
        // The base class keeps the service, and execute uses it for the search call.
        super(service);
    }

    /**
     * The lookupArtist webservice command method requires authentication.
     */
    @Override public boolean requiresAuthentication() {
        return true;
    }

    /**
     * Do any tasks that are necessary prior to execution.
     */
    @Override public void preExecuteHook() {
        // Display a message that this mode was selected.
        Logger.info("LookupArtist mode selected.");
        // Prepares the shared collector for non-package-based modes, the same kind of summary that
        // execute shows when it fails.
        ErrorMessageCollector.sharedInstance().setupToCollectErrorMessagesForNonPackageBasedModes();
    }

    /**
     * Perform the operation associated with this mode.
     *
     * @return If true, the operation completed successfully, or false upon error.
     */
    @SuppressWarnings("unchecked")
    @Override public boolean execute() {
        // Cleared only after a SOAP error has already been shown, so the finally block skips the
        // general error summary in that one case; every other failure still shows it.
        boolean logErrors = true;
        // Starts false and becomes true only when an output path reports success, so a null reply,
        // an empty result or an exception all leave it false.
        boolean wasSuccessful = false;

        try {
            // The search is wrapped in an Invocation so the invoker can repeat it; only the
            // hide-password flag is passed from here.
            Map<String, Object> returnValue = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
                @Override public Map<String, Object> invoke() {
                    return service.artistSearchOperation(Application.shouldHidePassword());
                }
            });

            // A null reply means nothing usable came back; logErrors is still true, so the finally
            // block shows the error summary.
            if (null == returnValue) {
                Logger.error("Unable to process the search artist request.");
                return wasSuccessful;
            }

            // A SOAP fault carries its own messages, so they are displayed here and the later
            // summary is suppressed.
            if (WebServiceUtil.doesContainSOAPError(returnValue)) {
                Logger.logUnnecessaryError("An error occurred while searching for the artist.");
                WebServiceUtil.displaySOAPErrorMessages(returnValue);
                logErrors = false;
                return wasSuccessful;
            }

            // SearchResults holds an array of maps; a missing entry is treated as zero matches, so
            // the empty-list branch below reports "Artist not found."
            Object[] results = (Object[])returnValue.get("SearchResults");
            if (null == results) {
                results = new Object[0];
            }
            Logger.essential(" ");
            // Arrays.asList gives a fixed-size view backed by results, so sort can reorder it in
            // place, but rows cannot be added or removed.
            List<?> resultsList = Arrays.asList(results);
            List<Map<String, Object>> artists = (List<Map<String, Object>>)resultsList;
            // Orders rows by name and then by Apple ID, and puts rows with a null name or a null
            // ID after those that have one. For example, two rows both named "A" with IDs "9" and
            // "10" compare numerically, so 9 comes first.
            artists.sort(new Comparator<Map<String, Object>>() {
                @Override public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    // First, compare the names.
                    String n1 = (String)o1.get(RESULTS__ARTIST_NAME_KEY);
                    String n2 = (String)o2.get(RESULTS__ARTIST_NAME_KEY);
                    int nameResult = 0;
                    if (null == n1 && null == n2) {
                        nameResult = 0;
                    } else if (null == n1) {
                        nameResult = 1;
                    } else if (null == n2) {
                        nameResult = -1;
                    } else {
                        nameResult = n1.compareTo(n2);
                    }
                    if (0 != nameResult) {
                        return nameResult; // the names were not the same, so this overrides any ID comparison
                    }
                    // At this point, the names must be the same so now compare the IDs.
                    Object a1 = o1.get(RESULTS__APPLE_ID_KEY);
                    Object a2 = o2.get(RESULTS__APPLE_ID_KEY);
                    if (null == a1 && null == a2) {
                        return 0;
                    } else if (null == a1) {
                        return 1;
                    } else if (null == a2) {
                        return -1;
                    }
                    // At this point, we know neither ID is null, but one or both may not actually be numbers, so make an allowance for this.
                    try {
                        Long l1 = Long.parseLong(a1.toString());
                        Long l2 = Long.parseLong(a2.toString());

                        return l1.compareTo(l2);
                    } catch (NumberFormatException nfx) {
                        return a1.toString().compareTo(a2.toString());
                    }
                }
            });

            // Determine if we should spit out regular output or output that is in XML format.
            if (artists.isEmpty()) {
                // We have an empty Array of artists so nothing of relevance was found.
                Logger.error("Artist not found.");
                // An empty result leaves wasSuccessful false, so the error summary follows in the
                // finally block.
                Logger.essential(" ");
            } else {
                if (XMLUtil.shouldGenerateXML()) {
                    // The global escape setting is saved and restored in finally, so this run's
                    // EscapeXMLOption choice does not carry into later XML output, even if
                    // formatting throws.
                    boolean saveShouldEscapeNonASCII = XMLUtil.shouldEscapeNonASCII();
                    try {
                        XMLUtil.setEscapeNonAscii(EscapeXMLOption.isEnabled());
                        wasSuccessful = ArtistXMLOutputFormatter.processArtists(artists);
                    } finally {
                        XMLUtil.setEscapeNonAscii(saveShouldEscapeNonASCII);
                    }
                } else {
                    // Dump the raw results to stdout using the column output formatter.
                    Logger.essential("Artist listing:");
                    ColumnarOutputFormatter formatter = new ColumnarOutputFormatter(getColumns(), 5);
                    // The formatter's own result decides success, so a failed table print also
                    // triggers the error summary.
                    wasSuccessful = formatter.processRows(artists);
                    Logger.essential(" ");
                }
            }
        } finally {
            // Runs on every exit, including the early returns and any exception; an exception
            // still propagates after the summary.
            if (!wasSuccessful && logErrors) {
                Application.showNonPackageBasedErrorSummary();
            }
        }
        return wasSuccessful;
    }

    /**
     * Get the permissable options for this operation.
     *
     * @param includeHidden If true, hidden options should be included.
     * @param modeValue The mode associated with this object.
     * @return Returns a set of the permissable options.
     */
    @Override public Options getOptions(boolean includeHidden, String modeValue) {
        Options options = new Options();

        // Add all of the options for a valid username/password authentication.
        OptionHelper.addUsernameAndPasswordAuthenticationOptions(options, true, includeHidden);

        // Exactly one of artist name or Apple ID must be given: a Commons CLI OptionGroup admits
        // only one member, and setRequired makes one of them mandatory.
        OptionGroup optionGroup = new OptionGroup();
        optionGroup.setRequired(true);
        optionGroup.addOption(new ArtistNameOption());
        optionGroup.addOption(new AppleIdOption(AppleIdOption.Variant.Generic));
        options.addOptionGroup(optionGroup);

        // Add the search locale option.
        options.addOption(new SearchLocaleOption());

        // Add the artist type option.
        options.addOption(new ArtistTypeOption(MODE_VALUE));

        // Add the provider name option.
        ItcProviderNameOption iTCProviderName = new ItcProviderNameOption();
        iTCProviderName.setRequired(false);
        options.addOption(iTCProviderName);

        // Add option to escape non-ASCII characters when generating XML output.
        options.addOption(new EscapeXMLOption());

        // If hidden options should be included, then add the ones that are supported.
        if (includeHidden) {
            // The output format option is offered only when hidden options are requested.
            options.addOption(new OutputFormatOption()); // -outputFormat option
        }
        return options;
    }

    /**
     * Get the output columns used by this operation when writing columnar formatted output.
     *
     * @return Returns a possibly empty list of output columns.
     */
    public static List<ColumnarOutputFormatter.OutputColumn<?>> getColumns() {
        // hh with a gives a 12-hour clock with an AM/PM marker, and z adds the zone name; it is
        // built once per getColumns call and captured by the Created column's formatter.
        final DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd hh:mm a z").toFormatter();

        List<ColumnarOutputFormatter.OutputColumn<?>> columns = new ArrayList<>();
        // Each column pairs a header with a result key and a default for missing values; a column
        // with an output formatter may yield several text lines for one row.
        columns.add(new ColumnarOutputFormatter.OutputColumn<String>("Name", RESULTS__ARTIST_NAME_KEY, ""));
        columns.add(new ColumnarOutputFormatter.OutputColumn<String>("Apple ID", RESULTS__APPLE_ID_KEY, "").setAlignment(ColumnarOutputFormatter.Alignment.RIGHT));
        columns.add(new ColumnarOutputFormatter.OutputColumn<String>("Genre", RESULTS__GENRE_KEY, ""));
        columns.add(new ColumnarOutputFormatter.OutputColumn<String>("Locale", RESULTS__LOCALE_KEY, ""));
        columns.add(new ColumnarOutputFormatter.OutputColumn<String>("Created", RESULTS__WHEN_CREATED_KEY, "").setOutputFormatter(new ColumnarOutputFormatter.OutputFormatter<String>() {
                        @Override public List<String> format(String input) {
                            // A null timestamp is passed on as null rather than as an empty list.
                            if (null == input) {
                                return null;
                            }
                            List<String> results = new ArrayList<>(1);
                            try {
                                // ZonedDateTime.parse expects ISO-8601 text with an offset or
                                // zone; any other text is kept unchanged by the catch below.
                                ZonedDateTime zdt = ZonedDateTime.parse(input);
                                if (null == zdt) {
                                    return null;
                                }
                                results.add(formatter.format(zdt));
                            } catch (DateTimeParseException px) {
                                results.add(input);
                            }
                            return results;
                        }
                    }));
        // The three title columns read the same titles array and each emits one entry per title in
        // array order, so the i-th entry of each belongs to the same title.
        columns.add(new ColumnarOutputFormatter.OutputColumn<Object[]>("Title", RESULTS__TITLES_KEY, new Object[0]).setOutputFormatter(new ColumnarOutputFormatter.OutputFormatter<Object[]>() {
                        @Override public List<String> format(Object[] input) {
                            List<String> results = new ArrayList<>();
                            if (null == input || input.length == 0) {
                                return results;
                            }
                            for (Object obj : input) {
                                @SuppressWarnings("unchecked") Map<String, Object> row = (Map<String, Object>)obj;
                                // A title without a name adds a null entry rather than being
                                // skipped, which keeps the positions in step with the other title
                                // columns.
                                results.add((String)row.get(RESULTS__TITLES_NAME_KEY));
                            }
                            return results;
                        }
                    }));
        columns.add(new ColumnarOutputFormatter.OutputColumn<Object[]>("Title's Apple ID", RESULTS__TITLES_KEY, new Object[0]).setAlignment(ColumnarOutputFormatter.Alignment.RIGHT).setOutputFormatter(new ColumnarOutputFormatter.OutputFormatter<Object[]>() {
                        @Override public List<String> format(Object[] input) {
                            List<String> results = new ArrayList<>();
                            if (null == input || input.length == 0) {
                                return results;
                            }
                            for (Object obj : input) {
                                @SuppressWarnings("unchecked") Map<String, Object> row = (Map<String, Object>)obj;
                                // String.format turns a missing adamId into the text "null" and
                                // any other value into its toString text.
                                results.add(String.format("%s", row.get(RESULTS__TITLES_ADAM_ID_KEY)));
                            }
                            return results;
                        }
                    }));
        columns.add(new ColumnarOutputFormatter.OutputColumn<Object[]>("Title's content provider", RESULTS__TITLES_KEY, new Object[0]).setOutputFormatter(new ColumnarOutputFormatter.OutputFormatter<Object[]>() {
                        @Override public List<String> format(Object[] input) {
                            List<String> results = new ArrayList<>();
                            if (null == input || input.length == 0) {
                                return results;
                            }
                            for (Object obj : input) {
                                @SuppressWarnings("unchecked") Map<String, Object> row = (Map<String, Object>)obj;
                                results.add((String)row.get(RESULTS__TITLES_PROVIDER_KEY));
                            }
                            return results;
                        }
                    }));
        columns.add(new ColumnarOutputFormatter.OutputColumn<String>("Is Curated Artist", RESULTS__IS_CURATED_KEY, ""));
        return columns;
    }

    /**
     * Builds the XML form of the artist list; every method is static, and output goes straight to
     * Application.XMLStream.
     */
    public static class ArtistXMLOutputFormatter {
        /**
         * Error messages go to the log only. Info messages go to the log and into a log tag that
         * is printed before the artist list. The artist_list tag is then printed, and the method
         * returns true.
         */
        public static boolean processArtists(@Nonnull List<Map<String, Object>> artists, @Nullable List<String> infoMessages, @Nullable List<String> errorMessages) {

            //
            // Display the error messages, if any.
            //
            if (errorMessages != null && errorMessages.size() > 0) {
                errorMessages.forEach(aMsg -> Logger.error(aMsg));
            }
            //
            // Display the informational messages, if any, in XML format.
            //
            if (infoMessages != null && infoMessages.size() > 0) {
                XMLUtil.XMLTag infoTag = XMLUtil.generateLogTag(1, Logger.LogLevel.Info, null);
                for (String aMsg : infoMessages) {
                    // Each info message is logged as well as added to the XML, so it shows up in
                    // both places.
                    Logger.info(aMsg);
                    if (infoTag != null) {
                        XMLUtil.XMLTag messageTag = infoTag.addChildTag("message");
                        messageTag.setText(aMsg);
                    }
                }
                Application.XMLStream.print(infoTag.marshall());
            }
            //
            // If artist(s) have been passed in to us, print them out in XML format.
            //
            XMLUtil.XMLTag tag = new XMLUtil.XMLTag("artist_list", 1);
            for (Map<String, Object> artistRow : artists) {
                generateArtistRowAsXML(tag, artistRow);
            }
            Application.XMLStream.print(tag.marshall());
            return true;
        }

        /**
         * execute uses this form, with no info or error messages.
         */
        public static boolean processArtists(@Nonnull List<Map<String, Object>> artists) {
            return processArtists(artists, null, null);
        }

        private static void generateArtistRowAsXML(XMLUtil.XMLTag tag, Map<String, Object> artistRow) {
            // Children are added in a fixed order, which fixes the element order of each artist;
            // generateSubtag leaves out any key whose value is null.
            XMLUtil.XMLTag artistTag = null != tag ? tag.addChildTag("artist") : new XMLUtil.XMLTag("artist", 1);
            generateSubtag(artistTag, artistRow, RESULTS__ARTIST_NAME_KEY, "name");
            generateSubtag(artistTag, artistRow, "artistType", "artistType");
            generateSubtag(artistTag, artistRow, RESULTS__APPLE_ID_KEY, RESULTS__APPLE_ID_KEY);
            generateSubtag(artistTag, artistRow, RESULTS__GENRE_KEY, RESULTS__GENRE_KEY);
            // locale is written only when present, always marked isNative, and given the
            // localeCode as its code attribute when that is present too.
            String locale =  (String)artistRow.get(RESULTS__LOCALE_KEY);
            String localeCode = (String)artistRow.get("localeCode");
            if (null != locale) {
                XMLUtil.XMLTag localeTag = artistTag.addChildTag(RESULTS__LOCALE_KEY).setText(locale);
                if (null != localeCode) {
                    localeTag.addAttribute("code", localeCode);
                }
                localeTag.addAttribute("isNative", "true");
            }
            // localizations is always emitted, even when the array is null, because
            // generateLocalizations adds its tag before the null check; recentTitles, by contrast,
            // is omitted when titles is null.
            generateLocalizations(artistTag, (Object[])artistRow.get("localizations"));
            generateSubtag(artistTag, artistRow, RESULTS__WHEN_CREATED_KEY, "created");
            generateSubtag(artistTag, artistRow, RESULTS__IS_CURATED_KEY, RESULTS__IS_CURATED_KEY);
            generateSubtag(artistTag, artistRow, "isPrimary", "isPrimary");
            generateSubtag(artistTag, artistRow, "isFeaturing", "isFeaturing");
            generateSubtag(artistTag, artistRow, "isWith", "isWith");
            generateSubtag(artistTag, artistRow, "storeURL", "storeURL");
            generateTitles(artistTag, (Object[])artistRow.get(RESULTS__TITLES_KEY));
        }

        private static void generateSubtag(XMLUtil.XMLTag tag, Map<String, Object> artistRow, String key, String elementName) {
            Object value = artistRow.get(key);
            // Values are written via toString, so non-string values such as numbers or booleans
            // appear as their text form.
            if (value != null) {
                tag.addChildTag(elementName).setText(value.toString());
            }
        }

        private static void generateLocalizations(XMLUtil.XMLTag artistTag, Object[] localizations) {
            // The tag is added before the null check on purpose of order here: a null array still
            // yields an empty localizations element.
            XMLUtil.XMLTag localizationsTag = artistTag.addChildTag("localizations");
            if (null == localizations) {
                return;
            }
            // Entries that are not maps are skipped; each remaining map is read as string keys to
            // string values for localeCode, locale and name.
            Arrays.stream(localizations).filter((loc) -> loc instanceof Map).map(loc -> (Map<?, ?>)loc).forEach((l) -> {
                @SuppressWarnings("unchecked") Map<String, String> loc = UncheckedConversion.castMap(String.class, String.class, l);
                XMLUtil.XMLTag locTag = localizationsTag.addChildTag("localization");
                locTag.addChildTag("locale").addAttribute("code", loc.get("localeCode")).setText(loc.get(RESULTS__LOCALE_KEY));
                locTag.addChildTag("name").setText(loc.get(RESULTS__TITLES_NAME_KEY));
            });
        }

        private static void generateTitles(XMLUtil.XMLTag artistTag, Object[] titles) {
            if (null == titles) {
                return;
            }
            XMLUtil.XMLTag titlesTag = artistTag.addChildTag("recentTitles");
            // Each title map becomes a title element with optional type and appleId attributes
            // (appleId holds the adamId value), a contentProvider attribute, a name child and its
            // roles.
            Arrays.stream(titles).filter(loc -> loc instanceof Map).map(loc -> (Map<?, ?>)loc).forEach(t -> {
                XMLUtil.XMLTag titleTag = titlesTag.addChildTag("title");
                Map<String, Object> title = UncheckedConversion.castAsObjectMap(t);
                String type = (String)title.get("type");
                if (null != type) {
                    titleTag.addAttribute("type", type);
                }
                Object adamId = title.get(RESULTS__TITLES_ADAM_ID_KEY);
                if (null != adamId) {
                    titleTag.addAttribute(RESULTS__APPLE_ID_KEY, adamId.toString());
                }
                titleTag.addAttribute("contentProvider", (String)title.get(RESULTS__TITLES_PROVIDER_KEY));
                titleTag.addChildTag("name").setText((String)title.get(RESULTS__TITLES_NAME_KEY));
                generateRoles(titleTag, (Object[])title.get("roles"));
            });
        }

        private static void generateRoles(XMLUtil.XMLTag titleTag, Object[] roles) {
            // When roles is null or empty, no roles element is added at all, rather than an empty
            // one; each role is cast to String for its text.
            if (null == roles || roles.length == 0) {
                return;
            }
            XMLUtil.XMLTag rolesTag = titleTag.addChildTag("roles");
            Arrays.stream(roles).forEach(role -> rolesTag.addChildTag("role").setText((String)role));
        }
    }
}
