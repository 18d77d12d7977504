/*
 * Downloads a list of resources into one target directory and checks each against its expected
 * SHA-256 checksum. The public download method submits a single task that maps the resources over
 * a parallel stream, and each resource goes through the private per-resource download method. That
 * method first reuses an existing file whose hash matches. Otherwise it fetches the resource into
 * a temp file, making up to three attempts, and atomically moves the file into place. Between
 * attempts it waits for the server's Retry-After value on HTTP 429, or for a random 8 to 29
 * seconds. SoftwareUpdater holds the value returned by lock() around the whole download.
 */
package com.apple.transporter.launcher.asu;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.ChecksumMismatchException;
import com.apple.transporter.launcher.util.DirectoryLock;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.Result;
import com.apple.transporter.launcher.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class ResourceDownloader {

  /**
   * Each per-resource call allocates its own buffer of this size, so parallel downloads never
   * share one.
   */
  private static final int BUFF_SIZE = 8192;

  private final Path targetRootPath;
  private final URL repoURL;
  private final List<Resource> resources;
  private final LaunchLogger logger;
  /**
   * Shared by all parallel download threads and used only to pick random retry delays.
   */
  private final Random random;
  private final boolean debugAsu;

  public ResourceDownloader(
      Path targetRootPath, URL repoURL, List<Resource> resources, LaunchLogger logger) {
    this.targetRootPath = targetRootPath;
    this.repoURL = repoURL;
    this.resources = resources;
    this.logger = logger;
    random = new Random();
    // True only when the system property debugASU is set to "true", ignoring case; it turns on
    // extra logging of response codes and Retry-After headers.
    debugAsu = Boolean.getBoolean("debugASU");
  }

  /**
   * Callers close the returned AutoCloseable to release the lock; SoftwareUpdater does this with
   * try-with-resources.
   */
  public AutoCloseable lock() throws IOException {
    final DirectoryLock lock = new DirectoryLock(targetRootPath.toFile());
    return lock.lock();
  }

  /**
   * The future completes with one (error, resource) pair per resource, in list order. A
   * per-resource failure is reported in the pair's left side rather than thrown, so one failure
   * does not stop the others.
   */
  public Future<List<Pair<Optional<Throwable>, Resource>>> download(ExecutorService execService) {
    return execService.submit(
        () -> resources.parallelStream().map(this::download).collect(Collectors.toList()));
  }

  /**
   * Download.
   *
   * @param resource the download resource
   * @return the pair
   */
  private Pair<Optional<Throwable>, Resource> download(Resource resource) {
    // Each call gets its own MessageDigest because calls run concurrently and MessageDigest
    // instances are not thread-safe.
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e1) {
      throw new RuntimeException(e1);
    }
    final byte[] buffer = new byte[BUFF_SIZE];
    final Path urlPath = Paths.get(resource.getUri().getPath());
    // The local file name is the last segment of the resource URI's path, so a path ending in
    // /lib/foo.jar becomes targetRootPath/foo.jar.
    final Path outputPath = targetRootPath.resolve(urlPath.getFileName());
    // check existing...
    if (Files.exists(outputPath)) {
      // A file already on disk is hashed first. If the hash matches, it is reused with no network
      // access; if it differs, the file is deleted so a fresh copy is fetched. A read error just
      // falls through to the download.
      try (final InputStream is = Files.newInputStream(outputPath, StandardOpenOption.READ)) {
        for (; ; ) {
          final int bytesRead = is.read(buffer);
          if (bytesRead < 0) {
            break;
          } else {
            digest.update(buffer, 0, bytesRead);
          }
        }
        final String computedSha256 = StringUtil.byteArrayToHexString(digest.digest());
        if (Objects.equals(resource.getSha256(), computedSha256)) {
          resource.setPath(outputPath);
          return Pair.of(Optional.empty(), resource);
        } else {
          Files.delete(outputPath);
        }
      } catch (IOException ioX) {
        // ignore
      } finally {
        // Resetting here clears any partial digest state, even when the read stopped early, before
        // the download pass reuses the same digest.
        digest.reset();
      }
    }

    try {
      final Result<Path, Exception> result = download(resource, 3, digest, buffer);
      // The temp file was created in targetRootPath itself, so the atomic move stays within one
      // file system and the target never appears half-written.
      Files.move(
          result.getResult(),
          outputPath,
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
      resource.setPath(outputPath);
    } catch (Exception ex) {
      logger.logError("resource download failed: " + resource.getId(), ex);
      return Pair.of(Optional.of(ex), resource);
    }
    logger.log("resource download complete: " + resource.getId());
    return Pair.of(Optional.empty(), resource);
  }

  /**
   * Download.
   *
   * @param resource the download resource
   * @return the result
   */
  private Result<Path, Exception> download(
      Resource resource, int maxAttempts, MessageDigest digest, byte[] buffer) {
    if (debugAsu) {
      logger.log("ASU Debugging is enabled.");
    }
    logger.log("downloading resource: " + resource.getId());
    final URL url;
    try {
      // A malformed URL is returned as an error at once, without using any retry attempts.
      url = resource.getAdjustedURL(repoURL);
    } catch (URISyntaxException | MalformedURLException urlX) {
      return new Result<>(urlX);
    }
    for (int attempt = 1; attempt <= maxAttempts; attempt++) {
      // -1 means the server supplied no wait time; in that case the random delay below is used.
      long retryAfter = -1;
      // A previous attempt may have left partial digest state, so every attempt starts from a
      // clean digest.
      digest.reset();
      if (attempt > 1) {
        logger.info(
            "downloading resource: "
                + resource.getId()
                + " attempt: "
                + attempt
                + " of: "
                + maxAttempts);
      }

      try {
        final URLConnection conn = url.openConnection();
        // The temp file is named with the resource's MD5 as a prefix and .tmp as a suffix, and it
        // sits beside the final file so the later move can be atomic.
        final Path tmpOutputFile =
            Files.createTempFile(targetRootPath, resource.getMd5(), ".tmp");
        boolean verified = false;
        // The body is hashed while it is written, through DigestOutputStream, so the checksum
        // needs no second read of the file.
        try (final DigestOutputStream dos =
                new DigestOutputStream(
                    Files.newOutputStream(
                        tmpOutputFile,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING),
                    digest);
            final InputStream is = conn.getInputStream()) {
          for (; ; ) {
            final int bytesRead = is.read(buffer);
            if (bytesRead < 0) {
              break;
            } else {
              dos.write(buffer, 0, bytesRead);
            }
          }
          final String downloadedSha256 = StringUtil.byteArrayToHexString(digest.digest());
          // A mismatch ends this attempt without returning the temp file, so the loop moves on to
          // its wait and its next attempt.
          if (!Objects.equals(resource.getSha256(), downloadedSha256)) {
            throw ChecksumMismatchException.make(
                resource.getUri().toString(), resource.getSha256(), downloadedSha256);
          }
          verified = true;
          // For HTTP, the status is checked only after the body has been read. 200 returns the
          // verified file and 429 schedules a retry. Any other code throws IOException; the
          // handler below rechecks the status, the exception is thrown again, and the generic
          // catch then ends all attempts.
          if (conn instanceof HttpURLConnection) {
            final Optional<Long> optRetryAfter =
                processResponseReturningRetryAfter((HttpURLConnection) conn);
            if (!optRetryAfter.isPresent()) {
              return new Result<>(tmpOutputFile);
            } else {
              retryAfter = optRetryAfter.get();
            }
          }
        } catch (IOException iox) {
          if (conn instanceof HttpURLConnection) {
            final Optional<Long> optRetryAfter =
                processResponseReturningRetryAfter((HttpURLConnection) conn);
            if (optRetryAfter.isPresent()) {
              retryAfter = optRetryAfter.get();
            }
          }
        }
        // Non-HTTP connections such as file: URLs have no status to check, so a verified copy is
        // returned here.
        if (verified && url.getProtocol().equalsIgnoreCase("file")) {
          return new Result<>(tmpOutputFile);
        }
      } catch (ChecksumMismatchException checksumMismatchException) {
        logger.warn(checksumMismatchException.getMessage());
      } catch (NumberFormatException numberFormatException) {
      } catch (Exception ex) {
        // Any other exception, such as a failure to open the connection or create the temp file,
        // or a rethrown bad status, stops retrying at once.
        return new Result<>(ex);
      }

      // -1 also covers a malformed Retry-After header, whose NumberFormatException was swallowed
      // above. random.ints(8, 30) draws a value from 8 to 29 seconds.
      if (retryAfter == -1) {
        retryAfter = random.ints(8, 30).findFirst().getAsInt();
      }

      // A Retry-After of 0 skips the wait entirely.
      if (retryAfter > 0) {
        logger.info("Server was too busy, waiting for: " + retryAfter + " seconds...");
        try {
          Thread.sleep(retryAfter * 1000);
        } catch (InterruptedException e) {
          // ignored
        }
      }
    }
    final IOException ioException =
        new IOException(
            "Could not download resource from server: "
                + url
                + " after: "
                + maxAttempts
                + " attempts.");
    ioException.fillInStackTrace();
    return new Result<>(ioException);
  }

  /**
   * Maps the HTTP status to a retry decision. 200 gives an empty Optional, meaning success; 429
   * gives the wait time in seconds; any other status throws IOException.
   */
  private Optional<Long> processResponseReturningRetryAfter(HttpURLConnection conn)
      throws IOException {
    final int responseCode = conn.getResponseCode();
    final URL url = conn.getURL();
    if (debugAsu) {
      logger.info("received response code of: " + responseCode + " for: " + url);
    }
    if (responseCode == 200) {
      return Optional.empty();
    } else if (responseCode == 429) {
      final String header = conn.getHeaderField("Retry-After");
      if (debugAsu) {
        logger.info("received retry after value of: " + header + " for: " + url);
      }
      // A header of "5" gives 5, and a missing header gives 30. A non-numeric value, such as an
      // HTTP date, makes parseUnsignedLong throw NumberFormatException to the caller.
      final long retryAfter = Optional.ofNullable(header).map(Long::parseUnsignedLong).orElse(30L);
      return Optional.of(retryAfter);
    }
    throw new IOException(
        "could not download resource from server: "
            + url.toString()
            + " responseCode: "
            + responseCode);
  }
}
