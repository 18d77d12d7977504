/*
 * Translates XML element names from short-form tags to their mixed-case reference names. Short
 * tags are either a letter plus three digits, such as "a001", or lowercase composite names, such
 * as "productidentifier"; a reference name is, for example, "RecordReference". A static
 * initializer fills one lookup map once, when the class loads. It then builds a set of every
 * reference name from that map's values, so the set holds exactly the entries present at that
 * moment. getReferenceTag and isReferenceTag are direct lookups over these two collections.
 * normalizeTag combines them to accept either form, with or without a namespace prefix, and
 * returns the reference form or null.
 */
package com.apple.transporter.operation.onix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and there is no instance state. Both collections are therefore shared by
 * every caller in the process and are filled exactly once, by the static block below.
 */
public class TagMapUtil {

    /**
     * Maps each short tag (key) to its reference name (value). Lookups use String equality, so
     * they are case-sensitive: "A001" finds nothing, while "a001" finds "RecordReference". The 431
     * passed to the constructor is only an initial capacity hint; HashMap grows as entries are
     * added, so the number of entries is not capped by it.
     */
    private static final HashMap<String, String> TAG_MAP = new HashMap<>(431);
    /**
     * Holds every value of TAG_MAP, so normalizeTag can recognise a name that is already in
     * reference form. It is assigned once, after the last put. An entry added to TAG_MAP after
     * class loading, for example through the map returned by getOnix21ShortToRefMap, never shows
     * up here.
     */
    private static final Set<String> REFERENCE_TAG_SET;

