package com.apple.transporter.cliff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AuthenticationArgsParserTest {

	@Test
	void passwordWithoutValueIsLeftForThePromptAndTheArgumentsAreKept() throws Exception {
		final String[] args = { "-m", "provider", "-u", "bob@example.com", "-p", "-v", "informational" };
		final var results = AuthenticationArgsParser.parseArgs(args);
		assertEquals("bob@example.com", results.right.get("u"));
		assertNull(results.right.get("p"));
		assertArrayEquals(args, results.left);
	}
}
