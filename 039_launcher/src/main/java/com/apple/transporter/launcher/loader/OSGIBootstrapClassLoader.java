package com.apple.transporter.launcher.loader;

import com.apple.transporter.launcher.util.Pair;
import com.apple.transporter.launcher.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * This class loader performs the following security-in-depth checks:
 * 
 * a. It validates that the bootstrapper.jar file is immutable. b. It ensures that the bootstrapper.jar file is not missing any objects.
 * c. It prohibits access to resources that reflect the mutability of the bootstrapper.jar. d. It ensures that the checksum.properties file
 * is immutable. e. using the checksum.properties file contents, it ensures the checksums of all the loaded files match.
 * 
 */
public final class OSGIBootstrapClassLoader extends ClassLoader {

    /**
     * Provides read-only access to the SHA-256 checksums provided.
     **/
    private final class ChecksumProperties {
        /**
         * Copied into an unmodifiable map, so checksums cannot change once the signature has been
         * verified.
         */
        private final Map<String, String> internal;

        public ChecksumProperties(Properties props) {
            Objects.requireNonNull(props);
            Map<String, String> map = new HashMap<>();
            // The casts assume every key and value is a String; any other type throws
            // ClassCastException here.
            props.forEach((k, v) -> map.put((String) k, (String) v));
            this.internal = Collections.unmodifiableMap(map);
        }

        public Optional<String> getChecksum(String name) {
            // Keys are stored as "SHA-256|" plus the jar entry name, for example
            // "SHA-256|a/b/C.class".
            final String key = "SHA-256|" + name;
            return Optional.ofNullable(internal.get(key));
        }
    }

    /**
     * Utility for watching for changes in underlying files.
     */
    private final class FileObserver implements Runnable {

        public FileObserver() {
            super();
        }

        WatchEvent<Path> cast(WatchEvent<?> event) {
            return (WatchEvent<Path>) event;
        }

