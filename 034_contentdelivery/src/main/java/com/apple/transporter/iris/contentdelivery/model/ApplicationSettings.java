/*
 * Holds a flat set of application settings (Boolean flags, two integers, strings and two string
 * lists) that Jackson maps to and from JSON under the fixed keys declared as constants. The same
 * settings can also be rendered as a URL query string. Every field starts null and is filled by
 * Jackson through the annotated setters, by the chainable same-named methods that return this, or
 * by the add...Item helpers for the two lists. equals, hashCode, toString and toUrlQueryString
 * each walk the same 26 fields in the same order, so a new field must be added to each of them and
 * to the property order list to keep them consistent.
 */
package com.apple.transporter.iris.contentdelivery.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import jakarta.annotation.Nullable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * Fixes the order in which Jackson writes the keys, matching the field order below. A property
 * left out of this list would still be written, but after the listed ones. Entries refer to the
 * constants, so changing a JSON key only means changing its constant here.
 */
@JsonPropertyOrder({ ApplicationSettings.JSON_PROPERTY_ALLOWS_METADATA_ONLY_INITIAL_IMPORT,
    ApplicationSettings.JSON_PROPERTY_MZ_WEB_SERVICE_TIME_OUT,
    ApplicationSettings.JSON_PROPERTY_INSTRUCTIONAL_TEXT_DEFAULT_NAME,
    ApplicationSettings.JSON_PROPERTY_ITUNES_CRASH_LOG_SERVICE_ADDRESS,
    ApplicationSettings.JSON_PROPERTY_TERRITORIES_ALLOWED_TO_ALTER_PLUS_QUALITY,
    ApplicationSettings.JSON_PROPERTY_IS_DISPLAY_ARTIST_VISIBLE,
    ApplicationSettings.JSON_PROPERTY_IS_ENABLED_FOR_MASTERED_FOR_ITUNES,
    ApplicationSettings.JSON_PROPERTY_IS_I_S_B_N_OPTIONAL,
    ApplicationSettings.JSON_PROPERTY_IS_PUBLICATION_DATE_OPTIONAL,
    ApplicationSettings.JSON_PROPERTY_SHOULD_PRICING_TAB_BE_DISPLAYED,
    ApplicationSettings.JSON_PROPERTY_IS_VENDOR_I_D_EDITABLE_PREFERENCE_ENABLED,
    ApplicationSettings.JSON_PROPERTY_BOOK_SERIES_SEQUENCE_NUMBER_FORMATTER,
    ApplicationSettings.JSON_PROPERTY_SHOULD_SHOW_ALL_PUBLICATION_VERSIONING_FIELDS,
    ApplicationSettings.JSON_PROPERTY_PUBLICATION_SUBJECT_SCHEMES_FOR_PREFERENCES,
    ApplicationSettings.JSON_PROPERTY_VERIFY_ZIP_INTEGRITY,
    ApplicationSettings.JSON_PROPERTY_PERFORM_SERVER_VERIFICATION,
    ApplicationSettings.JSON_PROPERTY_SKIP_VALIDATE_PURPLE_S_P_I_USAGE,
    ApplicationSettings.JSON_PROPERTY_SKIP_VALIDATE_PRODUCT_ERRORS,
    ApplicationSettings.JSON_PROPERTY_SKIP_VALIDATE_FIRENZE_S_P_I_USAGE,
    ApplicationSettings.JSON_PROPERTY_MZ_WEB_SERVICE_VALIDATE_SOFTWARE_S_P_I_USAGE_MAXIMUM_SIZE,
    ApplicationSettings.JSON_PROPERTY_ITUNES_TRANSPORTER_PROXY_DISCOVERY_ENABLED,
    ApplicationSettings.JSON_PROPERTY_ITUNES_TRANSPORTER_EXTRA_ARGS,
    ApplicationSettings.JSON_PROPERTY_MUSIC_USER_GUIDE_FILE_PATH,
    ApplicationSettings.JSON_PROPERTY_FILM_USER_GUIDE_FILE_PATH,
    ApplicationSettings.JSON_PROPERTY_SOFTWARE_USER_GUIDE_FILE_PATH,
    ApplicationSettings.JSON_PROPERTY_PUBLICATION_USER_GUIDE_FILE_PATH })
public class ApplicationSettings {
    // Each constant is the exact, case-sensitive JSON key used by the annotations below.
    // toUrlQueryString spells the same key as a literal inside its format strings, so a renamed
    // constant must be changed there too. The Boolean wrapper lets the flag stay null, which is
    // distinct from false: null is skipped in the query string and compared as its own value in
    // equals.
    public static final String JSON_PROPERTY_ALLOWS_METADATA_ONLY_INITIAL_IMPORT = "AllowsMetadataOnlyInitialImport";
    private Boolean allowsMetadataOnlyInitialImport;

    // Integer rather than int, so an unset value stays null and is left out of the query string.
    // No range is checked, so zero or a negative value passes through; for example, -5 is written
    // as MZWebServiceTimeOut=-5, because URLEncoder leaves the minus sign unencoded.
    public static final String JSON_PROPERTY_MZ_WEB_SERVICE_TIME_OUT = "MZWebServiceTimeOut";
    private Integer mzWebServiceTimeOut;

    // Free text. In the query string, spaces become %20 rather than +; for example, "Read me" is
    // sent as InstructionalTextDefaultName=Read%20me.
    public static final String JSON_PROPERTY_INSTRUCTIONAL_TEXT_DEFAULT_NAME = "InstructionalTextDefaultName";
    private String instructionalTextDefaultName;

    // Stored as a plain string with no format check. Characters such as ':' and '/' are
    // percent-encoded when placed in the query string; for example, a:b/c becomes a%3Ab%2Fc.
    public static final String JSON_PROPERTY_ITUNES_CRASH_LOG_SERVICE_ADDRESS = "ITunesCrashLogServiceAddress";
    private String itunesCrashLogServiceAddress;

    // First of the two list fields. A null list and an empty list both produce no query
    // parameters, yet equals treats them as different. The list handed to the setter or the
    // chainable method is kept itself, not copied.
    public static final String JSON_PROPERTY_TERRITORIES_ALLOWED_TO_ALTER_PLUS_QUALITY = "TerritoriesAllowedToAlterPlusQuality";
    private List<String> territoriesAllowedToAlterPlusQuality;

    // The JSON key keeps the Is prefix. Because the getter is named getIsDisplayArtistVisible, the
    // JsonProperty annotations are what pin the JSON name to this constant instead of a name
    // Jackson would derive from the accessor.
    public static final String JSON_PROPERTY_IS_DISPLAY_ARTIST_VISIBLE = "IsDisplayArtistVisible";
    private Boolean isDisplayArtistVisible;

    // Like the other Boolean flags, this one has three states: true, false and unset.
    // toUrlQueryString and equals both keep unset apart from false.
    public static final String JSON_PROPERTY_IS_ENABLED_FOR_MASTERED_FOR_ITUNES = "IsEnabledForMasteredForItunes";
    private Boolean isEnabledForMasteredForItunes;

    // The constant's identifier splits the acronym letter by letter, while the JSON key itself is
    // the unbroken IsISBNOptional. Only the string value matters on the wire.
    public static final String JSON_PROPERTY_IS_I_S_B_N_OPTIONAL = "IsISBNOptional";
    private Boolean isISBNOptional;

