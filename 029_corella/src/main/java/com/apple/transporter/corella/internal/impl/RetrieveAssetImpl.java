/*
 * Retrieves audiobooks from the web service and saves them under a destination directory. A run
 * validates the request, picks JWT or provider-public-id endpoints, turns vendor ids into public
 * ids in batches, and fetches W3 metadata for each public id. Downloads begin only if every
 * requested audiobook was found. The download phase checks free space, writes metadata JSON, runs
 * one downloader task per audiobook on a small pool, and passes each result to the VoiceBox runner
 * before waiting for it to exit. The useJwtAuthentication field is set at the start of each run
 * and read by both the lookup and the download steps.
 */
package com.apple.transporter.corella.internal.impl;

import com.apple.transporter.core.api.CorrelationKey;
import com.apple.transporter.core.api.OptionName;
import com.apple.transporter.core.api.ProviderPublicIdFinder;
import com.apple.transporter.core.concurrent.NamedThreadFactory;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.corella.api.RequestValidationException;
import com.apple.transporter.corella.api.RetrieveAssetRequest;
import com.apple.transporter.corella.api.RetrieveAssetService;
import com.apple.transporter.corella.internal.api.CorellaClient;
import com.apple.transporter.iris.corella.api.AudiobooksApi;
import com.apple.transporter.iris.corella.invoker.ApiException;
import com.apple.transporter.iris.corella.model.Audiobook;
import com.apple.transporter.iris.corella.model.AudiobooksResponse;
import com.apple.transporter.iris.corella.model.W3Audiobook;
import com.apple.transporter.iris.corella.model.W3AudiobookReadingOrderInner;
import com.apple.transporter.iris.corella.model.W3AudiobookResourcesInner;
import com.apple.transporter.iris.util.OffsetDateTimeSerializer;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.vbtx.api.VbtxDownloadException;
import com.apple.transporter.vbtx.api.VbtxDownloadRequest;
import com.apple.transporter.vbtx.api.VbtxDownloadRequestException;
import com.apple.transporter.vbtx.api.VbtxDownloadResponse;
import com.apple.transporter.vbtx.api.VbtxShutdownRequest;
import com.apple.transporter.vbtx.api.VoiceBoxRunner;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(name = "corella.rest.retrieveAsset")
public class RetrieveAssetImpl implements RetrieveAssetService {

    /**
     * Both single-audiobook lookups send this content type, and the W3 variant of the response is
     * what each returns.
     */
    public static final String W3_CONTENT_TYPE = "application/vnd.apple.w3-audiobook+json";

    @Reference
    private CorrelationKey correlationKey;

    @Reference(target = "(component.name=corella.rest.client)")
    private CorellaClient corellaClient;

    @Reference(target = "(component.name=rest.provider-public-id-finder)")
    private ProviderPublicIdFinder providerPublicIdFinder;

    @Reference(target = "(component.name=vbtx-rs-runner)")
    private VoiceBoxRunner voiceBoxRunner;

    /**
     * Marks failures whose message alone is meaningful. really_execute logs these without a stack
     * trace and logs any other exception with one.
     */
    private static class KnownIOException extends IOException {
        public KnownIOException(String msg) {
            super(msg);
        }
    }

    /**
     * Registers the Java time module with a custom OffsetDateTime serializer and omits null
     * properties. Only the pretty-printing writer made in downloadAudiobooks uses it.
     */
    private final ObjectMapper objectMapper;

    /**
     * Instance field rather than a local. It is set once per run in really_execute, before any
     * lookup, and it decides which endpoint family each helper and each downloader uses.
     */
    private boolean useJwtAuthentication = false;

