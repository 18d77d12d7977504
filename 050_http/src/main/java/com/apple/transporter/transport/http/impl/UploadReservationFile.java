/*
 * Keeps a JSON record mapping reservation ids to file checksums, stored as the alias name plus
 * .json in an UploadTokens folder under the config home. When resuming and that file exists, it is
 * parsed once as the previous reservations. getPreviousReservationId and filter match candidates
 * against those previous reservations by checksum. New reservations accumulate in
 * currentReservations, and write replaces the file with them, but only when no previous record was
 * loaded.
 */
package com.apple.transporter.transport.http.impl;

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

public class UploadReservationFile {
  /**
   * Empty when no token alias was given or the token folder could not be obtained; nothing is then
   * read or written.
   */
  private final Optional<File> optReservationFile;
  /**
   * Present only when a resume was requested and the existing file parsed; a failed read gives
   * empty, because the mapping returns null.
   */
  private final Optional<JSONObject> optPreviousReservations;
  private final JSONObject currentReservations;
  private final List<String> pendingRemovals = new ArrayList<>();

  public UploadReservationFile(Optional<String> tokenAlias, boolean resumeFlag,
      Supplier<File> configHomeFunction) {
    this.currentReservations = new JSONObject();
    if (!tokenAlias.isPresent()) {
      this.optReservationFile = Optional.empty();
      this.optPreviousReservations = Optional.empty();
      return;
    }

    Optional<File> tokenFolderPath = uploadTokensPath(configHomeFunction);

    this.optReservationFile =
        tokenFolderPath.map(parent -> new File(parent, tokenAlias.get() + ".json"));

    // Without the resume flag an existing file is ignored, and write later overwrites it.
    if (resumeFlag && this.optReservationFile.isPresent() && this.optReservationFile.get()
        .isFile()) {
      this.optPreviousReservations = tokenAlias.map(token -> {
        JSONParser parser = new JSONParser();
        try (Reader reader = new FileReader(this.optReservationFile.get())) {
          return (JSONObject) parser.parse(reader);
        } catch (IOException e) {
          Logger.error("Could not process previous reservation file.", e);
          // An unreadable or malformed file is deleted; with no previous record loaded, write
          // later recreates the file from the current reservations.
          this.optReservationFile.get().delete();
        } catch (ParseException e) {
          Logger.error("Could not parse previous reservation file.", e);
          this.optReservationFile.get().delete();
        }
        return null;
      });
    } else {
      this.optPreviousReservations = Optional.empty();
    }
  }

  public UploadReservationFile(Optional<String> tokenAlias, boolean resumeFlag) {
    this(tokenAlias, resumeFlag, () -> CoreFileUtil.localConfigHome());
  }

  public Optional<String> filePath() {
    return this.optReservationFile.map(File::getAbsolutePath);
  }

  public boolean hasPreviousReservations() {
    // A file that parsed to an empty object counts as having no previous reservations.
    return this.optPreviousReservations.filter(p -> p.size() > 0).isPresent();
  }

  public synchronized <T extends ChecksumInfo> Optional<String> getPreviousReservationId(
      T candidate) {

    if (!this.optPreviousReservations.isPresent()) {
      return Optional.empty();
    }

    // Returns the first id whose stored checksum equals the candidate's; if several ids share that
    // checksum, which one comes first depends on the JSONObject's hash map iteration order.
    return this.optPreviousReservations.get().entrySet().stream()
        .filter(e -> Objects.equals(((Map.Entry) e).getValue(), candidate.getChecksum()))
        .map(e -> ((Map.Entry) e).getKey())
        .findFirst();
  }

  /**
   * Without previous reservations every candidate is kept. With them, only candidates whose
   * checksum is among the stored values are kept: stored {r1: abc} keeps a file with checksum abc
   * and drops one with def. A null list gives an empty list.
   */
  public synchronized <T extends ChecksumInfo> List<T> filter(List<T> candidates) {
    if (null == candidates) {
      return Collections.emptyList();
    }
    if (!this.optPreviousReservations.isPresent()) {
      return candidates;
    }

    JSONObject previousReservations = this.optPreviousReservations.get();
    return candidates.stream().filter(c -> previousReservations.containsValue(c.getChecksum()))
        .collect(Collectors.toList());
  }

  public synchronized void addReservation(Identifier<String> reservation,
      ChecksumInfo fileDescription) {
    // An id already present is overwritten with the new checksum.
    currentReservations.put(reservation.id(), fileDescription.getChecksum());
  }


  public synchronized void removeReservation(Identifier<String> reservation) {
    this.pendingRemovals.add(reservation.id());
    this.currentReservations.remove(reservation.id());
  }

  public synchronized Collection<String> reservationIdentifiers() {
    // Returns the live key set of the current map, not a copy.
    return this.currentReservations.keySet();
  }

  public synchronized void removeAllReservations() {
    this.currentReservations.clear();
  }

  public synchronized void write() throws IOException {
    // Skipped after a successful resume load, so the loaded file is left as it was; otherwise the
    // file is created or truncated and filled with the current reservations.
    if (!this.optPreviousReservations.isPresent() && this.optReservationFile.isPresent()) {
      try (
          Writer writer = Files.newBufferedWriter(this.optReservationFile.get().toPath(),
              StandardCharsets.UTF_8, StandardOpenOption.CREATE,
              StandardOpenOption.TRUNCATE_EXISTING)) {
        this.currentReservations.writeJSONString(writer);
      }
    }
  }

  private Optional<File> uploadTokensPath(Supplier<File> configHomeFunction) {
    File configHome = configHomeFunction.get();
    if (null == configHome) {
      return Optional.empty();
    }
    // A plain file at the folder path is deleted to make room; if deletion fails, it is scheduled
    // for deletion at JVM exit and no path is returned.
    File tokenFolderPath = new File(configHome, "UploadTokens");
    if (tokenFolderPath.isFile()) {
      Logger.warn("UploadTokens path is a file, will delete and create a new folder");
      if (!tokenFolderPath.delete()) {
        tokenFolderPath.deleteOnExit();
        return Optional.empty();
      } else {
        tokenFolderPath.mkdirs();
      }
    } else if (!tokenFolderPath.exists()) {
      tokenFolderPath.mkdirs();
    }
    // mkdirs reports failure only by its return value, so this directory check decides whether a
    // path is returned.
    if (tokenFolderPath.isDirectory()) {
      return Optional.of(tokenFolderPath);
    }
    return Optional.empty();
  }
}
