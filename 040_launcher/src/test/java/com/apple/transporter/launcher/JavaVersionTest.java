/*
 * Runs the Application class in a child JVM with the java-version argument, then checks its exit
 * code and its standard error.
 */
package com.apple.transporter.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class JavaVersionTest {

	@Test
	void javaVersionPrintsTheVersionAndExitsWithTheMajorNumber() throws Exception {
		final Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Application.class.getName(), "java-version").start();
		// Reading standard error to its end before waitFor keeps the child from blocking on a full
		// error pipe.
		final String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code must equal the feature release number of the running JVM, for example 17.
		assertEquals(Runtime.version().feature(), p.waitFor());
		assertTrue(err.contains("java version \"" + System.getProperty("java.version") + "\""), err);
	}
}
