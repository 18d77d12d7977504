package com.apple.transporter.software.assetpack.impl;

import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.iris.asc.backgroundassets.model.DeliveryFileUploadOperation;
import com.apple.transporter.params.api.ParamCheck;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/*
This is an impl class for the FilePartInfo interface that serves the
case where we have both a FileWrapper and a DeliveryFileUploadOperation
and we want to pass the data to necessary consumers (like an HttpClient)
*/

public class AssetPackDeliveryFilePartInfoForWrapperAndOp implements FilePartInfo {
    private final FileWrapper wrapper;

    private final DeliveryFileUploadOperation operation;

    /**
     * Both arguments are required; a null wrapper or operation fails here rather than on the first
     * getter call.
     */
    public AssetPackDeliveryFilePartInfoForWrapperAndOp(FileWrapper wrapper, DeliveryFileUploadOperation operation) {
        this.wrapper = ParamCheck.requireNonNull(wrapper, "wrapper");
        this.operation = ParamCheck.requireNonNull(operation, "operation");
    }

    @Nonnull
    @Override
    public String getFileName() {
        return wrapper.getFileName();
    }

    @Nonnull
    @Override
    public Path getPath() {
        return wrapper.getPath();
    }

    /**
     * Part number, offset and size all come from the operation, so one file yields a different
     * part for each operation it is paired with.
     */
    @Override
    public long getPartNumber() {
        return operation.getPartNumber();
    }

    @Override
    public long getOffset() {
        return operation.getOffset();
    }

    /**
     * The part size is the operation's length, not the whole file size from the wrapper.
     */
    @Override
    public long getSize() {
        return operation.getLength();
    }
}
