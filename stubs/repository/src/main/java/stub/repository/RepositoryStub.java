// Stands in for the remote bundle repository server (the static content of a data center): it serves
// the bootstrapper jar with its checksum file and the bundle repositories (repository.xml and the
// bundles) that the launcher, the bootstrapper (RemoteBundleRepository) and the updater fetch.
package stub.repository;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Serves the files of one folder over HTTP (GET and HEAD) on 127.0.0.1, with an ETag made from the
 * content. Two things a repository server does besides:
 * <ul>
 * <li>a path segment {@code latest} stands for the sibling folder with the highest version name;</li>
 * <li>a {@code repository.xml} that is not a file is the index of the bundle jars under its folder,
 * named after the folder (the repository version), each resource with its uri (an absolute path on
 * this server), md5, sha256 and size.</li>
 * </ul>
 * Usage: {@code java -jar repository-stub.jar DIR PORT} (port 0 picks a free one).
 */
public final class RepositoryStub {

	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+){0,2}(\\.[A-Za-z0-9_-]+)?");

	private final Path root;

	private RepositoryStub(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java -jar repository-stub.jar DIR PORT");
			System.exit(2);
		}
		HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
		System.out.println("repository stub serving " + Path.of(args[0]).toAbsolutePath() + " on http://127.0.0.1:"
				+ server.getAddress().getPort() + "/");
	}

	/** Starts serving {@code root} on 127.0.0.1:{@code port}; stop it with {@link HttpServer#stop(int)}. */
	public static HttpServer start(Path root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		RepositoryStub stub = new RepositoryStub(root);
		server.createContext("/", stub::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String method = exchange.getRequestMethod();
			if (!"GET".equals(method) && !"HEAD".equals(method)) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			Optional<byte[]> body = content(exchange.getRequestURI());
			if (body.isEmpty()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] bytes = body.get();
			exchange.getResponseHeaders().set("ETag", "\"" + hex("SHA-256", bytes) + "\"");
			exchange.getResponseHeaders().set("Content-Type", contentType(exchange.getRequestURI().getPath()));
			if ("HEAD".equals(method)) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(bytes);
				}
			}
		}
	}

	private Optional<byte[]> content(URI uri) throws IOException {
		Path file = root;
		for (String segment : uri.getPath().split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			if (".".equals(segment) || "..".equals(segment)) {
				return Optional.empty();
			}
			file = "latest".equals(segment) ? latest(file).orElse(file.resolve(segment)) : file.resolve(segment);
		}
		if (Files.isRegularFile(file)) {
			return Optional.of(Files.readAllBytes(file));
		}
		if ("repository.xml".equals(file.getFileName().toString()) && Files.isDirectory(file.getParent())) {
			return Optional.of(index(file.getParent()));
		}
		return Optional.empty();
	}

	/** The sub-folder of {@code dir} whose name is the highest version. */
	private static Optional<Path> latest(Path dir) throws IOException {
		if (!Files.isDirectory(dir)) {
			return Optional.empty();
		}
		try (Stream<Path> children = Files.list(dir)) {
			return children.filter(Files::isDirectory)
					.filter(p -> VERSION.matcher(p.getFileName().toString()).matches())
					.max(Comparator.comparing(p -> p.getFileName().toString(), RepositoryStub::compareVersions));
		}
	}

	static int compareVersions(String v1, String v2) {
		String[] a = v1.split("\\.", 4);
		String[] b = v2.split("\\.", 4);
		for (int i = 0; i < 3; i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return (a.length > 3 ? a[3] : "").compareTo(b.length > 3 ? b[3] : "");
	}

	/** The OBR index of the bundle jars under {@code dir}. */
	private byte[] index(Path dir) throws IOException {
		List<Path> jars;
		try (Stream<Path> files = Files.walk(dir)) {
			jars = files.filter(p -> p.getFileName().toString().endsWith(".jar")).filter(Files::isRegularFile).sorted()
					.toList();
		}
		long lastModified = 0;
		StringBuilder resources = new StringBuilder();
		for (Path jar : jars) {
			Manifest manifest;
			try (JarFile jarFile = new JarFile(jar.toFile())) {
				manifest = jarFile.getManifest();
			}
			Attributes attrs = (null == manifest) ? null : manifest.getMainAttributes();
			String symbolicName = (null == attrs) ? null : attrs.getValue("Bundle-SymbolicName");
			if (null == symbolicName) {
				continue;
			}
			symbolicName = symbolicName.split(";")[0].trim();
			String version = Optional.ofNullable(attrs.getValue("Bundle-Version")).orElse("0.0.0").trim();
			byte[] bytes = Files.readAllBytes(jar);
			lastModified = Math.max(lastModified, Files.getLastModifiedTime(jar).toMillis());
			String uri = "/" + root.relativize(jar.toAbsolutePath().normalize()).toString().replace('\\', '/');
			resources.append("  <resource id=\"").append(xml(symbolicName + "/" + version))
					.append("\" symbolicname=\"").append(xml(symbolicName))
					.append("\" presentationname=\"").append(xml(symbolicName))
					.append("\" version=\"").append(xml(version))
					.append("\" uri=\"").append(xml(uri))
					.append("\" md5=\"").append(hex("MD5", bytes))
					.append("\" sha256=\"").append(hex("SHA-256", bytes)).append("\">\n")
					.append("    <size>").append(bytes.length).append("</size>\n")
					.append("  </resource>\n");
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<repository name=\"" + xml(dir.getFileName().toString()) + "\" lastmodified=\""
				+ format.format(new Date(lastModified)) + "\">\n" + resources + "</repository>\n";
		return xml.getBytes(StandardCharsets.UTF_8);
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String hex(String algorithm, byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".xml")) {
			return "application/xml";
		}
		if (path.endsWith(".jar")) {
			return "application/java-archive";
		}
		return path.endsWith(".sha256") || path.endsWith(".md5") ? "text/plain" : "application/octet-stream";
	}
}
