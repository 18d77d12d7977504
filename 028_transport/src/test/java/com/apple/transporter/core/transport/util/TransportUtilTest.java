package com.apple.transporter.core.transport.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.apple.transporter.core.transport.TransportablePackage;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransportUtilTest {

    /** An encrypted file without its info file fails the ordering rather than dropping out of the upload. */
    @Test
    void anEncryptedFileWithoutItsInfoFileFailsTheOrdering() {
        final List<File> files = List.of(new File("a.wav.aes"), new File("a.wav.info"), new File("b.wav.aes"), new File("metadata.xml"));
        final Exception e = assertThrows(Exception.class, () -> TransportUtil.orderedFilesToBeUploaded(files, encryptingPackage()));
        assertEquals("No info file found for encrypted file: b.wav.aes", e.getMessage());
    }

    private static TransportablePackage encryptingPackage() {
        return (TransportablePackage) Proxy.newProxyInstance(TransportablePackage.class.getClassLoader(),
                new Class<?>[] {TransportablePackage.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "isInfoFileName" -> ((String) args[0]).endsWith(".info");
                    case "isEncryptedFileName" -> ((String) args[0]).endsWith(".aes");
                    case "encryptedFileNameForInfoFileName" -> ((String) args[0]).replace(".info", ".aes");
                    default -> null;
                });
    }
}
