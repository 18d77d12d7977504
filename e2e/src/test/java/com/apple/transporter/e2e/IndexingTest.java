package com.apple.transporter.e2e;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** repo.index.obr.version: the starter indexes the bundles fetched for that version. */
class IndexingTest {
	@TempDir
	Path home;

	/** LOCAL_CONFIG_HOME/obr/VERSION holding a bundle as the bootstrapper leaves it after fetching one. */
	static Path fetchedBundleDir(Program program) throws Exception {
		String version = Program.bootstrapperProperties().getProperty("repo.index.obr.version");
		Path dir = Files.createDirectories(program.configHome().resolve("obr").resolve(version));
		Path bundle = Program.bundle("org.apache.commons.cli");
		Files.copy(bundle, dir.resolve(bundle.getFileName()));
		return dir;
	}

	@Test
	void fetchedBundlesAreIndexedIntoTheirRepository() throws Exception {
		try (Program program = new Program(home, Program.REPOSITORY)) {
			Path dir = fetchedBundleDir(program);
			Path jar = dir.resolve(Program.bundle("org.apache.commons.cli").getFileName());

			String output = program.run("-help").output();

			assertTrue(output.contains("indexing file: " + jar), output);
			String xml = Files.readString(dir.resolve("repository.xml"));
			String version = dir.getFileName().toString();
			assertTrue(xml.contains("<repository name=\"" + version + "\""), xml);
			assertTrue(xml.contains("value=\"org.apache.commons.cli\""), xml);
			assertTrue(xml.contains("name=\"md5\" value=\"" + Program.hex("MD5", jar) + "\""), xml);
			assertTrue(xml.contains("name=\"sha256\" value=\"" + Program.hex("SHA-256", jar) + "\""), xml);
		}
	}

	@Test
	void fetchedBundleWithAnEmptyListAttributeIsIndexed() throws Exception {
		try (Program program = new Program(home, Program.REPOSITORY)) {
			Path dir = fetchedBundleDir(program);
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
			manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
			manifest.getMainAttributes().putValue("Bundle-SymbolicName", "com.example.tags");
			manifest.getMainAttributes().putValue("Bundle-Version", "1.0.0");
			manifest.getMainAttributes().putValue("Provide-Capability", "com.example.tags;tags:List<String>=\"\"");
			try (OutputStream os = Files.newOutputStream(dir.resolve("tags-1.0.0.jar")); JarOutputStream out = new JarOutputStream(os, manifest)) {
			}

			Program.Result result = program.run("-help");
			String output = result.output();

			assertEquals(0, result.exitCode(), output);
			assertTrue(output.contains("usage: transporter"), output);
			String xml = Files.readString(dir.resolve("repository.xml"));
			assertTrue(xml.contains("value=\"com.example.tags\""), xml);
			assertTrue(xml.contains("value=\"org.apache.commons.cli\""), xml);
		}
	}
}