    static {
        // This key is mixed case, unlike most keys here. Because matching is exact, "onixmessage"
        // gets no result from getReferenceTag. The value "ONIXMessage" is still accepted by
        // normalizeTag, because it is in the reference set.
        TAG_MAP.put("ONIXmessage", "ONIXMessage");
        TAG_MAP.put("product", "Product");
        TAG_MAP.put("mainseriesrecord", "MainSeriesRecord");
        TAG_MAP.put("subseriesrecord", "SubSeriesRecord");
        // Coded keys and composite-name keys are interleaved in this block. Insertion order does
        // not affect lookups. If a key were put twice, the later value would replace the earlier
        // one, and the earlier value would then be missing from REFERENCE_TAG_SET as well.
        TAG_MAP.put("a001", "RecordReference");
        TAG_MAP.put("a002", "NotificationType");
        TAG_MAP.put("a194", "RecordSourceType");
        TAG_MAP.put("a195", "RecordSourceIdentifierType");
        TAG_MAP.put("a196", "RecordSourceIdentifier");
        TAG_MAP.put("a197", "RecordSourceName");
        TAG_MAP.put("a198", "DeletionCode");
        TAG_MAP.put("a199", "DeletionText");
        TAG_MAP.put("b004", "ISBN");
        TAG_MAP.put("b005", "EAN13");
        TAG_MAP.put("b006", "UPC");
        TAG_MAP.put("b007", "PublisherProductNo");
        TAG_MAP.put("b008", "ISMN");
        TAG_MAP.put("b009", "DOI");
        TAG_MAP.put("productidentifier", "ProductIdentifier");
        TAG_MAP.put("b221", "ProductIDType");
        TAG_MAP.put("b233", "IDTypeName");
        TAG_MAP.put("b244", "IDValue");
        TAG_MAP.put("b246", "Barcode");
        TAG_MAP.put("b010", "ReplacesISBN");
        TAG_MAP.put("b011", "ReplacesEAN13");
        TAG_MAP.put("b012", "ProductForm");
        TAG_MAP.put("b333", "ProductFormDetail");
        TAG_MAP.put("productformfeature", "ProductFormFeature");
        TAG_MAP.put("b334", "ProductFormFeatureType");
        TAG_MAP.put("b335", "ProductFormFeatureValue");
        TAG_MAP.put("b336", "ProductFormFeatureDescription");
        TAG_MAP.put("b013", "BookFormDetail");
        TAG_MAP.put("b225", "ProductPackaging");
        TAG_MAP.put("b384", "TradeCategory");
        TAG_MAP.put("b385", "ProductContentType");
        TAG_MAP.put("b014", "ProductFormDescription");
        TAG_MAP.put("containeditem", "ContainedItem");
        TAG_MAP.put("b210", "NumberOfPieces");
        TAG_MAP.put("b015", "ItemQuantity");
        TAG_MAP.put("productclassification", "ProductClassification");
        TAG_MAP.put("b274", "ProductClassificationType");
        TAG_MAP.put("b275", "ProductClassificationCode");
        TAG_MAP.put("b337", "Percent");
        TAG_MAP.put("b211", "EpubType");
        TAG_MAP.put("b212", "EpubTypeVersion");
        TAG_MAP.put("b213", "EpubTypeDescription");
        TAG_MAP.put("b214", "EpubFormat");
        TAG_MAP.put("b215", "EpubFormatVersion");
        TAG_MAP.put("b216", "EpubFormatDescription");
        TAG_MAP.put("b278", "EpubSource");
        TAG_MAP.put("b279", "EpubSourceVersion");
        TAG_MAP.put("b280", "EpubSourceDescription");
        TAG_MAP.put("b277", "EpubTypeNote");
        TAG_MAP.put("series", "Series");
        TAG_MAP.put("n338", "NoSeries");
        TAG_MAP.put("b016", "SeriesISSN");
        TAG_MAP.put("b017", "PublisherSeriesCode");
        TAG_MAP.put("seriesidentifier", "SeriesIdentifier");
        TAG_MAP.put("b273", "SeriesIDType");
        TAG_MAP.put("b018", "TitleOfSeries");
        TAG_MAP.put("b019", "NumberWithinSeries");
        TAG_MAP.put("b020", "YearOfAnnual");
        TAG_MAP.put("set", "Set");
        TAG_MAP.put("b021", "ISBNOfSet");
        TAG_MAP.put("b022", "EAN13OfSet");
        TAG_MAP.put("b023", "TitleOfSet");
        TAG_MAP.put("b024", "SetPartNumber");
        TAG_MAP.put("b025", "SetPartTitle");
        TAG_MAP.put("b026", "ItemNumberWithinSet");
        TAG_MAP.put("b281", "SetItemTitle");
        TAG_MAP.put("b027", "TextCaseFlag");
        TAG_MAP.put("b028", "DistinctiveTitle");
        TAG_MAP.put("b029", "Subtitle");
        TAG_MAP.put("b030", "TitlePrefix");
        TAG_MAP.put("b031", "TitleWithoutPrefix");
        TAG_MAP.put("b032", "TranslationOfTitle");
        TAG_MAP.put("b033", "FormerTitle");
        TAG_MAP.put("title", "Title");
        TAG_MAP.put("b202", "TitleType");
        TAG_MAP.put("b276", "AbbreviatedLength");
        TAG_MAP.put("b203", "TitleText");
        TAG_MAP.put("workidentifier", "WorkIdentifier");
        TAG_MAP.put("b201", "WorkIDType");
        TAG_MAP.put("website", "Website");
        TAG_MAP.put("b367", "WebsiteRole");
        TAG_MAP.put("b294", "WebsiteDescription");
        TAG_MAP.put("b295", "WebsiteLink");
        TAG_MAP.put("b368", "ThesisType");
        TAG_MAP.put("b369", "ThesisPresentedTo");
        TAG_MAP.put("b370", "ThesisYear");
        TAG_MAP.put("contributor", "Contributor");
        TAG_MAP.put("b034", "SequenceNumber");
        TAG_MAP.put("b035", "ContributorRole");
        TAG_MAP.put("b252", "LanguageCode");
        TAG_MAP.put("b340", "SequenceNumberWithinRole");
        TAG_MAP.put("b036", "PersonName");
        TAG_MAP.put("b037", "PersonNameInverted");
        TAG_MAP.put("b038", "TitlesBeforeNames");
        TAG_MAP.put("b039", "NamesBeforeKey");
        TAG_MAP.put("b247", "PrefixToKey");
        TAG_MAP.put("b248", "SuffixToKey");
        TAG_MAP.put("b040", "KeyNames");
        TAG_MAP.put("b041", "NamesAfterKey");
        TAG_MAP.put("b042", "LettersAfterNames");
        TAG_MAP.put("b043", "TitlesAfterNames");
        TAG_MAP.put("name", "Name");
        TAG_MAP.put("b250", "PersonNameType");
        TAG_MAP.put("personnameidentifier", "PersonNameIdentifier");
        TAG_MAP.put("b390", "PersonNameIDType");
        TAG_MAP.put("persondate", "PersonDate");
        TAG_MAP.put("b305", "PersonDateRole");
        // Some reference names are short generic words such as "Date". normalizeTag("Date")
        // returns "Date" unchanged, because it is in the value set, and normalizeTag("b306") also
        // yields "Date".
        TAG_MAP.put("b306", "Date");
        TAG_MAP.put("b044", "BiographicalNote");
        TAG_MAP.put("professionalaffiliation", "ProfessionalAffiliation");
        TAG_MAP.put("b045", "ProfessionalPosition");
        TAG_MAP.put("b046", "Affiliation");
        TAG_MAP.put("b047", "CorporateName");
        TAG_MAP.put("b048", "ContributorDescription");
        TAG_MAP.put("b249", "UnnamedPersons");
        TAG_MAP.put("b398", "RegionCode");
        TAG_MAP.put("n339", "NoContributor");
        TAG_MAP.put("b049", "ContributorStatement");
        TAG_MAP.put("b050", "ConferenceDescription");
        TAG_MAP.put("b051", "ConferenceRole");
        TAG_MAP.put("b052", "ConferenceName");
        TAG_MAP.put("b053", "ConferenceNumber");
        TAG_MAP.put("b054", "ConferenceDate");
        TAG_MAP.put("b055", "ConferencePlace");
        TAG_MAP.put("conference", "Conference");
        TAG_MAP.put("b341", "ConferenceAcronym");
        TAG_MAP.put("b342", "ConferenceTheme");
        TAG_MAP.put("conferencesponsor", "ConferenceSponsor");
        TAG_MAP.put("conferencesponsoridentifier", "ConferenceSponsorIdentifier");
        TAG_MAP.put("b391", "ConferenceSponsorIDType");
        TAG_MAP.put("b056", "EditionTypeCode");
        TAG_MAP.put("b057", "EditionNumber");
        TAG_MAP.put("b217", "EditionVersionNumber");
        TAG_MAP.put("b058", "EditionStatement");
        TAG_MAP.put("n386", "NoEdition");
        TAG_MAP.put("religioustext", "ReligiousText");
        TAG_MAP.put("bible", "Bible");
        TAG_MAP.put("b352", "BibleContents");
        TAG_MAP.put("b353", "BibleVersion");
        TAG_MAP.put("b389", "StudyBibleType");
        TAG_MAP.put("b354", "BiblePurpose");
        TAG_MAP.put("b355", "BibleTextOrganization");
        TAG_MAP.put("b356", "BibleReferenceLocation");
        TAG_MAP.put("b357", "BibleTextFeature");
        TAG_MAP.put("b376", "ReligiousTextID");
        TAG_MAP.put("religioustextfeature", "ReligiousTextFeature");
        TAG_MAP.put("b358", "ReligiousTextFeatureType");
        TAG_MAP.put("b359", "ReligiousTextFeatureCode");
        TAG_MAP.put("b360", "ReligiousTextFeatureDescription");
        TAG_MAP.put("b059", "LanguageOfText");
        TAG_MAP.put("b060", "OriginalLanguage");
        TAG_MAP.put("language", "Language");
        TAG_MAP.put("b253", "LanguageRole");
        TAG_MAP.put("b251", "CountryCode");
        TAG_MAP.put("b061", "NumberOfPages");
        TAG_MAP.put("b254", "PagesRoman");
        TAG_MAP.put("b255", "PagesArabic");
        TAG_MAP.put("b125", "NumberOfIllustrations");
        TAG_MAP.put("b062", "IllustrationsNote");
        TAG_MAP.put("illustrations", "Illustrations");
        TAG_MAP.put("b256", "IllustrationType");
        TAG_MAP.put("b361", "IllustrationTypeDescription");
        // "b257" becomes "Number". Any input spelled exactly "Number" is therefore treated as
        // already normalized, whatever element it came from.
        TAG_MAP.put("b257", "Number");
        TAG_MAP.put("b063", "MapScale");
        TAG_MAP.put("extent", "Extent");
        TAG_MAP.put("b218", "ExtentType");
        TAG_MAP.put("b219", "ExtentValue");
        TAG_MAP.put("b220", "ExtentUnit");
        TAG_MAP.put("b064", "BASICMainSubject");
        TAG_MAP.put("b200", "BASICVersion");
        TAG_MAP.put("b065", "BICMainSubject");
        TAG_MAP.put("b066", "BICVersion");
        TAG_MAP.put("mainsubject", "MainSubject");
        TAG_MAP.put("b191", "MainSubjectSchemeIdentifier");
        TAG_MAP.put("subject", "Subject");
        TAG_MAP.put("b067", "SubjectSchemeIdentifier");
        TAG_MAP.put("b171", "SubjectSchemeName");
        TAG_MAP.put("b068", "SubjectSchemeVersion");
        TAG_MAP.put("b069", "SubjectCode");
        TAG_MAP.put("b070", "SubjectHeadingText");
        TAG_MAP.put("personassubject", "PersonAsSubject");
        TAG_MAP.put("b071", "CorporateBodyAsSubject");
        TAG_MAP.put("b072", "PlaceAsSubject");
        TAG_MAP.put("b073", "AudienceCode");
        TAG_MAP.put("audience", "Audience");
        TAG_MAP.put("b204", "AudienceCodeType");
        TAG_MAP.put("b205", "AudienceCodeTypeName");
        TAG_MAP.put("b206", "AudienceCodeValue");
        TAG_MAP.put("b189", "USSchoolGrade");
        TAG_MAP.put("b190", "InterestAge");
        TAG_MAP.put("audiencerange", "AudienceRange");
        TAG_MAP.put("b074", "AudienceRangeQualifier");
        TAG_MAP.put("b075", "AudienceRangePrecision");
        TAG_MAP.put("b076", "AudienceRangeValue");
        TAG_MAP.put("b207", "AudienceDescription");
        TAG_MAP.put("complexity", "Complexity");
        TAG_MAP.put("b077", "ComplexitySchemeIdentifier");
        TAG_MAP.put("b078", "ComplexityCode");
        TAG_MAP.put("b079", "ImprintName");
        TAG_MAP.put("b081", "PublisherName");
        TAG_MAP.put("b291", "PublishingRole");
        TAG_MAP.put("imprint", "Imprint");
        TAG_MAP.put("publisher", "Publisher");
        TAG_MAP.put("b241", "NameCodeType");
        TAG_MAP.put("b242", "NameCodeTypeName");
        TAG_MAP.put("b243", "NameCodeValue");
        TAG_MAP.put("b209", "CityOfPublication");
        TAG_MAP.put("b083", "CountryOfPublication");
        TAG_MAP.put("b084", "CopublisherName");
        TAG_MAP.put("b085", "SponsorName");
        TAG_MAP.put("b240", "OriginalPublisher");
        TAG_MAP.put("b394", "PublishingStatus");
        TAG_MAP.put("b395", "PublishingStatusNote");
        TAG_MAP.put("b086", "AnnouncementDate");
        TAG_MAP.put("b362", "TradeAnnouncementDate");
        TAG_MAP.put("b003", "PublicationDate");
        TAG_MAP.put("b087", "CopyrightYear");
        TAG_MAP.put("b088", "YearFirstPublished");
        TAG_MAP.put("copyrightstatement", "CopyrightStatement");
        TAG_MAP.put("copyrightowner", "CopyrightOwner");
        TAG_MAP.put("copyrightowneridentifier", "CopyrightOwnerIdentifier");
        TAG_MAP.put("b392", "CopyrightOwnerIDType");
        TAG_MAP.put("salesrights", "SalesRights");
        TAG_MAP.put("notforsale", "NotForSale");
        TAG_MAP.put("b089", "SalesRightsType");
        TAG_MAP.put("b090", "RightsCountry");
        TAG_MAP.put("b388", "RightsTerritory");
        TAG_MAP.put("b091", "RightsRegion");
        TAG_MAP.put("salesrestriction", "SalesRestriction");
        TAG_MAP.put("b381", "SalesRestrictionType");
        TAG_MAP.put("salesoutlet", "SalesOutlet");
        TAG_MAP.put("salesoutletidentifier", "SalesOutletIdentifier");
        TAG_MAP.put("b393", "SalesOutletIDType");
        TAG_MAP.put("b382", "SalesOutletName");
        TAG_MAP.put("b383", "SalesRestrictionDetail");
        TAG_MAP.put("measure", "Measure");
        TAG_MAP.put("c093", "MeasureTypeCode");
        TAG_MAP.put("c094", "Measurement");
        TAG_MAP.put("c095", "MeasureUnitCode");
        TAG_MAP.put("c096", "Height");
        TAG_MAP.put("c097", "Width");
        TAG_MAP.put("c098", "Thickness");
        TAG_MAP.put("c099", "Weight");
        TAG_MAP.put("c258", "Dimensions");
        // Each short-tag letter groups a run of related elements. Here, for example, "d104" yields
        // "Text" and "d102" yields "TextTypeCode", and normalizeTag("ns:d104") gives "ns:Text".
        TAG_MAP.put("d100", "Annotation");
        TAG_MAP.put("d101", "MainDescription");
        TAG_MAP.put("othertext", "OtherText");
        TAG_MAP.put("d102", "TextTypeCode");
        TAG_MAP.put("d103", "TextFormat");
        TAG_MAP.put("d104", "Text");
        TAG_MAP.put("d105", "TextLinkType");
        TAG_MAP.put("d106", "TextLink");
        TAG_MAP.put("d107", "TextAuthor");
        TAG_MAP.put("b374", "TextSourceCorporate");
        TAG_MAP.put("d108", "TextSourceTitle");
        TAG_MAP.put("d109", "TextPublicationDate");
        TAG_MAP.put("b324", "StartDate");
        TAG_MAP.put("b325", "EndDate");
        TAG_MAP.put("e110", "ReviewQuote");
        TAG_MAP.put("f111", "CoverImageFormatCode");
        TAG_MAP.put("f112", "CoverImageLinkTypeCode");
        TAG_MAP.put("f113", "CoverImageLink");
        TAG_MAP.put("mediafile", "MediaFile");
        TAG_MAP.put("f114", "MediaFileTypeCode");
        TAG_MAP.put("f115", "MediaFileFormatCode");
        TAG_MAP.put("f259", "ImageResolution");
        TAG_MAP.put("f116", "MediaFileLinkTypeCode");
        TAG_MAP.put("f117", "MediaFileLink");
        TAG_MAP.put("f118", "TextWithDownload");
        TAG_MAP.put("f119", "DownloadCaption");
        TAG_MAP.put("f120", "DownloadCredit");
        TAG_MAP.put("f121", "DownloadCopyrightNotice");
        TAG_MAP.put("f122", "DownloadTerms");
        TAG_MAP.put("f373", "MediaFileDate");
        TAG_MAP.put("productwebsite", "ProductWebsite");
        TAG_MAP.put("f170", "ProductWebsiteDescription");
        TAG_MAP.put("f123", "ProductWebsiteLink");
        TAG_MAP.put("g124", "PrizesDescription");
        TAG_MAP.put("prize", "Prize");
        TAG_MAP.put("g126", "PrizeName");
        TAG_MAP.put("g127", "PrizeYear");
        TAG_MAP.put("g128", "PrizeCountry");
        TAG_MAP.put("g129", "PrizeCode");
        TAG_MAP.put("g343", "PrizeJury");
        TAG_MAP.put("contentitem", "ContentItem");
        TAG_MAP.put("b284", "LevelSequenceNumber");
        TAG_MAP.put("textitem", "TextItem");
        TAG_MAP.put("b290", "TextItemType");
        TAG_MAP.put("textitemidentifier", "TextItemIdentifier");
        TAG_MAP.put("b285", "TextItemIDType");
        TAG_MAP.put("b286", "FirstPageNumber");
        TAG_MAP.put("b287", "LastPageNumber");
        TAG_MAP.put("pagerun", "PageRun");
        TAG_MAP.put("b288", "ComponentTypeName");
        TAG_MAP.put("b289", "ComponentNumber");
        TAG_MAP.put("h130", "ReplacedByISBN");
        TAG_MAP.put("h131", "ReplacedByEAN13");
        TAG_MAP.put("relatedproduct", "RelatedProduct");
        TAG_MAP.put("h208", "RelationCode");
        TAG_MAP.put("h132", "AlternativeFormatISBN");
        TAG_MAP.put("h133", "AlternativeFormatEAN13");
        TAG_MAP.put("h163", "AlternativeProductISBN");
        TAG_MAP.put("h164", "AlternativeProductEAN13");
        TAG_MAP.put("h134", "OutOfPrintDate");
        TAG_MAP.put("supplydetail", "SupplyDetail");
        TAG_MAP.put("j135", "SupplierEANLocationNumber");
        TAG_MAP.put("j136", "SupplierSAN");
        TAG_MAP.put("supplieridentifier", "SupplierIdentifier");
        TAG_MAP.put("j345", "SupplierIDType");
        TAG_MAP.put("j137", "SupplierName");
        TAG_MAP.put("j270", "TelephoneNumber");
        TAG_MAP.put("j271", "FaxNumber");
        TAG_MAP.put("j272", "EmailAddress");
        TAG_MAP.put("j292", "SupplierRole");
        TAG_MAP.put("j138", "SupplyToCountry");
        TAG_MAP.put("j139", "SupplyToRegion");
        TAG_MAP.put("j397", "SupplyToTerritory");
        TAG_MAP.put("j140", "SupplyToCountryExcluded");
        TAG_MAP.put("j399", "SupplyRestrictionDetail");
        TAG_MAP.put("j268", "ReturnsCodeType");
        TAG_MAP.put("j269", "ReturnsCode");
        TAG_MAP.put("j387", "LastDateForReturns");
        TAG_MAP.put("j141", "AvailabilityCode");
        TAG_MAP.put("j396", "ProductAvailability");
        TAG_MAP.put("j348", "IntermediaryAvailabilityCode");
        TAG_MAP.put("newsupplier", "NewSupplier");
        TAG_MAP.put("stock", "Stock");
        TAG_MAP.put("locationidentifier", "LocationIdentifier");
        TAG_MAP.put("j377", "LocationIDType");
        TAG_MAP.put("j349", "LocationName");
        TAG_MAP.put("stockquantitycoded", "StockQuantityCoded");
        TAG_MAP.put("j293", "StockQuantityCodeType");
        TAG_MAP.put("j296", "StockQuantityCodeTypeName");
        TAG_MAP.put("j297", "StockQuantityCode");
        TAG_MAP.put("j350", "OnHand");
        TAG_MAP.put("j351", "OnOrder");
        TAG_MAP.put("j375", "CBO");
        TAG_MAP.put("onorderdetail", "OnOrderDetail");
        TAG_MAP.put("j302", "ExpectedDate");
        TAG_MAP.put("j260", "DateFormat");
        TAG_MAP.put("j142", "ExpectedShipDate");
        TAG_MAP.put("j143", "OnSaleDate");
        TAG_MAP.put("j144", "OrderTime");
        TAG_MAP.put("j145", "PackQuantity");
        TAG_MAP.put("j146", "AudienceRestrictionFlag");
        TAG_MAP.put("j147", "AudienceRestrictionNote");
        TAG_MAP.put("price", "Price");
        TAG_MAP.put("j148", "PriceTypeCode");
        TAG_MAP.put("j261", "PriceQualifier");
        TAG_MAP.put("j262", "PriceTypeDescription");
        TAG_MAP.put("j239", "PricePer");
        TAG_MAP.put("j263", "MinimumOrderQuantity");
        TAG_MAP.put("batchbonus", "BatchBonus");
        TAG_MAP.put("j264", "BatchQuantity");
        TAG_MAP.put("j265", "FreeQuantity");
        TAG_MAP.put("j149", "ClassOfTrade");
        TAG_MAP.put("j150", "BICDiscountGroupCode");
        TAG_MAP.put("discountcoded", "DiscountCoded");
        TAG_MAP.put("j363", "DiscountCodeType");
        TAG_MAP.put("j378", "DiscountCodeTypeName");
        TAG_MAP.put("j364", "DiscountCode");
        TAG_MAP.put("j267", "DiscountPercent");
        TAG_MAP.put("j266", "PriceStatus");
        TAG_MAP.put("j151", "PriceAmount");
        TAG_MAP.put("j192", "UnpricedItemType");
        TAG_MAP.put("j152", "CurrencyCode");
        TAG_MAP.put("j303", "Territory");
        TAG_MAP.put("j304", "CountryExcluded");
        TAG_MAP.put("j308", "TerritoryExcluded");
        // The tax entries come in numbered pairs. Each numbered name is its own entry, so "j153"
        // yields "TaxRateCode1" and "j157" yields "TaxRateCode2". A bare "TaxRateCode" is neither
        // a key nor a value, and normalizes to null.
        TAG_MAP.put("j153", "TaxRateCode1");
        TAG_MAP.put("j154", "TaxRatePercent1");
        TAG_MAP.put("j155", "TaxableAmount1");
        TAG_MAP.put("j156", "TaxAmount1");
        TAG_MAP.put("j157", "TaxRateCode2");
        TAG_MAP.put("j158", "TaxRatePercent2");
        TAG_MAP.put("j159", "TaxableAmount2");
        TAG_MAP.put("j160", "TaxAmount2");
        TAG_MAP.put("reissue", "Reissue");
        TAG_MAP.put("j365", "ReissueDate");
        TAG_MAP.put("j366", "ReissueDescription");
        TAG_MAP.put("j161", "PriceEffectiveFrom");
        TAG_MAP.put("j162", "PriceEffectiveUntil");
        TAG_MAP.put("marketrepresentation", "MarketRepresentation");
        TAG_MAP.put("agentidentifier", "AgentIdentifier");
        TAG_MAP.put("j400", "AgentIDType");
        TAG_MAP.put("j401", "AgentName");
        TAG_MAP.put("j402", "AgentRole");
        TAG_MAP.put("j403", "MarketCountry");
        TAG_MAP.put("j404", "MarketTerritory");
        TAG_MAP.put("j405", "MarketCountryExcluded");
        TAG_MAP.put("j406", "MarketRestrictionDetail");
        TAG_MAP.put("j407", "MarketPublishingStatus");
        TAG_MAP.put("marketdate", "MarketDate");
        TAG_MAP.put("j408", "MarketDateRole");
        TAG_MAP.put("k165", "PromotionCampaign");
        TAG_MAP.put("k166", "PromotionContact");
        TAG_MAP.put("k167", "InitialPrintRun");
        TAG_MAP.put("k309", "ReprintDetail");
        TAG_MAP.put("k168", "CopiesSold");
        TAG_MAP.put("k169", "BookClubAdoption");
        TAG_MAP.put("a245", "SubordinateEntries");
        TAG_MAP.put("parentidentifier", "ParentIdentifier");
        TAG_MAP.put("b282", "SeriesPartName");
        TAG_MAP.put("m172", "FromEANNumber");
        TAG_MAP.put("m173", "FromSAN");
        TAG_MAP.put("m174", "FromCompany");
        TAG_MAP.put("m175", "FromPerson");
        TAG_MAP.put("m283", "FromEmail");
        TAG_MAP.put("m176", "ToEANNumber");
        TAG_MAP.put("m177", "ToSAN");
        TAG_MAP.put("m178", "ToCompany");
        TAG_MAP.put("m179", "ToPerson");
        TAG_MAP.put("m180", "MessageNumber");
        TAG_MAP.put("m181", "MessageRepeat");
        TAG_MAP.put("m182", "SentDate");
        TAG_MAP.put("m183", "MessageNote");
        TAG_MAP.put("m184", "DefaultLanguageOfText");
        TAG_MAP.put("m185", "DefaultPriceTypeCode");
        TAG_MAP.put("m186", "DefaultCurrencyCode");
        TAG_MAP.put("m187", "DefaultLinearUnit");
        TAG_MAP.put("m188", "DefaultWeightUnit");
        TAG_MAP.put("m193", "DefaultClassOfTrade");
        TAG_MAP.put("senderidentifier", "SenderIdentifier");
        TAG_MAP.put("addresseeidentifier", "AddresseeIdentifier");
        TAG_MAP.put("m379", "SenderIDType");
        TAG_MAP.put("m380", "AddresseeIDType");
        TAG_MAP.put("header", "Header");
        // This is the only entry whose key starts with an uppercase letter and equals its value.
        // getReferenceTag("TitleTextWithoutPrefix") therefore returns the same string.
        // normalizeTag would accept it anyway through the reference set, so the entry mainly
        // affects getReferenceTag and the contents of the exposed map.
        TAG_MAP.put("TitleTextWithoutPrefix", "TitleTextWithoutPrefix");

        // This must stay after the final put. Built earlier, the set would lack later values, and
        // normalizeTag would reject those reference names or return null for them.
        REFERENCE_TAG_SET = new HashSet<>(TAG_MAP.values());
    }

