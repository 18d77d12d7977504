/*
 * Client-side base class that turns high-level upload, lookup, status, report, schema and account
 * operations into argument maps for a remote RPC-style web service. Most public operations follow
 * the same steps. They build a fresh HashMap and call addAuthenticationArguments, which first
 * makes sure a session exists. They then add their own keys and pass through the invokeStandard
 * overloads. Those overloads pick an endpoint, append client and statistics fields, log a filtered
 * copy and delegate to the subclass's abstract invoke. Session state lives in the shared
 * AuthStateMachine. preProcessResult reads session expiry from responses and schedules
 * keepSessionAlive calls through keepAliveReference. addSessionHeaders signs a request with a
 * digest over the session id, URL, a request id and the shared secret.
 */
package com.apple.transporter;

import com.apple.transporter.arg.AssetDescriptions;
import com.apple.transporter.core.api.DataCenterProvider;
import com.apple.transporter.core.api.DataCentersExhaustedException;
import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.api.UnrecoverableOperationException;
import com.apple.transporter.core.auth.AuthStateMachine;
import com.apple.transporter.core.auth.AuthenticationArgumentAugmenter;
import com.apple.transporter.core.auth.SessionAuthenticationInformation;
import com.apple.transporter.core.collections.ImmutableMapBuilder;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.log.TransportLog;
import com.apple.transporter.core.log.events.ImmutableJSONEvent;
import com.apple.transporter.core.log.events.ImmutablePhaseChangeEvent;
import com.apple.transporter.core.mode.CommonPhases;
import com.apple.transporter.core.streaming.StreamingParameters;
import com.apple.transporter.core.transport.TransportProperties;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportWebService;
import com.apple.transporter.core.util.ConfigurationUtil;
import com.apple.transporter.core.util.MapUtil;
import com.apple.transporter.core.util.OperatingSystemUtil;
import com.apple.transporter.core.util.StreamUtil;
import com.apple.transporter.core.util.StringUtil;
import com.apple.transporter.core.util.SysProps;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.core.webservice.WebServiceEndpoint;
import com.apple.transporter.core.webservice.WebServiceInvoker;
import com.apple.transporter.core.webservice.WebServiceInvokerSupplier;
import com.apple.transporter.core.webservice.WebServiceMethod;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.operation.option.AppPlatformOption;
import com.apple.transporter.operation.option.AppleIdOption;
import com.apple.transporter.operation.option.ArtistNameOption;
import com.apple.transporter.operation.option.ArtistTypeOption;
import com.apple.transporter.operation.option.AscProviderNameOption;
import com.apple.transporter.operation.option.ItcProviderNameOption;
import com.apple.transporter.operation.option.MessageLanguageOption;
import com.apple.transporter.operation.option.OptionHelper;
import com.apple.transporter.operation.option.PasswordOption;
import com.apple.transporter.operation.option.ProviderNameOption;
import com.apple.transporter.operation.option.SchemaOption;
import com.apple.transporter.operation.option.SearchLocaleOption;
import com.apple.transporter.operation.option.UsernameOption;
import com.apple.transporter.operation.option.VendorIdOption;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.stats.api.Statistic;
import com.apple.transporter.stats.api.StatisticCollector;
import com.apple.transporter.webservice.WebServiceOptions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.simple.JSONObject;

/**
 * Subclasses supply the transport: invoke sends one operation, and the two test methods back
 * performDiagnostic. Everything else here only prepares arguments, logs them and reacts to result
 * maps.
 */
public abstract class WebService implements TransportWebService {

    /**
     * Keys of the argument map sent to the remote operations. The string values are the names the
     * service receives, so changing a value changes the request, while renaming a constant changes
     * nothing on the wire.
     */
    protected static final String ARGUMENT_DICT__USERNAME_KEY = "Username";
    protected static final String ARGUMENT_DICT__PASSWORD_KEY = "Password";
    protected static final String ARGUMENT_DICT__PROVIDERNAME_KEY = "ProviderName";
    protected static final String ARGUMENT_DICT__ITCPROVIDERNAME_KEY = "ItcProviderName";
    protected static final String ARGUMENT_DICT__PACKAGENAME_KEY = "PackageName";
    protected static final String ARGUMENT_DICT__FILES_KEY = "Files";
    protected static final String ARGUMENT_DICT__TRANSPORT_KEY = "Transport";
    protected static final String ARGUMENT_DICT__METADATA_KEY = "Metadata";
    protected static final String ARGUMENT_DICT__METADATA_COMPRESSED_KEY = "MetadataCompressed";
    protected static final String ARGUMENT_DICT__METADATA_CHECKSUM_KEY = "MetadataChecksum";
    protected static final String ARGUMENT_DICT__METADATA_INFO_KEY = "MetadataInfo";
    protected static final String ARGUMENT_DICT__PACKAGESIZE_KEY = "PackageSize";
    protected static final String ARGUMENT_DICT__MOUNT_KEY = "Mount";
    protected static final String ARGUMENT_DICT__VERSION_KEY = "Version";
    protected static final String ARGUMENT_DICT__BASE_VERSION_KEY = "BaseVersion";
    protected static final String ARGUMENT_DICT__APPLICATION_KEY = "Application";
    protected static final String ARGUMENT_DICT__CLIENT_KEY = "Client";
    protected static final String ARGUMENT_DICT__CLIENT_VERSION_KEY = "ClientVersion";
    protected static final String ARGUMENT_DICT__OS_IDENTIFIER_KEY = "OSIdentifier";
    protected static final String ARGUMENT_DICT__PKG_PATH_WITHOUT_BASE_KEY = "PackagePathWithoutBase";
    protected static final String ARGUMENT_DICT__NEW_PKG_NAME_KEY = "NewPackageName";
    protected static final String ARGUMENT_DICT__TRANSFER_TIME_KEY = "TransferTime";
    protected static final String ARGUMENT_DICT__POD_NAME_KEY = "Pod";
    protected static final String ARGUMENT_DICT__HOST_NAME_KEY = "Host";
    protected static final String ARGUMENT_DICT__VENDOR_ID_KEY = "VendorId";
    protected static final String ARGUMENT_DICT__VENDOR_IDS_KEY = "VendorIds";
    protected static final String ARGUMENT_DICT__VENDOR_IDENTIFIER_KEY = "VendorIdentifier";
    protected static final String ARGUMENT_DICT__UMC_TRIPLES_KEY = "UMCTriples";
    protected static final String ARGUMENT_DICT__APPLE_ID_KEY = "AppleId";
    protected static final String ARGUMENT_DICT__APPLE_IDS_KEY = "AppleIds";

    /**
     * These four keys are public rather than protected, so code outside this package and its
     * subclasses can refer to them as well.
     */
    public static final String ARGUMENT_DICT__CHECKSUM_KEY = "Checksum";
    public static final String ARGUMENT_DICT__GZIP_CONTENT_KEY = "GzipContent";

    protected static final String ARGUMENT_DICT__FILENAME_KEY = "Filename";
    protected static final String ARGUMENT_DICT__FILE_SIZE_KEY = "FileSize";

    protected static final String ARGUMENT_DICT__ASSET_DESCRIPTIONS_KEY = "AssetDescriptions";
    public static final String ARGUMENT_DICT__ASSET_DESCRIPTIONS_COMPRESSED_KEY = "AssetDescriptionsCompressed";

    public static final String ARGUMENT_DICT__CPU_TOKEN = "CPUToken";

    protected static final String ARGUMENT_DICT__THROTTLE_KEY = "Throttle";

    protected static final String ARGUMENT_DICT__TRANSPORTER_ARGS_KEY = "TransporterArguments";
    protected static final String ARGUMENT_DICT__NUM_BYTES_TRANSFERRED_KEY = "NumberBytesTransferred";

    protected static final String ARGUMENT_DICT__SCHEMA_PACKAGE = "SchemaPackage";
    protected static final String ARGUMENT_DICT__SCHEMA_TYPE = "SchemaType";
    protected static final String ARGUMENT_DICT__STATIC_SCHEMA = "StaticSchema";

    protected static final String ARGUMENT_DICT__TEST_TRANSFER_KEY = "TestTransfer";

    protected static final String ARGUMENT_DICT__CLIENT_CHECKSUM_INFO_KEY = "ClientChecksumInfo";
    protected static final String ARGUMENT_DICT__FILE_SIZE_INFO_KEY = "FileSizeInfo";

    protected static final String ARGUMENT_DICT__DRY_RUN_KEY = "DryRun";

    protected static final String ARGUMENT_DICT__STATE_KEY = "State";
    protected static final String ARGUMENT_DICT__QUALITY_KEY = "Quality";

    protected static final String ARGUMENT_DICT__ENCODING_HOUSE_KEY = "EncodingHouse";
    protected static final String ARGUMENT_DICT__EMAIL_KEY = "Email";
    protected static final String ARGUMENT_DICT__INCLUDE_INACTIVE = "IncludeInactive";
    protected static final String ARGUMENT_DICT__REQUEST_ITUNES_CONNECT_ACTIVATION_URL_XML = "iTunesConnectActivationRequestXML";

    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_PLAYLIST_TITLE = "PlaylistTitle";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_PLAYLIST_TITLE_TRANSLATION = "PlaylistTitleTranslation";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_VERSION_TITLE = "VersionTitle";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_TITLES = "TrackTitles";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_TITLE_TRANSLATIONS = "TrackTitleTranslations";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_TITLE_VERSIONS = "TrackTitleVersions";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_NOTE = "Note";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_PLAYLIST_GENRE = "PlaylistGenre";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_GENRES = "TrackGenres";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_PLAYLIST_ARTIST = "PlaylistArtist";
    protected static final String ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_ARTISTS = "TrackArtists";

    protected static final String ARGUMENT_DICT__SECONDS_KEY = "Seconds";

    protected static final String ARGUMENT_DICT__TRANSPORTS_KEY = "Transports";

    /**
     * Private keys used only by methods of this class, such as lookupMetadataOperation,
     * uploadStatus and requestReport.
     */
    private static final String ARGUMENT_DICT__SUB_ITEM_TYPE_KEY = "SubItemType";
    private static final String ARGUMENT_DICT__SUB_ITEM_IDS_KEY = "SubItemIds";

    private static final String ARGUMENT_DICT__REPORT_TYPE_KEY = "ReportType";
    private static final String ARGUMENT_DICT__REPORT_DATE_KEY = "ReportDate";

    private static final String ARGUMENT_DICT__INCLUDE_STATUS_IDS_KEY = "IncludeStatusIds";

    /**
     * This class never puts DSToken into args itself, but logInputParameters masks a String value
     * under this key when passwords are hidden, whoever added it.
     */
    private static final String ARGUMENT_DICT__DSTOKEN_KEY = "DSToken";

    /**
     * This class never adds this key itself. filterLogableArguments always replaces its value with
     * a placeholder in the log copy, and logInputParameters masks it again for String values.
     */
    private static final String ARGUMENT_DICT__HSA2HEADERS_KEY = "HttpHeaders";

    private static final String ARGUMENT_DICT__INCLUDE_PROVIDER_PUBLIC_ID_KEY = "IncludeProviderPublicId";

    private static final String ARGUMENT_DICT__OUTPUT_FORMAT_KEY = "OutputFormat";
    private static final String ARGUMENT_DICT__OUTPUT_TYPE_KEY = "OutputType";

    protected static final String ARGUMENT_DICT__KEYWORDS = "Keywords";
    protected static final String ARGUMENT_DICT__CONTENT_TYPE = "ContentType";
    /**
     * These two are not argument keys: artistSearchOperation puts one of them into the
     * SearchFields list to say which field the Keywords value should be matched against.
     */
    protected static final String ARGUMENT_DICT__ARTIST_NAME = "artistName";
    protected static final String ARGUMENT_DICT__ARTIST_TYPE = "ArtistType";
    protected static final String ARGUMENT_DICT__APPLEID = "appleid";