        public void run() {
            try {
                // The watch service is only closed on the cancel path; other exits leave it open.
                WatchService watcher = FileSystems.getDefault().newWatchService();
                // Watches the whole parent directory because WatchService registers directories,
                // not single files.
                Path dir = OSGIBootstrapClassLoader.this.jarPath.getParent();

                WatchKey watchKey = dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);

                for(;;) {

                    // Checked on every loop, so with the 25 ms poll a cancel takes effect within
                    // about one poll interval.
                    if(OSGIBootstrapClassLoader.this.cancelled.get()) {
                        watchKey.cancel();
                        watcher.close();
                        break;
                    }

                    WatchKey polledWatchKey = null;

                    try {
                        // A short timed poll instead of take(), so the cancelled flag is still
                        // seen while nothing changes.
                        polledWatchKey = watcher.poll(25, TimeUnit.MILLISECONDS);
                        if(null == polledWatchKey) {
                            continue;
                        }

                    } catch(InterruptedException x) {
                        // An interrupt ends the watcher quietly, and after that the jar is no
                        // longer watched.
                        return;
                    }

                    for(WatchEvent<?> event : polledWatchKey.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();

                        if(kind == StandardWatchEventKinds.OVERFLOW) {
                            // OVERFLOW means events were dropped; it is skipped, so a modification
                            // inside a lost batch goes unnoticed.
                            continue;
                        }

                        WatchEvent<Path> ev = cast(event);
                        Path filename = ev.context();
                        Path modifiedFile = dir.resolve(filename);

                        try {
                            // isSameFile compares the actual files, so a modification reached
                            // through another name for the jar is still detected; errors such as a
                            // deleted file are ignored.
                            if(Files.isSameFile(OSGIBootstrapClassLoader.this.jarPath, modifiedFile)) {
                                // The flag is set before the check so loader calls on other
                                // threads also stop once they check it.
                                OSGIBootstrapClassLoader.this.poisonPill.set(true);
                                /** execute the poison pill and exit. **/
                                OSGIBootstrapClassLoader.this.checkPoisonPill();
                            }

                        } catch(IOException x) {}
                    }

                    // The key must be reset to get further events; an invalid key means the
                    // directory is gone and watching stops.
                    boolean valid = polledWatchKey.reset();
                    if(!valid) {
                        break;
                    }
                }
            } catch(IOException iox) {
                // Failing to start the watcher is only logged; loading continues without change
                // detection.
                iox.printStackTrace(System.err);
            }
        }
    }

    /**
     * Provides a DigestInputStream that will validate checksums when closed.
     * 
     * It computes the SHA-256 checksum of the underlying input stream.
     * 
     * The correct checksum is evaluated when the wrapper object is closed.
     *
     */
    private static final class SHA256InputStream extends DigestInputStream {

        private final String expectedValue;

        private byte[] digestValue;

        public SHA256InputStream(InputStream is, MessageDigest digest, String expectedValue) {
            super(Objects.requireNonNull(is), Objects.requireNonNull(digest));
            this.expectedValue = Objects.requireNonNull(expectedValue);
        }

        /**
         * The digest is taken once and cached, because digest() resets the MessageDigest and a
         * second call would return the hash of nothing.
         */
        public byte[] getDigestValue() {
            if(null == this.digestValue) {
                this.digestValue = getMessageDigest().digest();
            }
            return this.digestValue;
        }

        /**
         * The check happens on close, so only bytes read before close count; a partial read fails
         * the comparison.
         */
        @Override
        public void close() throws IOException {
            // The underlying stream is closed even when the checksum check throws.
            try {
                String computedValue = StringUtil.byteArrayToHexString(getDigestValue());

                // A mismatch is unchecked and propagates out of try-with-resources, replacing any
                // earlier exception as the primary one.
                if(!computedValue.equalsIgnoreCase(this.expectedValue)) {
                    throw new SecurityException("checksums do not match, expected: " + this.expectedValue + " computed: " + computedValue);
                }
            } finally {
                super.close();
            }
        }

        /**
         * make.
         *
         * @param is InputStream
         * @param expectedValue checksum
         * @return SHA256InputStream
         */
        private static SHA256InputStream make(InputStream is, String expectedValue) {
            // A missing SHA-256 provider becomes a SecurityException so it cannot be mistaken for
            // an I/O failure.
            try {
                return new SHA256InputStream(is, MessageDigest.getInstance("SHA-256"), expectedValue);
            } catch(NoSuchAlgorithmException nsax) {
                throw new SecurityException(nsax);
            }
        }

        /**
         * makeSHA256.
         *
         * @param is InputStream
         * @return DigestInputStream
         */
        private static DigestInputStream makeSHA256(InputStream is) {
            try {
                return new DigestInputStream(is, MessageDigest.getInstance("SHA-256"));
            } catch(NoSuchAlgorithmException nsax) {
                throw new SecurityException(nsax);
            }
        }
    }

    /**
     * indicates that execution should halt as soon as possible.
     **/
    private final AtomicBoolean poisonPill = new AtomicBoolean(false);

    /**
     * set by the caller to stop the file watcher.
     **/
    private final AtomicBoolean cancelled;

    /** path to the bootstrapper.jar file. **/
    private final Path jarPath;

    /** size of the file. **/
    private final long fileSize;

    /** lastModified time of the file. **/
    private final FileTime lastModified;

    /** JarFile. **/
    private final JarFile bootstrapperJar;

    /** Sha256 checksum computed by parent jar. **/
    private final String sha256;

    /** call-once checksum access container. **/
    private final ChecksumProperties checksums;

    /** bootloader phase-2 classloader. **/
    private URLClassLoader frameworkClassLoader;

    /**
     * Constructs a BootstrapClassLoader.
     * 
     * 
     * @param jarFile File to load
     * @param sha256 the checksum value that the owning jar computed
     * @param cancelled the atomic boolean that can be set
     * @param parent classLoader
     * @throws IOException if the file cannot be read
     * @throws SecurityException if the integrity checks fail
     */
    public OSGIBootstrapClassLoader(File jarFile, String sha256, AtomicBoolean cancelled, ClassLoader parent) throws IOException {

        // Integrity checks run during construction: size and timestamp are read first, then the
        // jar is hashed, then the signed checksum list is loaded.
        super("OSGi-Bootstrapper", parent);
        this.jarPath = jarFile.toPath();
        this.fileSize = Files.size(this.jarPath);
        this.lastModified = Files.getLastModifiedTime(this.jarPath);
        this.sha256 = sha256;
        this.cancelled = cancelled;
        // Must run before loadChecksums, which reads entries from bootstrapperJar.
        this.bootstrapperJar = this.validate(jarFile);
        this.checksums = this.loadChecksums();
    }

    /**
     * Returns the sha256, which is used by the bootloader to recreate the environment.
     *
     * @return the sha256 string.
     */
    public String getSha256() {
        return this.sha256;
    }

    /**
     * Provides a compatible classLoader to delegate to for any missing classes (phase I). Maintains the number of of layers between
     * class-loaders to 2.
     *
     * @param frameworkClassLoader classLoader
     */
    public void setFrameworkClassLoader(URLClassLoader frameworkClassLoader) {
        this.frameworkClassLoader = frameworkClassLoader;
    }

    /**
     * Finds the class with the specified binary name (e.g
     * com.apple.transporter.bootstrapper.Bootstrapper).
     *
     * @param name class name
     * @return Class
     * @throws ClassNotFoundException if the class is not found
     * @throws SecurityException if the class metadata was tampered with
     */
    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {

        Objects.requireNonNull(name);

        // Checked before every load so a modification seen by the watcher stops class definition.
        checkPoisonPill();

        // Holding the per-name class loading lock keeps two threads from defining the same class
        // twice.
        synchronized(super.getClassLoadingLock(name)) {

            try {
                byte[] bytes = loadClassData(name);
                // Only reached after loadClassData has matched the bytes against the signed
                // checksum list.
                return super.defineClass(name, bytes, 0, bytes.length);
            } catch(ClassNotFoundException cnfe) {

                /* the resource must exist in the jar, if not integrity has been breached. */
                String entryName = entryName(name);

                /* check to make sure there is no checksum defined for this resource. */
                Optional<String> targetChecksumValue = this.checksums.getChecksum(entryName);
                // A class listed in the checksum list but absent from the jar means the jar was
                // altered, so delegation is refused.
                if(targetChecksumValue.isPresent()) {
                    throw new SecurityException("IllegalFileModification, ClassNotFoundException:" + cnfe.getMessage() + " in file: "
                            + this.jarPath.toAbsolutePath());
                }

                /* if the frameworkClassLoader exists, check there too. */
                if(null != this.frameworkClassLoader) {
                    // Classes with no checksum entry may come from the framework loader, if one
                    // has been set.
                    return this.frameworkClassLoader.loadClass(name);
                }

                throw cnfe;
            }
        }
    }

    /**
     * Finds the resource with the specified name for this class loader.
     * 
     * @param name resource (jar entry) name with '/' delimiters and appended file extension if applicable
     * @return DigestInputStream that will verify the data is valid on close
     */
    @Override
    public SHA256InputStream getResourceAsStream(String name) {

        Objects.requireNonNull(name);

        checkPoisonPill();

        // A name missing from the jar yields null only when no checksum was recorded for it.
        JarEntry entry = this.bootstrapperJar.getJarEntry(name);
        if(null == entry) {

            /* check to make sure there is no checksum defined for this resource. */
            Optional<String> targetChecksumValue = this.checksums.getChecksum(name);
            if(targetChecksumValue.isPresent()) {
                throw new SecurityException("IllegalFileModification, resource not found:" + name + " in file: " + this.jarPath.toAbsolutePath());
            }

            return null;
        }

        // Every entry present in the jar must have a checksum; an unlisted entry is rejected
        // rather than served unverified.
        String expectedValue = this.checksums.getChecksum(name).orElseThrow(() -> {
            throw new SecurityException("could not locate a checksum for: " + name);
        });

        try {
            InputStream is = this.bootstrapperJar.getInputStream(entry);
            // The returned stream checks the checksum only when closed; callers must read it fully
            // and close it.
            return SHA256InputStream.make(is, expectedValue);
        } catch(IOException iox) {
            // A read failure is reported as a missing resource.
            return null;
        }
    }

    /**
     * Creates an entry name that corresponds to the full class location.
     *
     * @param name class name
     * @return e.g some/package/SomeClass.class
     */
    private String entryName(String name) {
        Objects.requireNonNull(name);
        // Example: "a.b.C" becomes "a/b/C.class"; nested class names keep their "$".
        return name.replace('.', '/') + ".class";
    }

    /**
     * Loads the binary content for the specified class.
     *
     * @param name class name to be loaded
     * @return byte[] byte code for the specified class
     * @exception ClassNotFoundException if class can't be found
     */
    private byte[] loadClassData(String name) throws ClassNotFoundException {

        Objects.requireNonNull(name);
        checkPoisonPill();

        final String entryName = entryName(name);

        // Closing the stream repeats the checksum check on the full content.
        try(SHA256InputStream is = getResourceAsStream(entryName)) {

            if(null == is) {
                throw new ClassNotFoundException(name, null);
            }

            // read everything at once... no buffer management.
            byte[] bytes = is.readAllBytes();

            // the digest value will not resolve properly unless we read all bytes.
            byte[] digestValue = is.getDigestValue();
            // Compared here as well as on close, so a mismatch fails before the bytes are
            // returned.
            assertChecksumsMatch(entryName, digestValue);

            return bytes;

        } catch(IOException iox) {
            // A mismatch is a SecurityException and is not wrapped here; only I/O failures become
            // ClassNotFoundException.
            throw new ClassNotFoundException("could not load class: " + name, iox);
        }
    }

    /**
     * Loads the properties file.
     *
     * @return Properties instance
     * @throws IOException if properties file not found
     */
    public Properties getProperties() throws IOException {
        checkPoisonPill();
        // Verified against the signed checksum list on every call; the file is re-read each time.
        Pair<Properties, byte[]> result = loadProperties("osgibootstrapper.properties");
        assertChecksumsMatch("osgibootstrapper.properties", result.right);
        return result.left;
    }

    /**
     * Validates the bootstrapper.jar.
     * 
     * Computes the sha256 checksum and compares to computed length and known checksum value.
     * 
     * @param jarFile jarfile to validate
     * @return the jar file if valid
     * @throws SecurityException if the checksum is out of date with actual file
     */
    private JarFile validate(File jarFile) throws SecurityException, IOException {

        Objects.requireNonNull(jarFile);

        // The stream is hashed in full before the jar is opened as a JarFile, so a bad file is
        // rejected before any entry is read.
        try(InputStream is = Files.newInputStream(jarFile.toPath(), StandardOpenOption.READ);) {

            SHA256InputStream dis = SHA256InputStream.make(is, this.sha256);

            byte[] buffer = new byte[8192];
            long totalBytesRead = 0;
            int bytesRead = 0;

            // Every byte is read so the digest and the byte count cover the whole file.
            while((bytesRead = dis.read(buffer, 0, buffer.length)) != -1) {
                totalBytesRead = totalBytesRead + bytesRead;
            }

            // The size recorded in the constructor must equal the bytes actually read; a change
            // between the two fails here.
            if(totalBytesRead != this.fileSize) {
                throw new SecurityException("fileSizes do not match, expected: " + this.fileSize + " calculated: " + totalBytesRead);
            }

            String computed = StringUtil.byteArrayToHexString(dis.getDigestValue());

            if(!computed.equalsIgnoreCase(this.sha256)) {
                throw new SecurityException("checksums do not match for: " + jarFile + ", expected: " + this.sha256 + " computed: " + computed);
            }
        }

        /* start the FileWatcher. */
        this.startWatcher();

        // The jar is reopened after hashing; the watcher covers changes made after this point.
        return new JarFile(jarFile);
    }

    /**
     * Reads the checksum.properties and verifies it against the checksum.properties.RSA signature.
     * 
     * @return the checksum properties
     * @throws IOException if the checksum.properties is missing or cannot be read
     * @throws SecurityException if the checksum.properties.RSA is incorrect or has been modified
     */
    private ChecksumProperties loadChecksums() throws IOException {

        checkPoisonPill();

        /* parse the checksum properties from the resource file. */
        Pair<Properties, byte[]> result = loadPropertiesUnchecked("checksum.properties");

        /* locate the checksum.properties.RSA signature. */
        ZipEntry signatureEntry = this.bootstrapperJar.getEntry("checksum.properties.RSA");

        // A jar without a signature is treated as broken state, not as an I/O error.
        if(null == signatureEntry) {
            throw new IllegalStateException("bootstrapper.jar did not have an entry for: checksum.properties.RSA");
        }

        try(InputStream is = this.bootstrapperJar.getInputStream(signatureEntry)) {
            SignatureVerifier signatureVerifier = new SignatureVerifier();
            // The signature covers the digest of the exact bytes parsed above, so the loaded
            // properties are the ones that were signed.
            signatureVerifier.verifyOrThrow(is, result.right, this.bootstrapperJar.getName());
        }

        // return the properties.
        return new ChecksumProperties(result.left);
    }

    /**
     * Starts a daemon thread that watches the jar for modifications.
     */
    private void startWatcher() throws IOException {
        FileObserver fileObserver = new FileObserver();
        Thread thread = new Thread(fileObserver);
        // A daemon thread, so the watcher never keeps the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Provides a mechanism to halt execution immediately if file integrity has been compromised.
     */
    private void checkPoisonPill() {
        // Once set, the flag is never cleared; the process always exits below.
        if(this.poisonPill.get()) {

            System.err.println("IllegalFileModification, has been detected. file: " + this.jarPath.toAbsolutePath().toString());

            try {

                // QUARANTINE_HOME overrides the location; without it a fresh temporary directory
                // is used.
                String quarantineHome = System.getenv("QUARANTINE_HOME");
                Path quarantinePath;

                if(null == quarantineHome) {
                    quarantinePath = Files.createTempDirectory("quarantine");
                } else {
                    quarantinePath = Paths.get(quarantineHome);
                }

                if(Files.isDirectory(quarantinePath) == false) {
                    try {
                        // If the configured path cannot be created, it falls back to a temporary
                        // directory.
                        quarantinePath = Files.createDirectories(quarantinePath);
                    } catch(IOException iox) {
                        quarantinePath = Files.createTempDirectory("quarantine");
                    }
                }

                // The random suffix makes the quarantine file name unique.
                String suffix = UUID.randomUUID().toString();

                Path quarantineFile = Files.createTempFile(quarantinePath, this.jarPath.getFileName().toString(), suffix);

                // REPLACE_EXISTING is needed because createTempFile has already created the
                // target.
                Path moveResult = Files.move(this.jarPath, quarantineFile, StandardCopyOption.REPLACE_EXISTING);

                if(moveResult.equals(quarantineFile)) {
                    System.err.println("IllegalFileModification, the file has been quarantined at: " + moveResult);
                } else {
                    System.err.println("IllegalFileModification, could not move the file to the quarantine path: " + moveResult);
                }

            } catch(IOException iox) {
                // Quarantine failures are only logged; the exit below still runs.
                iox.printStackTrace(System.err);
            }

            final SecurityException securityException = new SecurityException(
                    "IllegalFileModification has occurred to file: " + this.jarPath.toString());

            securityException.fillInStackTrace();
            securityException.printStackTrace(System.err);

            System.err.println("Please re-install your iTMSTransporter.");
            // Exits with status 1 so nothing loaded from the modified jar can go on running.
            System.exit(1);
        }
    }

    /**
     * Loads properties from a jar entry without checksum validation.
     *
     * @param resource the jar entry name
     * @return the properties and their SHA-256 digest
     * @throws IOException if the resource is cannot be read
     */
    private Pair<Properties, byte[]> loadPropertiesUnchecked(String resource) throws IOException {
        Objects.requireNonNull(resource);

        ZipEntry entry = this.bootstrapperJar.getEntry(resource);
        if(null == entry) {
            throw new IOException("properties entry not found for: " + resource);
        }

        try(InputStream is = this.bootstrapperJar.getInputStream(entry)) {

            // Kept as a defensive check on the returned stream.
            if(null == is) {
                throw new IOException("properties entry not found for: " + resource);
            }

            // need to read the entire thing... to get the digest.
            DigestInputStream dis = SHA256InputStream.makeSHA256(is);

            Properties props = new Properties();
            // Properties.load reads to the end of the stream, so the digest covers the whole
            // entry.
            props.load(dis);
            // Taken straight from the MessageDigest, which then resets; this digest is used only
            // once.
            byte[] checksum = dis.getMessageDigest().digest();

            return Pair.of(props, checksum);
        }
    }

    /**
     * Loads properties from a jar entry and performs validation.
     *
     * @param resource the jar entry name
     * @return the properties and their SHA-256 digest
     * @throws IOException if the resource is cannot be read
     * @throws SecurityException if the checksums do not match or cannot be found
     */
    private Pair<Properties, byte[]> loadProperties(String resource) throws IOException {
        Objects.requireNonNull(resource);

        // Goes through getResourceAsStream, so the entry must appear in the checksum list.
        try(SHA256InputStream is = getResourceAsStream(resource);) {

            if(null == is) {
                throw new IOException("properties entry not found for: " + resource);
            }

            Properties props = new Properties();
            props.load(is);
            byte[] checksum = is.getDigestValue();
            assertChecksumsMatch(resource, checksum);
            return Pair.of(props, checksum);
        }
    }

    private void assertChecksumsMatch(String key, byte[] sha256) {

        // Objects.nonNull only returns a boolean; these two lines do not reject null.
        Objects.nonNull(key);
        Objects.nonNull(sha256);

        /* compute the result. */
        String computed = StringUtil.byteArrayToHexString(sha256);

        /* get the expected checksum value to use for the comparison. */
        final String expectedValue = this.checksums.getChecksum(key).orElseThrow(() -> {
            throw new SecurityException("could not locate a checksum value for: " + key);
        });

        if(!computed.equalsIgnoreCase(expectedValue)) {
            throw new SecurityException("checksums do not match for: " + key + ", expected: " + expectedValue + " computed: " + computed);
        }
    }
}
