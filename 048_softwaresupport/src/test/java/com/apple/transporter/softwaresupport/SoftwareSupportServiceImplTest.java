/*
 * Checks that SoftwareSupportServiceImpl tries tool setup again after a failure. user.home is
 * pointed at a temp dir, and the test creates the versioned bin directory, a directory at the lock
 * path and a softwaresupport.properties file. It then activates the service through reflection
 * proxies for the OSGi Bundle and BundleContext. The first getToolPath must throw; once the lock
 * directory is deleted, the same service must return the tool path.
 */
package com.apple.transporter.softwaresupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.apple.jingle.leghorn.software.SoftwareSupportService.Tool;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class SoftwareSupportServiceImplTest {
    static {
        // The tools are set up only on macOS, which OperatingSystemUtil reads from os.name when it is loaded.
        System.setProperty("os.name", "Mac OS X");
    }

    @TempDir
    Path dir;

    /** A setup that failed, here as its lock file could not be opened, is tried again on the next call. */
    @Test
    void aFailedSetupIsTriedAgain() throws Exception {
        System.setProperty("user.home", dir.toString());
        Path config = dir.resolve(".itmstransporter");
        Files.createDirectories(config.resolve("softwaresupport-1/bin"));
        // Deleted again between the two calls, so only the first setup meets it.
        Path lock = Files.createDirectories(config.resolve(".lock-softwaresupport"));
        // Names version 1, an archive tools.tar, the bin prefix and the file for the SWINFO tool.
        Files.writeString(dir.resolve("softwaresupport.properties"),
                "softwaresupport.version=1\ntar.files=tools.tar\nbin.prefix=bin\nSWINFO=swinfo\n");
        // Every Bundle call answers with the file URL for its first argument resolved under the
        // temp dir, so resource lookups land there.
        Bundle bundle = proxy(Bundle.class, args -> dir.resolve((String) args[0]).toUri().toURL());
        SoftwareSupportServiceImpl service = new SoftwareSupportServiceImpl();
        service.activate(proxy(BundleContext.class, args -> bundle));

        assertThrows(RuntimeException.class, () -> service.getToolPath(Tool.SWINFO));
        Files.delete(lock);

        // The expected path lies under softwaresupport/bin, not under the softwaresupport-1/bin
        // directory created above.
        assertEquals(config.resolve("softwaresupport/bin/swinfo").toString(), service.getToolPath(Tool.SWINFO));
    }

    interface Answer {
        Object answer(Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        // All calls on the proxy go to the one Answer with just their arguments; which method was
        // called is not looked at.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> answer.answer(args));
    }
}