    protected static final String ARGUMENT_DICT__MUSIC = "music";

    protected static final String ARGUMENT_DICT__SEARCH_FIELDS = "SearchFields";
    protected static final String ARGUMENT_DICT__SEARCH_LOCALES = "SearchLocales";

    protected static final String ARGUMENT_DICT__EXCLUDE_FILTERING_BY_PROVIDER = "ExcludeFilteringByProvider";

    protected static final String ARGUMENT_DICT__MODE_KEY = "iTMSTransporterMode";
    protected static final String ARGUMENT_DICT__APP_PLATFORM_KEY = "AppPlatform";

    protected static final String ARGUMENT_DICT__BATCH_MODE_KEY = "BatchMode";

    protected static final String ARGUMENT_DICT__TX_OS_CONTAINER_TYPE_KEY = "TransporterOSContainerType";

    protected static final String ARGUMENT_DICT__TX_TRANSPORT_VERSIONS = "TxTransportVersions";
    protected static final String ARGUMENT_DICT__TX_TRANSPORT_HOST_SUMMARIES_ARRAY_KEY = "TransportHostSummaries";

    protected static final String ARGUMENT_DICT__STATISTICS_CLIENT_START_DATE_TIME_ZONE_ISO_KEY = "StatisticsClientStartDateTimeZoneISO";
    protected static final String ARGUMENT_DICT__STATISTICS_PREVIOUS_CALL_DURATION_IN_SECS_KEY = "StatisticsPreviousCallDurationInSecs";
    protected static final String ARGUMENT_DICT__STATISTICS_ARRAY_KEY = "StatisticsArray";

    private static final String ARGUMENT_DICT__REQUEST_UUID_KEY = "RequestUUID";

    // RETURN_DICTONARY_KEYS
    protected static final String RETURN_DICT__ENABLE_SMART_CLIENT_LOGGING_KEY = "SmartClientLoggingEnabled";
    /**
     * Keys read from response maps: preProcessResult uses the logging, session and streaming keys,
     * and authenticateForSession reads the provider public id map.
     */
    protected static final String RETURN_DICT__SESSION_EXPIRATION_KEY = "SessionExpiration";
    protected static final String RETURN_DICT__SESSION_INVALID_KEY = "SessionInvalid";
    protected static final String RETURN_DICT__STREAMING_SETTINGS_KEY = "StreamingSettings";
    protected static final String RETURN_DICT__TRANSPORTER_HEADERS_KEY = "TxHeaders";

    protected static final String RETURN_DICT__PROVIDER_PUBLIC_IDS_KEY = "ProviderPublicIds";

    /**
     * Lazily filled lower-case set of response keys to keep out of the log. See
     * loggingResponseKeysToIgnore() for when it is rebuilt.
     */
    private Set<String> loggingResponseKeysToIgnore;

    /**
     * Flag and buffer exposed through shouldComputeNextRequestChecksum and getLastRequestChecksum.
     * Both are package-private, so classes in the same package can also reach them directly.
     */
    boolean computeNextRequestChecksum;
    byte [] requestChecksum;

    private static String _osIdentifier = null;

    /**
     * Upload identifier remembered from the last validateAssets call and written out by
     * logDevIdPlusInfo. It is static, so it is shared by every instance, and null means there is
     * nothing to log.
     */
    private static String DEV_ID_PLUS_ID = null;

    /**
     * Comes from AuthStateMachine.sharedInstance(), so every WebService instance sees the same
     * session, authentication state and shared secret.
     */
    protected final AuthStateMachine authStateMachine;
    protected final DataCenterProvider dataCenterProvider;
    protected final AuthenticationArgumentAugmenter authenticationArgumentAugmenter;

    /**
     * Holds the pending keep-alive task so that a later session expiry, or removeSession, can
     * cancel it before a new one is scheduled.
     */
    private AtomicReference<ScheduledFuture <Map<String,Object>> > keepAliveReference = new AtomicReference<>();

    /**
     * Wires the shared auth state machine, the application's data-center provider and an argument
     * augmenter bound to that same state machine.
     */
    protected WebService() {
        this.authStateMachine =  AuthStateMachine.sharedInstance();
        this.dataCenterProvider = Application.getDataCenterProvider();

        this.authenticationArgumentAugmenter = new AuthenticationArgumentAugmenter(authStateMachine);
    }

    public void shouldComputeNextRequestChecksum(boolean value){
        computeNextRequestChecksum = value;
    }

    public byte[] getLastRequestChecksum(){
        return requestChecksum;
    }

    /**
     * Delegates to OperatingSystemUtil on each call. The result is sent as OSIdentifier by
     * appendClientInformationToArgs.
     */
    public static String getOSIdentifier() {
        return OperatingSystemUtil.getOSIdentifier();
    }


    /**
     * Validates a package before upload and returns the raw result map, or null when aPkg is null
     * or the invocation failed. With no asset descriptions it calls validateMetadata and copies
     * software thresholds and plist format from the reply into StreamingParameters. With
     * descriptions it calls validateAssets with a fresh request UUID and the available transport
     * versions, then records the upload identifier for logDevIdPlusInfo. Header values found in
     * userInfo travel with the request in both cases.
     */
    public Map authenticateOperation(ITMSPackage aPkg, boolean hidePassword, Map<String, Object> metadataInfo, AssetDescriptions descriptions, String cpuToken, TransportType transportType, Map<String, Object> userInfo) {

        if (aPkg == null) {
            return null;
        }

        Map<String, Object> args = new HashMap<>();

        // Must run before the operation-specific keys are added: it may first perform a whole
        // authenticateForSession round trip when there is no session yet.
        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__PACKAGENAME_KEY, aPkg.packageName());
        if (transportType != null) {
            args.put(WebService.ARGUMENT_DICT__TRANSPORT_KEY, transportType.name());
        }

        // Mount, pod and host come from system properties rather than parameters. A pod name wins,
        // so host is sent only when pod is absent. For example, pod=p1 and host=h1 sends only
        // Pod=p1.
        String mount = System.getProperty("mount");
        if (mount != null) {
            args.put(WebService.ARGUMENT_DICT__MOUNT_KEY, mount);
        }

        String podName = System.getProperty("pod");
        if (podName != null) {
            args.put(WebService.ARGUMENT_DICT__POD_NAME_KEY, podName);
        } else {
            String hostName = System.getProperty("host");
            if (hostName != null) {
                args.put(WebService.ARGUMENT_DICT__HOST_NAME_KEY, hostName);
            }
        }

        // Adds either MetadataCompressed or plain Metadata, plus MetadataChecksum when it can be
        // computed. See addMetadataArgument.
        addMetadataArgument(aPkg, args);
        // Total size of the files the package reports as requested, sent so the service can judge
        // the upload before any transfer starts.
        args.put(WebService.ARGUMENT_DICT__PACKAGESIZE_KEY, aPkg.filesRequestedByAppleSizeSum());

        if (null != metadataInfo && !metadataInfo.isEmpty()) {
            args.put(WebService.ARGUMENT_DICT__METADATA_INFO_KEY, metadataInfo);
        }

        if (cpuToken != null) {
            args.put(WebService.ARGUMENT_DICT__CPU_TOKEN, cpuToken);
        }

        // The throttle value is passed through as the raw string of the k property, without
        // parsing.
        if (System.getProperty("k") != null) {
            args.put(WebService.ARGUMENT_DICT__THROTTLE_KEY, System.getProperty("k"));
        }

        // Only bare file names are sent, not paths, so two files with the same name in different
        // folders appear twice under the same name.
        List<String> validFileNamesStringArray = getValidFileNames(aPkg);
        args.put(WebService.ARGUMENT_DICT__FILES_KEY, validFileNamesStringArray);

        List<Header> headers;
        if (null != userInfo) {
            // Keys of userInfo are ignored. Only values that are HttpClient Header objects are
            // forwarded, and anything else in the map is dropped silently.
            headers = userInfo.values().stream().filter(value -> value instanceof Header).map(hdr -> (Header)hdr).collect(Collectors.toList());
        }
        else{
            headers = Collections.emptyList();
        }
        Map returnValue;
        if (descriptions == null) {
            // The log copy gets the readable metadata because args usually carry it
            // gzip-compressed, and filterLogableArguments shows that compressed form only as
            // "(suppressed)".
            Map<String, Object> logableParameters = Collections.singletonMap(WebService.ARGUMENT_DICT__METADATA_KEY, aPkg.metadataFileContents());

            returnValue = this.invokeStandard("validateMetadata", args, logableParameters, hidePassword,headers);

            // TODO this may be superfluous now that streaming parameters are set from the returnValue map
            Map softwareThresholds = null == returnValue ? null : (Map) returnValue.get("SoftwareMediaDescriptionThresholds");

            // Thresholds are pushed only when the reply has them, so a null reply or a missing key
            // leaves the earlier StreamingParameters values in place.
            if (null != softwareThresholds) {
                StreamingParameters.setSoftwareSizeThresholds(softwareThresholds);
            }

            String swinfoPlistFormat = null == returnValue ? null : (String) returnValue.get("SoftwareMediaDescriptionFormat");
            if (null != swinfoPlistFormat) {
                StreamingParameters.setSwinfoPlistFormat(swinfoPlistFormat);
            }
        } else {

            // The descriptions write their own keys into args, such as the AssetDescriptions or
            // compressed variant that filterLogableArguments keeps out of the log.
            descriptions.addToArgumentsMap(args);
            // A new UUID per call. It is sent as RequestUUID and is also the fallback upload id
            // when the reply has no UploadIdentifier.
            String requestUUID = UUID.randomUUID().toString();
            args.put(WebService.ARGUMENT_DICT__REQUEST_UUID_KEY, requestUUID);

            Map<String, String> transportVersions = TransportProperties.transportSupplierRegistry().getAvailableVersionsByName();
            args.put(ARGUMENT_DICT__TX_TRANSPORT_VERSIONS, transportVersions);
            returnValue = this.invokeStandard("validateAssets", args, hidePassword, headers);
            // A null reply, from a failed invocation, leaves DEV_ID_PLUS_ID as it was from any
            // earlier call.
            if (null != returnValue) {
                saveDevIdPlusInfoInResults(returnValue, requestUUID);
            }
        }