    public RetrieveAssetImpl() {
        objectMapper = JsonMapper.builder().addModule(new JavaTimeModule().addSerializer(OffsetDateTime.class,
                new OffsetDateTimeSerializer())).build();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * Execute the operation. ApiExceptions will be logged, any other exceptions
     * will be thrown.
     *
     * @param request The operation request.
     * @return {@code true} if successful, {@code false} if there was an
     * api error or other issue
     * @throws Exception If a serious, unhandled error occurs.
     */
    @Override
    public boolean execute(@Nonnull RetrieveAssetRequest request) throws Exception {
        // The finally block below logs completion whether really_execute returns or throws.
        Logger.extreme("Starting audiobook(s) retrieval process...");
        try {
            return really_execute(request);
        } finally {
            Logger.extreme("Audiobook(s) retrieval process complete.");
        }
    }

    /**
     * Returns false without contacting the service when validation fails, after logging the
     * summary message and then each individual error.
     */
    private boolean really_execute(@Nonnull RetrieveAssetRequest request) throws Exception {
        ParamCheck.requireNonNull(request, "request");
        try {
            request.validate();
        } catch (RequestValidationException rvx) {
            Logger.error(rvx.getMessage());
            rvx.getErrors().forEach(Logger::error);
            return false;
        }

        // Configure the API client
        useJwtAuthentication = (OptionName.APIKey.getPropertyValue().isPresent() ||
                OptionName.JSONWebToken.getPropertyValue().isPresent());
        // JWT mode is chosen on the line above when either an API key option or a JSON web token
        // option has a value. The client is configured before its ApiClient is wrapped on the next
        // line.
        corellaClient.configure();

        final AudiobooksApi audiobooksApi = new AudiobooksApi(corellaClient.getApiClient());
        // Both collections are keyed by public id. Every merged id ends up in exactly one of them.
        final HashSet<String> missingAudiobooks = new HashSet<>();
        final HashMap<String, W3Audiobook> audiobooksResults = new HashMap<>();

        try {

            // Resolves vendor ids first. If any vendor id has no match, this throws
            // IllegalArgumentException, caught below, so no single-audiobook fetch happens.
            Set<String> additionalPublicIds = findAudiobookIdsByVendorIds(audiobooksApi,
                    request.vendorIdentifiers);

            // Merging into a set fetches an id only once when it was given directly and also found
            // through a vendor id. For example, public ids {A, B} plus vendor matches {B, C} give
            // three fetches: A, B and C.
            HashSet<String> mergedPublicIds = new HashSet<>();

            if (null != request.publicIdentifiers) {
                mergedPublicIds.addAll(request.publicIdentifiers);
            }

            if (null != additionalPublicIds) {
                mergedPublicIds.addAll(additionalPublicIds);
            }

            for (String publicId : mergedPublicIds) {

                // The logging is deferred into a lambda so the fetch method runs it. In provider
                // mode it runs only after the provider public id is found.
                Runnable paramLogger = () -> {
                    Logger.extreme("Using operation named: AudiobooksGetInstance");
                    Logger.extreme("Apple's web service operation input parameters:");
                    Logger.extreme("  parameter PublicID = " + publicId);
                };

                Optional<W3Audiobook> result;

                if (useJwtAuthentication) {
                    result = getW3AudiobookUsingJWT(audiobooksApi, publicId, paramLogger);
                } else {
                    result = getAudiobookWithProviderPublicId(audiobooksApi, publicId, paramLogger);
                }

                // An empty Optional, meaning the response did not hold the W3 form, counts as a
                // missing audiobook rather than an error.
                result.ifPresentOrElse(audiobook -> audiobooksResults.put(publicId, audiobook),
                        () -> missingAudiobooks.add(publicId));
            }
        } catch (ApiException apiException) {
            // An ApiException from any lookup ends the whole run, and metadata already fetched is
            // discarded.
            corellaClient.logApiException(apiException);
            return false;

        } catch (IllegalArgumentException illegalArgumentException) {
            // Reached when vendor ids could not all be resolved or the provider public id could
            // not be determined. The details were already logged or are in the message.
            Logger.error(illegalArgumentException.getMessage());
            return false;
        }

        // All or nothing. If one of three requested ids is missing, nothing is downloaded and the
        // run returns false.
        if (missingAudiobooks.isEmpty()) {
            try {
                // Returns true only when downloadAudiobooks completes without throwing.
                downloadAudiobooks(request, audiobooksResults);
                return true;
            } catch (VbtxDownloadException vdx) {
                // already logged
            } catch (KnownIOException kiox) {
                // Known failures carry a complete message, so no stack trace is logged.
                Logger.error(kiox.getMessage());
            } catch (Exception x) {
                Logger.error(x.getMessage(), x);
            }
        } else {
            // Each missing public id is logged on its own line before the summary line.
            for (String audiobookId : missingAudiobooks) {
                Logger.error("Could not find an audiobook with public id: " + audiobookId + ".");
            }
            Logger.error("Could not find all the requested audiobooks. See the errors above.");
        }
        return false;
    }

    /**
     * Fetches one audiobook by id with the W3 content type and no provider id, then unwraps the W3
     * variant of the one-of response.
     */
    private Optional<W3Audiobook> getW3AudiobookUsingJWT(AudiobooksApi audiobooksApi,
                                                         String audiobookId,
                                                         Runnable paramLogger) throws Exception {
        paramLogger.run();
        AudiobooksApi.AudiobooksGetInstanceApiRequest apiRequest =
                AudiobooksApi.AudiobooksGetInstanceApiRequest.newBuilder().id(audiobookId)
                        .contentType(W3_CONTENT_TYPE).build();
        AudiobooksApi.OneOfAudiobooksGetInstance response = apiRequest.executeUsingApi(audiobooksApi);

        return response.getW3Audiobook();
    }

    /**
     * Returns the public ids of audiobooks whose vendor id matches one requested. A null or empty
     * input returns an empty set without any request. If any vendor id is unmatched, all of them
     * are logged and IllegalArgumentException is thrown, but only after every batch has been
     * queried.
     */
    private Set<String> findAudiobookIdsByVendorIds(AudiobooksApi audiobooksApi,
                                                    Set<String> vendorIds) throws Exception {
        if (null == vendorIds || vendorIds.isEmpty()) {
            return Set.of();
        }

        HashSet<String> publicIdentifiers = new HashSet<>();

        // batch these up into requests of 10 max or when we reach the end of the list.
        // whichever comes first.
        ArrayList<String> searchVendorIds = new ArrayList<>();
        // Collects misses across all batches so the final error lists every unmatched vendor id,
        // not just those from the first batch.
        ArrayList<String> missingIdentifiers = new ArrayList<>();
        // Each pass adds one id. A request goes out when the batch reaches 10 or the iterator is
        // exhausted, so 23 ids make batches of 10, 10 and 3.
        for (Iterator<String> iterator = vendorIds.iterator(); iterator.hasNext(); ) {
            searchVendorIds.add(iterator.next());
            if (iterator.hasNext() && searchVendorIds.size() < 10) {
                continue;
            }

            // The lambda holds the batch list itself, not a copy. It runs inside the fetch call
            // below, before the list is cleared.
            final Runnable paramLogger = () -> {
                Logger.extreme("Using operation named: AudiobooksGetCollection");
                Logger.extreme("Apple's web service operation input parameters:");
                Logger.extreme("  parameter VendorID = [" + String.join(", ", searchVendorIds) + "]");
            };

            List<Audiobook> foundItems;

            if (useJwtAuthentication) {
                foundItems = findAudiobookIdsWithJWT(audiobooksApi, searchVendorIds, paramLogger);
            } else {
                foundItems = findAudiobookIdsWithProviderId(audiobooksApi, searchVendorIds, paramLogger);
            }

            // Matches on the vendor id in each returned item's attributes. Items with null
            // attributes never match and do not stop the loop.
            for (String vendorId : searchVendorIds) {
                boolean found = false;
                for (Audiobook ab : foundItems) {
                    String otherVendorId = Optional.ofNullable(ab.getAttributes()).
                            map(attributes -> attributes.getVendorId()).
                            // in the event that vendorId is null, use this
                            // string that won't match so we can handle it.
                            orElse("ZZZ-NEVER-MATCH-ZZZ");
                    if (vendorId.equals(otherVendorId)) {
                        // Only the first returned item with a matching vendor id is used, because
                        // of the break below.
                        publicIdentifiers.add(ab.getId());
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    missingIdentifiers.add(vendorId);
                }
            }
            // The same list is reused for the next batch. It is cleared only after matching,
            // because matching reads it.
            searchVendorIds.clear();
        }
        // Reached once every batch has been processed.
        if (missingIdentifiers.isEmpty()) {
            return publicIdentifiers;
        }
        for (String vendorId : missingIdentifiers) {
            Logger.error("Could not find an audiobook for vendor id: " + vendorId);
        }
        throw new IllegalArgumentException("Could not find all the requested audiobooks. See " +
                "the errors listed above.");
    }

    /**
     * JWT-mode collection lookup, filtered only by the batch's vendor ids. The response data is
     * copied into a new list.
     */
    private List<Audiobook> findAudiobookIdsWithJWT(AudiobooksApi audiobooksApi, List<String> searchVendorIds,
                                                    Runnable paramLogger) throws Exception {

        paramLogger.run();

        AudiobooksApi.AudiobooksGetCollectionApiRequest apiRequest =
                AudiobooksApi.AudiobooksGetCollectionApiRequest.newBuilder().filterVendorId(
                        searchVendorIds).build();

        AudiobooksResponse response = apiRequest.executeUsingApi(audiobooksApi);

        return new ArrayList<>(response.getData());
    }

    /**
     * Provider-mode collection lookup. The provider public id is looked up again for each batch.
     * If it is absent, IllegalArgumentException is thrown before anything is logged or sent, and
     * really_execute reports its message.
     */
    private List<Audiobook> findAudiobookIdsWithProviderId(AudiobooksApi audiobooksApi,
                                                           List<String> searchVendorIds,
                                                           Runnable paramLogger) throws Exception {

        // Provider id lookup happens before the parameters are logged, so a failed lookup leaves
        // no misleading parameter log.
        Optional<String> publicId = providerPublicIdFinder.findPublicId();
        if (publicId.isEmpty()) {
            throw new IllegalArgumentException("Cannot determine the content provider's public identifier");
        }

        paramLogger.run();
        Logger.extreme("  parameter ProviderPublicID = " + publicId.get());

        AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest apiRequest =
                AudiobooksApi.AudiobooksGetCollectionWithPublicProviderIdInPathApiRequest.newBuilder().
                        filterVendorId(searchVendorIds).
                        publicProviderId(publicId.get()).build();

        AudiobooksResponse response = apiRequest.executeUsingApi(audiobooksApi);

        return new ArrayList<>(response.getData());
    }

    /**
     * Provider-mode instance lookup. It follows the same provider id rule as the collection
     * variant, adds the audiobook id and the W3 content type, and unwraps the W3 variant of the
     * response.
     */
    private Optional<W3Audiobook> getAudiobookWithProviderPublicId(AudiobooksApi audiobooksApi,
                                                                   String audiobookId,
                                                                   Runnable paramLogger) throws Exception {
        Optional<String> publicId = providerPublicIdFinder.findPublicId();
        if (publicId.isEmpty()) {
            throw new IllegalArgumentException("Cannot determine the content provider's public identifier");
        }

        paramLogger.run();
        Logger.extreme("  parameter ProviderPublicID = " + publicId.get());

        AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest apiRequest =
                AudiobooksApi.AudiobooksGetInstanceWithPublicProviderIdInPathApiRequest.newBuilder().
                        id(audiobookId).
                        publicProviderId(publicId.get()).
                        contentType(W3_CONTENT_TYPE).build();

        AudiobooksApi.OneOfAudiobooksGetInstanceWithPublicProviderIdInPath response =
                apiRequest.executeUsingApi(audiobooksApi);

        return response.getW3Audiobook();
    }

    /**
     * Prepares the destination and checks its space. It then writes each audiobook's root and
     * metadata JSON, runs the downloader tasks on the pool, queues each successful result with the
     * VoiceBox runner, and waits for it to exit. Failures are gathered rather than thrown one by
     * one, then reported together as a single KnownIOException after the summary.
     */
    private void downloadAudiobooks(RetrieveAssetRequest request,
                                    Map<String, W3Audiobook> audiobooksMap) throws Exception {
        // Records whether this call created the directory, so a failed space check removes only a
        // directory made here.
        boolean wasCreated = false;
        if (Files.notExists(request.destinationPath)) {
            // create the destination path
            try {
                Files.createDirectories(request.destinationPath);
                wasCreated = true;
            } catch (IOException iox) {
                // Any creation failure becomes a KnownIOException, so only this message is logged.
                throw new KnownIOException("Could not create destination path at: " + request.destinationPath);
            }
        }
        // is the dest path writable?
        if (!Files.isWritable(request.destinationPath)) {
            throw new KnownIOException("Cannot write files to the destination path at: " +
                    request.destinationPath);
        }
        try {
            // do we have enough space
            checkSpaceRequirements(request.destinationPath, audiobooksMap, request.includeCoverArt);
        } catch (IOException iox) {
            // can't do that operation
            // if we created the destination, delete it
            if (wasCreated) {
                try {
                    // The directory was just created and nothing has been written to it yet. A
                    // failed delete is ignored so the original space error still reaches the
                    // caller.
                    Files.deleteIfExists(request.destinationPath);
                } catch (IOException ignored) {
                }
            }
            // Rethrown unchanged. A KnownIOException for lack of space is logged by message only.
            throw iox;
        }

        // use this to create JSON that can be human-read and easily viewed as source
        // in an editor.
        ObjectWriter jsonPrettyPrinter = objectMapper.writerWithDefaultPrettyPrinter();

        // this is for IOExceptions
        ArrayList<Exception> errors = new ArrayList<>();
        // Two failure records are kept. errors holds IOExceptions from per-audiobook setup and is
        // printed in the summary. failed marks task, VoiceBox and unexpected failures. Either one
        // makes the method throw at the end.
        boolean failed = false;

        // scale up threads to match the number of simultaneous downloads, but do not exceed 5.
        ExecutorService threadPool = Executors.newFixedThreadPool(
                Math.min(audiobooksMap.size(), 5),
                new NamedThreadFactory("corella"));

        // we need a key either way - this simplifies
        KeyPairGenerator rsaKpg2048 = KeyPairGenerator.getInstance("RSA");
        // One 2048-bit RSA key pair per call is shared by every downloader in this run.
        rsaKpg2048.initialize(2048);
        KeyPair rsaKeypair = rsaKpg2048.generateKeyPair();

        // Each future is paired with its public id so a failed task can be traced back to its
        // metadata for the error message.
        ArrayList<Pair<String, Future<VbtxDownloadRequest>>> downloadFutures = new ArrayList<>();
        for (Map.Entry<String, W3Audiobook> entry : audiobooksMap.entrySet()) {
            try {
                // The public id key, its W3 metadata and the destination are passed in for each
                // audiobook.
                AudiobookDownloader audiobookDownloader = AudiobookDownloader.make(correlationKey,
                        entry.getKey(),
                        entry.getValue(),
                        request.destinationPath);

                audiobookDownloader.withApiClient(corellaClient.getApiClient()).
                        withKeyPair(rsaKeypair).build();

                // In provider mode a provider public id is attached only when one is found.
                // Otherwise nothing is attached and the task is still submitted.
                if (!useJwtAuthentication) {
                    providerPublicIdFinder.findPublicId().ifPresent(audiobookDownloader::withProviderPublicId);
                }

                // create the audiobook directory
                audiobookDownloader.createAudiobookRoot();

                // write the json before downloading
                audiobookDownloader.writeMetadataJson(jsonPrettyPrinter);

                // hand the download off to the thread pool
                Future<VbtxDownloadRequest> future = threadPool.submit(audiobookDownloader);
                // A task is submitted only after its root and metadata JSON were written. An
                // IOException in those steps skips this audiobook while the rest continue.
                downloadFutures.add(Pair.of(entry.getKey(), future));
            } catch (IOException iox) {
                // this audiobook failed, but the others can still go ahead.
                errors.add(iox);
            }
        }

        // Collects per-audiobook VoiceBox results. Its summary is printed in the finally block
        // even when this phase fails.
        final VbtxAudiobookHelper vbtxHelper = new VbtxAudiobookHelper();
        try {

            // put the vbtx download requests in a list, logging the ones that failed.
            ArrayList<VbtxDownloadRequest> requests = new ArrayList<>();
            for (Pair<String, Future<VbtxDownloadRequest>> futurePair : downloadFutures) {
                try {
                    // Blocks on each task in submission order. A failed task is logged with its id
                    // and name, and it is left out of the VoiceBox requests.
                    VbtxDownloadRequest result = futurePair.right.get();
                    requests.add(result);
                } catch (Exception ex) {
                    W3Audiobook audiobook = audiobooksMap.get(futurePair.left);
                    Logger.error("Could not download audiobook: " + audiobook.getId() + " name: " +
                            audiobook.getName());
                    Logger.error(ex.getMessage(), ex);
                    failed = true;
                }
            }

            // ok, we got the data, now for the voicebox
            Future<Void> finishedFuture = voiceBoxRunner.start();

            // The runner is started on the line above, after every task has finished. Each
            // successful request is then queued with it, and each returns its own future.
            ArrayList<Future<Pair<VbtxDownloadRequest, VbtxDownloadResponse>>> vbtxFutures =
                    new ArrayList<>();

            for (VbtxDownloadRequest downloadRequest : requests) {
                Future<Pair<VbtxDownloadRequest, VbtxDownloadResponse>> vbtxFuture =
                        voiceBoxRunner.download(downloadRequest);
                vbtxFutures.add(vbtxFuture);
            }

            // now we send our shutdown and wait for vbtx to tell us it has finished.
            VbtxShutdownRequest shutdownRequest = new VbtxShutdownRequest();
            // A random UUID identifies the shutdown request in the logs. It is sent after all
            // downloads are queued, and a failed send is only logged while the waits below still
            // go ahead.
            shutdownRequest.id = UUID.randomUUID().toString();
            Logger.debug("sending shutdown request to vbtx id: " + shutdownRequest.id);
            if (!voiceBoxRunner.send(shutdownRequest)) {
                Logger.error("could not send the shutdown request id: " + shutdownRequest.id);
            }

            // wait for results and generate them as we receive them.
            for (Future<Pair<VbtxDownloadRequest, VbtxDownloadResponse>> vbtxFuturePair : vbtxFutures) {
                // Results are taken in queue order, not completion order. Each one's request id is
                // used as the public id key into the metadata map.
                try {
                    Pair<VbtxDownloadRequest, VbtxDownloadResponse> pair = vbtxFuturePair.get();

                    VbtxDownloadRequest downloadRequest = pair.left;
                    W3Audiobook audiobook = audiobooksMap.get(downloadRequest.id);
                    // Falls back to "N/A" when the audiobook has no id before deriving the vendor
                    // id for the result record.
                    String vendorId = AudiobookDownloader.computeVendorId(
                            Optional.ofNullable(audiobook.getId()).orElse("N/A"));

                    vbtxHelper.collectDownloadResult(pair.left, pair.right, vendorId);
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    // This exception carries the failed request, so the log can name the audiobook
                    // by vendor id and public id.
                    if (cause instanceof VbtxDownloadRequestException dlx) {
                        VbtxDownloadRequest downloadRequest = dlx.request;
                        W3Audiobook audiobook = audiobooksMap.get(downloadRequest.id);
                        String vendorId = AudiobookDownloader.computeVendorId(audiobook.getId());
                        Logger.error("Could not download audiobook, vendor id: " + vendorId +
                                " public id: " + dlx.request.id);
                        Logger.error(cause.getMessage(), cause);
                    } else {
                        // should never get this but hey
                        Logger.error("Unexpected exception: " + cause.getMessage(), cause);
                    }
                    failed = true;
                } catch (Exception ex) {
                    Logger.error("Unhandled exception: " + ex.getMessage(), ex);
                    failed = true;
                }
            }

            // wait for VBTX to exit
            while (true) {
                // Waits until the runner's future completes. An interrupt ends the wait only if
                // the future is already done; otherwise waiting resumes. An execution failure logs
                // its cause and marks the run failed.
                try {
                    finishedFuture.get();
                    break;
                } catch (ExecutionException ex) {
                    Throwable cause = ex.getCause();
                    Logger.error(cause.getMessage());
                    failed = true;
                    break;
                } catch (InterruptedException iex) {
                    // if we get interrupted, see if we're done
                    if (finishedFuture.isDone()) {
                        break;
                    }
                    // nope, keep waiting
                }
            }
        } catch (Exception ex) {
            // Any other failure in this phase marks the run failed, but the finally block still
            // runs.
            Logger.error("Unexpected exception, trying to download audiobooks", ex);
            failed = true;
        } finally {
            // Stops the pool from taking new tasks, then prints the summary, including setup
            // errors, whatever the outcome.
            threadPool.shutdown();
            vbtxHelper.generateDownloadSummary(System.out, errors);
        }
        // A KnownIOException is thrown, so really_execute logs only this message and returns
        // false, after the per-audiobook errors were already logged.
        if (failed || !errors.isEmpty()) {
            throw new KnownIOException("One or more audiobooks could not be downloaded. See the errors above.");
        }
    }

    /**
     * Estimates the space needed as the sum of all reading-order file sizes, plus resource sizes
     * when cover art is requested, plus the largest single file as margin. Null lists and null
     * sizes are skipped. For sizes 100, 300 and 50 the estimate is 450 + 300 = 750, which fails if
     * only 700 is usable.
     */
    private void checkSpaceRequirements(Path destPath,
                                        Map<String, W3Audiobook> audiobooksMap,
                                        boolean includeCoverArt) throws IOException {
        // Throws IOException if the path does not exist. The caller then removes a directory it
        // created.
        FileStore fileStore = Files.getFileStore(destPath);
        // throws if the path does not exist

        long usableSpace = fileStore.getUsableSpace();

        // this can be conservative, but at least it is executed before we download anything.
        ArrayList<Long> allFileSizes = new ArrayList<>(audiobooksMap.size() * 5);
        audiobooksMap.values().stream().
                flatMap(ab -> Optional.ofNullable(ab.getReadingOrder()).
                        orElse(List.of()).
                        stream()).
                map(W3AudiobookReadingOrderInner::getFileSize).
                filter(Objects::nonNull).
                forEach(allFileSizes::add);

        if (includeCoverArt) {
            audiobooksMap.values().stream().
                    flatMap(ab -> Optional.ofNullable(ab.getResources()).
                            orElse(List.of()).
                            stream()).
                    map(W3AudiobookResourcesInner::getFileSize).
                    filter(Objects::nonNull).
                    forEach(allFileSizes::add);
        }

        // With no known sizes, the sum and the absent maximum both give 0, so the check below
        // cannot fail.
        long totalFileSize = allFileSizes.stream().mapToLong(Long::longValue).sum();
        // we compute the maximum just to make sure we're 'safer'
        OptionalLong overheadFileSize = allFileSizes.stream().mapToLong(Long::longValue).max();
        // use that as an overhead number
        totalFileSize += overheadFileSize.orElse(0L);

        // Fails only when the estimate is strictly greater than the usable space, so an exact fit
        // passes.
        if (totalFileSize > usableSpace) {
            throw new KnownIOException("Insufficient space available at path: " + destPath +
                    " space needed: " + totalFileSize +
                    " space available: " + usableSpace);

        }
    }

}
