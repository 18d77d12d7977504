package com.apple.transporter.core.io;

import com.apple.transporter.core.api.ChecksumInfo;
import com.apple.transporter.params.api.ParamCheck;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Interface for a file that is identifiable -- i.e. has a hash and file size. This may be
 * from a local or remote repository. The hash may be provided directly, or calculated
 * from the file. This interface guarantees that the hash has been provided, and if
 * not access can throw an exception.
 */
public interface FileIdentifiable extends ChecksumInfo {

	/**
	 * Get the file name. This may not be populated depending on the source.
	 * @return file name
	 */
	@Nonnull
	String getFileName();

	/**
	 * Get the size of the file.
	 * @return file size
	 */
	long getFileSize() throws IOException;

	/**
	 * Get the checksum algorithm. This must be provided by the implementation.
	 * @return algorithm name
	 */
	@Nonnull
	@Override
	String getChecksumAlgorithm();

	/**
	 * Get the checksum for the file. This must be provided by the implementation.
	 * @return hash string
	 */
	@Nonnull
	@Override
	String getChecksum();

	/**
	 * Check if two instances are equal (or equivalent). This will check
	 * if the file sizes are the same and if the checksums are the same.
	 * The hash algorithms must match, and the hashes are case insensitive.
	 * @param other FileIdentifiable other.
	 * @return true if the objects are equivalent.
	 */
	default boolean areEquivalent(@Nonnull final FileIdentifiable other) throws IOException {
		ParamCheck.requireNonNull(other, "other");
		// Identical objects short-circuit without touching the file system, so no IOException is
		// raised for them.
		if (this.equals(other)) {
			return true;
		}
		// Size is checked first because it is cheaper than computing checksums, which for a
		// FileWrapper may read the whole file.
		if (this.getFileSize() != other.getFileSize()) {
			return false;
		}
		if (!this.getChecksumAlgorithm().equalsIgnoreCase(other.getChecksumAlgorithm())) {
			return false;
		}
		if (!this.getChecksum().equalsIgnoreCase(other.getChecksum())) {
			return false;
		}
		// The file name is not compared, since it may not be populated depending on the source.
		return true;
	}

}
