package com.apple.transporter.asperasupport.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.transporter.core.api.OperatingSystemDetector;
import com.apple.transporter.toolregistry.api.ToolBundle;
import com.apple.transporter.toolregistry.api.ToolRegistry;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

/** The support service extracts the tool bundle's ascp (checked by its .md5) and runs "ascp -A". */
class AsperaSupportServiceImplTest {
    private static final String ASCP = "#!/bin/sh\necho \"ascp version 1.0.0\"\n";

    @TempDir
    static Path home;
    @TempDir
    static Path bundleRoot;

    @BeforeAll
    static void toolBundle() throws Exception {
        // The configuration home is made once, under user.home.
        System.setProperty("user.home", home.toString());
        Files.writeString(bundleRoot.resolve("asperasupport.properties"),
                "bin.prefix=bin\nbin.subfolder=test\nbin.files=ascp\netc.prefix=etc\netc.files=aspera.conf\n");
        resource("bin/test/ascp", ASCP);
        resource("etc/aspera.conf", "<CONF version=\"2\"/>\n");
    }

    private static void resource(String path, String content) throws Exception {
        Path file = bundleRoot.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(content.getBytes());
        Files.writeString(bundleRoot.resolve(path + ".md5"), HexFormat.of().formatHex(md5) + "\n");
    }

    @Test
    void replacesAnExtractedToolThatDiffersFromTheBundledOne() throws Exception {
        Path ascp = Path.of(service().getAscpPath());
        assertEquals(ASCP, Files.readString(ascp));
        assertTrue(Files.isExecutable(ascp));

        Files.writeString(ascp, "#!/bin/sh\nexit 3\n");
        assertEquals(ascp.toString(), service().getAscpPath());
        assertEquals(ASCP, Files.readString(ascp));
    }

    private static AsperaSupportServiceImpl service() {
        Hashtable<String, String> headers = new Hashtable<>();
        headers.put("Provide-Capability", "aspera.native;transport.type=FASP;osname=linux");
        Bundle bundle = proxy(Bundle.class, (name, args) -> switch (name) {
            case "getHeaders" -> headers;
            case "getSymbolicName" -> "test.aspera";
            case "getEntry", "getResource" -> {
                Path file = bundleRoot.resolve((String) args[0]);
                yield Files.exists(file) ? file.toUri().toURL() : null;
            }
            default -> throw new UnsupportedOperationException(name);
        });
        ToolBundle toolBundle = () -> bundle;
        AsperaSupportServiceImpl service = new AsperaSupportServiceImpl();
        service.setToolRegistry(proxy(ToolRegistry.class, (name, args) -> List.of(toolBundle)));
        service.setOperatingSystemDetector(proxy(OperatingSystemDetector.class, (name, args) -> false));
        return service;
    }

    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, args) -> answer.answer(m.getName(), args));
    }
}
