package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.api.ChecksumInfo;
import com.apple.transporter.core.api.Identifier;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.CoreFileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Tracks UploadReservations to allow future reloading
 * 
 * @deprecated Scheduled for removal.
 */
@Deprecated(forRemoval = true)
public class UploadReservationFile {

    /**
     * Empty when no token alias was given or no UploadTokens directory could be found.
     */
    private final Optional<File> optReservationFile;
    /**
     * Empty when resume is off, no file exists, or the file could not be read or parsed.
     */
    private final Optional<JSONObject> optPreviousReservations;
    private final JSONObject currentReservations;
    private final List<String> pendingRemovals = new ArrayList<>();

    public UploadReservationFile(Optional<String> tokenAlias, boolean resumeFlag, Supplier<File> configHomeFunction) {
        currentReservations = new JSONObject();
        // We only support file tracking if a endpointId (tokenAlias) was provided
        if (!tokenAlias.isPresent()) {
            optReservationFile = Optional.empty();
            optPreviousReservations = Optional.empty();
        } else {
            Optional<File> tokenFolderPath = uploadTokensPath(configHomeFunction);
            // One JSON file per token alias, mapping reservation id to checksum.
            optReservationFile = tokenFolderPath.map((parent) -> {
                return new File(parent, tokenAlias.get() + ".json");
            });

            // We only support resume if we have a reservation file and we are instructed to resume
            if (!resumeFlag || !optReservationFile.isPresent() || !optReservationFile.get().isFile()) {
                optPreviousReservations = Optional.empty();
            } else {
                // map over a present alias; returning null yields an empty Optional, so a broken
                // file acts like no file.
                optPreviousReservations = tokenAlias.map((token) -> {
                    JSONParser parser = new JSONParser();
                    try (Reader reader = new FileReader(optReservationFile.get())) {
                        // Throws ClassCastException if the top-level JSON is not an object; that
                        // is not caught here.
                        JSONObject jsonObject = (JSONObject) parser.parse(reader);
                        return jsonObject;
                    } catch (IOException e) {
                        Logger.error("Could not process previous reservation file.", e);
                    } catch (ParseException e) {
                        Logger.error("Could not parse previous reservation file.", e);
                    }
                    // Error, let's delete the reservation file
                    optReservationFile.get().delete();
                    return null;
                });
            }
        }
    }

    public UploadReservationFile(Optional<String> tokenAlias, boolean resumeFlag) {
        this(tokenAlias, resumeFlag, () -> {
            File configHome = CoreFileUtil.localConfigHome();
            return configHome;
        });
    }

    /**
     * @return the path of the reservation file
     */
    public Optional<String> filePath() {
        return optReservationFile.map(File::getAbsolutePath);
    }

    /**
     * @return true if the reservation file was found and has reservations
     */
    public boolean hasPreviousReservations() {
        // An existing but empty JSON object counts as no previous reservations.
        return optPreviousReservations.filter((p) -> p.size() > 0).isPresent();
    }

    /**
     * Inspect the previous reservations generated from the payload content and
     * returns the previous reservation identifier if it was saved
     */
    public synchronized <T extends ChecksumInfo> Optional<String> getPreviousReservationId(T candidate) {
        if (!optPreviousReservations.isPresent()) {
            return Optional.empty();
        }
        // Linear scan by checksum; if several ids share a checksum, the first one the map yields
        // wins, with no fixed order.
        return optPreviousReservations.get().entrySet().stream()
                .filter((e) -> Objects.equals(((Map.Entry<?, ?>) e).getValue(), candidate.getChecksum()))
                .map((e) -> (String) ((Map.Entry<?, ?>) e).getKey())
                .findFirst();
    }

    /**
     * Filter the payloadContentList using the file hashes from previous
     * reservation file (if hashes are setup)
     * 
     * @param candidates the payload content descriptions to filter
     * @return the payload content descriptions that are already saved in
     *         the previous reservation file
     */
    public synchronized <T extends ChecksumInfo> List<T> filter(List<T> candidates) {
        if (null == candidates) {
            return Collections.emptyList();
        }
        if (!optPreviousReservations.isPresent()) {
            // Without previous data nothing is filtered out and all candidates are returned.
            return candidates;
        }
        JSONObject previousReservations = optPreviousReservations.get();
        return candidates.stream().filter((c) -> {
            return previousReservations.containsValue(c.getChecksum());            
        }).collect(Collectors.toList());
    }

    /**
     * Add the created reservation to the list in the upload reservation file
     */
    public synchronized void addReservation(Identifier<String> reservation, ChecksumInfo fileDescription) {
        // Same shape as the saved file, id to checksum, so a later run can read it back as
        // previous reservations.
        currentReservations.put(reservation.id(), fileDescription.getChecksum());
    }

    /**
     * Remove a reservation from the file
     */
    public synchronized void removeReservation(Identifier<String> reservation) {
        // Queued, and dropped from the current reservations that are saved.
        pendingRemovals.add(reservation.id());
        currentReservations.remove(reservation.id());
    }

    /**
     * @return the reservation identifiers that have been created so far.
     */
    public synchronized Collection<String> reservationIdentifiers() {
        // Returns a copy of the reservation ids.
        return new ArrayList<String>(currentReservations.keySet());
    }

    public synchronized void removeAllReservations() {
        currentReservations.clear();
    }

    /**
     * Write the contents of the reservation file to disk
     * 
     * @throws IOException on error writing the file
     */
    public synchronized void write() throws IOException {
        // Writes only when no previous reservations were loaded; skipped if no token alias or
        // folder was available.
        if (optReservationFile.isPresent() && !optPreviousReservations.isPresent()) {
            try (Writer writer = Files.newBufferedWriter(
                    optReservationFile.get().toPath(), 
                    StandardCharsets.UTF_8, 
                    StandardOpenOption.CREATE, 
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                currentReservations.writeJSONString(writer);
            }
        }
    }

    private Optional<File> uploadTokensPath(Supplier<File> configHomeFunction) {
        File configHome = configHomeFunction.get();
        if (null == configHome) {
            return Optional.empty();
        }
        File tokenFolderPath = new File(configHome, "UploadTokens");
        // A plain file in the way of the folder is replaced by a directory.
        if (tokenFolderPath.isFile()) {
            Logger.warn("UploadTokens path is a file, will delete and create a new folder");
            if (!tokenFolderPath.delete()) {
                // If it cannot be deleted now, deletion is retried at JVM exit and tracking is off
                // for this run.
                tokenFolderPath.deleteOnExit();
                return Optional.empty();
            }
            // The mkdirs result is unchecked; the isDirectory test below decides the outcome.
            tokenFolderPath.mkdirs();
        }
        tokenFolderPath.mkdirs();
        if (tokenFolderPath.isDirectory()) {
            return Optional.of(tokenFolderPath);
        }
        return Optional.empty();
    }
}