    /**
     * Returns the reference name mapped to the given short tag, or null when the argument is not a
     * key. That includes null, since the map holds no null key, and reference names other than
     * "TitleTextWithoutPrefix". For example, "b203" gives "TitleText", but "TitleText" gives null.
     * Callers holding a tag that may already be in reference form should use normalizeTag instead.
     */
    public static String getReferenceTag(final String shortTag) {
        return TAG_MAP.get(shortTag);
    }

    /**
     * True only for an exact value of TAG_MAP. For example, "ISBN" gives true, while "a001" and
     * "isbn" give false. A null argument yields false, because the set contains no null element.
     */
    public static boolean isReferenceTag(final String referenceTag) {
        return REFERENCE_TAG_SET.contains(referenceTag);
    }

    /**
     * Returns the reference form of a short tag or reference tag, keeping any namespace prefix, or
     * null when the name is not recognised. A non-null result is always either the input unchanged
     * or the input with its short part replaced by a TAG_MAP value. A short tag is never returned.
     */
    public static String normalizeTag(final String tag) {
        // Returning early keeps the indexOf call below from failing on null input. Null in gives
        // null out, the same result as an unrecognised name.
        if (tag == null) {
            return null;
        }
        // Only the first colon splits prefix from name. ":a001" has index 0, an empty prefix and
        // short part "a001", giving ":RecordReference". "x:y:a001" has short part "y:a001", which
        // is no key, so the result is null.
        final int delimiterIndex = tag.indexOf(':');
        if (delimiterIndex >= 0) {
            // Contains a namespace delimiter
            final String shortTag = tag.substring(delimiterIndex + 1);
            // A prefixed name already in reference form is returned whole, with its prefix
            // untouched. For example, "onix:Product" comes back as "onix:Product". A tag ending in
            // a colon, such as "ns:", leaves an empty short part that is neither a value nor a
            // key, so the method returns null.
            if (isReferenceTag(shortTag)) {
                return tag;
            }
            // For example, "onix:b244" has short part "b244", which is looked up as "IDValue".
            // Null here means the short part is unknown, and the whole tag is then rejected rather
            // than returned as is.
            final String referenceTag = getReferenceTag(shortTag);
            if (referenceTag == null) {
                return null;
            }
            // String.replace substitutes every literal occurrence of the short part across the
            // whole tag, prefix included. In the usual case, such as "onix:b244", the short part
            // occurs once, so the result is "onix:IDValue".
            return tag.replace(shortTag, referenceTag);
        } else {
            // No namespace delimiter
            if (isReferenceTag(tag)) {
                // An unprefixed reference name comes back unchanged. For example,
                // normalizeTag("Product") returns "Product" without consulting TAG_MAP.
                return tag;
            }
            // Unprefixed short tags are looked up directly: "product" gives "Product" and "b004"
            // gives "ISBN". An empty string matches no key and yields null.
            final String referenceTag = getReferenceTag(tag);
            if (referenceTag == null) {
                return null;
            }
            // No prefix is added. An unprefixed input always gives an unprefixed result, so
            // callers that need a namespace must add it themselves.
            return referenceTag;
        }
    }

    /**
     * Returns the same map instance the lookups use, not a copy. Any put or remove made through it
     * changes the results of getReferenceTag and normalizeTag for every caller. REFERENCE_TAG_SET
     * keeps the values captured when the class loaded.
     */
    public static Map<String, String>  getOnix21ShortToRefMap(){
        return TAG_MAP;
    }
}
