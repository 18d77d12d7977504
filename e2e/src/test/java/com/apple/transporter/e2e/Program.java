package com.apple.transporter.e2e;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import stub.repository.RepositoryStub;

/**
 * The program as its users start it: lib/launcher.jar of the assembled layout (dist/target/app) run
 * by the Temurin java with the layout as working directory, a fresh home folder (user.home, so the
 * local configuration home is HOME/.itmstransporter) and the repository stand-in on 127.0.0.1.
 */
final class Program implements AutoCloseable {
	/**
	 * Both paths are made absolute because run starts the child with APP as its working directory,
	 * where the relative defaults would no longer resolve.
	 */
	static final Path APP = Path.of(System.getProperty("app.dir", "../dist/target/app")).toAbsolutePath().normalize();
	static final Path REPOSITORY = Path.of(System.getProperty("repository.dir", "../dist/target/repository"))
			.toAbsolutePath().normalize();

	record Result(int exitCode, String output) {
	}

	final Path home;
	private final HttpServer repositoryServer;

	/** Serves {@code repository} (the layout of the remote repository server) on a free port. */
	Program(Path home, Path repository) throws IOException {
		this.home = home;
		// Port 0 lets the system choose a free port; run reads the bound port back, so tests can
		// run side by side.
		this.repositoryServer = RepositoryStub.start(repository, 0);
	}

	Path configHome() {
		return home.resolve(".itmstransporter");
	}

	/** Runs the launcher with the repository settings and {@code args}; output is stdout and stderr. */
	Result run(String... args) throws Exception {
		return run(List.of(), args);
	}

	/** The same with JVM options (as JAVA_OPTS gives them to ./start): system properties set before the program starts. */
	Result run(List<String> jvmOptions, String... args) throws Exception {
		String url = "http://127.0.0.1:" + repositoryServer.getAddress().getPort() + "/transporter";
		// The JVM options must come before -jar. Anything after the jar path reaches the launcher
		// as a program argument, so the -D settings on the following lines are parsed by the
		// program, not by the JVM.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home));
		command.addAll(jvmOptions);
		command.addAll(List.of("-jar", APP.resolve("lib/launcher.jar").toString(), "-DDataCenters=127.0.0.1",
				"-Dcom.apple.transporter.FrameworkLoader.osgiBootstrapperJarUrl=" + url + "/lib/osgibootstrapper.jar",
				"-Dcom.apple.transporter.updater.repository.url=" + url + "/repositories/jse9/latest/repository.xml"));
		command.addAll(List.of(args));
		// Output goes to a file inside home, not to a pipe. An undrained pipe could fill and block
		// the child, and then waitFor would never return.
		Path out = Files.createTempFile(home, "output", ".txt");
		Process process = new ProcessBuilder(command).directory(APP.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile()).start();
		if (!process.waitFor(3, TimeUnit.MINUTES)) {
			// The process is killed and awaited first, so the output file is complete before it
			// goes into the failure message.
			process.destroyForcibly().waitFor();
			throw new AssertionError("the program did not end within 3 minutes:\n" + Files.readString(out));
		}
		return new Result(process.exitValue(), Files.readString(out));
	}

	@Override
	public void close() {
		repositoryServer.stop(0);
	}

	/** The osgibootstrapper.properties of the layout's bootstrapper. */
	static Properties bootstrapperProperties() throws IOException {
		try (JarFile jar = new JarFile(APP.resolve("lib/osgibootstrapper.jar").toFile())) {
			Properties props = new Properties();
			props.load(jar.getInputStream(jar.getEntry("osgibootstrapper.properties")));
			return props;
		}
	}

	/** The layout's bundle jar with that symbolic name. */
	static Path bundle(String symbolicName) throws IOException {
		try (Stream<Path> jars = Files.list(APP.resolve("share/OSGi-Bundles"))) {
			// Only .jar files are read. Files.list has no defined order, so if two jars share a
			// symbolic name, which one is returned is not fixed.
			for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).toList()) {
				try (JarFile jarFile = new JarFile(jar.toFile())) {
					String name = jarFile.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
					// Only the part before the first ';' is compared, so directives such as
					// ;singleton:=true do not stop a match.
					if (null != name && name.split(";")[0].trim().equals(symbolicName)) {
						return jar;
					}
				}
			}
		}
		// Null when no bundle carries that name.
		return null;
	}

	static String bundleVersion(Path jar) throws IOException {
		try (JarFile jarFile = new JarFile(jar.toFile())) {
			return jarFile.getManifest().getMainAttributes().getValue("Bundle-Version");
		}
	}

	/** The version with its micro part one higher: 1.13.0 gives 1.13.1. */
	static String nextVersion(String version) {
		// Needs at least three dot-separated parts with a numeric third one. Anything after the
		// third part is dropped: 1.13.0.qualifier gives 1.13.1.
		String[] parts = version.split("\\.");
		return parts[0] + "." + parts[1] + "." + (Integer.parseInt(parts[2]) + 1);
	}

	/** Copies {@code source} to {@code target}, with one entry replaced and Bundle-Version set if not null. */
	static void copyJar(Path source, Path target, String entryName, byte[] entryContent, String bundleVersion)
			throws IOException {
		Files.createDirectories(target.getParent());
		try (JarFile in = new JarFile(source.toFile())) {
			// The manifest is copied, so the source jar's manifest object is left unchanged.
			Manifest manifest = new Manifest(in.getManifest());
			if (null != bundleVersion) {
				manifest.getMainAttributes().putValue("Bundle-Version", bundleVersion);
			}
			try (OutputStream os = Files.newOutputStream(target); JarOutputStream out = new JarOutputStream(os, manifest)) {
				for (JarEntry entry : in.stream().toList()) {
					// The constructor above has already written the manifest, so copying it again
					// would add a second MANIFEST.MF entry.
					if (entry.getName().equals(JarFile.MANIFEST_NAME) || entry.getName().equals("META-INF/")) {
						continue;
					}
					// A fresh entry with only the name, so size, CRC and compressed size are
					// recomputed. Reusing the source entry would carry its compressed size over to
					// data that is written anew.
					out.putNextEntry(new JarEntry(entry.getName()));
					try (InputStream is = in.getInputStream(entry)) {
						// With a null entryName no name matches, and the jar is copied unchanged
						// apart from the manifest.
						out.write(entry.getName().equals(entryName) ? entryContent : is.readAllBytes());
					}
					out.closeEntry();
				}
			}
		}
	}

	static String text(Path jar, String entryName) throws IOException {
		try (JarFile jarFile = new JarFile(jar.toFile()); InputStream is = jarFile.getInputStream(jarFile.getEntry(entryName))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	static String hex(String algorithm, Path file) throws Exception {
		// Lowercase hex of the whole file, read into memory at once.
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file)));
	}
}
