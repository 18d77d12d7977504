/*
 * Checks that DirectSANMoveTransport refuses an upload when its transport area directory does not
 * exist, and that the package directory keeps its metadata.xml. The package is a reflection proxy
 * of TransportablePackage that exposes only its path and name.
 */
package com.apple.transporter.transport.directsan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.apple.transporter.core.transport.TransportablePackage;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectSANMoveTransportTest {

    /** Without its transport area the move is refused before anything is renamed or reported to the service. */
    @Test
    void aMissingTransportAreaRefusesTheMoveAndLeavesThePackage(@TempDir Path dir) throws Exception {
        final Path pkg = Files.createDirectories(dir.resolve("album.itmsp"));
        Files.writeString(pkg.resolve("metadata.xml"), "<package/>");
        final DirectSANMoveTransport transport = new DirectSANMoveTransport();
        transport.setTransportArea(dir.resolve("no-such-area").toString());
        transport.setUsername("AcmeRecords");
        transport.setFolderPath("incoming");
        transport.setNewPackageName("ALBUM-1.itmsp");
        transport.setItmsPackage(packageAt(pkg));

        // uploadPackage(false) is expected to return a result reporting no successful transfer
        // rather than to throw.
        assertFalse(transport.uploadPackage(false).wasTransferSuccessful());
        // metadata.xml still being a regular file at the original path shows the package was
        // neither renamed nor moved.
        assertTrue(Files.isRegularFile(pkg.resolve("metadata.xml")));
    }

    private static TransportablePackage packageAt(Path pkg) {
        return (TransportablePackage) Proxy.newProxyInstance(TransportablePackage.class.getClassLoader(),
                new Class<?>[] {TransportablePackage.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "packageNameWithPath" -> pkg.toString();
                    case "packageName" -> pkg.getFileName().toString();
                    default -> null;
                });
    }
}
