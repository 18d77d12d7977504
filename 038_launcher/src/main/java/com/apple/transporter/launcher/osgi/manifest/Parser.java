/*
 * Splits a manifest header into clauses at commas, and each clause into a name and parameters at
 * semicolons, with separators inside double quotes ignored at both levels. A parameter whose
 * equals sign follows a colon becomes a directive, and any other becomes an attribute; surrounding
 * quotes are stripped from values. Clauses keep their header order, and parameters keep their
 * order within each clause.
 */
package com.apple.transporter.launcher.osgi.manifest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses manifest headers such as {@code a;version="[1,2)",b;resolution:=optional}.
 */
public final class Parser {
	private Parser() {
	}

	/**
	 * @param header the header value; null gives no clauses
	 * @throws IllegalArgumentException if a parameter has no name
	 */
	public static Clause[] parseHeader(String header) {
		final List<Clause> clauses = new ArrayList<>();
		if (header == null) {
			return new Clause[0];
		}
		// Blank clauses, such as one after a trailing comma, are skipped.
		for (String clause : split(header, ',')) {
			if (clause.trim().isEmpty()) {
				continue;
			}
			final List<String> pieces = split(clause, ';');
			final Map<String, String> attributes = new LinkedHashMap<>();
			final Map<String, String> directives = new LinkedHashMap<>();
			for (String piece : pieces.subList(1, pieces.size())) {
				final int eq = piece.indexOf('=');
				// A missing name (eq is 0) or a missing equals sign (eq is -1) fails the whole
				// header.
				if (eq <= 0) {
					throw new IllegalArgumentException("invalid parameter '" + piece + "' in: " + header);
				}
				// In resolution:=optional the equals sign is at index 11 with a colon before it,
				// so the key becomes resolution.
				final boolean directive = piece.charAt(eq - 1) == ':';
				final String key = piece.substring(0, directive ? eq - 1 : eq).trim();
				String value = piece.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				(directive ? directives : attributes).put(key, value);
			}
			clauses.add(new Clause(pieces.get(0).trim(), attributes, directives));
		}
		return clauses.toArray(new Clause[0]);
	}

	/** Splits on the separator outside double quotes. */
	private static List<String> split(String s, char separator) {
		final List<String> result = new ArrayList<>();
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '"') {
				// Each quote toggles the state, so an unbalanced quote keeps the rest of the text
				// in one piece.
				quoted = !quoted;
			} else if (c == separator && !quoted) {
				result.add(s.substring(start, i));
				start = i + 1;
			}
		}
		result.add(s.substring(start));
		return result;
	}
}
