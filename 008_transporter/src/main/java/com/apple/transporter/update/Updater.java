/*
 * Decides whether a newer transporter build is available and, if so, downloads the bundles it
 * lacks into a per-version local directory. performUpdate finds the remote OBR index through
 * getRepositoryURI, which probes candidate URLs with HEAD requests. It then reads the remote
 * version from the index name or from discovered resources. Each remote resource is matched
 * against local file copies by SHA-256, or by MD5 when the index declares no SHA-256, and computed
 * hashes are cached in a properties file. Unmatched resources are downloaded on a three-thread
 * pool and each finished file is indexed; the setters must be called first, and close releases the
 * pool.
 */
package com.apple.transporter.update;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.util.FileUtil;
import com.apple.transporter.launcher.util.RuntimeUtils;
import com.apple.transporter.obr.OBRDirectoryIndexer;
import com.apple.transporter.starter.util.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.felix.bundlerepository.Capability;
import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Version;
import org.osgi.service.indexer.ResourceIndexer;

public class Updater implements AutoCloseable {

	/**
	 * Signals that the server's ETag equals the last one seen; getRemoteRepository turns it into a
	 * null repository, so performUpdate returns false.
	 */
	private static class DuplicateEtagException extends Exception {

		private static final long serialVersionUID = 1L;

		public DuplicateEtagException() {
			super();
		}
		
	}

	/**
	 * Created by each performUpdate call and shut down by close.
	 */
	private ExecutorService cachedThreadPool;
	private RepositoryAdmin repoAdmin;
	/**
	 * Host used when the download URI has none, and compared against the host of the URL override.
	 */
	private String dataCenter;
	/**
	 * Joined directly with "repositories/" and also parsed as a URI, so it needs its scheme and
	 * its trailing slash.
	 */
	private String defaultURLPrefix;
	private ResourceIndexer resourceIndexer;
	private LaunchLogger logger;

	public void setDataCenter(String dataCenter) {
		this.dataCenter = dataCenter;
	}

	public void setDefaultURLPrefix(String defaultURLPrefix) {
		this.defaultURLPrefix = defaultURLPrefix;
	}

	public void setLogger(LaunchLogger logger) {
		this.logger = logger;
	}

	public void setRepoAdmin(RepositoryAdmin repoAdmin) {
		this.repoAdmin = repoAdmin;
	}

	public void setResourceIndexer(ResourceIndexer resourceIndexer) {
		this.resourceIndexer = resourceIndexer;
	}

