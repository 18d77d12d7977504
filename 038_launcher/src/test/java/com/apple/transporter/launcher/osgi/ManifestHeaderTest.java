/*
 * Checks that header parsing, range parsing and version ordering work together when reading bundle
 * requirements.
 */
package com.apple.transporter.launcher.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.transporter.launcher.osgi.manifest.Clause;
import com.apple.transporter.launcher.osgi.manifest.Parser;

import org.junit.jupiter.api.Test;

class ManifestHeaderTest {

	@Test
	void bootstrapBundleClausesKeepQuotedRanges() {
		// The quoted range keeps its comma because the split ignores commas inside quotes; without
		// that the header would yield three clauses.
		final Clause[] clauses = Parser.parseHeader("a.b;version=\"[1.0,2.0)\",c;resolution:=optional");
		assertEquals(2, clauses.length);
		assertEquals("a.b", clauses[0].getName());
		final VersionRange range = VersionRange.parse(clauses[0].getAttribute("version"));
		assertTrue(range.isInRange(new Version("1.0.0")));
		assertFalse(range.isInRange(new Version("2.0.0")));
		// The second clause has no version attribute, so parsing null gives the unbounded range,
		// which admits 9.
		assertTrue(VersionRange.parse(clauses[1].getAttribute("version")).isInRange(new Version("9")));
	}

	@Test
	void versionsCompareNumericallyAndRejectLegacyJavaForms() {
		assertTrue(new Version("1.10.0").compareTo(new Version("1.9.3")) > 0);
		assertFalse(VersionRange.parse("(0,1.9.3)").isInRange(new Version("1.9.3")));
		// The underscore makes the micro part non-numeric, so parsing fails.
		assertThrows(IllegalArgumentException.class, () -> Version.parseVersion("1.8.0_292"));
	}
}
