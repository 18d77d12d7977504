/*
 * Reads an OSGi repository.xml descriptor from a URL and exposes it as a Repository. load first
 * fetches the expected SHA-256 from a sibling ".sha256" URL, a step skipped for file URLs. It then
 * streams the XML through a StAX reader while hashing the raw bytes and builds Resource objects.
 * Finally it checks the HTTP status, records the ETag and compares the computed digest with the
 * expected one. Two layouts are handled: attributes set directly on resource elements, or
 * capability and attribute child elements. The getters return null or empty until load has run.
 */
package com.apple.transporter.launcher.asu;

import com.apple.transporter.launcher.api.LaunchLogger;
import com.apple.transporter.launcher.osgi.Version;
import com.apple.transporter.launcher.util.StreamUtil;
import com.apple.transporter.launcher.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class RepositoryXmlReader implements Repository {
	private final URL url;
	/**
	 * True for file URLs: no .sha256 sidecar is fetched, and the computed digest simply becomes
	 * sha256.
	 */
	private final boolean skipChecksum;
	/**
	 * Set only for HTTP(S) descriptors, with quotes removed; otherwise it stays null.
	 */
	private String etag;
	private String sha256;
	private Version repositoryVersion;
	private String lastModified;
	private List<Resource> resources;

	public RepositoryXmlReader(URL url) {
		this.url = url;
		this.skipChecksum = url.getProtocol().equalsIgnoreCase("file");
	}

	@Override
	public URL getUrl() {
		return url;
	}

	@Override
	public Optional<String> getEtag() {
		return Optional.ofNullable(etag);
	}

	@Override
	public String getSha256() {
		return sha256;
	}

	protected void setSha256(String sha256) {
		this.sha256 = sha256;
	}

	@Override
	public Version getVersion() {
		return repositoryVersion;
	}

	protected void setRepositoryVersion(Version repositoryVersion) {
		this.repositoryVersion = repositoryVersion;
	}

	@Override
	public String getLastModified() {
		return lastModified;
	}

	protected void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public List<Resource> getResources() {
		return resources;
	}

	protected void setResources(List<Resource> resources) {
		this.resources = resources;
	}

	/**
	 * The expected checksum must be loaded before the resources, because loadResources compares
	 * its digest against it.
	 */
	public synchronized List<Resource> load() throws IOException {
		loadSha256();
		return loadResources();
	}

	private void loadSha256() throws IOException {
		if (skipChecksum) {
			return;
		}

		// The checksum lives at the descriptor URL with ".sha256" appended, for example
		// .../repository.xml.sha256.
		URL sha256URL = URI.create(url.toString() + ".sha256").toURL();
		URLConnection conn = sha256URL.openConnection();

		ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
		try (InputStream is = conn.getInputStream()) {
			StreamUtil.copy(is, baos);
		}

		// The status is checked after the body has been read; any reply other than 200 fails the
		// load.
		if (conn instanceof HttpsURLConnection) {
			HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
			int responseCode = httpsConn.getResponseCode();
			if (responseCode != HttpsURLConnection.HTTP_OK) {
				throw new IOException("could not retrieve sha256 from server:" + sha256URL.toString());
			}
		} else if (conn instanceof HttpURLConnection) {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			int responseCode = httpConn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("could not retrieve sha256 from server:" + sha256URL.toString());
			}
		}

		// Trimmed so that a trailing newline in the sidecar file does not break the later string
		// comparison.
		sha256 = new String(baos.toByteArray(), StandardCharsets.UTF_8).trim();
	}

	private List<Resource> loadResources() throws IOException {
		List<Resource> rs = new ArrayList<>();
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// no DTDs or external entities in downloaded repository descriptors
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		MessageDigest digest;

		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Actually this has to exist unless something is really messed up.
			throw new RuntimeException(e);
		}

		URLConnection conn = url.openConnection();
		// The DigestInputStream hashes exactly the bytes the parser reads, so no second download
		// is needed.
		try (InputStream is = new DigestInputStream(conn.getInputStream(), digest)) {
			XMLEventReader reader = xmlInputFactory.createXMLEventReader(is);

			// mode stays "unknown" until the repository element chooses layout "1" or "2";
			// capability holds the namespace of the enclosing capability element.
			String mode = "unknown";
			String capability = "unknown";
			Resource resource = null;
			boolean inSize = false;

			while (reader.hasNext()) {
				XMLEvent nextEvent = reader.nextEvent();

				if (nextEvent.isEndElement()) {
					EndElement startElement = nextEvent.asEndElement();
					String elementName = startElement.getName().getLocalPart();
					if (Objects.equals("resource", elementName)) {
						// resources without an id get fixed up against the repository url
						if (null != resource && resource.getId() == null) {
							// Resources still lacking an id when their element closes are passed
							// the repository URL through fixup.
							resource.fixup(url);
						}
					} else if (Objects.equals("capability", elementName)) {
						// Reset so that attribute elements outside a capability are not credited
						// to it.
						capability = "unknown";
					} else if (Objects.equals("size", elementName)) {
						inSize = false;
					}

				} else if (nextEvent.isStartElement()) {
					StartElement startElement = nextEvent.asStartElement();
					String elementName = startElement.getName().getLocalPart();

					// Are we in a resource element?
					if ("resource".equals(elementName)) {
						resource = createFrom(startElement, mode);
						rs.add(resource);
					} else if ("repository".equals(elementName)) {
						mode = extractRepositoryInfo(startElement);
					}
					// Are we processing mode 1?
					if ("1".equals(mode)) {
						if ("size".equals(elementName)) {
							inSize = true;
						}
						continue;
					}

					// mode 2: resources are described by capability/attribute elements
					if ("2".equals(mode)) {

						if ("capability".equals(elementName)) {
							capability = attributeValue(startElement, "namespace").orElse("unknown");
						}

						// if osgi.identity is the identification,
						// name=version, name=osgi.identity, value = " "
						else if ("osgi.identity".equals(capability) && "attribute".equals(elementName)) {
							extractIdentity(startElement, resource);
						}
						// if osgi.content is the identification,
						// name=md5, name=sha256, name=size, name=url
						else if ("osgi.content".equals(capability) && "attribute".equals(elementName)) {
							extractContent(startElement, resource);
						}
						// if com.apple.amp.checksums is the identification,
						// name=md5 name=sha256
						else if ("com.apple.amp.checksums".equals(capability) && "attribute".equals(elementName)) {
							extractChecksums(startElement, resource);
						}
					}

				} else if (nextEvent.isCharacters() && inSize) {
					String chars = nextEvent.asCharacters().getData();
					setSize(resource, chars);
				}

			}

		} catch (XMLStreamException e) {
			throw new IOException(e);
		}

		// For HTTP(S) connections the status is checked after parsing, and an ETag sent with
		// quotes, such as "abc", is stored as abc.
		if (conn instanceof HttpURLConnection) {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			int responseCode = httpConn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("could not retrieve repository.xml from server:" + url.toString());
			}

			// extract etag
			etag = httpConn.getHeaderField("Etag");
			if (null != etag) {
				etag = etag.replace("\"", "");
			}
		}

		// Hex form of the digest over all bytes the parser read.
		String downloadedSha256 = StringUtil.byteArrayToHexString(digest.digest());

		// File descriptors accept whatever digest was computed; remote ones must equal the sidecar
		// value exactly as strings.
		if (skipChecksum) {
			sha256 = downloadedSha256;
		} else {
			if (!Objects.equals(sha256, downloadedSha256)) {
				throw new IOException("repository.xml computed checksum: " + downloadedSha256
						+ " does not match expected checksum: " + sha256);
			}
		}

		resources = Collections.unmodifiableList(rs);
		return resources;
	}

	/**
	 * Blank text is ignored, and unparseable numbers are printed and skipped, which leaves the
	 * size unchanged.
	 */
	private void setSize(Resource resource, String chars) {
		chars = chars.trim();

		if (chars.isEmpty()) {
			return;
		}

		try {
			long size = Long.parseLong(chars);
			resource.setSize(size);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace(System.err);
		}

	}

	/**
	 * Records metadata from the repository element and picks the layout: a lastmodified attribute
	 * means "1", otherwise "2". An increment attribute, when present, overrides lastModified; for
	 * example lastmodified="x" increment="7" stores 7 but still selects layout 1. The name
	 * attribute is parsed as the repository version.
	 */
	private String extractRepositoryInfo(StartElement startElement) {
		Optional<String> lastModified = attributeValue(startElement, "lastmodified");

		lastModified.ifPresent(lm -> this.lastModified = lm);
		attributeValue(startElement, "increment").ifPresent(lm -> this.lastModified = lm);
		attributeValue(startElement, "name").map(Version::parseVersion).ifPresent(v -> repositoryVersion = v);

		return lastModified.isPresent() ? "1" : "2";
	}

	/**
	 * In layout 2 the Resource starts empty and is filled in by later attribute elements.
	 */
	private Resource createFrom(StartElement startElement, String mode) {
		Resource resource = new Resource();
		if (Objects.equals("1", mode)) {
			attributeValue(startElement, "id").ifPresent(resource::setId);
			attributeValue(startElement, "symbolicname").ifPresent(resource::setSymbolicName);
			attributeValue(startElement, "version").map(Version::parseVersion).ifPresent(resource::setVersion);
			attributeValue(startElement, "uri").map(URI::create).ifPresent(resource::setUri);
			attributeValue(startElement, "md5").ifPresent(resource::setMd5);
			attributeValue(startElement, "sha256").ifPresent(resource::setSha256);
		}
		return resource;
	}

	/**
	 * Attribute elements without a value are ignored; the name osgi.identity sets the symbolic
	 * name, and the name version sets the parsed version.
	 */
	private void extractIdentity(StartElement startElement, Resource resource) {
		String name = attributeValue(startElement, "name").orElse("notfound");
		Optional<String> value = attributeValue(startElement, "value");

		if (!value.isPresent()) {
			return;
		}
		if ("osgi.identity".equals(name)) {
			resource.setSymbolicName(value.get());
		} else if ("version".equals(name)) {
			value.map(Version::parseVersion).ifPresent(resource::setVersion);
		}
	}

	/**
	 * Maps the osgi.content attribute names sha256, md5, url and size onto the resource; other
	 * names are ignored.
	 */
	private void extractContent(StartElement startElement, Resource resource) {
		String name = attributeValue(startElement, "name").orElse("notfound");
		Optional<String> value = attributeValue(startElement, "value");

		if (!value.isPresent()) {
			return;
		}
		if ("sha256".equals(name)) {
			resource.setSha256(value.get());
		} else if ("md5".equals(name)) {
			resource.setMd5(value.get());
		} else if ("url".equals(name)) {
			resource.setUri(URI.create(value.get()));
		} else if ("size".equals(name)) {
			setSize(resource, value.get());
		}
	}

	private void extractChecksums(StartElement startElement, Resource resource) {
		// if com.apple.amp.checksums is the identification,
		// name=md5 name=sha256
		String name = attributeValue(startElement, "name").orElse("notfound");
		Optional<String> value = attributeValue(startElement, "value");

		if (!value.isPresent()) {
			return;
		}
		if ("sha256".equals(name)) {
			resource.setSha256(value.get());
		} else if ("md5".equals(name)) {
			resource.setMd5(value.get());
		}
	}

	/**
	 * Looks the attribute up by local name with no namespace and returns empty when it is absent.
	 */
	private Optional<String> attributeValue(StartElement startElement, String name) {
		return Optional.ofNullable(startElement.getAttributeByName(new QName(name))).map(Attribute::getValue);
	}

	/**
	 * Tries the ASU location, then the two legacy locations, and returns the first descriptor that
	 * loads and verifies. A URI or I/O failure moves on to the next location, and empty means none
	 * of them worked.
	 */
	public static Optional<RepositoryXmlReader> loadAsuRepository(LaunchLogger logger) {
		List<SoftwareUpdateProperties> props = Arrays.asList(SoftwareUpdateProperties.ASU_REPO_XML_PATH,
				SoftwareUpdateProperties.LEGACY_REPO_XML_PATH, SoftwareUpdateProperties.LEGACY_LATEST_REPO_XML_PATH);

		for (SoftwareUpdateProperties prop : props) {

			try {
				URL url = prop.getURI().toURL();
				RepositoryXmlReader reader = new RepositoryXmlReader(url);
				reader.load();
				return Optional.of(reader);
			} catch (URISyntaxException | IOException e) {
				// try the next location
			}
		}

		return Optional.empty();
	}
}
