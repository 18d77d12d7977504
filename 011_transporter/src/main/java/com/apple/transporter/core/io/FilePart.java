/*
 * Describes one slice of a wrapped file by part number, byte offset and size. The file name, path,
 * content type and UTI are read from the parent FileWrapper on each call, so later changes to the
 * parent show through. The constructor does not check the three numbers.
 */
package com.apple.transporter.core.io;

import com.apple.transporter.core.api.ContentTypeInfo;

import java.nio.file.Path;
import java.util.Objects;

import javax.annotation.Nonnull;

public class FilePart implements FilePartInfo, ContentTypeInfo {
	private final FileWrapper parent;
	private final long partNumber;
	private final long offset;
	private final long size;

	public FilePart(@Nonnull FileWrapper parent, long partNumber, long offset, long size) {
		this.parent = Objects.requireNonNull(parent, "parent is required");
		this.partNumber = partNumber;
		this.offset = offset;
		this.size = size;
	}

	@Override
	public String getContentType() {
		return parent.getContentType();
	}

	@Override
	public String getFileName() {
		return parent.getFileName();
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getOffset() {
		return offset;
	}

	@Override
	public long getPartNumber() {
		return partNumber;
	}

	@Override
	public Path getPath() {
		return parent.getPath();
	}

	@Override
	public String getUTI() {
		return parent.getUTI();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FilePart filePart = (FilePart) o;
		// Two parts are equal only when all three numbers match and their parents are equal. For a
		// FileWrapper parent, that means the same path and the same extra-info map.
		return partNumber == filePart.partNumber && offset == filePart.offset && size == filePart.size && parent.equals(filePart.parent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(parent, partNumber, offset, size);
	}
}
