/*
 * Describes one upload part as a byte range of a local file. The file name and path come from the
 * FileWrapper, while the part number, offset and size come from the upload operation.
 */
package com.apple.transporter.software.impl;

import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.iris.contentdelivery.model.DeliveryFileUploadOperation;
import com.apple.transporter.params.api.ParamCheck;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public class FilePartInfoForWrapperAndOp implements FilePartInfo {

	private final FileWrapper wrapper;
	private final DeliveryFileUploadOperation operation;

	/**
	 * Both arguments are rejected when null, so every getter can dereference them without checks.
	 */
	public FilePartInfoForWrapperAndOp(FileWrapper wrapper, DeliveryFileUploadOperation operation) {
		this.wrapper = ParamCheck.requireNonNull(wrapper, "wrapper");
		this.operation = ParamCheck.requireNonNull(operation, "operation");
	}


	@Nonnull
	public String getFileName() {
		return wrapper.getFileName();
	}

	@Nonnull
	public Path getPath() {
		return wrapper.getPath();
	}

	public long getPartNumber() {
		return operation.getPartNumber();
	}

	public long getOffset() {
		return operation.getOffset();
	}

	public long getSize() {
		return operation.getLength();
	}

}
