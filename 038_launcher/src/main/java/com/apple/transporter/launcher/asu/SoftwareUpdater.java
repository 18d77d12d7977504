/*
 * Finds the repository descriptor and brings a list of resources into a target directory.
 * fetchRepository tries three descriptor locations in order and returns the first one that loads.
 * download splits the resources: those that have an equivalent in another known repository are
 * hard-linked, or else copied, from that copy, and any that fail or mismatch are sent back for
 * download. The rest go to ResourceDownloader under its directory lock, on a pool of at most ten
 * threads.
 */
package com.apple.transporter.launcher.asu;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.SleepUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class SoftwareUpdater {

  private final LaunchLogger logger;
  /**
   * These repositories' resources must have getPath pointing at existing files, since those files
   * are linked or copied from.
   */
  private final List<Repository> otherRepos;

  public SoftwareUpdater(LaunchLogger logger, List<Repository> otherRepos) {
    this.logger = logger;
    this.otherRepos = otherRepos;
  }

  /**
   * Gets the resources.
   *
   * @param prop the prop
   * @return the resources
   * @throws Exception the exception
   */
  private RepositoryXmlReader getResources(SoftwareUpdateProperties prop) throws Exception {
    // The loaded reader itself is what fetchRepository returns as the Repository.
    final URI uri = prop.getURI();
    final RepositoryXmlReader xmlReader = new RepositoryXmlReader(uri.toURL());
    xmlReader.load();
    return xmlReader;
  }

  public Optional<Repository> fetchRepository() {
    List<SoftwareUpdateProperties> props =
        Arrays.asList(
            SoftwareUpdateProperties.ASU_REPO_XML_PATH,
            SoftwareUpdateProperties.LEGACY_REPO_XML_PATH,
            SoftwareUpdateProperties.LEGACY_LATEST_REPO_XML_PATH);
    // The order is: current channel path, then the legacy channel URL, then the legacy latest URL.
    // The first one that loads wins.
    for (SoftwareUpdateProperties prop : props) {
      try {
        return Optional.of(getResources(prop));
      } catch (Exception ex) {
        // The failure is logged unless AsuUtils reports that the selected channel is not
        // available.
        final boolean isFatal = AsuUtils.isSelectedChannelAvailable().orElse(true);
        if (isFatal) {
          String msg = ex.getMessage();
          logger.error("Download failed: " + msg);
        }
      }
    }
    return Optional.empty();
  }

  private Pair<Resource, Optional<Resource>> findInOtherRepo(Resource resource) {
    // The first repository in list order that holds an equivalent resource supplies it; the right
    // side is empty when none does.
    for (Repository repo : otherRepos) {
      List<Resource> resources = repo.getResources();
      Optional<Resource> otherResource =
          resources
              .stream()
              .filter(
                  other -> {
                    if (resource.isEquivalentTo(other)) {
                      return true;
                    } else {
                      return false;
                    }
                  })
              .findFirst();
      if (otherResource.isPresent()) {
        return Pair.of(resource, otherResource);
      }
    }
    return Pair.of(resource, Optional.empty());
  }

  public List<Resource> download(
      final Repository repo, List<Resource> resources, Path targetRootPath, int threadCount)
      throws IOException {
    // Only 1 to 10 threads are accepted.
    if (threadCount < 1 || threadCount > 10) {
      throw new IllegalArgumentException(
          "threadCount is invalid, received a value of: " + threadCount);
    }
    if (!Files.isDirectory(targetRootPath)) {
      Files.createDirectories(targetRootPath);
    }

    // findInOtherRepo runs once for each list, so these two lists split the resources between
    // them.
    List<Pair<Resource, Resource>> symlinksNeeded =
        resources
            .stream()
            .map(this::findInOtherRepo)
            .filter(p -> p.right.isPresent())
            .map(p -> Pair.of(p.left, p.right.get()))
            .collect(Collectors.toList());
    List<Resource> downloadsNeeded =
        resources
            .stream()
            .map(this::findInOtherRepo)
            .filter(p -> !p.right.isPresent())
            .map(p -> p.left)
            .collect(Collectors.toList());
    /*
        transform symlinksNeeded into symlinked resources
          -> the symlink may be removed if theres a problem,
             so add those to downloadsNeeded
    */
    downloadsNeeded.addAll(
        symlinksNeeded
            .parallelStream()
            .map(p -> symlinkIfPossible(targetRootPath, p))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList()));
    if (downloadsNeeded.size() > 0) {
      SleepUtil sleepUtil = new SleepUtil(75, 300, 300000L);
      final ResourceDownloader downloader =
          new ResourceDownloader(targetRootPath, repo.getUrl(), downloadsNeeded, logger);
      ExecutorService service = null;
      // The lock comes from sleepUtil.runRetryable and is released when the try block exits.
      try (final AutoCloseable closable = sleepUtil.runRetryable(downloader::lock)) {
        // The pool never has more threads than downloads; a threadCount of 4 with 2 downloads
        // gives 2 threads.
        service = Executors.newFixedThreadPool(Math.min(threadCount, downloadsNeeded.size()));
        final Future<List<Pair<Optional<Throwable>, Resource>>> future = downloader.download(service);
        // future.get() blocks until every resource has been handled. An ExecutionException or
        // InterruptedException is rethrown wrapped in RuntimeException.
        future.get();
      } catch (IOException iox) {
        throw iox;
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      } finally {
        if (null != service) {
          // service stays null when getting the lock fails, so only a pool that was actually
          // created is shut down.
          service.shutdown();
        }
      }
    }
    return null;
  }

  /**
   * Returns an empty Optional when the resource now has a usable file at linkPath. Otherwise it
   * returns the resource so the caller adds it to the downloads.
   */
  private Optional<Resource> symlinkIfPossible(
      Path targetRootPath, Pair<Resource, Resource> pair) {
    final Path fileName = Paths.get(pair.left.getUri().getPath()).getFileName();
    final Path linkPath = targetRootPath.resolve(fileName);
    // isSymbolicLink does not follow the link, so a stale symbolic link is removed before the
    // checks below.
    if (Files.isSymbolicLink(linkPath)) {
      // delete
      try {
        Files.deleteIfExists(linkPath);
      } catch (IOException iox) {
        // ignored
      }
    }
    // An existing file whose SHA-256 matches is kept as it is, and a mismatching one is deleted.
    if (Files.exists(linkPath)) {
      try (final InputStream is = Files.newInputStream(linkPath)) {
        final Pair<String, String> checksums = FileUtil.md5AndSha256InputStream(is);
        if (checksums.right.equals(pair.left.getSha256())) {
          pair.left.setPath(linkPath);
          return Optional.empty();
        } else {
          Files.delete(linkPath);
        }
      } catch (NoSuchAlgorithmException nsax) {
        throw new RuntimeException(nsax);
      } catch (IOException iox) {
        logger.logError("could not checksum the file at: " + linkPath, iox);
      }
    }
    try {
      // Files.createLink makes a hard link to the other repository's file, so no bytes are copied.
      final Path result = Files.createLink(linkPath, pair.right.getPath());
      pair.left.setPath(result);
      logger.log("created symlink at: " + result);
      return Optional.empty();
    } catch (FileSystemException fsx) {
      // A FileSystemException, for example when the link would cross file systems, falls back to a
      // copy that computes checksums while copying. This catch must stay ahead of the IOException
      // one because FileSystemException extends IOException.
      try (final InputStream is = Files.newInputStream(pair.right.getPath());
          final OutputStream os =
              Files.newOutputStream(
                  linkPath,
                  StandardOpenOption.CREATE,
                  StandardOpenOption.TRUNCATE_EXISTING)) {
        final Pair<String, String> checksums = FileUtil.md5AndSha256WhileCopying(is, os);
        if (checksums.right.equals(pair.left.getSha256())) {
          pair.left.setPath(linkPath);
          return Optional.empty();
        } else {
          Files.delete(linkPath);
        }
      } catch (NoSuchAlgorithmException nsax) {
        throw new RuntimeException(nsax);
      } catch (IOException iox) {
        logger.logError("could not copy the file at: " + linkPath, iox);
      }
      // A failed copy or a checksum mismatch leaves the resource to be downloaded.
      return Optional.of(pair.left);
    } catch (IOException iox) {
      logger.logError("could not symlink", iox);
      return Optional.of(pair.left);
    }
  }
}
