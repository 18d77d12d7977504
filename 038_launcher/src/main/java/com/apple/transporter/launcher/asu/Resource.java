/*
 * Holds one downloadable bundle entry from a repository listing: symbolic name, version, location,
 * digests, size and a local path. After the entry is read, fixup sets the id from the name and
 * version and turns a relative uri into an absolute one against the repository url. getAdjustedURL
 * does the same resolution on demand without storing it. isEquivalentTo matches entries by name,
 * version and SHA-256 only, so entries with different uris or sizes can still match.
 */
package com.apple.transporter.launcher.asu;

import com.apple.transporter.launcher.osgi.Version;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;

/**
 * One downloadable resource (a bundle) listed in a repository.xml.
 */
public class Resource {
	private String id;
	private String symbolicName;
	private Version version;
	private URI uri;
	private String md5;
	private String sha256;
	private long size;
	private Path path;

	/**
	 * Gives a resource read without an id its id (symbolic name/version) and resolves a relative
	 * uri against the repository's url.
	 */
	public void fixup(URL repositoryUrl) {
		// Overwrites any id already set; for example, name a.b with version 1.2.3 gives a.b/1.2.3,
		// and a null name or version shows up as the text null.
		this.id = symbolicName + "/" + version;
		if (uri != null && !uri.isAbsolute()) {
			try {
				// Only relative uris are resolved, so an absolute uri stays as it is; a repository
				// url that is not a valid URI surfaces as IllegalArgumentException.
				this.uri = repositoryUrl.toURI().resolve(uri);
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/** The resource's uri resolved against the repository's url. */
	public URL getAdjustedURL(URL repositoryUrl) throws URISyntaxException, MalformedURLException {
		// The stored uri is not changed here; an absolute uri resolves to itself.
		return repositoryUrl.toURI().resolve(uri).toURL();
	}

	/** Same symbolic name, version and content. */
	public boolean isEquivalentTo(Resource other) {
		// MD5 and size play no part, so content identity rests on the SHA-256 value, and two null
		// digests count as equal.
		return other != null && Objects.equals(symbolicName, other.symbolicName)
				&& Objects.equals(version, other.version) && Objects.equals(sha256, other.sha256);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSymbolicName() {
		return symbolicName;
	}

	public void setSymbolicName(String symbolicName) {
		this.symbolicName = symbolicName;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getSha256() {
		return sha256;
	}

	public void setSha256(String sha256) {
		this.sha256 = sha256;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return id + " " + uri;
	}
}
