/*
 * Validates an audiobook asset-list request, pages through the Audiobooks collection API by
 * last-updated date range, and writes the collected items as pretty-printed JSON to a file or to
 * standard output. execute validates the request, configures the injected client, then runs one of
 * two paging loops: one used when an API key or JSON web token option is set, the other first
 * looking up the provider's public id. Both loops share one DateRangePager, which supplies each
 * range string and, through processResponse, decides which returned items are kept and whether
 * paging continues. Validation errors, ApiException and a missing public id are logged and return
 * false, while other exceptions propagate.
 */
package com.apple.transporter.corella.internal.impl;

import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.api.ProviderPublicIdFinder;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.corella.api.GetAssetListRequest;
import com.apple.transporter.corella.api.GetAssetListService;
import com.apple.transporter.corella.api.RequestValidationException;
import com.apple.transporter.corella.internal.api.CorellaClient;
import com.apple.transporter.iris.corella.api.AudiobooksApi;
import com.apple.transporter.iris.corella.invoker.ApiException;
import com.apple.transporter.iris.corella.model.Audiobook;
import com.apple.transporter.iris.corella.model.AudiobooksResponse;
import com.apple.transporter.iris.util.OffsetDateTimeSerializer;
import com.apple.transporter.params.api.ParamCheck;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 *  Invokes the corella getAssetList API.
 */
@Component( name = "corella.rest.getAssetList" )
public class GetAssetListImpl implements GetAssetListService {

    //
    // Components
    //

    @Reference( target = "(component.name=corella.rest.client)")
    private CorellaClient corellaClient = new CorellaClientImpl();

    /**
     * Registers OffsetDateTimeSerializer for OffsetDateTime so that date fields in the Audiobook
     * models are written by that serializer when the result list is serialized at the end of
     * execute.
     */
    private final ObjectMapper objectMapper = JsonMapper.builder()
            .addModule(
                    new JavaTimeModule().addSerializer(
                            OffsetDateTime.class,
                            new OffsetDateTimeSerializer()
                    )
            )
            .build();

    /**
     * Used only by executeWithPublicId; the API key or token path never calls it.
     */
    @Reference( target = "(component.name=rest.provider-public-id-finder)" )
    private ProviderPublicIdFinder providerPublicIdFinder;

    //
    //  Lifecycle
    //