        return returnValue;

    }

    /**
     * The success flag's key name is read from the successKey system property. An explicit false
     * clears the stored id. True or a missing flag keeps UploadIdentifier, or the request UUID
     * when the reply lacks it. Example: {success:true} with no UploadIdentifier stores the UUID
     * generated in authenticateOperation.
     */
    private void saveDevIdPlusInfoInResults(Map<String,Object> results, String uploadIdentifier) {
        Boolean wasSuccess = (Boolean)results.get(System.getProperty("successKey"));
        if ( null != wasSuccess && !wasSuccess) {
            DEV_ID_PLUS_ID = null;
            return;
        }

        DEV_ID_PLUS_ID = (String) results.getOrDefault("UploadIdentifier",uploadIdentifier);
    }

    /**
     * Emits the stored id twice, as a nested JSON log message {"dev-id-results":{"upload_id":id}}
     * and as a DeveloperIdInfo event whose JSON is {"uploadId":id}. Nothing is written when no id
     * is stored.
     */
    public void logDevIdPlusInfo() {
        if (null == DEV_ID_PLUS_ID) {
            return;
        }
        JSONObject innerJson = new ImmutableMapBuilder<String, Object>().put("upload_id", DEV_ID_PLUS_ID).<JSONObject>map(JSONObject::new);
        JSONObject json = new ImmutableMapBuilder<String, Object>().put("dev-id-results", innerJson).<JSONObject>map(JSONObject::new);
        Logger.jsonMessage(json,false);
        JSONObject json1 = new ImmutableMapBuilder<String, Object>().put("uploadId", DEV_ID_PLUS_ID).<JSONObject>map(JSONObject::new);
        ImmutableJSONEvent.builder().type("DeveloperIdInfo").json(json1.toJSONString()).build().map(Logger::writeEvent);

    }

    /**
     * Tells the service that client-side checksumming finished for the renamed package. It returns
     * null without any network call when the package or its newPackageName is null.
     */
    public Map clientChecksumCompletedOperation(ITMSPackage aPackage) {

        if (aPackage == null) {
            return null;
        }

        if ( aPackage.newPackageName() == null ) {
            return null;
        }

        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);
        args.put(WebService.ARGUMENT_DICT__NEW_PKG_NAME_KEY, aPackage.newPackageName());


        Map returnValue = this.invokeStandard("clientChecksumCompleted", args);

        return returnValue;
    }


    /**
     * Reports a finished upload and returns null without calling the service when the guard below
     * fails. Example: newPkgName "  " fails because its trimmed length is zero, while an HTTP
     * transport with a null folderPath passes. The request carries transfer time, byte count,
     * checksum info, optional file sizes, transport logs, host summaries and the collected
     * statistics.
     */
    public Map uploadDoneOperation(String packageName, String newPkgName, String folderPath, boolean hidePassword,  Long transferTime, Optional<TransportLog> transportLog, Optional<TransportLog> extraTransportLog, Long transferredBytes, Collection checksumInfo, Map fileSizeInfo, String cpuToken,TransportType transportType, boolean isBatchMode) {
        // Both names are needed; only an HTTP transport may go without a folder path.
        if (packageName != null && newPkgName != null
                && newPkgName.trim().length() != 0
                && (folderPath != null
                && folderPath.trim().length() != 0 || transportType != null && transportType.isHTTP())) {
            Map<String, Object> args = new HashMap<>();

            addAuthenticationArguments(args);

            args.put(WebService.ARGUMENT_DICT__NEW_PKG_NAME_KEY, newPkgName);

            // For an HTTP transport this may be null or blank, and it is still put into the map
            // under PackagePathWithoutBase.
            args.put(WebService.ARGUMENT_DICT__PKG_PATH_WITHOUT_BASE_KEY, folderPath);
            if (transportType != null) {
                args.put(WebService.ARGUMENT_DICT__TRANSPORT_KEY, transportType.name());
            }

            args.put(WebService.ARGUMENT_DICT__TRANSFER_TIME_KEY, transferTime);


            // Each present transport log writes its own keys through addToArgumentsMap. The extra
            // log is added second, so on a clash of keys its values overwrite the first log's.
            transportLog.ifPresent(tl -> tl.addToArgumentsMap(args));
            extraTransportLog.ifPresent(xtl -> xtl.addToArgumentsMap(args));

            args.put(WebService.ARGUMENT_DICT__NUM_BYTES_TRANSFERRED_KEY, transferredBytes);
            args.put(WebService.ARGUMENT_DICT__CLIENT_CHECKSUM_INFO_KEY, checksumInfo);
            // An empty file-size map is treated like null and the key is left out entirely.
            if (fileSizeInfo != null && fileSizeInfo.size() > 0) {
                args.put(WebService.ARGUMENT_DICT__FILE_SIZE_INFO_KEY, fileSizeInfo);
            }

            if (cpuToken != null) {
                args.put(WebService.ARGUMENT_DICT__CPU_TOKEN, cpuToken);
            }

            if (System.getProperty("k") != null) {
                args.put(WebService.ARGUMENT_DICT__THROTTLE_KEY, System.getProperty("k"));
            }

            // Running in transferTest mode marks the upload as a test, sent as the string "true"
            // rather than a Boolean.
            if (System.getProperty("m").equalsIgnoreCase("transferTest")) {
                args.put(WebService.ARGUMENT_DICT__TEST_TRANSFER_KEY, "true");
            }

            if (isBatchMode) {
                args.put(WebService.ARGUMENT_DICT__BATCH_MODE_KEY, Boolean.TRUE);
            }

            // Summaries are added only when the application has a transport host tracker. See
            // addHostTrackerSummariesToArgs.
            addHostTrackerSummariesToArgs(args);

            StatisticCollector statCollector = Application.getStatisticCollector();
            // Sends all statistics gathered so far. The invokeStandard call below then starts its
            // own statistic, so that call is not part of this array.
            args.put(WebService.ARGUMENT_DICT__STATISTICS_ARRAY_KEY, statCollector.getResults());

            Map returnValue = this.invokeStandard("uploadDoneWithArguments", args, hidePassword);

            return returnValue;
        }
        return null;
    }



    /**
     * Status lookup by a vendor id string, passed through unparsed. uploadStatusAppleIds calls the
     * same uploadStatusIDs operation, and the service tells the two apart only by which key is
     * present.
     */
    public Map<String, Object> uploadStatusVendorIds(String vendorIds, boolean hidePassword) {

        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__VENDOR_IDS_KEY, vendorIds);

        Map<String, Object> returnValue = this.invokeStandard("uploadStatusIDs", args, hidePassword);

        return returnValue;

    }

    public Map<String, Object> uploadStatusAppleIds(String appleIds, boolean hidePassword) {

        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__APPLE_IDS_KEY, appleIds);

        Map<String, Object> returnValue = this.invokeStandard("uploadStatusIDs", args, hidePassword);

        return returnValue;
    }

    /**
     * ParamCheck rejects a null or empty triple list before authentication or any network call
     * takes place.
     */
    public Map<String, Object> lookupMetadataUMCTriples(@Nonnull List<Map<String,String>> umcTriples) {
        ParamCheck.requireNonNullNonEmpty(umcTriples, "umcTriples");

        HashMap<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__UMC_TRIPLES_KEY, umcTriples);

        // These lookups take hidePassword from the application setting instead of a parameter.
        Map<String, Object> returnValue = this.invokeStandard("lookupMetadataIDs", args, Application.shouldHidePassword());

        return returnValue;
    }

    /**
     * Same lookupMetadataIDs operation as the triple and apple-id variants. Only the VendorIds key
     * differs.
     */
    public Map<String, Object> lookupMetadataVendorIds(String vendorIds) {

        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__VENDOR_IDS_KEY, vendorIds);

        Map<String, Object> returnValue = this.invokeStandard("lookupMetadataIDs", args, Application.shouldHidePassword());

        return returnValue;
    }

    public Map<String, Object> lookupMetadataAppleIds(String appleIds) {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__APPLE_IDS_KEY, appleIds);

        Map<String, Object> returnValue = this.invokeStandard("lookupMetadataIDs", args, Application.shouldHidePassword());

        return returnValue;
    }


    /**
     * Seeds the map with the single id key. uploadStatus then adds authentication, the output
     * format and the state-id flag.
     */
    public Map<String, Object> uploadStatusForVendorId(String vendorId, boolean hidePassword, boolean wantComplete, boolean shouldReturnStateIDs) {
        Map<String, Object> args = new HashMap<>();

        args.put(WebService.ARGUMENT_DICT__VENDOR_ID_KEY, vendorId);

        return uploadStatus(hidePassword, wantComplete, shouldReturnStateIDs, args);
    }

    public Map<String, Object> uploadStatusForAppleId(String appleId, boolean hidePassword, boolean wantComplete, boolean shouldReturnStateIDs) {
        Map<String, Object> args = new HashMap<>();

        args.put(WebService.ARGUMENT_DICT__APPLE_ID_KEY, appleId);


        return uploadStatus(hidePassword, wantComplete, shouldReturnStateIDs, args);

    }

    /**
     * wantComplete selects completeUploadStatusWithArguments over uploadStatusWithArguments. The
     * output format is always sent, as "xml" or "plain", depending on XMLUtil.shouldGenerateXML().
     */
    private Map<String, Object> uploadStatus(boolean hidePassword, boolean wantComplete, boolean shouldReturnStateIDs, Map<String, Object> args) {
        addAuthenticationArguments(args);

        if (XMLUtil.shouldGenerateXML()) {
            args.put(ARGUMENT_DICT__OUTPUT_FORMAT_KEY, "xml");
        } else {
            args.put(ARGUMENT_DICT__OUTPUT_FORMAT_KEY, "plain");
        }

        args.put(WebService.ARGUMENT_DICT__INCLUDE_STATUS_IDS_KEY, shouldReturnStateIDs);

        Map<String, Object> returnValue = this.invokeStandard(wantComplete ? "completeUploadStatusWithArguments": "uploadStatusWithArguments", args, hidePassword);
        return returnValue;
    }

    /**
     * Sends the versions of every locally available transport so the service can report on them in
     * its diagnostic reply.
     */
    public Map<String, Object> lookupTransportDiagnostic() {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Map<String, String> transportVersions = TransportProperties.transportSupplierRegistry().getAvailableVersionsByName();
        args.put(ARGUMENT_DICT__TX_TRANSPORT_VERSIONS, transportVersions);

        Map<String, Object> returnValue = this.invokeStandard("lookupTransportDiagnostic", args, Application.shouldHidePassword());
        return returnValue;
    }

    /**
     * A dry-run counterpart of authenticateOperation that returns null for a null package. It uses
     * the same metadata, size and file-name keys and the same choice between validateAssets and
     * validateMetadata. It adds no request UUID, headers, mount, pod or throttle, and does not
     * touch StreamingParameters or the stored upload id.
     */
    public Map verifyOperation(ITMSPackage aPkg, boolean hidePassword, Map<String, Object> metadataInfo, AssetDescriptions descriptions) {

        if (aPkg == null) {
            return null;
        }

        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        // DryRun is sent as the string "true", not a Boolean.
        args.put(WebService.ARGUMENT_DICT__DRY_RUN_KEY, "true");
        args.put(WebService.ARGUMENT_DICT__PACKAGENAME_KEY, aPkg.packageName());
        addMetadataArgument(aPkg, args);
        args.put(WebService.ARGUMENT_DICT__PACKAGESIZE_KEY, aPkg.filesRequestedByAppleSizeSum());

        args.put(WebService.ARGUMENT_DICT__FILES_KEY, getValidFileNames(aPkg));

        Map returnValue;

        if (descriptions != null) {
            descriptions.addToArgumentsMap(args);

            Map<String, String> transportVersions = TransportProperties.transportSupplierRegistry().getAvailableVersionsByName();
            args.put(ARGUMENT_DICT__TX_TRANSPORT_VERSIONS, transportVersions);

            returnValue = this.invokeStandard("validateAssets", args, hidePassword);
        } else {
            Map logableParameters = new HashMap(1);
            logableParameters.put(WebService.ARGUMENT_DICT__METADATA_KEY, aPkg.metadataFileContents());
            returnValue = this.invokeStandard("validateMetadata", args, logableParameters, hidePassword);
        }

        return returnValue;
    }

    /**
     * Passes the EncodingHouse endpoint explicitly, so the provider and account-type rules in
     * invokeStandard do not apply to this call.
     */
    public Map<String, Object> lookupPurpleSoftwareVersions(boolean hidePassword) {

        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Map<String, Object> returnValue = this.invokeStandard("lookupPurpleSoftwareVersions", args, null, hidePassword, WebServiceEndpoint.EncodingHouse);

        return returnValue;
    }

    public Map<String, Object> authenticatePurpleProvider(boolean hidePassword) {

        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Map<String, Object> returnValue = this.invokeStandard("authenticatePurpleProvider", args, null, hidePassword, WebServiceEndpoint.EncodingHouse);

        return returnValue;
    }


    public Map<String, Object> providersOperation(boolean hidePassword) {

        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Map<String, Object> returnValue = this.invokeStandard("providersWithArguments", args, null, hidePassword);

        return returnValue;
    }


    /**
     * Adds authentication keys straight into the caller's map, so the caller's map is changed by
     * this call.
     */
    public Map<String, Object> createArtistOperation(boolean hidePassword, Map<String, Object> args) {

        addAuthenticationArguments(args);

        Map<String, Object> returnValue = this.invokeStandard("createArtist", args, null, hidePassword);

        return returnValue;
    }

    /**
     * Searches artists by name or by apple id taken from command-line options. A name wins when
     * both are given. With neither, Keywords is absent and SearchFields is an empty list. The
     * artist type defaults to ARTIST, and provider filtering is always switched off. Example:
     * locales "en-US,fr" become ["en-US","fr"]; pieces are not trimmed, so "en, fr" keeps " fr".
     */
    public Map<String, Object> artistSearchOperation(boolean hidePassword) {


        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Optional<String> optArtistName = ArtistNameOption.value();
        Optional<String> optAppleId = AppleIdOption.value();

        List<String> list = new ArrayList<>();

        if (optArtistName.isPresent()) {
            args.put(ARGUMENT_DICT__KEYWORDS, optArtistName.get());
            list.add(ARGUMENT_DICT__ARTIST_NAME);
        } else if (optAppleId.isPresent()) {
            args.put(ARGUMENT_DICT__KEYWORDS, optAppleId.get());
            list.add(ARGUMENT_DICT__APPLEID);
        }

        args.put(ARGUMENT_DICT__SEARCH_FIELDS, list);

        String searchLocale = SearchLocaleOption.searchLocale();
        if (StringUtil.stringIsNotNullAndNotEmpty(searchLocale)) {
            args.put(ARGUMENT_DICT__SEARCH_LOCALES, Arrays.asList(searchLocale.split(",")));
        }

        Optional<String> optArtistTypeName = ArtistTypeOption.typeNameValue();
        if (optArtistTypeName.isPresent()) {
            args.put(ARGUMENT_DICT__ARTIST_TYPE, optArtistTypeName.get());
        } else {
            args.put(ARGUMENT_DICT__ARTIST_TYPE, ArtistTypeOption.ArtistType.ARTIST.typeName());
        }

        args.put(ARGUMENT_DICT__EXCLUDE_FILTERING_BY_PROVIDER, Boolean.TRUE);

        // Unlike uploadStatus, the plain-text case leaves OutputFormat out rather than sending
        // "plain".
        if (XMLUtil.shouldGenerateXML()) {
            args.put(ARGUMENT_DICT__OUTPUT_FORMAT_KEY, "xml");
        }

        // The endpoint is fixed by this call rather than chosen by invokeStandard.
        Map<String, Object> returnValue = this.invokeStandard("searchArtist", args, null, hidePassword, WebServiceEndpoint.ITunesProducer);

        return returnValue;
    }

    public Map lookupVideoMetadataOperation(boolean hidePassword) {

        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        // The vendor id comes from the command-line option, not from a parameter, and may be null.
        args.put(ARGUMENT_DICT__VENDOR_ID_KEY, VendorIdOption.vendorIdentifier());

        Map<String, Object> returnValue = this.invokeStandard("lookupVideoMetadataWithArguments", args, null, hidePassword, WebServiceEndpoint.EncodingHouse);

        return returnValue;

    }

    public Map<String, Object> lookupVideoOperation(boolean hidePassword) {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        args.put(ARGUMENT_DICT__VENDOR_ID_KEY, VendorIdOption.vendorIdentifier());


        Map<String, Object> returnValue = this.invokeStandard("lookupVideoWithArguments", args, null, hidePassword, WebServiceEndpoint.EncodingHouse);

        return returnValue;
    }

    /**
     * Does nothing when the application has no host tracker. Otherwise each summary is turned into
     * a map using one ObjectMapper created for this call and shared by all summaries.
     */
    private void addHostTrackerSummariesToArgs(Map<String, Object> args) {
        Application.getTransportHostTracker().ifPresent(hostTracker -> {
            ObjectMapper objectMapper = new ObjectMapper();
            List<Map<String, Object>> hostSummaries = hostTracker.hostSummaries()
                    .stream()
                    .map(sum -> sum.toMap(objectMapper))
                    .collect(Collectors.toList());
            args.put(ARGUMENT_DICT__TX_TRANSPORT_HOST_SUMMARIES_ARRAY_KEY, hostSummaries);
        });
    }

    /**
     * Reports a failed upload. Unlike uploadDoneOperation there is no guard on the names, so the
     * call is made even with a null package name. It sends no folder path, file sizes or
     * test-transfer flag, but does send transfer time, byte count, checksum info, host summaries
     * and statistics.
     */
    public Map uploadFailed(boolean hidePassword, String newPackageName, Optional<TransportLog> transportLog, Optional<TransportLog> extraTransportLog, Long transferTime,  Long transferredBytes, Collection checksumInfo, String cpuToken, TransportType transportType, boolean isBatchMode) {
        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__NEW_PKG_NAME_KEY, newPackageName);

        transportLog.ifPresent(tl -> tl.addToArgumentsMap(args));
        extraTransportLog.ifPresent(tl -> tl.addToArgumentsMap(args));
        if (transportType != null)
            args.put(WebService.ARGUMENT_DICT__TRANSPORT_KEY, transportType.name());
        args.put(WebService.ARGUMENT_DICT__TRANSFER_TIME_KEY, transferTime);

        args.put(WebService.ARGUMENT_DICT__NUM_BYTES_TRANSFERRED_KEY, transferredBytes);
        args.put(WebService.ARGUMENT_DICT__CLIENT_CHECKSUM_INFO_KEY, checksumInfo);

        if (cpuToken != null) {
            args.put(WebService.ARGUMENT_DICT__CPU_TOKEN, cpuToken);
        }

        if (System.getProperty("k") != null) {
            args.put(WebService.ARGUMENT_DICT__THROTTLE_KEY, System.getProperty("k"));
        }

        if (isBatchMode) {
            args.put(WebService.ARGUMENT_DICT__BATCH_MODE_KEY, Boolean.TRUE);
        }

        addHostTrackerSummariesToArgs(args);

        StatisticCollector statCollector = Application.getStatisticCollector();
        args.put(WebService.ARGUMENT_DICT__STATISTICS_ARRAY_KEY, statCollector.getResults());

        Map<String, Object> returnValue = this.invokeStandard("uploadFailedWithArguments", args, hidePassword);

        return returnValue;
    }


    /**
     * Seeds the single id key and defers to lookupMetadataOperation for authentication and the
     * optional sub-item and output settings.
     */
    public Map<String, Object> lookupMetadataForVendorIdOperation(String vendorId) {

        Map<String, Object> args = new HashMap<>();

        args.put(WebService.ARGUMENT_DICT__VENDOR_ID_KEY, vendorId);
        Map<String, Object> returnValue = lookupMetadataOperation(args);
        return returnValue;

    }

    public Map<String, Object> lookupMetadataForAppleIdOperation(String appleId) {

        Map<String, Object> args = new HashMap<>();

        args.put(WebService.ARGUMENT_DICT__APPLE_ID_KEY, appleId);
        Map<String, Object> returnValue = lookupMetadataOperation(args);
        return returnValue;

    }

    /**
     * Sub-item type, sub-item ids and output type come from system properties and are each sent
     * only when set, as raw strings.
     */
    private Map<String, Object> lookupMetadataOperation(Map<String, Object> args) {
        addAuthenticationArguments(args);

        if (System.getProperty("subitemtype") != null) {
            args.put(ARGUMENT_DICT__SUB_ITEM_TYPE_KEY, System.getProperty("subitemtype"));
        }

        if (System.getProperty("subitemids") != null) {
            args.put(ARGUMENT_DICT__SUB_ITEM_IDS_KEY, System.getProperty("subitemids"));
        }

        if (System.getProperty("outputtype") != null) {
            args.put(ARGUMENT_DICT__OUTPUT_TYPE_KEY, System.getProperty("outputtype"));
        }

        Map<String, Object> returnValue = this.invokeStandard("lookupMetadataWithArguments", args, Application.shouldHidePassword());
        return returnValue;
    }

    /**
     * Integer.getInteger returns null when the seconds property is missing or not a valid integer,
     * so Seconds may be sent as null.
     */
    public Map<String, Object> sleepOperation(boolean hidePassword) {

        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Integer seconds = Integer.getInteger("seconds");

        args.put(WebService.ARGUMENT_DICT__SECONDS_KEY, seconds);

        Map<String, Object> returnValue = this.invokeStandard("sleepWithArguments", args, null, hidePassword, WebServiceEndpoint.EncodingHouse);

        return returnValue;
    }


    /**
     * Both ids may be sent together here. createMetadataTicket sends only one of them.
     */
    public Map queryTickets() {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        String vendorId = VendorIdOption.vendorIdentifier();

        if (vendorId != null) {
            args.put(WebService.ARGUMENT_DICT__VENDOR_ID_KEY, vendorId);
        }

        if (System.getProperty("apple_id") != null) {
            args.put(WebService.ARGUMENT_DICT__APPLE_ID_KEY, System.getProperty("apple_id"));
        }

        // This overload hides the password in the log by default.
        Map<String, Object> returnValue = this.invokeStandard("queryTickets", args);

        return returnValue;
    }

    public Map listReportTypes() {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Map<String, Object> returnValue = this.invokeStandard("listReportTypes", args);

        return returnValue;
    }

    public Map listReports() {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Map<String, Object> returnValue = this.invokeStandard("listReports", args);

        return returnValue;
    }

    /**
     * The report date is forwarded as whatever object the caller gives. A null date leaves the key
     * out.
     */
    public Map requestReport(String type, Object reportDate) {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__REPORT_TYPE_KEY, type);

        if (reportDate != null) {
            args.put(WebService.ARGUMENT_DICT__REPORT_DATE_KEY, reportDate);
        }

        Map<String, Object> returnValue = this.invokeStandard("requestReport", args);

        return returnValue;
    }

    /**
     * A static schema sends StaticSchema, and SchemaType only when the option supports one.
     * Otherwise the schema value goes under SchemaPackage, and SchemaType is always put, even when
     * the property is null.
     */
    public Map generateSchema() {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        if (SchemaOption.isStaticSchema()) {
            args.put(WebService.ARGUMENT_DICT__STATIC_SCHEMA, SchemaOption.getSchemaValue());
            if (SchemaOption.supportsSchemaType()) {
                args.put(WebService.ARGUMENT_DICT__SCHEMA_TYPE, System.getProperty("schemaType"));
            }
        } else {
            args.put(WebService.ARGUMENT_DICT__SCHEMA_PACKAGE, SchemaOption.getSchemaValue());
            args.put(WebService.ARGUMENT_DICT__SCHEMA_TYPE, System.getProperty("schemaType"));
        }

        Map<String, Object> returnValue = this.invokeStandard("generateSchema", args);

        return returnValue;
    }

    public Map metadataGuidesForDownloadWithArgumentsOperation(boolean hidePassword) {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Map<String, Object> returnValue = this.invokeStandard("metadataGuidesForDownloadWithArguments", args, null, hidePassword);

        return returnValue;
    }

    @Deprecated
    public Map iTunesExtraQCForDownloadOperation(boolean hidePassword) {

        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        // All four values come from options or system properties and are put even when null.
        args.put(WebService.ARGUMENT_DICT__VENDOR_ID_KEY, VendorIdOption.vendorIdentifier());

        args.put(WebService.ARGUMENT_DICT__APPLE_ID_KEY, System.getProperty("apple_id"));

        args.put(WebService.ARGUMENT_DICT__STATE_KEY, System.getProperty("state"));
        args.put(WebService.ARGUMENT_DICT__QUALITY_KEY, System.getProperty("quality"));


        Map<String, Object> returnValue = this.invokeStandard("iTunesExtraQCForDownloadWithArguments", args, null, hidePassword);

        return returnValue;
    }

    @Deprecated
    public Map iTunesLpQcForDownloadOperation(boolean hidePassword) {

        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__VENDOR_ID_KEY, VendorIdOption.vendorIdentifier());

        args.put(WebService.ARGUMENT_DICT__APPLE_ID_KEY, System.getProperty("apple_id"));

        args.put(WebService.ARGUMENT_DICT__STATE_KEY, System.getProperty("state"));
        args.put(WebService.ARGUMENT_DICT__QUALITY_KEY, System.getProperty("quality"));

        // invokeStandard appends the same client fields again, so the values put here are simply
        // written a second time.
        appendClientInformationToArgs(args);

        Map<String, Object> returnValue = this.invokeStandard("iTunesLpQcForDownloadWithArguments", args, null, hidePassword);

        return returnValue;
    }

    /**
     * Sends the given file name list as-is under Files, to learn how the service classifies each
     * file.
     */
    public Map queryAssetTypes(List<String> files) {

        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__FILES_KEY, files);

        Map<String, Object> returnValue = this.invokeStandard("queryAssetTypes", args);

        return returnValue;
    }

    public Map validateRawAssets(AssetDescriptions descriptions) {

        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        // With null descriptions only authentication and client fields are sent.
        if (descriptions != null) {
            descriptions.addToArgumentsMap(args);
        }

        Map<String, Object> returnValue = this.invokeStandard("validateRawAssets", args);

        return returnValue;
    }

    /**
     * Does not call addAuthenticationArguments, so no session is established first. Username and
     * password from the options are placed directly in the request, and the log hides the
     * password. Email is put even when the property is null.
     */
    public Map createEncodingHouseUserAddRequest() {

        Map<String, Object> args = new HashMap<String, Object>();

        String username = UsernameOption.username();
        if (username != null) {
            args.put(WebService.ARGUMENT_DICT__USERNAME_KEY, username);
        }

        String password = System.getProperty("p");
        if (password != null) {
            args.put(WebService.ARGUMENT_DICT__PASSWORD_KEY, password);
        }

        String encodingHouse = System.getProperty("encodingHouse");
        if (encodingHouse != null) {
            args.put(WebService.ARGUMENT_DICT__ENCODING_HOUSE_KEY, encodingHouse);
        }

        args.put(WebService.ARGUMENT_DICT__EMAIL_KEY, System.getProperty("email"));

        Map<String, Object> returnValue = this.invokeStandard("createEncodingHouseUserAddRequest", args, null, true, WebServiceEndpoint.EncodingHouse);

        return returnValue;
    }

    /**
     * The Email argument is read from the email system property, and the call goes to the
     * EncodingHouse endpoint with passwords hidden in the log.
     */
    public Map deleteEncodingHouseUser(String email) {

        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__EMAIL_KEY, System.getProperty("email"));

        Map<String, Object> returnValue = this.invokeStandard("deleteEncodingHouseUser", args, null, true, WebServiceEndpoint.EncodingHouse);

        return returnValue;

    }

    public Map listEncodingHouseUsers(boolean includeInactive) {
        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);


        // Sent as a Boolean, so false is transmitted explicitly rather than omitted.
        args.put(WebService.ARGUMENT_DICT__INCLUDE_INACTIVE, includeInactive);

        Map returnValue = this.invokeStandard("listEncodingHouseUsers", args, null, true, WebServiceEndpoint.EncodingHouse);

        return returnValue;

    }

    public Map requestiTunesConnectArtistBinding(String xml) {
        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__REQUEST_ITUNES_CONNECT_ACTIVATION_URL_XML, xml);

        Map returnValue = this.invokeStandard("requestiTunesConnectArtistBinding", args);

        return returnValue;

    }

    /**
     * Builds a metadata ticket. The vendor_id property wins over apple_id. Each string field is
     * sent when non-null, even if empty. Each list is sent only when non-null and non-empty.
     * Example: trackTitles = [] and note = "" sends Note but not TrackTitles.
     */
    public Map createMetadataTicket(String playlistTitle, String playlistTitleTranslation, String versionTitle,
                                    List<String> trackTitles, List<String> trackTitleTranslations, List<String> trackTitleVersions,
                                    String playlistGenre, List<String> trackGenres, String playlistArtist, List<String> trackArtists, String note) {
        Map<String, Object> args = new HashMap<String, Object>();

        addAuthenticationArguments(args);

        if (System.getProperty("vendor_id") != null) {
            args.put(WebService.ARGUMENT_DICT__VENDOR_ID_KEY, System.getProperty("vendor_id"));
        } else if (System.getProperty("apple_id") != null) {
            args.put(WebService.ARGUMENT_DICT__APPLE_ID_KEY, System.getProperty("apple_id"));
        }

        // should this be tacked onto the userinfo?
        if (playlistTitle != null) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_PLAYLIST_TITLE, playlistTitle);
        }


        if (playlistTitleTranslation != null) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_PLAYLIST_TITLE_TRANSLATION, playlistTitleTranslation);
        }

        if (versionTitle != null) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_VERSION_TITLE, versionTitle);
        }

        if (trackTitles != null && trackTitles.isEmpty() == false) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_TITLES, trackTitles);
        }

        if (trackTitleTranslations != null && trackTitleTranslations.isEmpty() == false) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_TITLE_TRANSLATIONS, trackTitleTranslations);
        }

        if (trackTitleVersions != null && trackTitleVersions.isEmpty() == false) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_TITLE_VERSIONS, trackTitleVersions);
        }

        if (playlistGenre != null) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_PLAYLIST_GENRE, playlistGenre);
        }

        if (trackGenres != null && trackGenres.isEmpty() == false) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_GENRES, trackGenres);
        }

        if (playlistArtist != null) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_PLAYLIST_ARTIST, playlistArtist);
        }

        if (trackArtists != null && trackArtists.isEmpty() == false) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_TRACK_ARTISTS, trackArtists);
        }

        if (note != null) {
            args.put(WebService.ARGUMENT_DICT__CREATE_METADATA_TICKET_NOTE, note);
        }

        Map returnValue = this.invokeStandard("createMetadataTicket", args);

        return returnValue;

    }

    public Map<String, Object> authenticateForTransportDiscovery() {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        Map<String, Object> returnValue = this.invokeStandard("authenticateForTransportDiscovery", args);

        return returnValue;
    }

    /**
     * Asks the service to place an upload on a transport pod or host. Unlike
     * authenticateOperation, pod and host come from parameters, though mount still comes from the
     * mount property. A non-null pod suppresses the host.
     */
    public Map<String, Object> assignTransportPodToUpload(String newPkgName, String cpuToken, String transport, String podName, String hostName) {
        Map<String, Object> args = new HashMap<>();

        addAuthenticationArguments(args);

        args.put(WebService.ARGUMENT_DICT__NEW_PKG_NAME_KEY, newPkgName);

        args.put(WebService.ARGUMENT_DICT__TRANSPORT_KEY, transport);

        String mount = System.getProperty("mount");

        if (mount != null) {
            args.put(WebService.ARGUMENT_DICT__MOUNT_KEY, mount);
        }


        if (podName != null) {
            args.put(WebService.ARGUMENT_DICT__POD_NAME_KEY, podName);
        } else if (hostName != null) {
            args.put(WebService.ARGUMENT_DICT__HOST_NAME_KEY, hostName);
        }

        if (cpuToken != null) {
            args.put(WebService.ARGUMENT_DICT__CPU_TOKEN, cpuToken);
        }


        Map<String, Object> returnValue = this.invokeStandard("assignTransportPodToUpload", args);

        return returnValue;
    }

    /**
     * Opens a session. It uses the new-session argument helper because addAuthenticationArguments
     * would call establishSessionAuthentication, which calls back into this method while no
     * session exists. From the reply it maps provider short names to public ids and stores the
     * result in the ProviderPublicId property.
     */
    public Map<String, Object> authenticateForSession() {

        Map<String, Object> args = new HashMap<>();

        addAuthenticationArgumentsForNewSession(args);

        Map<String, Object> returnValue = this.invokeStandard("authenticateForSession", args);

        // post-processing of the provider public id map returned by the service

        if ( null != returnValue) {
            @SuppressWarnings("unchecked") Map<String, String> shortNameMap = (Map<String, String>) returnValue.get(RETURN_DICT__PROVIDER_PUBLIC_IDS_KEY);
            if (null != shortNameMap) {

                // The three lookups run in order: provider name, then the ASC name, then the ITC
                // name. Each hit overwrites the property, so the last match wins. Example: if both
                // the provider and ITC names map to ids, the ITC id is kept.
                Optional.ofNullable(shortNameMap.get(ProviderNameOption.providerName()))
                        .ifPresent(ppid -> System.setProperty(OptionName.ProviderPublicId.getPropertyKey(),ppid));
                
                AscProviderNameOption.optValue().flatMap(shortName -> Optional.ofNullable(shortNameMap.get(shortName)))
                        .ifPresent(ppid -> System.setProperty(OptionName.ProviderPublicId.getPropertyKey(),ppid));

                ItcProviderNameOption.optValue().flatMap(shortName -> Optional.ofNullable(shortNameMap.get(shortName)))
                        .ifPresent(ppid -> System.setProperty(OptionName.ProviderPublicId.getPropertyKey(),ppid));

            }
        }

        return returnValue;

    }

    /**
     * Acts only when there is no session and session authentication is enabled. It logs an
     * Authenticating phase event and then runs authenticateForSession through the retrying
     * invoker. The returned map is not used here; the effect comes from what that call sets along
     * the way.
     */
    public void establishSessionAuthentication() {
        if (!hasSession() && SessionAuthenticationInformation.shouldUseSessionAuthentication()) {
            // we need a session
            ImmutablePhaseChangeEvent.builder().name(CommonPhases.Authenticating.getPhaseName()).build().map(Logger::writeEvent);
            Map map = WebServiceInvokerSupplier.get().invokeWithRetry(new WebServiceInvoker.Invocation<Map<String, Object>>() {
                @Override
                public Map<String, Object> invoke() {
                    return authenticateForSession();
                }
            });
        }
    }

    /**
     * A non-empty serviceAddress property tests that address. Otherwise the EncodingHouse endpoint
     * is tested. The result is whatever the subclass test returns.
     */
    public boolean performDiagnostic() {
        Logger.info("Performing web service diagnostic test ...");

        boolean returnValue = false;

        String serviceAddress = System.getProperty("serviceAddress");

        if (serviceAddress != null && serviceAddress.length() > 0) {
            returnValue = this.testServiceAddress(serviceAddress);
        } else {
            returnValue = this.testServiceEndpoint(WebServiceEndpoint.EncodingHouse);
        }

        Logger.info("Done performing web service diagnostic test.");

        return returnValue;
    }

    /**
     * Convenience overloads. They default hidePassword to true, logable parameters to none and
     * headers to an empty list, then reach the endpoint-choosing overload.
     */
    protected Map<String, Object> invokeStandard(String operationName, Map<String, Object> args) {
        return this.invokeStandard(operationName, args, true);
    }

    protected Map<String, Object> invokeStandard(String operationName, Map<String, Object> args, boolean hidePassword) {
        return this.invokeStandard(operationName, args, null, hidePassword);
    }

    protected Map<String, Object> invokeStandard(String operationName, Map<String, Object> args, boolean hidePassword, List<Header> headers) {
        return this.invokeStandard(operationName, args, null, hidePassword,headers);
    }

    protected Map<String, Object> invokeStandard(String operationName, Map<String, Object> args, Map<String, Object> logableParameters, boolean hidePassword) {
        return this.invokeStandard(operationName, args, logableParameters, hidePassword, Collections.emptyList());
    }

    /**
     * Chooses the endpoint. By default it is EncodingHouse exactly when a provider name option was
     * given. In provider mode with an account_type set, the two connect account types force the
     * other endpoint. "encoding_house" and any unrecognised value force EncodingHouse. Example:
     * mode provider with account_type "xyz" uses EncodingHouse even without a provider name.
     */
    protected Map<String, Object> invokeStandard(String operationName, Map<String, Object> args, Map<String, Object> logableParameters, boolean hidePassword, List<Header> headers) {
        boolean callEncodingHouseService = ProviderNameOption.wasProviderNameGiven();

        Optional<String> modeValue = SysProps.getString("m");

        if (modeValue.isPresent() && modeValue.get().equalsIgnoreCase("provider")) {
            Optional<String> accountTypeValue = SysProps.getString("account_type");

            if (accountTypeValue.isPresent()) {
                if ("app_store_connect".equalsIgnoreCase(accountTypeValue.get())) {
                    callEncodingHouseService = false;
                } else if ("itunes_connect".equalsIgnoreCase(accountTypeValue.get())) {
                    callEncodingHouseService = false;
                } else if ("encoding_house".equalsIgnoreCase(accountTypeValue.get())) {
                    callEncodingHouseService = true;
                } else {
                    callEncodingHouseService = true;
                }
            }
        }

        WebServiceEndpoint endpoint = callEncodingHouseService ? WebServiceEndpoint.EncodingHouse : WebServiceEndpoint.ITunesProducer;

        return this.invokeStandard(operationName, args, logableParameters, hidePassword,headers, endpoint);
    }

    protected Map<String, Object> invokeStandard(String operationName, Map<String, Object> args, Map<String, Object> logableParameters, boolean hidePassword, WebServiceEndpoint rpcEndpoint) {
        return this.invokeStandard(operationName, args, logableParameters, hidePassword, Collections.emptyList(), rpcEndpoint);
    }

    /**
     * Core call path, which changes args in place. It adds client fields, the command line, the
     * previous call's duration and a client timestamp, then logs a filtered copy and delegates to
     * invoke. Unrecoverable and data-center-exhausted failures propagate. Any other
     * RuntimeException is logged and null is returned, so callers must expect null.
     */
    protected Map<String, Object> invokeStandard(String operationName, Map<String, Object> args,
                                                 Map<String, Object> logableParameters, boolean hidePassword, List<Header> headers, WebServiceEndpoint rpcEndpoint) {
        Map<String, Object> returnValue = null;

        Logger.extreme("Using operation named: " + operationName);

        try {

            appendClientInformationToArgs(args);

            args.put(WebService.ARGUMENT_DICT__TRANSPORTER_ARGS_KEY, Application.commandLineArgsAsString());

            StatisticCollector statCollector = Application.getStatisticCollector();
            // Starting a statistic returns the one before it. Its duration is sent only if it
            // finished, so the very first call of a run sends no duration.
            Statistic previousStat = statCollector.startOperationReturningPreviousStatistic(operationName);
            if (null != previousStat && previousStat.isFinished()) {
                Double secs = previousStat.getDurationInSeconds();
                args.put(ARGUMENT_DICT__STATISTICS_PREVIOUS_CALL_DURATION_IN_SECS_KEY, secs);
            }

            // Local wall-clock time in ISO 8601 extended form with the zone offset, taken just
            // before the request is built.
            String nowString = DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format(System.currentTimeMillis());
            args.put(ARGUMENT_DICT__STATISTICS_CLIENT_START_DATE_TIME_ZONE_ISO_KEY, nowString);

            // Logging works on a separate copy, so masking and suppression never alter what is
            // sent. Logable parameters are merged in afterwards and therefore override filtered
            // entries with the same key.
            Map<String, Object> toLog = this.filterLogableArguments(args);
            if (null != logableParameters) {
                toLog.putAll(logableParameters);
            }

            this.logInputParameters(toLog, hidePassword);

            try {
                // The per-call headers reach the subclass here. Most public operations pass an
                // empty list.
                returnValue = this.invoke(rpcEndpoint, operationName, args,headers);
            } finally {
                // Runs even when invoke throws. In that case returnValue is still null when the
                // message collectors and the update-override check receive it.
                statCollector.stopCurrent();

                // collect/store info messages, then honor both warning messages and update override messages.
                Application.collectInfoMessages(returnValue);
                Application.collectWarningMessages(returnValue);
                Application.checkUpdateOverride(returnValue);
            }

        } catch (UnrecoverableOperationException | DataCentersExhaustedException uox) {
            // These two are re-thrown unchanged so callers can stop or switch data centers. The
            // generic catch below would otherwise swallow them.
            throw uox;
        } catch (RuntimeException t) {
            Logger.error("An error occurred while invoking service method: " + operationName, t);
        }

        return returnValue;
    }

    /**
     * Runs a typed service method. WebServiceOptions on the method's class decide authentication,
     * which argument keys may be logged and whether passwords are hidden. Without the annotation
     * the call is authenticated and passwords are hidden. A non-null args map from the method is
     * changed in place. The raw result map, possibly null, is handed to getResultFromResponse.
     */
    public <Request, Response> Response invokeServiceMethod(@Nonnull WebServiceMethod<Request, Response> serviceMethod) {
        assert null != serviceMethod;

        Map<String, Object> authArgugments = new HashMap<>();
        Map<String, Object> args = serviceMethod.getArgs() == null ? new HashMap<>() : serviceMethod.getArgs();

        Map<String, Object> results = null;

        Class<?> klass = serviceMethod.getClass();

        WebServiceOptions serviceOptions = klass.getAnnotation(WebServiceOptions.class);

        if (null != serviceOptions) {
            if (serviceOptions.needsAuthentication()) {
                addAuthenticationArguments(authArgugments);
                authArgugments.entrySet().stream().forEach(entry -> args.put(entry.getKey(), entry.getValue()));
            }

            String[] loggableParameterNames = serviceOptions.loggableParameterNames();
            Map<String, Object> loggableParameters = null;
            if (null != loggableParameterNames && loggableParameterNames.length > 0) {
                // "*" passes the whole args map as logable parameters. Because invokeStandard
                // merges them over the filtered copy, values that filterLogableArguments skipped
                // or masked are logged again.
                if (loggableParameterNames[0].equals("*")) {
                    loggableParameters = args;
                } else {
                    loggableParameters = new HashMap<>();
                    // Listed names that are absent or null are left out of the log. Order in the
                    // annotation does not matter.
                    for (String key : loggableParameterNames) {
                        Object value = args.get(key);
                        if (null != value) {
                            loggableParameters.put(key, value);
                        }
                    }
                }
            }

            results = invokeStandard(serviceMethod.getOperationName(), args, loggableParameters, serviceOptions.hidePassword(),Collections.emptyList(), serviceMethod.getEndpoint());

        } else {
            // Make all operations authenticated by default if they do not have explicit annotated options.

            addAuthenticationArguments(authArgugments);

            authArgugments.entrySet().stream().forEach(entry -> args.put(entry.getKey(), entry.getValue()));


            results = invokeStandard(serviceMethod.getOperationName(), args, null, true, serviceMethod.getEndpoint());
        }
        return serviceMethod.getResultFromResponse(results);
    }


    protected abstract Map<String, Object> invoke(WebServiceEndpoint endpoint, String operationName, Map<String, Object> args, List<Header> headers);

    protected abstract boolean testServiceAddress(String serviceAddress);

    protected abstract boolean testServiceEndpoint(WebServiceEndpoint endpoint);



    /**
     * Adds only identity details for the current session, never credentials. The provider name or
     * ITC provider name each also request the provider public id in the reply. The app platform is
     * sent when given.
     */
    private void addAuthenticationArgumentsInSession(Map<String, Object> args) {
        if (ProviderNameOption.wasProviderNameGiven()) {
            args.put(WebService.ARGUMENT_DICT__PROVIDERNAME_KEY, ProviderNameOption.providerName());
            args.put(WebService.ARGUMENT_DICT__INCLUDE_PROVIDER_PUBLIC_ID_KEY, Boolean.TRUE);
        }


        OptionHelper.itcProviderName().ifPresent(providerName -> {
            args.put(ARGUMENT_DICT__ITCPROVIDERNAME_KEY, providerName);
            args.put(ARGUMENT_DICT__INCLUDE_PROVIDER_PUBLIC_ID_KEY, Boolean.TRUE);
        });

        if (AppPlatformOption.hasAppPlatform()) {
            String result = AppPlatformOption.appPlatform();
            args.put(ARGUMENT_DICT__APP_PLATFORM_KEY, result);
        }

    }

    /**
     * Order matters: the session is established first, possibly with a full authenticateForSession
     * round trip, before the identity keys are added.
     */
    private void addAuthenticationArguments(Map<String, Object> args) {
        // we need to authenticate:
        this.establishSessionAuthentication();

        // and to add in the information we need about that information.

        addAuthenticationArgumentsInSession(args);
    }

    private void addAuthenticationArgumentsForNewSession(Map<String, Object> args) {
        addAuthenticationArgumentsInSession(args);
    }

    /**
     * Each client field is read fresh from system properties or configuration on every call and is
     * sent only when present. A missing one is omitted rather than sent as null.
     */
    private void appendClientInformationToArgs(Map<String, Object> args) {


        String client = System.getProperty("transporter.client");
        String clientVersion = System.getProperty("transporter.client.version");
        String application = System.getProperty("projectName");
        String applicationVersion = System.getProperty("versionNumber");
        String osIdentifier = getOSIdentifier();
        String baseApplicationVersion = ConfigurationUtil.getBaseInstallVersion();
        String mode = System.getProperty("m");
        Optional<String> optContainerType = SysProps.getString("transporter.container.type");


        if (baseApplicationVersion != null) {
            args.put(WebService.ARGUMENT_DICT__BASE_VERSION_KEY, baseApplicationVersion);
        }

        if (application != null) {
            args.put(WebService.ARGUMENT_DICT__APPLICATION_KEY, application);
        }

        if (applicationVersion != null) {
            args.put(WebService.ARGUMENT_DICT__VERSION_KEY, applicationVersion);
        }

        if (osIdentifier != null) {
            args.put(WebService.ARGUMENT_DICT__OS_IDENTIFIER_KEY, osIdentifier);
        }

        if (client != null) {
            args.put(WebService.ARGUMENT_DICT__CLIENT_KEY, client);
        }

        if (clientVersion != null) {
            args.put(WebService.ARGUMENT_DICT__CLIENT_VERSION_KEY, clientVersion);
        }

        if (mode != null) {
            args.put(ARGUMENT_DICT__MODE_KEY, mode);
        }

        if (optContainerType.isPresent()) {
            args.put(WebService.ARGUMENT_DICT__TX_OS_CONTAINER_TYPE_KEY, optContainerType.get());
        }
    }

    /**
     * Builds the log copy. Asset description payloads are left out altogether. The HTTP header
     * entry is masked. Compressed metadata and compressed transport logs appear as "(suppressed)".
     * Every other key keeps its value. args itself is never changed.
     */
    private Map<String, Object> filterLogableArguments(Map<String, Object> args) {
        Map<String, Object> result = new HashMap<>();
        for (String key : args.keySet()) {

            if (ARGUMENT_DICT__ASSET_DESCRIPTIONS_KEY.equals(key)
                    || ARGUMENT_DICT__ASSET_DESCRIPTIONS_COMPRESSED_KEY.equals(key)) {
                continue;
            }

            if (ARGUMENT_DICT__HSA2HEADERS_KEY.equals(key)) {
                result.put(key, "**hidden value**");
                continue;
            }

            if (ARGUMENT_DICT__METADATA_COMPRESSED_KEY.equals(key) || "TransportLogCompressed".equals(key)
                    || "ExtraTransportLogCompressed".equals(key)) {
                result.put(key, "(suppressed)");
                continue;
            }

            result.put(key, args.get(key));
        }
        return result;
    }

    /**
     * Relies on allPackageFiles for what counts as valid and keeps only each file's last name
     * component.
     */
    private List<String> getValidFileNames(ITMSPackage itmsPackage) {
        List<File> validFiles = itmsPackage.allPackageFiles();
        List<String> validFileNames = new ArrayList<String>();

        for (File file : validFiles) {
            validFileNames.add(file.getName());
        }

        return validFileNames;
    }

    /**
     * Metadata is gzip-compressed and Base64-encoded by default. The disableParameterCompression
     * property, or a compression IOException, falls back to the plain text under Metadata. Either
     * way exactly one of the two keys is set. A checksum failure is only logged, and
     * MetadataChecksum is then absent.
     */
    private void addMetadataArgument(ITMSPackage itmsPackage, Map<String, Object> arguments) {
        if (System.getProperty("disableParameterCompression") != null) {
            arguments.put(WebService.ARGUMENT_DICT__METADATA_KEY, itmsPackage.metadataFileContents());
        } else {
            try {
                arguments.put(WebService.ARGUMENT_DICT__METADATA_COMPRESSED_KEY, StreamUtil.stringToBase64Gzip(itmsPackage.metadataFileContents()));
            } catch (IOException e) {
                Logger.info("Failed to compress metadata.xml; sending raw bytes", e);
                arguments.put(WebService.ARGUMENT_DICT__METADATA_KEY, itmsPackage.metadataFileContents());
            }
        }

        try {
            arguments.put(WebService.ARGUMENT_DICT__METADATA_CHECKSUM_KEY, itmsPackage.metadataFileChecksum());
        } catch (Exception e) {
            Logger.warn("Failed to md5 metadata.xml", e);
        }
    }


    /**
     * Logs parameters at extreme level in sorted key order. With hidePassword, a String value is
     * masked when it equals the p property or sits under the DSToken or header key. Transport-log
     * keys show only null or not null. Everything else goes through convertToDisplayValue. When p
     * is unset, equals(null) is false, so only the key rules apply.
     */
    protected void logInputParameters(Map<String, Object> parameters, boolean hidePassword) {
        if (parameters == null) {
            return;
        }

        String passwordValue = System.getProperty("p");

        // Sort by key

        List<String> sortedKeys = new ArrayList<String>(parameters.keySet());
        Collections.sort(sortedKeys);

        Iterator<String> iterator = sortedKeys.iterator();

        Logger.extreme("Apple's web service operation input parameters:");

        while (iterator.hasNext()) {
            String key = iterator.next();

            // Log all values
            Object aParameter = parameters.get(key);

            boolean isParameterString = false;
            if (aParameter instanceof String) {
                isParameterString = true;
            }

            String valueToDisplay = null;

            if (hidePassword && isParameterString && (aParameter.equals(passwordValue) ||
                    key.equalsIgnoreCase(ARGUMENT_DICT__DSTOKEN_KEY) ||
                    key.equalsIgnoreCase(ARGUMENT_DICT__HSA2HEADERS_KEY))) {
                valueToDisplay = "**hidden value**";
            } else if (displayStringForKeyShouldBeNullOrNotNullString(key)) {
                valueToDisplay = this.nullOrNotNullDisplayStringForValue(aParameter);
            } else {

                valueToDisplay = this.convertToDisplayValue(aParameter);
            }

            if (valueToDisplay != null) {
                Logger.extreme("  parameter " + key + " = " + valueToDisplay);
            }
        }
    }

    /**
     * True for the two transport-log keys and for keys named by the two image-validation
     * properties. Their values are never printed, only whether they are null.
     */
    private boolean displayStringForKeyShouldBeNullOrNotNullString(Object aKey) {
        if (!(aKey instanceof String)) {
            return false;
        }

        String keyString = (String) aKey;

        if (keyString == null || keyString.length() == 0) {
            return false;
        }


        if (keyString.equals("TransportLog") ||
                keyString.equals("ExtraTransportLog") ||
                keyString.equals(System.getProperty("imageValidationActionKey")) ||
                keyString.equals(System.getProperty("imageValidationMinimumSizeFailMessageKey"))) {
            return true;
        }

        return false;
    }

    private String nullOrNotNullDisplayStringForValue(Object aValue) {
        String displayString = "null value";

        if (aValue != null) {
            displayString = "not null value (just not showing the value)";
        }

        return displayString;
    }

    /**
     * Turns a value into log text. Object arrays become "[a, b]" with each element converted
     * recursively. Checksum/gzip blob maps become a marker. Other maps are rebuilt with converted
     * values, and a RuntimeException during conversion falls back to toString. Example: new
     * Object[]{"x", null} gives "[x, (null)]". Lists are not arrays and use their own toString.
     */
    private String convertToDisplayValue(Object value) {
        if (value == null) {
            return "(null)";
        }

        if (Object[].class.isAssignableFrom(value.getClass())) {
            Object[] prototype = (Object[]) value;
            StringBuilder builder = new StringBuilder();

            builder.append("[");
            for (int index = 0; index < prototype.length; index++) {
                if (index > 0) {
                    builder.append(", ");
                }
                builder.append(this.convertToDisplayValue(prototype[index]));
            }
            builder.append("]");

            return builder.toString();
        } else if (Map.class.isAssignableFrom(value.getClass())) {
            Map valueAsHashMap = (Map) value;

            if (this.mapIsChecksumGzipBlob(valueAsHashMap)) {
                return "-ChecksumGzipBlob-";
            } else {
                HashMap<Object, String> displayableHashMap = new HashMap<Object, String>();
                for (Object key : valueAsHashMap.keySet()) {
                    Object valueFromHashMap = valueAsHashMap.get(key);

                    String displayStringForValueFromHashMap = "(null)";
                    if (displayStringForKeyShouldBeNullOrNotNullString(key)) {
                        displayStringForValueFromHashMap = this.nullOrNotNullDisplayStringForValue(valueFromHashMap);
                    } else if (valueFromHashMap != null) {
                        try {
                            displayStringForValueFromHashMap = this.convertToDisplayValue(valueFromHashMap);
                        } catch (RuntimeException re) {
                            displayStringForValueFromHashMap = valueFromHashMap.toString();
                        }
                    }

                    displayableHashMap.put(key, displayStringForValueFromHashMap);
                }

                return displayableHashMap.toString();
            }
        }

        return value.toString();
    }

    /**
     * Logs a reply after dropping hidden keys and checksum-blob values. It also rewrites
     * ErrorMessage and Errors entries inside the caller's map when overridenErrorMessage matches,
     * so the rewritten text is what callers see. Password-like keys are masked when hidePassword
     * is set, and SharedSecret is always masked. A key that was hidden from the log is never
     * rewritten.
     */
    protected void logReturnValue(Map<String, Object> returnValue, boolean hidePassword) {
        if (returnValue == null) {
            return;
        }

        Set keys = returnValue.keySet();
        if (keys == null) {
            return;
        }

        List<String> visibleKeys = new ArrayList<>(keys.size());

        for (Object aKey : keys) {
            if (this.shouldHideResponseKey((String) aKey)) {
                continue;
            }

            Object aValue = returnValue.get(aKey);

            if (shouldHideResponseValue(aValue)) {
                continue;
            }
            visibleKeys.add((String) aKey);
        }

        if (visibleKeys.isEmpty()) {
            Logger.extreme("Apple's web service operation returned");
            return;
        }

        Logger.extreme("Apple's web service operation return value:");

        for (String aKey : visibleKeys) {
            Object aValue = returnValue.get(aKey);
            String value = null;

            if (aKey.equals("ErrorMessage") && null != aValue && aValue instanceof String) {
                String val = this.overridenErrorMessage((String) aValue);

                if (null != val) {
                    returnValue.put(aKey, val);
                    aValue = val;
                }
            } else if (aKey.equals("Errors") && aValue instanceof Object[]) {
                Object[] errors = (Object[]) aValue;
                int i = 0;
                for (Object obj : errors) {
                    if (obj instanceof String) {
                        String ovrVal = this.overridenErrorMessage((String) obj);
                        if (null != ovrVal) {
                            errors[i] = ovrVal;
                        }
                    }
                    ++i;
                }

                returnValue.put(aKey, errors);
            }

            if (hidePassword && aKey.toLowerCase().indexOf("password") != -1) {
                value = "**hidden value**";
            } else if (aKey.equalsIgnoreCase("SharedSecret")) {
                value = "**hidden value**";
            } else if (displayStringForKeyShouldBeNullOrNotNullString(aKey)) {
                value = this.nullOrNotNullDisplayStringForValue(aValue);
            } else {
                value = this.convertToDisplayValue(aValue);
            }

            Logger.extreme("  parameter " + aKey + " = " + value);
        }
    }

    /**
     * Swaps in a clearer message only when the reply contains that code in brackets, no password
     * was provided and one is required. Every other message returns null, which means "keep the
     * original".
     */
    private String overridenErrorMessage(String message) {
        if (message.contains("(-20101)") && !PasswordOption.wasProvided() && PasswordOption.shouldProvidePassword()) {
            return "The password must have a non-empty value.";
        }
        return null;
    }

    /**
     * Only maps can be hidden here, and only when they carry both checksum-blob keys.
     */
    private boolean shouldHideResponseValue(Object aValue) {
        if (!(aValue instanceof Map)) {
            return false;
        }

        Map mapValue = (Map) aValue;

        if (this.mapIsChecksumGzipBlob(mapValue)) {
            return true;
        }

        return false;
    }

    /**
     * Session info is a pair. The left part is the session id and the right part is the shared
     * secret used by addSessionHeaders.
     */
    public String sessionId() {
        return (String) authStateMachine.getSessionInfo().getLeft();
    }

    protected String sharedSecret() {
        return (String) authStateMachine.getSessionInfo().getRight();
    }

    public boolean hasSession() {

        return authStateMachine.isAuthenticated();

    }

    /**
     * The message language option wins. Otherwise the JVM default locale is used. Example: en_US
     * gives "en-US", plain English with no country gives "en", and a three-letter language code
     * gives empty.
     */
    protected Optional<String> getLocaleString() {

        Optional<String> optMessageLocale = MessageLanguageOption.optValue();

        if (optMessageLocale.isPresent()) {
            return optMessageLocale;
        }

        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();

        if (language.length() != 2) {
            return Optional.empty();
        }

        if (country.length() != 2) {
            return Optional.of(language);
        }

        return Optional.of(language + "-" + country);
    }

    /**
     * Order matters: arguments are augmented and headers updated from the current state before the
     * state machine authenticates when it is not already authenticated.
     */
    protected void preProcessRequest(@Nonnull String operationName, @Nonnull Map<String, Object> args, @Nonnull HttpPost post) throws Exception {

        authenticationArgumentAugmenter.updateArgs(args);

        authStateMachine.updateHeaders(post);

        if (!authStateMachine.isAuthenticated()) {
            authStateMachine.authenticate();
        }
    }


    /**
     * Post-processes a reply. It logs it with passwords hidden, turns on smart-client debugging
     * when asked, normalises one keepSessionAlive failure code, then either reschedules keep-alive
     * from SessionExpiration or invalidates the session on SessionInvalid, and finally hands
     * StreamingSettings to StreamingParameters. Null or empty replies stop right after logging.
     */
    protected void preProcessResult(@Nonnull String operationName, @Nonnull StatusLine statusLine, @Nullable Map<String, Object> result) {
        assert null != operationName;

        this.logReturnValue(result, true);


        if (null == result || result.isEmpty()) {
            return;
        }

        if (MapUtil.booleanValueForKey(result, RETURN_DICT__ENABLE_SMART_CLIENT_LOGGING_KEY)) {
            if (!Boolean.getBoolean("debugSmartClient")) {
                // set it to true and our Logger class will do its thing.
                Logger.debug("SMART-CLIENT: Activating smart client debugging.");
                // Setting this system property is what switches the logger's smart-client
                // debugging on. It is set once and never turned off here.
                System.setProperty("debugSmartClient", String.valueOf(true));
            }
        }

        String successKey = System.getProperty("successKey");

        String errorCodeKey = System.getProperty("errorCodeKey");


        if ("keepSessionAlive".equals(operationName)) {
            Boolean success = (Boolean) result.get(successKey);
            if (null != success && !success) {
                Number errorCode = (Number) result.get(errorCodeKey);
                // A failed keepSessionAlive with error code 4002 is recast as a success with
                // SessionInvalid set. With no SessionExpiration in that reply, the else branch
                // below then invalidates the session.
                if (4002 == errorCode.longValue()) {
                    // we create a 'fake' map, so that this behaves 'normally'
                    result.put(successKey, Boolean.TRUE);
                    result.put(RETURN_DICT__SESSION_INVALID_KEY, Boolean.TRUE);
                    result.remove(errorCodeKey);
                    result.remove(System.getProperty("errorMessageKey"));
                    result.remove(System.getProperty("errorsKey"));
                }
            }
        }
        String sessionExpirationString = (String) result.get(RETURN_DICT__SESSION_EXPIRATION_KEY);
        if (StringUtil.stringIsNotNullAndNotEmpty(sessionExpirationString)) {
            try {
                // Parsed as an ISO instant in UTC, meaning the form ending in Z. Any other format
                // is logged and ignored, leaving the current keep-alive schedule cancelled or
                // unchanged.
                ZonedDateTime sessionExpiry = DateTimeFormatter.ISO_INSTANT.withZone(ZoneOffset.UTC)
                        .parse(sessionExpirationString, ZonedDateTime::from);


                keepSessionAlive(sessionExpiry);

            } catch (DateTimeParseException dtpx) {
                Logger.warn("Could not parse the session expiration timestamp: " + sessionExpirationString + ".", dtpx);
            }
        } else {
            Boolean sessionInvalid = (Boolean) result.get(RETURN_DICT__SESSION_INVALID_KEY);

            if (null != sessionInvalid && sessionInvalid) {
                // we got a session invalid response code, and we should invalidate the session.
                authStateMachine.invalidateSession();
            }
        }

        @SuppressWarnings("unchecked") Map<String, Object> streamingSettingsMap = (Map<String, Object>) result.get(RETURN_DICT__STREAMING_SETTINGS_KEY);
        // Called even when the reply has no streaming settings, in which case a null map is
        // passed.
        StreamingParameters.setValuesFromMap(streamingSettingsMap);
    }

    /**
     * A pending task is cancelled without interrupting a call already running. The reference is
     * cleared only when the task was already done or cancelled, so a freshly cancelled future is
     * cleared on the next call.
     */
    private void cancelSessionFuture() {
        Future<Map<String, Object>> future = keepAliveReference.get();
        if (null == future) {
            return;
        }

        if (!future.isDone() && !future.isCancelled()) {
            future.cancel(false);
        } else {
            keepAliveReference.set(null);
        }
    }


    /**
     * Synchronized so two replies cannot schedule two tasks. It cancels any pending run and
     * returns if there is no session. It aims to run 30 seconds before expiry by default, set by a
     * Long property. Example: expiry in 600 s gives a run in 570 s. Expiry in 20 s gives a
     * negative delay, so keepSessionAlive is called at once on this thread.
     */
    private synchronized void keepSessionAlive(@Nonnull ZonedDateTime sessionExpiry) {
        cancelSessionFuture();

        if (!hasSession()) {
            return;
        }

        Duration durationUntilExipry = Duration.between(Instant.now(), sessionExpiry);

        long secondsBeforeExpiration = Long.getLong("keepSessionAlive.secondsToRunBeforeExpiration", 30);

        Duration durationTillNextRun = durationUntilExipry.minusSeconds(secondsBeforeExpiration);

        if (durationTillNextRun.isNegative()) {
            // we cannot schedule this via the scheduler:
            Map<String, Object> args = new HashMap<>();
            // Uses the in-session helper so no new session authentication is triggered from inside
            // reply handling.
            addAuthenticationArgumentsInSession(args);
            this.invokeStandard("keepSessionAlive", args);
            return;
        }

        scheduleKeepSessionAlive(durationTillNextRun);
    }

    /**
     * Schedules one keep-alive call on the application's scheduler. The task checks for a session
     * again when it runs, so a session removed in the meantime costs no request. A reply carrying
     * a new expiry that reaches preProcessResult schedules the next run.
     */
    private void scheduleKeepSessionAlive(@Nonnull Duration durationTillNextRun) {

        Callable<Map<String, Object>> callable = new Callable<Map<String, Object>>() {
            @Override
            public Map<String, Object> call() throws Exception {
                if (!hasSession()) {
                    return null;
                }
                Map<String, Object> args = new HashMap<>();
                addAuthenticationArgumentsInSession(args);
                Map<String, Object> returnValue = invokeStandard("keepSessionAlive", args);
                return returnValue;
            }
        };

        ScheduledFuture<Map<String, Object>> future = Application.getScheduledExecutorService().schedule(callable, durationTillNextRun.toMillis(), TimeUnit.MILLISECONDS);
        keepAliveReference.set(future);
    }

    /**
     * Cancels the pending keep-alive before invalidating, so no keep-alive fires for a session
     * that is already gone.
     */
    public synchronized void removeSession() {
        cancelSessionFuture();

        authStateMachine.invalidateSession();
    }

    /**
     * Add headers to signify that the request is authenticated: a digest over the session id, the url digest,
     * the optional content range digest, a fresh request id and the shared secret.
     *
     * @param method the request to add the session headers to
     */
    public void addSessionHeaders(HttpRequestBase method) {

        if (!hasSession()) {
            return;
        }

        StringBuilder tohash = new StringBuilder(sessionId());

        // The signed URL is the raw path plus the raw query when present, for example "/a/b?x=1",
        // with no scheme or host.
        String url = method.getURI().getRawPath();

        if (method.getURI().getRawQuery() != null) {
            url = url + "?" + method.getURI().getRawQuery();
        }

        String urlmd5 = digest(url);

        // If the digest algorithm or encoding is unavailable, the method returns before setting
        // any header, so the request goes out unsigned.
        if (urlmd5 == null) {
            return;
        }

        tohash.append(urlmd5);

        Header rangeHeader = method.getFirstHeader("Content-Range");
        if (rangeHeader != null) {
            String rangeString = rangeHeader.getValue();
            if (rangeString != null && rangeString.isEmpty() == false) {
                String rangemd5 = digest(rangeString);
                // The Content-Range digest is included only when the header exists and is
                // non-empty. The signature therefore differs between ranged and plain requests to
                // the same URL.
                tohash.append(rangemd5);
            }
        }

        // A fresh id per request goes both into the hash and into its own header, along with the
        // session id. The shared secret is the only digest input that is not sent.
        String requestId = UUID.randomUUID().toString();
        tohash.append(requestId);

        tohash.append(sharedSecret());

        String requestDigest = digest(tohash.toString());

        method.setHeader(sessionDigestHeader(), requestDigest);
        method.setHeader(requestIdHeader(), requestId);
        method.setHeader(sessionIdHeader(), sessionId());
    }

    /**
     * Hashes the UTF-8 bytes with the algorithm named by messageDigestMethod() and returns
     * lower-case hex. It returns null when the algorithm or the encoding is missing.
     */
    private static String digest(String tohash) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(messageDigestMethod());
            byte[] mdhash = messageDigest.digest(tohash.getBytes("UTF-8"));
            return StringUtil.byteArrayToHexString(mdhash).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            Logger.debug("unable to find " + messageDigestMethod() + " digest");
        } catch (UnsupportedEncodingException e) {
            Logger.debug("unable to find UTF-8 encoding");
        }
        return null;
    }


    /**
     * The two key names come from system properties. A map counts as a checksum blob only when it
     * contains both keys.
     */
    private boolean mapIsChecksumGzipBlob(Map mapValue) {
        String checksumKey = System.getProperty("checksummedBlobChecksumKey");
        String gzipContentKey = System.getProperty("checksummedBlobGzipContentKey");

        return mapValue.containsKey(checksumKey) && mapValue.containsKey(gzipContentKey);
    }

    /**
     * Splits the comma-separated property and stores trimmed, lower-cased names. Example: "Foo,
     * Bar" gives {"foo","bar"}. An empty result is rebuilt on every call, so the property is
     * re-read until it yields at least one name.
     */
    private Set<String> loggingResponseKeysToIgnore() {
        if (loggingResponseKeysToIgnore == null || loggingResponseKeysToIgnore.isEmpty()) {

            Set<String> newValue = new HashSet<>();
            String responseKeysToIgnore = System.getProperty("loggingResponseKeysToIgnore");

            if (responseKeysToIgnore != null && responseKeysToIgnore.trim().length() != 0) {
                String[] split = responseKeysToIgnore.split(",");
                for (String s : split) {
                    newValue.add(s.trim().toLowerCase());
                }
            }

            loggingResponseKeysToIgnore = newValue;
        }
        return loggingResponseKeysToIgnore;
    }

    /**
     * A null key is always hidden. When the mode property is unset nothing else is hidden,
     * including $name$ keys. Otherwise the schema key in generateSchema mode, keys wrapped in $
     * such as "$token$" and the configured ignore list, compared without case, are all kept out of
     * the log.
     */
    private boolean shouldHideResponseKey(String param) {
        if (param == null) {
            return true;
        }

        if (System.getProperty("m") == null) {
            return false;
        }

        if (System.getProperty("m").equalsIgnoreCase("generateSchema") && param.equalsIgnoreCase("schema")) {
            return true;
        }

        // keys like $foo$ should not be echoed to the console log
        if (param.startsWith("$") && param.endsWith("$")) {
            return true;
        }

        if (loggingResponseKeysToIgnore().contains(param.toLowerCase())) {
            return true;
        }

        return false;
    }

    /**
     * The digest algorithm defaults to MD5 and can be changed by system property.
     */
    public static String messageDigestMethod() {
        return System.getProperty("messageDigestMethod", "MD5");
    }

    /**
     * Header names used by addSessionHeaders. Each has a default and can be overridden by a system
     * property of the same name.
     */
    public static String sessionDigestHeader() {
        return System.getProperty("sessionDigestHeader", "x-session-digest");
    }

    public static String sessionIdHeader() {
        return System.getProperty("sessionIdHeader", "x-session-id");
    }

    public static String requestIdHeader() {
        return System.getProperty("requestIdHeader", "x-request-id");
    }
}