	/**
	 * Returns false when the server reports an unchanged ETag or nothing needs downloading.
	 * Returns true when the installed build is newer or downloads were indexed. A null
	 * installedVersion skips the newer-than-remote check, and runVersion is not read here.
	 */
	public boolean performUpdate(List<URL> fileRepos, Version installedVersion, Version runVersion) throws Exception {
		cachedThreadPool = Executors.newFixedThreadPool(3);

		File localConfigHome = FileUtil.localConfigHome();
		String lastETag = "FIXME-DO-NOT-COMMIT";
		// A null result means the remote index has not changed since the last check.
		Repository remoteRepo = getRemoteRepository(lastETag);
		if (null == remoteRepo) {
			return false;
		}
		
		Version remoteVersion = null;

		try {
			// The repository name is tried first as a version. When it does not parse, the version
			// of the first resources bundle after sorting is used, or failing that the first
			// itmstransporter bundle.
			remoteVersion = Version.parseVersion(remoteRepo.getName());
		} catch (IllegalArgumentException ex) {
			Resource[] transporterResources = repoAdmin
					.discoverResources("(symbolicName=com.apple.transporter.resources)");
			Arrays.sort(transporterResources, MiscUtils.resourceComparator(true));

			if (transporterResources.length > 0) {
				remoteVersion = transporterResources[0].getVersion();
			} else {
				Resource[] transporters = repoAdmin
						.discoverResources("(symbolicName=com.apple.transporter.itmstransporter)");
				Arrays.sort(transporters, MiscUtils.resourceComparator(true));
				if (transporters.length > 0)
					remoteVersion = transporters[0].getVersion();
			}
		}

		if (null != remoteVersion && null != installedVersion) {
			// Drops the qualifier, so a build such as 3.1.0.b12 compares equal to remote 3.1.0 and
			// is not treated as newer; only a strictly greater major.minor.micro ends the update
			// early.
			Version adjustedInstalledVersion = new Version(installedVersion.getMajor(), installedVersion.getMinor(),
					installedVersion.getMicro());
			if (adjustedInstalledVersion.compareTo(remoteVersion) > 0) {
				return true; // The installed version is newer than what is available in the remote repository
			}
		}
		
		// Local repositories are added only after the version check, so their file: resources show
		// up in the discoverResources lookups below; a repository that fails to load is skipped.
		for (URL url : fileRepos) {
			try {
				repoAdmin.addRepository(url);
			} catch (Exception ex) {
				ex.printStackTrace(); // squelch it
			}
		}

		if (null == remoteVersion) {
			throw new IllegalStateException("Could not determine the transporter version in the remote repository");
		}

		// Each remote version gets its own directory, e.g. <config home>/obr/3.1.0, holding both
		// the downloads and the checksum cache.
		File downloadTargetDir = new File(localConfigHome, "obr" + File.separator + remoteVersion.toString());
		if (!downloadTargetDir.exists() && !downloadTargetDir.mkdirs()) {
			throw new Exception("could not create target download directory: " + downloadTargetDir.getAbsolutePath());
		}

		File propsFile = new File(downloadTargetDir, "local-checksum.properties");
		Properties localChecksums = getLocalChecksums(propsFile);
		// Recorded before the lookups, because hashing adds cache entries and a size change later
		// means the cache must be saved.
		int localChecksumsCount = localChecksums.size();

		List<Future<ResourceDownload>> downloadFutures = new ArrayList<>();
		Resource[] resources = remoteRepo.getResources();
		URI remoteURI = URI.create(remoteRepo.getURI());
		String remoteScheme = remoteURI.getScheme();
		// A cached local index gives file: resource URIs with no host, so the download base comes
		// from the URL override property or else from defaultURLPrefix.
		if (null != remoteScheme && "file".equalsIgnoreCase(remoteScheme)) {
			String repositoryURL = System.getProperty("com.apple.transporter.updater.repository.url");
			if (null != repositoryURL) {
				remoteURI = URI.create(repositoryURL);
				remoteScheme = remoteURI.getScheme();
			} else {
				remoteURI = URI.create(defaultURLPrefix);
				remoteScheme = remoteURI.getScheme();
			}
		}
		if (null == remoteScheme) {
			remoteScheme = "https";
		}
		// The port is -1 when the URI gives none, and the host falls back to dataCenter.
		String remoteHost = Optional.ofNullable(remoteURI.getHost()).orElse(dataCenter);
		int remotePort = remoteURI.getPort();

		if (null != resources) {
			for (Resource resource : resources) {
				// A null cache and URL limit these calls to checksums the index declares, so
				// nothing remote is hashed.
				String remoteSha256 = getResourceSha256(resource, null, null);
				String remoteMD5 = getResourceMD5(resource, null, null);

				String filter = String.format("(&(symbolicName=%s)(version=%s))", resource.getSymbolicName(),
						resource.getVersion());

				// Matches by symbolic name and version, e.g. (&(symbolicName=a.b)(version=1.2.0)),
				// across the remote repository and the local file repositories.
				Resource[] found = repoAdmin.discoverResources(filter);

				boolean located = false;
				for (Resource r : found) {
					URL u = new URL(r.getURI());
					String protocol = u.getProtocol();
					// The remote resource itself is not local, also when the remote index is the
					// cached file: copy that phase 1 leaves.
					if ("file".equals(protocol) && r != resource) {
						// SHA-256 wins when the index declares it, and MD5 is compared only
						// otherwise. When neither is declared the resource never matches and is
						// downloaded.
						if (null != remoteSha256) {
							String localSha256 = getResourceSha256(r, localChecksums, u);
							if (remoteSha256.equals(localSha256)) {
								located = true;
								break;
							}
						} else {
							String localMD5 = getResourceMD5(r, localChecksums, u);
							if ((null != localMD5) && localMD5.equals(remoteMD5)) {
								located = true;
								break;
							}
						}
					}
				}

				// Each missing resource becomes one task, and at most three run at once.
				if (!located) {
					ResourceDownloader downloader = new ResourceDownloader(resource, remoteScheme, remoteHost,
							remotePort, downloadTargetDir, logger);
					Future<ResourceDownload> future = cachedThreadPool.submit(downloader);
					downloadFutures.add(future);
				}
			}
		}

		// Hashing only adds keys that were absent, so a changed size is enough to show that new
		// hashes need saving; a failed write only loses the cache.
		if (localChecksumsCount != localChecksums.size()) {
			try (OutputStream os = Files.newOutputStream(propsFile.toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
				localChecksums.store(os, null);
			} catch (IOException iox) {
				iox.printStackTrace();
			}
		}

		// No downloads means there is nothing to index.
		if (downloadFutures.isEmpty()) {
			return false;
		}

		try (OBRDirectoryIndexer indexer = new OBRDirectoryIndexer(resourceIndexer, remoteVersion, downloadTargetDir)) {
			indexer.setLogger(logger);
			indexer.start();
			boolean loop = true;
			// Polls every 100 ms, indexes each finished download once and drops it from the list;
			// the loop ends on the pass that finds every future done. A failed download prints its
			// cause and is dropped without indexing.
			while (loop) {
				Thread.sleep(100);
				loop = false;
				List<Future<ResourceDownload>> objectsToRemove = new ArrayList<>();
				for (Future<ResourceDownload> future : downloadFutures) {
					if (future.isDone()) {
						try {
							ResourceDownload resourceDownload = future.get();
							try {
								indexer.index(resourceDownload.file, resourceDownload.checksumPair());
							} catch (SecurityException ex) {
								ex.printStackTrace();
							}
						} catch (ExecutionException ex) {
							System.err.println(ex.getCause().toString());
						}
						objectsToRemove.add(future);
					} else {
						loop = true;
					}
				}
				downloadFutures.removeAll(objectsToRemove);
			}
			// Runs once after every future has been handled, before the indexer closes.
			indexer.indexAnyOthers();
		}
		return true;
	}

	/**
	 * Looks in order at the resource's sha256 property, a com.apple.amp.checksums capability, and
	 * an osgi.content capability (its sha256, then its osgi.content value). It then checks the
	 * cache and lastly hashes the bytes at url. Callers in this class pass the cache and url
	 * together, or both null.
	 */
	private String getResourceSha256(Resource resource, Properties localChecksums, URL url) {
		String sha256 = (String) resource.getProperties().get("sha256");

		if (null != sha256) {
			return sha256;
		}

		Capability[] caps = resource.getCapabilities();
		if (null != caps) {
			for (Capability cap : caps) {
				if ("com.apple.amp.checksums".equals(cap.getName())) {
					sha256 = (String) cap.getPropertiesAsMap().get("sha256");
					if (null != sha256) {
						return sha256;
					}
				}

				if ("osgi.content".equals(cap.getName())) {
					sha256 = (String) cap.getPropertiesAsMap().get("sha256");
					if (null != sha256) {
						return sha256;
					}
					sha256 = (String) cap.getPropertiesAsMap().get("osgi.content");
					if (null != sha256) {
						return sha256;
					}
				}
			}
		}

		// Example key: sha256|com.example.bundle|1.2.0|40960; a resource with the same version but
		// a different size gets its own entry.
		String key = "sha256|" + resource.getSymbolicName() + "|" + resource.getVersion() + "|" + resource.getSize();
		sha256 = null != localChecksums ? localChecksums.getProperty(key) : null;
		if (null != sha256) {
			return sha256;
		}

		// Any read or digest failure is printed and yields null, which counts as no match.
		if (null != url) {
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				try (DigestInputStream dis = new DigestInputStream(url.openStream(), md)) {
					byte[] buffer = new byte[8192];
					while (dis.read(buffer) >= 0) {
						/* swallow the bytes! */ }
				}

				StringBuilder sb = new StringBuilder();
				// Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so a SHA-256
				// digest yields 64 characters.
				for (byte b : md.digest()) {
					sb.append(String.format("%02x", b));
				}
				sha256 = sb.toString();
				localChecksums.setProperty(key, sha256);
				return sha256;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Follows the same lookup order as getResourceSha256 with md5 keys, except that an
	 * osgi.content capability is searched only for md5.
	 */
	private String getResourceMD5(Resource resource, Properties localChecksums, URL url) {
		String md5 = (String) resource.getProperties().get("md5");

		if (null != md5) {
			return md5;
		}

		Capability[] caps = resource.getCapabilities();
		if (null != caps) {
			for (Capability cap : caps) {
				if ("com.apple.amp.checksums".equals(cap.getName())) {
					md5 = (String) cap.getPropertiesAsMap().get("md5");
					if (null != md5) {
						return md5;
					}
				}

				if ("osgi.content".equals(cap.getName())) {
					md5 = (String) cap.getPropertiesAsMap().get("md5");
					if (null != md5) {
						return md5;
					}
				}
			}
		}

		String key = "md5|" + resource.getSymbolicName() + "|" + resource.getVersion() + "|" + resource.getSize();
		md5 = null != localChecksums ? localChecksums.getProperty(key) : null;
		if (null != md5) {
			return md5;
		}

		if (null != url) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				try (DigestInputStream dis = new DigestInputStream(url.openStream(), md)) {
					byte[] buffer = new byte[8192];
					while (dis.read(buffer) >= 0) {
						/* swallow the bytes! */ }
				}

				StringBuilder sb = new StringBuilder();
				// Hex encoding works as for SHA-256, and an MD5 digest yields 32 characters.
				for (byte b : md.digest()) {
					sb.append(String.format("%02x", b));
				}
				md5 = sb.toString();
				localChecksums.setProperty(key, md5);
				return md5;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * A missing file gives empty properties, and a load error is printed while whatever was read
	 * is kept.
	 */
	private Properties getLocalChecksums(File propsFile) {
		Properties props = new Properties();
		if (propsFile.isFile()) {
			try (InputStream is = Files.newInputStream(propsFile.toPath(), StandardOpenOption.READ)) {
				props.load(is);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return props;
	}

	/**
	 * Returns null only on a repeated ETag; other failures to find or load the index propagate.
	 */
	private Repository getRemoteRepository(String lastETag) throws Exception {
		try {
			URL repoURL = getRepositoryURI(null).toURL();
			return repoAdmin.addRepository(repoURL);
		} catch (DuplicateEtagException dex) {
			return null;
		}
	}

	/**
	 * Tries, in order, an existing cached index file, then the URL override if it answers HEAD
	 * with 200, then the default prefix for each Java edition. Example: on Java 8 it tries the
	 * edition strings for 8, 7, 6 and 5; on 5 or below it tries only the current one, then throws.
	 */
	private URI getRepositoryURI(String lastETag) throws Exception {
		String cachedFilePath = System.getProperty("com.apple.transporter.updater.repository.cachedfile");
		if (null != cachedFilePath) {
			// A blank property only logs a warning and falls through to the URL lookups; a path
			// that is not a regular file falls through silently.
			if (cachedFilePath.trim().isEmpty()) {
				logger.log("WARN: The repository.xml cached file property is blank.");
			} else {
				File cachedFile = Paths.get(cachedFilePath).toFile();
				if (cachedFile.isFile()) {
					logger.log("INFO: using cached repository.xml file.");
					return cachedFile.toURI();
				}
			}
		}

		String repositoryUrlOverride = System.getProperty("com.apple.transporter.updater.repository.url");
		if (repositoryUrlOverride != null && !repositoryUrlOverride.trim().isEmpty()) {
			URL testURL = testURL(repositoryUrlOverride, lastETag);
			if (null != testURL) {
				URI uri = testURL.toURI();
				// A differing host only logs a warning, and the override is still used.
				if (!dataCenter.equalsIgnoreCase(uri.getHost())) {
					logger.log(
							"WARN: The property com.apple.transporter.updater.repository.url points to a different datacenter.");
					logger.log("WARN: DataCenter = " + dataCenter + ", URL = " + repositoryUrlOverride);
				}
				return uri;
			}
		}

		// Defaults to "latest" when the property is unset.
		String runVersion = System.getProperty("com.apple.transporter.runVersion");
		if (null == runVersion) {
			runVersion = "latest";
		}

		int javaVersion = RuntimeUtils.getJavaMajorVersion();
		do {
			String jse = RuntimeUtils.getJavaEditionString(javaVersion);
			String repositoryUrl = defaultURLPrefix + "repositories/" + jse + "/" + runVersion + "/repository.xml";
			final URL testURL = testURL(repositoryUrl, lastETag);
			if (null != testURL) {
				return testURL.toURI();
			}
		} while (--javaVersion >= 5);

		throw new Exception("Could not find version: " + runVersion + " of iTMSTransporter to download.");
	}

	/**
	 * Leaves the connection's default User-Agent unless http.agent is set and non-blank.
	 */
	private void setUserAgent(HttpURLConnection conn) {
		String userAgent = System.getProperty("http.agent");
		if (null != userAgent && !userAgent.trim().isEmpty()) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
	}

	/**
	 * Returns the connection's final URL on a 200 HEAD response, or null on any other status or on
	 * an IOException. The ETag check runs only after a 200, and the connection is disconnected on
	 * every path, including the thrown exception.
	 */
	private URL testURL(String url, String lastETag) throws DuplicateEtagException {
		HttpURLConnection conn = null;
		try {
			conn = getHttpConnection(url, "HEAD");
			conn.connect();
			int responseCode = conn.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}
			String etag = conn.getHeaderField("Etag");
			if (null != lastETag && lastETag.equalsIgnoreCase(etag)) {
				throw new DuplicateEtagException();
			}
			return conn.getURL();

		} catch (IOException iox) {
			iox.printStackTrace();
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
		}

		return null;
	}

	/**
	 * Opens the connection without connecting, so callers can still set request properties before
	 * connect.
	 */
	private HttpURLConnection getHttpConnection(String urlString, String type) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod(type);
		setUserAgent(con);
		return con;
	}

	/**
	 * A second call finds the field null and returns. shutdown lets already submitted downloads
	 * finish but does not wait for them.
	 */
	@Override
	public void close() throws Exception {
		if (null == cachedThreadPool)
			return;
		if (!cachedThreadPool.isShutdown()) {
			cachedThreadPool.shutdown();
		}
		cachedThreadPool = null;

	}
}
