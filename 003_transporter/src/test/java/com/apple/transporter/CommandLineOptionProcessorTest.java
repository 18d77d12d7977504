package com.apple.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** -version and -help read the name and version that the resources bundle's files put in the system properties. */
class CommandLineOptionProcessorTest {

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        System.setProperty("projectName", "transporter");
        System.setProperty("versionNumber", "1.13.0");
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restore() {
        System.setOut(out);
    }

    @Test
    void versionPrintsNameAndVersion() {
        assertEquals(0, new CommandLineOptionProcessor().parse(new String[]{"-version"}));
        assertTrue(captured.toString(StandardCharsets.UTF_8).contains("transporter, version 1.13.0"), captured.toString(StandardCharsets.UTF_8));
    }

    @Test
    void helpListsTheModes() {
        assertEquals(0, new CommandLineOptionProcessor().parse(new String[]{"-help"}));
        String help = captured.toString(StandardCharsets.UTF_8);
        assertTrue(help.contains("-m <arg>") && help.contains("lookupMetadata") && help.contains("statusAll"), help);
    }

    @Test
    void versionWithAModeIsRefused() {
        assertEquals(1, new CommandLineOptionProcessor().parse(new String[]{"-version", "-m", "provider"}));
    }
}