    /** Constructor. */
    public GetAssetListImpl() {
        // Null fields are left out of the JSON output, so the links that processResponse sets to
        // null do not appear in the written file.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    //
    //  GetAssetListService
    //

    @Override
    public boolean execute( @Nonnull final GetAssetListRequest request )
            throws Exception {
        ParamCheck.requireNonNull(request, "request");

        try {
            // On failure, the summary message and then each individual error are logged, and
            // execute returns false before any client configuration or API call.
            request.validate();
        } catch (RequestValidationException rvx) {
            Logger.error(rvx.getMessage());
            rvx.getErrors().forEach(Logger::error);
            return false;
        }

        //  Configure the Corella client
        corellaClient.configure();

        final var audiobooksApi = new AudiobooksApi(corellaClient.getApiClient());
        // The pager is built from both request dates; endDate may be null, as the Optional
        // handling below allows.
        final var dateRangePager = new DateRangePager<String>(request.startDate, request.endDate);
        final var dtf = DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        final String startDateString = dtf.format(request.startDate);
        // A null end date stays null here, and the parameter logger then skips the EndDate line.
        final var endDateString = Optional.ofNullable(request.endDate)
                .map(dtf::format)
                .orElse(null);

        Logger.extreme("Searching for assets using getAssetList.");

        //  Logger lambda to ensure parameter logging is similar for both getAssetList API variants
        Runnable parameterLogger = () -> {
            Logger.extreme("Using operation named: AudiobooksGetCollection");
            Logger.extreme("Apple's web service operation input parameters:");
            Logger.extreme("  parameter AssetType = " + request.assetType);
            Logger.extreme("  parameter StartDate = " + startDateString);
            if (null != endDateString) {
                Logger.extreme("  parameter EndDate = " + endDateString);
            }
        };

        //  Execute getAssetList APIs
        var audiobooksResults = new ArrayList<Audiobook>();
        try {
            // If either the APIKey or JSONWebToken option has a value, the plain collection
            // endpoint is used; only when neither is set is the endpoint with the provider id in
            // the path used.
            if (OptionName.APIKey.getPropertyValue().isPresent() ||
                    OptionName.JSONWebToken.getPropertyValue().isPresent()) {
                executeWithJWT(audiobooksApi, dateRangePager, audiobooksResults, parameterLogger);
            } else {
                executeWithPublicId(audiobooksApi, dateRangePager, audiobooksResults, parameterLogger);
            }
        } catch (ApiException apix) {
            // Items gathered from earlier pages are discarded, and no output is written.
            corellaClient.logApiException(apix);
            return false;
        } catch (IllegalArgumentException iax) {
            //  Couldn't determine the public ID
            Logger.error( iax.getMessage() );
            // This branch expects the exception thrown by executeWithPublicId when no public id is
            // found, but any IllegalArgumentException raised during paging also ends here.
            return false;
        }

        //  Log summary
        if (audiobooksResults.isEmpty()) {
            // Picks the wording from the count: 0 gives "did not find any", 1 gives "found 1 ...
            // item", and 3 gives "found 3 ... items".
            Logger.extreme(
                    String.format( "getAssetList did not find any %s items.", request.assetType)
            );
        } else if (audiobooksResults.size() == 1) {
            Logger.extreme(
                    String.format(
                            "getAssetList found %d %s item.", audiobooksResults.size(), request.assetType
                    )
            );
        } else {
            Logger.extreme(
                    String.format(
                            "getAssetList found %d %s items.", audiobooksResults.size(), request.assetType
                    )
            );
        }

        // A given jsonFile is created if absent and truncated if present, so a shorter result
        // never leaves leftover bytes from an earlier, longer file.
        var printStream = (null != request.jsonFile) ?
                new PrintStream(
                        Files.newOutputStream(
                                request.jsonFile,
                                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING
                        )
                )
                : System.out;

        // The whole list is serialized in memory before writing, and an empty result still
        // produces an empty JSON array.
        var bytes = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(audiobooksResults);

        printStream.write(bytes);
        Logger.extreme(String.format("getAssetList for %s is complete.", request.assetType));
        return true;
    }

    /**
     * Each pass requests one last-updated range, logs the shared parameters plus the range and
     * page count, and hands the response to processResponse. The loop ends when the pager stops or
     * when a page adds no items.
     */
    private void executeWithJWT(
            final AudiobooksApi audiobooksApi,
            final DateRangePager<String> dateRangePager,
            final List<Audiobook> results,
            final Runnable parameterLogger
    ) throws Exception {
        //  Invoke getAssetList
        while(dateRangePager.shouldContinue()) {
            //  Create the LastUpdatedRange operation parameter
            var lastUpdatedRange = dateRangePager.rangeString();

            final var apiRequest =
                    AudiobooksApi.AudiobooksGetCollectionApiRequest.newBuilder()
                            .filterLastUpdatedDate(List.of(lastUpdatedRange))
                            .build();

            //  Log (the same) parameters as (the other) getAssetList
            parameterLogger.run();
            Logger.extreme("  parameter LastUpdatedRange = " + lastUpdatedRange);
            Logger.extreme("  parameter Page = " + dateRangePager.pageCount());

            final var response = apiRequest.executeUsingApi(audiobooksApi);
            var audiobooksAdded = processResponse(response, results, dateRangePager);
            // A page whose items the pager all rejects returns 0 and ends paging even if
            // shouldContinue would still be true.
            if (0 == audiobooksAdded) {
                //  Avoiding an infinite loop if somehow multiple returned calls don't add entries to the list
                break;
            }
        }
    }

    /**
     * Works like executeWithJWT, except that the public id is looked up once before the loop and
     * sent in the request path. An empty lookup throws IllegalArgumentException, which execute
     * turns into a false result.
     */
    private void executeWithPublicId(
            final AudiobooksApi audiobooksApi,
            final DateRangePager<String> dateRangePager,
            final List<Audiobook> results,
            final Runnable parameterLogger
    ) throws Exception {

        //  Determine the public ID
        Optional<String> publicId = providerPublicIdFinder.findPublicId();
        if (publicId.isEmpty()) {
            throw new IllegalArgumentException("Cannot determine the content provider's public identifier");
        }

        //  Invoke getAssetList
        while(dateRangePager.shouldContinue()) {

            //  Create the LastUpdatedRange operation parameter
            var lastUpdatedRange = dateRangePager.rangeString();

            final var apiRequest =
                    AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.newBuilder()
                            .publicProviderId(publicId.get())
                            .filterLastUpdatedDate(List.of(lastUpdatedRange))
                            .build();

            //  Log parameters
            parameterLogger.run();
            Logger.extreme("  parameter LastUpdatedRange = " + lastUpdatedRange);
            Logger.extreme("  parameter ProviderPublicId = " + publicId.get());
            Logger.extreme("  parameter Page = " + dateRangePager.pageCount());

            final var response = apiRequest.executeUsingApi(audiobooksApi);
            var audiobooksAdded = processResponse(response, results, dateRangePager);
            if (0 == audiobooksAdded) {
                //  Avoiding an infinite loop if somehow multiple returned calls don't add entries to the list
                break;
            }
        }

    }

    /**
     * Returns how many items this response added, computed as the list size after minus the size
     * before. Example: 10 items, where 2 have no attributes and the pager rejects 3, adds 5.
     */
    private int processResponse(
            AudiobooksResponse response,
            final List<Audiobook> results,
            final DateRangePager<String> dateRangePager
    )  {
        int beforeCount = results.size();
        response.getData().stream().forEach(
                audiobook -> {
                    audiobook.setLinks( null );
                    var attributes = audiobook.getAttributes();
                    if (null != attributes) {
                        var lastUpdatedDate = attributes.getLastUpdatedDate();
                        // The pager both filters and records state from each id and last-updated
                        // date, so the next rangeString and shouldContinue depend on these calls.
                        if (dateRangePager.updateState(audiobook.getId(), lastUpdatedDate)) {
                            results.add(audiobook);
                        }
                    }
                }
        );
        return results.size() - beforeCount;
    }

}