    // Jackson fills this only from this exact key. A JSON false stores Boolean.FALSE, while an
    // absent key leaves the field null as the constructor left it.
    public static final String JSON_PROPERTY_IS_PUBLICATION_DATE_OPTIONAL = "IsPublicationDateOptional";
    private Boolean isPublicationDateOptional;

    public static final String JSON_PROPERTY_SHOULD_PRICING_TAB_BE_DISPLAYED = "ShouldPricingTabBeDisplayed";
    private Boolean shouldPricingTabBeDisplayed;

    // Same naming pattern as the ISBN constant: ID appears as I_D in the identifier, but the wire
    // key is IsVendorIDEditablePreferenceEnabled.
    public static final String JSON_PROPERTY_IS_VENDOR_I_D_EDITABLE_PREFERENCE_ENABLED = "IsVendorIDEditablePreferenceEnabled";
    private Boolean isVendorIDEditablePreferenceEnabled;

    // Held as an opaque string; nothing in this class parses or applies it.
    public static final String JSON_PROPERTY_BOOK_SERIES_SEQUENCE_NUMBER_FORMATTER = "BookSeriesSequenceNumberFormatter";
    private String bookSeriesSequenceNumberFormatter;

    public static final String JSON_PROPERTY_SHOULD_SHOW_ALL_PUBLICATION_VERSIONING_FIELDS = "ShouldShowAllPublicationVersioningFields";
    private Boolean shouldShowAllPublicationVersioningFields;

    // Second list field, handled exactly like TerritoriesAllowedToAlterPlusQuality. It is created
    // lazily by its add method, sent as one query parameter per item, and compared in order by
    // equals.
    public static final String JSON_PROPERTY_PUBLICATION_SUBJECT_SCHEMES_FOR_PREFERENCES = "PublicationSubjectSchemesForPreferences";
    private List<String> publicationSubjectSchemesForPreferences;

    // The flags from here through ITunesTransporterProxyDiscoveryEnabled follow the same pattern:
    // a nullable Boolean with a chainable method, an annotated setter and a getter, and no default
    // value applied in this class.
    public static final String JSON_PROPERTY_VERIFY_ZIP_INTEGRITY = "VerifyZipIntegrity";
    private Boolean verifyZipIntegrity;

    public static final String JSON_PROPERTY_PERFORM_SERVER_VERIFICATION = "PerformServerVerification";
    private Boolean performServerVerification;

    // Constant identifiers insert underscores between the capital letters of the JSON key, so SPI
    // appears as S_P_I. The wire key remains SkipValidatePurpleSPIUsage.
    public static final String JSON_PROPERTY_SKIP_VALIDATE_PURPLE_S_P_I_USAGE = "SkipValidatePurpleSPIUsage";
    private Boolean skipValidatePurpleSPIUsage;

    public static final String JSON_PROPERTY_SKIP_VALIDATE_PRODUCT_ERRORS = "SkipValidateProductErrors";
    private Boolean skipValidateProductErrors;

    public static final String JSON_PROPERTY_SKIP_VALIDATE_FIRENZE_S_P_I_USAGE = "SkipValidateFirenzeSPIUsage";
    private Boolean skipValidateFirenzeSPIUsage;

    // Second Integer field. The class enforces no minimum or maximum, so zero, negatives and
    // Integer.MAX_VALUE (written as 2147483647) are all stored and sent unchanged.
    public static final String JSON_PROPERTY_MZ_WEB_SERVICE_VALIDATE_SOFTWARE_S_P_I_USAGE_MAXIMUM_SIZE = "MZWebServiceValidateSoftwareSPIUsageMaximumSize";
    private Integer mzWebServiceValidateSoftwareSPIUsageMaximumSize;

    public static final String JSON_PROPERTY_ITUNES_TRANSPORTER_PROXY_DISCOVERY_ENABLED = "ITunesTransporterProxyDiscoveryEnabled";
    private Boolean itunesTransporterProxyDiscoveryEnabled;

    // A single string, not a list. The query string sends it as one encoded value, so embedded
    // spaces become %20 and an ampersand becomes %26 instead of splitting the value into extra
    // parameters.
    public static final String JSON_PROPERTY_ITUNES_TRANSPORTER_EXTRA_ARGS = "ITunesTransporterExtraArgs";
    private String itunesTransporterExtraArgs;

    // From here on the JSON keys start lower-case, unlike the keys above. Jackson matches names
    // case-sensitively by default, so a document using MusicUserGuideFilePath would not fill this
    // field.
    public static final String JSON_PROPERTY_MUSIC_USER_GUIDE_FILE_PATH = "musicUserGuideFilePath";
    private String musicUserGuideFilePath;

    public static final String JSON_PROPERTY_FILM_USER_GUIDE_FILE_PATH = "filmUserGuideFilePath";
    private String filmUserGuideFilePath;

    public static final String JSON_PROPERTY_SOFTWARE_USER_GUIDE_FILE_PATH = "softwareUserGuideFilePath";
    private String softwareUserGuideFilePath;

    public static final String JSON_PROPERTY_PUBLICATION_USER_GUIDE_FILE_PATH = "publicationUserGuideFilePath";
    private String publicationUserGuideFilePath;

    // Leaves all 26 fields null. Jackson's default bean deserialization needs this no-argument
    // constructor to create an instance before calling the setters.
    public ApplicationSettings() { 
    }

    // Chainable counterpart of the setter: it assigns the value and returns this, so settings can
    // be built in one expression, e.g. new
    // ApplicationSettings().allowsMetadataOnlyInitialImport(true).mzWebServiceTimeOut(30). Passing
    // null clears the field. Jackson does not use this method, because it has neither a setter
    // name nor an annotation.
    public ApplicationSettings allowsMetadataOnlyInitialImport(Boolean allowsMetadataOnlyInitialImport) {
        
        this.allowsMetadataOnlyInitialImport = allowsMetadataOnlyInitialImport;
        return this;
    }

