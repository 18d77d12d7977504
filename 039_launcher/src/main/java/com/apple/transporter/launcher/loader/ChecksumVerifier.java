package com.apple.transporter.launcher.loader;

import com.apple.transporter.launcher.util.ChecksumMismatchException;
import com.apple.transporter.launcher.util.StringUtil;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Validates the checksum for an underlying file.
 */
public class ChecksumVerifier implements Callable<Void>{

    /** file being verified. **/
    private final File fileToCheck;
    
    /** algorithm type e.g SHA-1 SHA-256 etc. **/
    private final String algorithm;
    
    /** checksum value. **/
    private final String checksum;
    
    /**
     * Construct the verifier.
     * 
     * @param fileToCheck file to compute the checksum for
     * @param algorithm algorithm type e.g SHA-1 SHA-256 etc
     * @param checksum the known good checksum value
     */
    public ChecksumVerifier(File fileToCheck, String algorithm, String checksum) {
        // All three arguments are checked here so call fails on bad content, never on a missing
        // argument.
        this.fileToCheck = Objects.requireNonNull(fileToCheck, "fileToCheck cannot be null");
        this.algorithm = Objects.requireNonNull(algorithm, "algorithm cannot be null");
        this.checksum = Objects.requireNonNull(checksum, "checksum cannot be null");
    }
    
    /**
     * Executes the callable action.
     * 
     * @throws Exception if the file cannot be read or the checksums do not match
     */
    @Override
    public Void call() throws Exception {
        try {
            // An unknown algorithm name is only detected when call runs, and it is rethrown
            // unchecked rather than as a checksum failure.
            final MessageDigest messageDigest = MessageDigest.getInstance(this.algorithm);
            
            // The bytes go to a null sink; only the digest side effect is wanted. The stream is
            // closed before digest() reads the final value.
            try(final DigestOutputStream digestOutputStream = new DigestOutputStream(OutputStream.nullOutputStream(), messageDigest)) {
                Files.copy(this.fileToCheck.toPath(), digestOutputStream);
            }
            
            byte[] digestBytes = messageDigest.digest();
            String computedChecksum = StringUtil.byteArrayToHexString(digestBytes);
            // The comparison ignores case, so upper- or lower-case hex in the expected value are
            // both accepted.
            if(!computedChecksum.equalsIgnoreCase(this.checksum)) {
                throw ChecksumMismatchException.make(this.fileToCheck.toPath().toString(), this.checksum, computedChecksum);
            }
            
            // Returning normally means the file matched; a mismatch is always reported as an
            // exception.
            return null;
            
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
