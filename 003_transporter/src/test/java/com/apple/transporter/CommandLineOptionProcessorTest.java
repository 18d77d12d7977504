package com.apple.transporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** -version stands alone; the refusal prints the help, which reads the name and version from the system properties. */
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
    void versionWithAModeIsRefused() {
        assertEquals(1, new CommandLineOptionProcessor().parse(new String[]{"-version", "-m", "provider"}));
    }
}