     /**
     * Get allowsMetadataOnlyInitialImport
     * @return allowsMetadataOnlyInitialImport
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ALLOWS_METADATA_ONLY_INITIAL_IMPORT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getAllowsMetadataOnlyInitialImport() {
        // Returns null when the key was absent or explicitly null in the JSON. A caller testing
        // the flag in an if statement must check for null first, because unboxing a null Boolean
        // throws NullPointerException.
        return allowsMetadataOnlyInitialImport;
    }


    // This is the setter Jackson calls when reading the key. USE_DEFAULTS means null handling on
    // output follows the mapper or class-level inclusion setting rather than a rule fixed on this
    // property.
    @JsonProperty(JSON_PROPERTY_ALLOWS_METADATA_ONLY_INITIAL_IMPORT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setAllowsMetadataOnlyInitialImport(Boolean allowsMetadataOnlyInitialImport) {
        this.allowsMetadataOnlyInitialImport = allowsMetadataOnlyInitialImport;
    }


    // Assigns and returns this for chaining. The value is stored as given, with null allowed and
    // no bounds applied.
    public ApplicationSettings mzWebServiceTimeOut(Integer mzWebServiceTimeOut) {
        
        this.mzWebServiceTimeOut = mzWebServiceTimeOut;
        return this;
    }

     /**
     * Get mzWebServiceTimeOut
     * @return mzWebServiceTimeOut
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_MZ_WEB_SERVICE_TIME_OUT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Integer getMzWebServiceTimeOut() {
        // Unboxing a null result to int throws NullPointerException, so a caller that wants a
        // fallback value must test for null first.
        return mzWebServiceTimeOut;
    }


    // Jackson calls this with the JSON number for the key. Because the parameter is an Integer, a
    // JSON null arrives here as null instead of failing.
    @JsonProperty(JSON_PROPERTY_MZ_WEB_SERVICE_TIME_OUT)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setMzWebServiceTimeOut(Integer mzWebServiceTimeOut) {
        this.mzWebServiceTimeOut = mzWebServiceTimeOut;
    }


    // Chainable assignment. An empty string is kept as it is rather than treated as null, so it
    // still appears as InstructionalTextDefaultName= in the query string.
    public ApplicationSettings instructionalTextDefaultName(String instructionalTextDefaultName) {
        
        this.instructionalTextDefaultName = instructionalTextDefaultName;
        return this;
    }

     /**
     * Get instructionalTextDefaultName
     * @return instructionalTextDefaultName
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_INSTRUCTIONAL_TEXT_DEFAULT_NAME)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public String getInstructionalTextDefaultName() {
        return instructionalTextDefaultName;
    }


    @JsonProperty(JSON_PROPERTY_INSTRUCTIONAL_TEXT_DEFAULT_NAME)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setInstructionalTextDefaultName(String instructionalTextDefaultName) {
        this.instructionalTextDefaultName = instructionalTextDefaultName;
    }


    // Stores the string as passed, whether it is null, empty or anything else; no check on its
    // content happens here.
    public ApplicationSettings itunesCrashLogServiceAddress(String itunesCrashLogServiceAddress) {
        
        this.itunesCrashLogServiceAddress = itunesCrashLogServiceAddress;
        return this;
    }

     /**
     * Get itunesCrashLogServiceAddress
     * @return itunesCrashLogServiceAddress
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ITUNES_CRASH_LOG_SERVICE_ADDRESS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public String getItunesCrashLogServiceAddress() {
        return itunesCrashLogServiceAddress;
    }


    @JsonProperty(JSON_PROPERTY_ITUNES_CRASH_LOG_SERVICE_ADDRESS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setItunesCrashLogServiceAddress(String itunesCrashLogServiceAddress) {
        this.itunesCrashLogServiceAddress = itunesCrashLogServiceAddress;
    }


    // Stores the caller's list itself, so changes the caller later makes to that list show up
    // here, and addTerritoriesAllowedToAlterPlusQualityItem appends into that same list. If an
    // unmodifiable list such as List.of(...) is passed, a later add call throws
    // UnsupportedOperationException.
    public ApplicationSettings territoriesAllowedToAlterPlusQuality(List<String> territoriesAllowedToAlterPlusQuality) {
        
        this.territoriesAllowedToAlterPlusQuality = territoriesAllowedToAlterPlusQuality;
        return this;
    }

    // Lets items be added without setting the list first. Duplicates and null items are accepted
    // and kept in call order; for example, adding "A" twice gives [A, A], and toUrlQueryString
    // then emits the key twice.
    public ApplicationSettings addTerritoriesAllowedToAlterPlusQualityItem(String territoriesAllowedToAlterPlusQualityItem) {
        // Only a null list is replaced. An existing list, even an empty one, is appended to in
        // place.
        if (this.territoriesAllowedToAlterPlusQuality == null) {
            this.territoriesAllowedToAlterPlusQuality = new ArrayList<>();
        }
        this.territoriesAllowedToAlterPlusQuality.add(territoriesAllowedToAlterPlusQualityItem);
        return this;
    }

     /**
     * Get territoriesAllowedToAlterPlusQuality
     * @return territoriesAllowedToAlterPlusQuality
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_TERRITORIES_ALLOWED_TO_ALTER_PLUS_QUALITY)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public List<String> getTerritoriesAllowedToAlterPlusQuality() {
        // Returns the stored list rather than a copy, so changes made through it alter this
        // object, its equals result and its hashCode.
        return territoriesAllowedToAlterPlusQuality;
    }


    // When Jackson reads a JSON array for this key, it passes a new list here, replacing any list
    // set earlier. A JSON null sets the field back to null.
    @JsonProperty(JSON_PROPERTY_TERRITORIES_ALLOWED_TO_ALTER_PLUS_QUALITY)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setTerritoriesAllowedToAlterPlusQuality(List<String> territoriesAllowedToAlterPlusQuality) {
        this.territoriesAllowedToAlterPlusQuality = territoriesAllowedToAlterPlusQuality;
    }


    // Chainable form; for example, isDisplayArtistVisible(false) makes the query string contain
    // IsDisplayArtistVisible=false, while null removes the parameter entirely.
    public ApplicationSettings isDisplayArtistVisible(Boolean isDisplayArtistVisible) {
        
        this.isDisplayArtistVisible = isDisplayArtistVisible;
        return this;
    }

     /**
     * Get isDisplayArtistVisible
     * @return isDisplayArtistVisible
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_IS_DISPLAY_ARTIST_VISIBLE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getIsDisplayArtistVisible() {
        return isDisplayArtistVisible;
    }


    @JsonProperty(JSON_PROPERTY_IS_DISPLAY_ARTIST_VISIBLE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIsDisplayArtistVisible(Boolean isDisplayArtistVisible) {
        this.isDisplayArtistVisible = isDisplayArtistVisible;
    }


    // Same chainable pattern as the other flags. Because it returns this, it can follow any other
    // chainable call in one expression.
    public ApplicationSettings isEnabledForMasteredForItunes(Boolean isEnabledForMasteredForItunes) {
        
        this.isEnabledForMasteredForItunes = isEnabledForMasteredForItunes;
        return this;
    }

     /**
     * Get isEnabledForMasteredForItunes
     * @return isEnabledForMasteredForItunes
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_IS_ENABLED_FOR_MASTERED_FOR_ITUNES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getIsEnabledForMasteredForItunes() {
        return isEnabledForMasteredForItunes;
    }


    @JsonProperty(JSON_PROPERTY_IS_ENABLED_FOR_MASTERED_FOR_ITUNES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIsEnabledForMasteredForItunes(Boolean isEnabledForMasteredForItunes) {
        this.isEnabledForMasteredForItunes = isEnabledForMasteredForItunes;
    }


    // Setting Boolean.FALSE and leaving the field null are different states: only the first
    // appears as IsISBNOptional=false in the query string.
    public ApplicationSettings isISBNOptional(Boolean isISBNOptional) {
        
        this.isISBNOptional = isISBNOptional;
        return this;
    }

     /**
     * Get isISBNOptional
     * @return isISBNOptional
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_IS_I_S_B_N_OPTIONAL)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getIsISBNOptional() {
        return isISBNOptional;
    }


    @JsonProperty(JSON_PROPERTY_IS_I_S_B_N_OPTIONAL)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIsISBNOptional(Boolean isISBNOptional) {
        this.isISBNOptional = isISBNOptional;
    }


    // Chainable assignment of a nullable flag; no default is filled in when null is passed.
    public ApplicationSettings isPublicationDateOptional(Boolean isPublicationDateOptional) {
        
        this.isPublicationDateOptional = isPublicationDateOptional;
        return this;
    }

     /**
     * Get isPublicationDateOptional
     * @return isPublicationDateOptional
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_IS_PUBLICATION_DATE_OPTIONAL)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getIsPublicationDateOptional() {
        return isPublicationDateOptional;
    }


    @JsonProperty(JSON_PROPERTY_IS_PUBLICATION_DATE_OPTIONAL)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIsPublicationDateOptional(Boolean isPublicationDateOptional) {
        this.isPublicationDateOptional = isPublicationDateOptional;
    }


    public ApplicationSettings shouldPricingTabBeDisplayed(Boolean shouldPricingTabBeDisplayed) {
        
        this.shouldPricingTabBeDisplayed = shouldPricingTabBeDisplayed;
        return this;
    }

     /**
     * Get shouldPricingTabBeDisplayed
     * @return shouldPricingTabBeDisplayed
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SHOULD_PRICING_TAB_BE_DISPLAYED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getShouldPricingTabBeDisplayed() {
        return shouldPricingTabBeDisplayed;
    }


    @JsonProperty(JSON_PROPERTY_SHOULD_PRICING_TAB_BE_DISPLAYED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setShouldPricingTabBeDisplayed(Boolean shouldPricingTabBeDisplayed) {
        this.shouldPricingTabBeDisplayed = shouldPricingTabBeDisplayed;
    }


    // Chainable assignment. The JSON key for this flag is the constant declared above, not the
    // method name.
    public ApplicationSettings isVendorIDEditablePreferenceEnabled(Boolean isVendorIDEditablePreferenceEnabled) {
        
        this.isVendorIDEditablePreferenceEnabled = isVendorIDEditablePreferenceEnabled;
        return this;
    }

     /**
     * Get isVendorIDEditablePreferenceEnabled
     * @return isVendorIDEditablePreferenceEnabled
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_IS_VENDOR_I_D_EDITABLE_PREFERENCE_ENABLED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getIsVendorIDEditablePreferenceEnabled() {
        return isVendorIDEditablePreferenceEnabled;
    }


    @JsonProperty(JSON_PROPERTY_IS_VENDOR_I_D_EDITABLE_PREFERENCE_ENABLED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setIsVendorIDEditablePreferenceEnabled(Boolean isVendorIDEditablePreferenceEnabled) {
        this.isVendorIDEditablePreferenceEnabled = isVendorIDEditablePreferenceEnabled;
    }


    public ApplicationSettings bookSeriesSequenceNumberFormatter(String bookSeriesSequenceNumberFormatter) {
        
        this.bookSeriesSequenceNumberFormatter = bookSeriesSequenceNumberFormatter;
        return this;
    }

     /**
     * Get bookSeriesSequenceNumberFormatter
     * @return bookSeriesSequenceNumberFormatter
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_BOOK_SERIES_SEQUENCE_NUMBER_FORMATTER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public String getBookSeriesSequenceNumberFormatter() {
        return bookSeriesSequenceNumberFormatter;
    }


    @JsonProperty(JSON_PROPERTY_BOOK_SERIES_SEQUENCE_NUMBER_FORMATTER)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setBookSeriesSequenceNumberFormatter(String bookSeriesSequenceNumberFormatter) {
        this.bookSeriesSequenceNumberFormatter = bookSeriesSequenceNumberFormatter;
    }


    // Chainable assignment of the flag; null clears it and drops its query parameter.
    public ApplicationSettings shouldShowAllPublicationVersioningFields(Boolean shouldShowAllPublicationVersioningFields) {
        
        this.shouldShowAllPublicationVersioningFields = shouldShowAllPublicationVersioningFields;
        return this;
    }

     /**
     * Get shouldShowAllPublicationVersioningFields
     * @return shouldShowAllPublicationVersioningFields
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SHOULD_SHOW_ALL_PUBLICATION_VERSIONING_FIELDS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getShouldShowAllPublicationVersioningFields() {
        return shouldShowAllPublicationVersioningFields;
    }


    @JsonProperty(JSON_PROPERTY_SHOULD_SHOW_ALL_PUBLICATION_VERSIONING_FIELDS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setShouldShowAllPublicationVersioningFields(Boolean shouldShowAllPublicationVersioningFields) {
        this.shouldShowAllPublicationVersioningFields = shouldShowAllPublicationVersioningFields;
    }


    // Stores the given list without copying it. A later
    // addPublicationSubjectSchemesForPreferencesItem call appends into this same list, so the
    // caller's list grows too.
    public ApplicationSettings publicationSubjectSchemesForPreferences(List<String> publicationSubjectSchemesForPreferences) {
        
        this.publicationSubjectSchemesForPreferences = publicationSubjectSchemesForPreferences;
        return this;
    }

    // Creates an ArrayList only when the field is null, then appends. Items keep their insertion
    // order, which decides both their order in the query string and whether equals matches another
    // instance.
    public ApplicationSettings addPublicationSubjectSchemesForPreferencesItem(String publicationSubjectSchemesForPreferencesItem) {
        if (this.publicationSubjectSchemesForPreferences == null) {
            this.publicationSubjectSchemesForPreferences = new ArrayList<>();
        }
        this.publicationSubjectSchemesForPreferences.add(publicationSubjectSchemesForPreferencesItem);
        return this;
    }

     /**
     * Get publicationSubjectSchemesForPreferences
     * @return publicationSubjectSchemesForPreferences
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_PUBLICATION_SUBJECT_SCHEMES_FOR_PREFERENCES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public List<String> getPublicationSubjectSchemesForPreferences() {
        // Returns the stored list itself. Modifying it changes this object's equals and hashCode
        // results.
        return publicationSubjectSchemesForPreferences;
    }


    // Replaces the whole list when Jackson reads the key; items added earlier through the add
    // method are discarded.
    @JsonProperty(JSON_PROPERTY_PUBLICATION_SUBJECT_SCHEMES_FOR_PREFERENCES)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setPublicationSubjectSchemesForPreferences(List<String> publicationSubjectSchemesForPreferences) {
        this.publicationSubjectSchemesForPreferences = publicationSubjectSchemesForPreferences;
    }


    // Chainable assignment; the flag is only stored here and nothing in this class acts on it.
    public ApplicationSettings verifyZipIntegrity(Boolean verifyZipIntegrity) {
        
        this.verifyZipIntegrity = verifyZipIntegrity;
        return this;
    }

     /**
     * Get verifyZipIntegrity
     * @return verifyZipIntegrity
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_VERIFY_ZIP_INTEGRITY)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getVerifyZipIntegrity() {
        return verifyZipIntegrity;
    }


    @JsonProperty(JSON_PROPERTY_VERIFY_ZIP_INTEGRITY)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setVerifyZipIntegrity(Boolean verifyZipIntegrity) {
        this.verifyZipIntegrity = verifyZipIntegrity;
    }


    // Chainable assignment of a nullable flag, like the ones above.
    public ApplicationSettings performServerVerification(Boolean performServerVerification) {
        
        this.performServerVerification = performServerVerification;
        return this;
    }

     /**
     * Get performServerVerification
     * @return performServerVerification
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_PERFORM_SERVER_VERIFICATION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getPerformServerVerification() {
        return performServerVerification;
    }


    @JsonProperty(JSON_PROPERTY_PERFORM_SERVER_VERIFICATION)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setPerformServerVerification(Boolean performServerVerification) {
        this.performServerVerification = performServerVerification;
    }


    // The identifier follows the JSON key's wording and is kept as is; the method only stores the
    // flag and returns this.
    public ApplicationSettings skipValidatePurpleSPIUsage(Boolean skipValidatePurpleSPIUsage) {
        
        this.skipValidatePurpleSPIUsage = skipValidatePurpleSPIUsage;
        return this;
    }

     /**
     * Get skipValidatePurpleSPIUsage
     * @return skipValidatePurpleSPIUsage
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SKIP_VALIDATE_PURPLE_S_P_I_USAGE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getSkipValidatePurpleSPIUsage() {
        return skipValidatePurpleSPIUsage;
    }


    @JsonProperty(JSON_PROPERTY_SKIP_VALIDATE_PURPLE_S_P_I_USAGE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setSkipValidatePurpleSPIUsage(Boolean skipValidatePurpleSPIUsage) {
        this.skipValidatePurpleSPIUsage = skipValidatePurpleSPIUsage;
    }


    // Chainable assignment; null, true and false are all stored as given.
    public ApplicationSettings skipValidateProductErrors(Boolean skipValidateProductErrors) {
        
        this.skipValidateProductErrors = skipValidateProductErrors;
        return this;
    }

     /**
     * Get skipValidateProductErrors
     * @return skipValidateProductErrors
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SKIP_VALIDATE_PRODUCT_ERRORS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getSkipValidateProductErrors() {
        return skipValidateProductErrors;
    }


    @JsonProperty(JSON_PROPERTY_SKIP_VALIDATE_PRODUCT_ERRORS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setSkipValidateProductErrors(Boolean skipValidateProductErrors) {
        this.skipValidateProductErrors = skipValidateProductErrors;
    }


    public ApplicationSettings skipValidateFirenzeSPIUsage(Boolean skipValidateFirenzeSPIUsage) {
        
        this.skipValidateFirenzeSPIUsage = skipValidateFirenzeSPIUsage;
        return this;
    }

     /**
     * Get skipValidateFirenzeSPIUsage
     * @return skipValidateFirenzeSPIUsage
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SKIP_VALIDATE_FIRENZE_S_P_I_USAGE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getSkipValidateFirenzeSPIUsage() {
        return skipValidateFirenzeSPIUsage;
    }


    @JsonProperty(JSON_PROPERTY_SKIP_VALIDATE_FIRENZE_S_P_I_USAGE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setSkipValidateFirenzeSPIUsage(Boolean skipValidateFirenzeSPIUsage) {
        this.skipValidateFirenzeSPIUsage = skipValidateFirenzeSPIUsage;
    }


    // Chainable assignment of the second Integer field, with no bounds check.
    public ApplicationSettings mzWebServiceValidateSoftwareSPIUsageMaximumSize(Integer mzWebServiceValidateSoftwareSPIUsageMaximumSize) {
        
        this.mzWebServiceValidateSoftwareSPIUsageMaximumSize = mzWebServiceValidateSoftwareSPIUsageMaximumSize;
        return this;
    }

     /**
     * Get mzWebServiceValidateSoftwareSPIUsageMaximumSize
     * @return mzWebServiceValidateSoftwareSPIUsageMaximumSize
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_MZ_WEB_SERVICE_VALIDATE_SOFTWARE_S_P_I_USAGE_MAXIMUM_SIZE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Integer getMzWebServiceValidateSoftwareSPIUsageMaximumSize() {
        return mzWebServiceValidateSoftwareSPIUsageMaximumSize;
    }


    @JsonProperty(JSON_PROPERTY_MZ_WEB_SERVICE_VALIDATE_SOFTWARE_S_P_I_USAGE_MAXIMUM_SIZE)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setMzWebServiceValidateSoftwareSPIUsageMaximumSize(Integer mzWebServiceValidateSoftwareSPIUsageMaximumSize) {
        this.mzWebServiceValidateSoftwareSPIUsageMaximumSize = mzWebServiceValidateSoftwareSPIUsageMaximumSize;
    }


    // Last of the Boolean flags; like the others, it is stored as given and returned for chaining.
    public ApplicationSettings itunesTransporterProxyDiscoveryEnabled(Boolean itunesTransporterProxyDiscoveryEnabled) {
        
        this.itunesTransporterProxyDiscoveryEnabled = itunesTransporterProxyDiscoveryEnabled;
        return this;
    }

     /**
     * Get itunesTransporterProxyDiscoveryEnabled
     * @return itunesTransporterProxyDiscoveryEnabled
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ITUNES_TRANSPORTER_PROXY_DISCOVERY_ENABLED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public Boolean getItunesTransporterProxyDiscoveryEnabled() {
        return itunesTransporterProxyDiscoveryEnabled;
    }


    @JsonProperty(JSON_PROPERTY_ITUNES_TRANSPORTER_PROXY_DISCOVERY_ENABLED)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setItunesTransporterProxyDiscoveryEnabled(Boolean itunesTransporterProxyDiscoveryEnabled) {
        this.itunesTransporterProxyDiscoveryEnabled = itunesTransporterProxyDiscoveryEnabled;
    }


    // Stores the whole string as one value. It is not split into separate arguments anywhere in
    // this class.
    public ApplicationSettings itunesTransporterExtraArgs(String itunesTransporterExtraArgs) {
        
        this.itunesTransporterExtraArgs = itunesTransporterExtraArgs;
        return this;
    }

     /**
     * Get itunesTransporterExtraArgs
     * @return itunesTransporterExtraArgs
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_ITUNES_TRANSPORTER_EXTRA_ARGS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public String getItunesTransporterExtraArgs() {
        return itunesTransporterExtraArgs;
    }


    @JsonProperty(JSON_PROPERTY_ITUNES_TRANSPORTER_EXTRA_ARGS)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setItunesTransporterExtraArgs(String itunesTransporterExtraArgs) {
        this.itunesTransporterExtraArgs = itunesTransporterExtraArgs;
    }


    // Path strings are stored verbatim. No existence, format or separator check happens anywhere
    // in this class.
    public ApplicationSettings musicUserGuideFilePath(String musicUserGuideFilePath) {
        
        this.musicUserGuideFilePath = musicUserGuideFilePath;
        return this;
    }

     /**
     * File path for Music User Guide.
     * @return musicUserGuideFilePath
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_MUSIC_USER_GUIDE_FILE_PATH)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public String getMusicUserGuideFilePath() {
        return musicUserGuideFilePath;
    }


    @JsonProperty(JSON_PROPERTY_MUSIC_USER_GUIDE_FILE_PATH)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setMusicUserGuideFilePath(String musicUserGuideFilePath) {
        this.musicUserGuideFilePath = musicUserGuideFilePath;
    }


    public ApplicationSettings filmUserGuideFilePath(String filmUserGuideFilePath) {
        
        this.filmUserGuideFilePath = filmUserGuideFilePath;
        return this;
    }

     /**
     * File path for Film User Guide.
     * @return filmUserGuideFilePath
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_FILM_USER_GUIDE_FILE_PATH)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public String getFilmUserGuideFilePath() {
        return filmUserGuideFilePath;
    }


    // Setter bound to the lower-case filmUserGuideFilePath key.
    @JsonProperty(JSON_PROPERTY_FILM_USER_GUIDE_FILE_PATH)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setFilmUserGuideFilePath(String filmUserGuideFilePath) {
        this.filmUserGuideFilePath = filmUserGuideFilePath;
    }


    public ApplicationSettings softwareUserGuideFilePath(String softwareUserGuideFilePath) {
        
        this.softwareUserGuideFilePath = softwareUserGuideFilePath;
        return this;
    }

     /**
     * File path for Software User Guide.
     * @return softwareUserGuideFilePath
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_SOFTWARE_USER_GUIDE_FILE_PATH)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public String getSoftwareUserGuideFilePath() {
        return softwareUserGuideFilePath;
    }


    @JsonProperty(JSON_PROPERTY_SOFTWARE_USER_GUIDE_FILE_PATH)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setSoftwareUserGuideFilePath(String softwareUserGuideFilePath) {
        this.softwareUserGuideFilePath = softwareUserGuideFilePath;
    }


    public ApplicationSettings publicationUserGuideFilePath(String publicationUserGuideFilePath) {
        
        this.publicationUserGuideFilePath = publicationUserGuideFilePath;
        return this;
    }

     /**
     * File path for Publication User Guide.
     * @return publicationUserGuideFilePath
     */
    @Nullable
    @JsonProperty(JSON_PROPERTY_PUBLICATION_USER_GUIDE_FILE_PATH)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)

    public String getPublicationUserGuideFilePath() {
        return publicationUserGuideFilePath;
    }


    @JsonProperty(JSON_PROPERTY_PUBLICATION_USER_GUIDE_FILE_PATH)
    @JsonInclude(value = JsonInclude.Include.USE_DEFAULTS)
    public void setPublicationUserGuideFilePath(String publicationUserGuideFilePath) {
        this.publicationUserGuideFilePath = publicationUserGuideFilePath;
    }


    // Value equality over all 26 fields using Objects.equals, so two nulls match and a null never
    // matches a value. Lists compare element by element in order, which makes [A, B] unequal to
    // [B, A] and a null list unequal to an empty one.
    @Override
    public boolean equals(Object o) {
        // The same-reference shortcut skips every field comparison.
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of any subclass is never equal to a
        // plain ApplicationSettings. This keeps equals symmetric, and a null argument returns
        // false before the cast.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The class check above guarantees o is exactly this type, so the cast cannot fail.
        ApplicationSettings applicationSettings = (ApplicationSettings) o;
        // The && chain stops at the first field that differs. The order of the comparisons does
        // not affect the result.
        return Objects.equals(this.allowsMetadataOnlyInitialImport, applicationSettings.allowsMetadataOnlyInitialImport) &&
            Objects.equals(this.mzWebServiceTimeOut, applicationSettings.mzWebServiceTimeOut) &&
            Objects.equals(this.instructionalTextDefaultName, applicationSettings.instructionalTextDefaultName) &&
            Objects.equals(this.itunesCrashLogServiceAddress, applicationSettings.itunesCrashLogServiceAddress) &&
            Objects.equals(this.territoriesAllowedToAlterPlusQuality, applicationSettings.territoriesAllowedToAlterPlusQuality) &&
            Objects.equals(this.isDisplayArtistVisible, applicationSettings.isDisplayArtistVisible) &&
            Objects.equals(this.isEnabledForMasteredForItunes, applicationSettings.isEnabledForMasteredForItunes) &&
            Objects.equals(this.isISBNOptional, applicationSettings.isISBNOptional) &&
            Objects.equals(this.isPublicationDateOptional, applicationSettings.isPublicationDateOptional) &&
            Objects.equals(this.shouldPricingTabBeDisplayed, applicationSettings.shouldPricingTabBeDisplayed) &&
            Objects.equals(this.isVendorIDEditablePreferenceEnabled, applicationSettings.isVendorIDEditablePreferenceEnabled) &&
            Objects.equals(this.bookSeriesSequenceNumberFormatter, applicationSettings.bookSeriesSequenceNumberFormatter) &&
            Objects.equals(this.shouldShowAllPublicationVersioningFields, applicationSettings.shouldShowAllPublicationVersioningFields) &&
            Objects.equals(this.publicationSubjectSchemesForPreferences, applicationSettings.publicationSubjectSchemesForPreferences) &&
            Objects.equals(this.verifyZipIntegrity, applicationSettings.verifyZipIntegrity) &&
            Objects.equals(this.performServerVerification, applicationSettings.performServerVerification) &&
            Objects.equals(this.skipValidatePurpleSPIUsage, applicationSettings.skipValidatePurpleSPIUsage) &&
            Objects.equals(this.skipValidateProductErrors, applicationSettings.skipValidateProductErrors) &&
            Objects.equals(this.skipValidateFirenzeSPIUsage, applicationSettings.skipValidateFirenzeSPIUsage) &&
            Objects.equals(this.mzWebServiceValidateSoftwareSPIUsageMaximumSize, applicationSettings.mzWebServiceValidateSoftwareSPIUsageMaximumSize) &&
            Objects.equals(this.itunesTransporterProxyDiscoveryEnabled, applicationSettings.itunesTransporterProxyDiscoveryEnabled) &&
            Objects.equals(this.itunesTransporterExtraArgs, applicationSettings.itunesTransporterExtraArgs) &&
            Objects.equals(this.musicUserGuideFilePath, applicationSettings.musicUserGuideFilePath) &&
            Objects.equals(this.filmUserGuideFilePath, applicationSettings.filmUserGuideFilePath) &&
            Objects.equals(this.softwareUserGuideFilePath, applicationSettings.softwareUserGuideFilePath) &&
            Objects.equals(this.publicationUserGuideFilePath, applicationSettings.publicationUserGuideFilePath);
    }

    // Hashes exactly the fields that equals compares, so equal objects always hash alike. Lists
    // are hashed by content, so changing a stored list after the object is put in a HashSet, or
    // used as a HashMap key, leaves it under a stale hash.
    @Override
    public int hashCode() {
        // Objects.hash places the values in an array and combines them as Arrays.hashCode does,
        // with each null contributing 0. The argument order therefore changes the result, though
        // not its agreement with equals.
        return Objects.hash(allowsMetadataOnlyInitialImport, mzWebServiceTimeOut, instructionalTextDefaultName, itunesCrashLogServiceAddress, territoriesAllowedToAlterPlusQuality, isDisplayArtistVisible, isEnabledForMasteredForItunes, isISBNOptional, isPublicationDateOptional, shouldPricingTabBeDisplayed, isVendorIDEditablePreferenceEnabled, bookSeriesSequenceNumberFormatter, shouldShowAllPublicationVersioningFields, publicationSubjectSchemesForPreferences, verifyZipIntegrity, performServerVerification, skipValidatePurpleSPIUsage, skipValidateProductErrors, skipValidateFirenzeSPIUsage, mzWebServiceValidateSoftwareSPIUsageMaximumSize, itunesTransporterProxyDiscoveryEnabled, itunesTransporterExtraArgs, musicUserGuideFilePath, filmUserGuideFilePath, softwareUserGuideFilePath, publicationUserGuideFilePath);
    }

    // Prints every field, including nulls, one per line. This differs from toUrlQueryString, which
    // drops null fields.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The labels use the Java field names, not the JSON keys; for example, the output shows
        // mzWebServiceTimeOut rather than MZWebServiceTimeOut.
        sb.append("class ApplicationSettings {\n");
        sb.append("    allowsMetadataOnlyInitialImport: ").append(toIndentedString(allowsMetadataOnlyInitialImport)).append("\n");
        sb.append("    mzWebServiceTimeOut: ").append(toIndentedString(mzWebServiceTimeOut)).append("\n");
        sb.append("    instructionalTextDefaultName: ").append(toIndentedString(instructionalTextDefaultName)).append("\n");
        sb.append("    itunesCrashLogServiceAddress: ").append(toIndentedString(itunesCrashLogServiceAddress)).append("\n");
        // A list prints through its own toString; for example, a two-item ArrayList shows as [A,
        // B].
        sb.append("    territoriesAllowedToAlterPlusQuality: ").append(toIndentedString(territoriesAllowedToAlterPlusQuality)).append("\n");
        sb.append("    isDisplayArtistVisible: ").append(toIndentedString(isDisplayArtistVisible)).append("\n");
        sb.append("    isEnabledForMasteredForItunes: ").append(toIndentedString(isEnabledForMasteredForItunes)).append("\n");
        sb.append("    isISBNOptional: ").append(toIndentedString(isISBNOptional)).append("\n");
        sb.append("    isPublicationDateOptional: ").append(toIndentedString(isPublicationDateOptional)).append("\n");
        sb.append("    shouldPricingTabBeDisplayed: ").append(toIndentedString(shouldPricingTabBeDisplayed)).append("\n");
        sb.append("    isVendorIDEditablePreferenceEnabled: ").append(toIndentedString(isVendorIDEditablePreferenceEnabled)).append("\n");
        sb.append("    bookSeriesSequenceNumberFormatter: ").append(toIndentedString(bookSeriesSequenceNumberFormatter)).append("\n");
        sb.append("    shouldShowAllPublicationVersioningFields: ").append(toIndentedString(shouldShowAllPublicationVersioningFields)).append("\n");
        sb.append("    publicationSubjectSchemesForPreferences: ").append(toIndentedString(publicationSubjectSchemesForPreferences)).append("\n");
        sb.append("    verifyZipIntegrity: ").append(toIndentedString(verifyZipIntegrity)).append("\n");
        sb.append("    performServerVerification: ").append(toIndentedString(performServerVerification)).append("\n");
        sb.append("    skipValidatePurpleSPIUsage: ").append(toIndentedString(skipValidatePurpleSPIUsage)).append("\n");
        sb.append("    skipValidateProductErrors: ").append(toIndentedString(skipValidateProductErrors)).append("\n");
        sb.append("    skipValidateFirenzeSPIUsage: ").append(toIndentedString(skipValidateFirenzeSPIUsage)).append("\n");
        sb.append("    mzWebServiceValidateSoftwareSPIUsageMaximumSize: ").append(toIndentedString(mzWebServiceValidateSoftwareSPIUsageMaximumSize)).append("\n");
        sb.append("    itunesTransporterProxyDiscoveryEnabled: ").append(toIndentedString(itunesTransporterProxyDiscoveryEnabled)).append("\n");
        sb.append("    itunesTransporterExtraArgs: ").append(toIndentedString(itunesTransporterExtraArgs)).append("\n");
        sb.append("    musicUserGuideFilePath: ").append(toIndentedString(musicUserGuideFilePath)).append("\n");
        sb.append("    filmUserGuideFilePath: ").append(toIndentedString(filmUserGuideFilePath)).append("\n");
        sb.append("    softwareUserGuideFilePath: ").append(toIndentedString(softwareUserGuideFilePath)).append("\n");
        sb.append("    publicationUserGuideFilePath: ").append(toIndentedString(publicationUserGuideFilePath)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A null field prints as the word null instead of failing on o.toString().
        if (o == null) {
            return "null";
        }
        // Indents each line after the first by four spaces so a multi-line value lines up under
        // its label. For example, "a\nb" becomes "a\n    b"; a single-line value comes back
        // unchanged.
        return o.toString().replace("\n", "\n    ");
    }



    // Uses form style: keys are bare, and list items repeat the key, e.g.
    // IsISBNOptional=true&TerritoriesAllowedToAlterPlusQuality=A&TerritoriesAllowedToAlterPlusQuality=B.
    public String toUrlQueryString() {
        return toUrlQueryString(null);
    }

    // Joins the non-null fields with & in field order. The result has no leading question mark and
    // is an empty string when every field is null. A non-null prefix switches to deepObject style,
    // which wraps each key in brackets after the prefix.
    public String toUrlQueryString(String prefix) {
        // These three start empty for form style, which collapses the format strings below to
        // plain Key=value.
        String suffix = "";
        String containerSuffix = "";
        String containerPrefix = "";
        // Only a null prefix selects form style. An empty string prefix takes the else branch and
        // yields keys such as [IsISBNOptional]=true.
        if (prefix == null) {
            // style=form, explode=true
            prefix = "";
        } else {
            // deepObject style
            prefix = prefix + "[";
            // With prefix p, a scalar field becomes p[Key]=value, and a list item also gets an
            // index, e.g. p[PublicationSubjectSchemesForPreferences][0]=x. The prefix and the
            // brackets are inserted as given, without percent-encoding.
            suffix = "]";
            containerSuffix = "]";
            containerPrefix = "[";
        }

        // StringJoiner puts & only between the entries actually added, so skipped null fields
        // leave no stray separators.
        StringJoiner joiner = new StringJoiner("&");

        // add `AllowsMetadataOnlyInitialImport` to the URL query string
        if (getAllowsMetadataOnlyInitialImport() != null) {
            // Each value goes through String.valueOf and then URLEncoder with UTF-8. URLEncoder
            // writes a space as +, and replaceAll turns those into %20. A literal + in the value
            // was already encoded as %2B and is left alone, so "a+b c" becomes a%2Bb%20c. Booleans
            // come out as true or false.
            joiner.add(String.format("%sAllowsMetadataOnlyInitialImport%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getAllowsMetadataOnlyInitialImport()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `MZWebServiceTimeOut` to the URL query string
        if (getMzWebServiceTimeOut() != null) {
            // String.valueOf turns the Integer into plain decimal digits; for example, 120 is sent
            // as MZWebServiceTimeOut=120.
            joiner.add(String.format("%sMZWebServiceTimeOut%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getMzWebServiceTimeOut()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `InstructionalTextDefaultName` to the URL query string
        if (getInstructionalTextDefaultName() != null) {
            joiner.add(String.format("%sInstructionalTextDefaultName%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getInstructionalTextDefaultName()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `ITunesCrashLogServiceAddress` to the URL query string
        if (getItunesCrashLogServiceAddress() != null) {
            joiner.add(String.format("%sITunesCrashLogServiceAddress%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getItunesCrashLogServiceAddress()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `TerritoriesAllowedToAlterPlusQuality` to the URL query string
        if (getTerritoriesAllowedToAlterPlusQuality() != null) {
            // The loop reads the list through its getter on each pass. An empty list adds nothing,
            // so in the output it looks the same as a null list.
            for (int i = 0; i < getTerritoriesAllowedToAlterPlusQuality().size(); i++) {
                // The index part is added only when suffix is non-empty, that is, in deepObject
                // style; in form style the key simply repeats once per item. A null item becomes
                // the text null through String.valueOf, so [A, null] in form style gives
                // TerritoriesAllowedToAlterPlusQuality=A&TerritoriesAllowedToAlterPlusQuality=null.
                joiner.add(String.format("%sTerritoriesAllowedToAlterPlusQuality%s%s=%s", prefix, suffix, "".equals(suffix) ? "" : String.format("%s%d%s", containerPrefix, i, containerSuffix), URLEncoder.encode(String.valueOf(getTerritoriesAllowedToAlterPlusQuality().get(i)), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
            }
        }

        // add `IsDisplayArtistVisible` to the URL query string
        if (getIsDisplayArtistVisible() != null) {
            joiner.add(String.format("%sIsDisplayArtistVisible%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getIsDisplayArtistVisible()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `IsEnabledForMasteredForItunes` to the URL query string
        if (getIsEnabledForMasteredForItunes() != null) {
            joiner.add(String.format("%sIsEnabledForMasteredForItunes%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getIsEnabledForMasteredForItunes()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `IsISBNOptional` to the URL query string
        if (getIsISBNOptional() != null) {
            joiner.add(String.format("%sIsISBNOptional%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getIsISBNOptional()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `IsPublicationDateOptional` to the URL query string
        if (getIsPublicationDateOptional() != null) {
            joiner.add(String.format("%sIsPublicationDateOptional%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getIsPublicationDateOptional()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `ShouldPricingTabBeDisplayed` to the URL query string
        if (getShouldPricingTabBeDisplayed() != null) {
            joiner.add(String.format("%sShouldPricingTabBeDisplayed%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getShouldPricingTabBeDisplayed()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `IsVendorIDEditablePreferenceEnabled` to the URL query string
        if (getIsVendorIDEditablePreferenceEnabled() != null) {
            joiner.add(String.format("%sIsVendorIDEditablePreferenceEnabled%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getIsVendorIDEditablePreferenceEnabled()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `BookSeriesSequenceNumberFormatter` to the URL query string
        if (getBookSeriesSequenceNumberFormatter() != null) {
            joiner.add(String.format("%sBookSeriesSequenceNumberFormatter%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getBookSeriesSequenceNumberFormatter()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `ShouldShowAllPublicationVersioningFields` to the URL query string
        if (getShouldShowAllPublicationVersioningFields() != null) {
            joiner.add(String.format("%sShouldShowAllPublicationVersioningFields%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getShouldShowAllPublicationVersioningFields()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `PublicationSubjectSchemesForPreferences` to the URL query string
        if (getPublicationSubjectSchemesForPreferences() != null) {
            for (int i = 0; i < getPublicationSubjectSchemesForPreferences().size(); i++) {
                // Same scheme as the other list. With prefix p and items [A, B], the output is
                // p[PublicationSubjectSchemesForPreferences][0]=A&p[PublicationSubjectSchemesForPreferences][1]=B.
                joiner.add(String.format("%sPublicationSubjectSchemesForPreferences%s%s=%s", prefix, suffix, "".equals(suffix) ? "" : String.format("%s%d%s", containerPrefix, i, containerSuffix), URLEncoder.encode(String.valueOf(getPublicationSubjectSchemesForPreferences().get(i)), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
            }
        }

        // add `VerifyZipIntegrity` to the URL query string
        if (getVerifyZipIntegrity() != null) {
            joiner.add(String.format("%sVerifyZipIntegrity%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getVerifyZipIntegrity()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `PerformServerVerification` to the URL query string
        if (getPerformServerVerification() != null) {
            joiner.add(String.format("%sPerformServerVerification%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getPerformServerVerification()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `SkipValidatePurpleSPIUsage` to the URL query string
        if (getSkipValidatePurpleSPIUsage() != null) {
            joiner.add(String.format("%sSkipValidatePurpleSPIUsage%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getSkipValidatePurpleSPIUsage()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `SkipValidateProductErrors` to the URL query string
        if (getSkipValidateProductErrors() != null) {
            joiner.add(String.format("%sSkipValidateProductErrors%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getSkipValidateProductErrors()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `SkipValidateFirenzeSPIUsage` to the URL query string
        if (getSkipValidateFirenzeSPIUsage() != null) {
            joiner.add(String.format("%sSkipValidateFirenzeSPIUsage%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getSkipValidateFirenzeSPIUsage()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `MZWebServiceValidateSoftwareSPIUsageMaximumSize` to the URL query string
        if (getMzWebServiceValidateSoftwareSPIUsageMaximumSize() != null) {
            // The Integer is written through String.valueOf, so a negative size keeps its minus
            // sign, e.g. -1 is sent unchanged.
            joiner.add(String.format("%sMZWebServiceValidateSoftwareSPIUsageMaximumSize%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getMzWebServiceValidateSoftwareSPIUsageMaximumSize()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `ITunesTransporterProxyDiscoveryEnabled` to the URL query string
        if (getItunesTransporterProxyDiscoveryEnabled() != null) {
            joiner.add(String.format("%sITunesTransporterProxyDiscoveryEnabled%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getItunesTransporterProxyDiscoveryEnabled()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `ITunesTransporterExtraArgs` to the URL query string
        if (getItunesTransporterExtraArgs() != null) {
            // The whole string is encoded as one value; for example, "-a x&y" becomes
            // ITunesTransporterExtraArgs=-a%20x%26y, so its contents cannot add query parameters.
            joiner.add(String.format("%sITunesTransporterExtraArgs%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getItunesTransporterExtraArgs()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `musicUserGuideFilePath` to the URL query string
        if (getMusicUserGuideFilePath() != null) {
            // The literal key keeps the lower-case spelling of the JSON constant, so these four
            // parameters start lower-case while all the others start upper-case.
            joiner.add(String.format("%smusicUserGuideFilePath%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getMusicUserGuideFilePath()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `filmUserGuideFilePath` to the URL query string
        if (getFilmUserGuideFilePath() != null) {
            joiner.add(String.format("%sfilmUserGuideFilePath%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getFilmUserGuideFilePath()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `softwareUserGuideFilePath` to the URL query string
        if (getSoftwareUserGuideFilePath() != null) {
            joiner.add(String.format("%ssoftwareUserGuideFilePath%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getSoftwareUserGuideFilePath()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // add `publicationUserGuideFilePath` to the URL query string
        if (getPublicationUserGuideFilePath() != null) {
            joiner.add(String.format("%spublicationUserGuideFilePath%s=%s", prefix, suffix, URLEncoder.encode(String.valueOf(getPublicationUserGuideFilePath()), StandardCharsets.UTF_8).replaceAll("\\+", "%20")));
        }

        // Returns the joined parameters, or an empty string when no field was set. The caller adds
        // any separator or leading question mark.
        return joiner.toString();
    }
}
