/*
 * Adapts a file wrapper and one upload operation into FilePartInfo: name and path come from the
 * wrapper, while part number, offset and size come from the operation, so each instance describes
 * one byte range of one file.
 */
package com.apple.transporter.software.builds.impl;

import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.iris.contentdelivery.model.DeliveryFileUploadOperation;
import com.apple.transporter.params.api.ParamCheck;

import java.nio.file.Path;

import javax.annotation.Nonnull;

public class BuildDeliveryFilePartInfoForWrapperAndOp implements FilePartInfo {
    private final FileWrapper wrapper;
    private final DeliveryFileUploadOperation operation;

    public BuildDeliveryFilePartInfoForWrapperAndOp(FileWrapper wrapper, DeliveryFileUploadOperation operation) {
        this.wrapper = (FileWrapper)ParamCheck.requireNonNull(wrapper, "wrapper");
        this.operation = (DeliveryFileUploadOperation)ParamCheck.requireNonNull(operation, "operation");
    }

    @Nonnull
    public String getFileName() {
        return this.wrapper.getFileName();
    }

    @Nonnull
    public Path getPath() {
        return this.wrapper.getPath();
    }

    public long getPartNumber() {
        return this.operation.getPartNumber();
    }

    public long getOffset() {
        return this.operation.getOffset();
    }

    /**
     * Size is the operation's length, so the part covers offset up to offset plus length minus
     * one; offset 1000 and length 500 give bytes 1000 to 1499.
     */
    public long getSize() {
        return this.operation.getLength();
    }
}
