/*
 * Turns one background asset upload file into the HTTP operations that upload its bytes. Each
 * upload operation that has both a URL and a method becomes an HttpOperation, which carries the
 * file-part info for the wrapper, the parsed URI, the request headers and the entity tag if there
 * is one. The reservation id and type are read from the upload file itself.
 */
package com.apple.transporter.software.assetpack.impl;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFile;
import com.apple.transporter.iris.asc.backgroundassets.model.BackgroundAssetUploadFileAttributes;
import com.apple.transporter.transport.http.api.HttpOperation;
import com.apple.transporter.transport.http.iris.AbstractHttpReservation;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class BackgroundAssetUploadFileHttpReservation extends AbstractHttpReservation<BackgroundAssetUploadFile> {
    public BackgroundAssetUploadFileHttpReservation(@Nonnull FileWrapper fileWrapper, @Nonnull BackgroundAssetUploadFile backgroundAssetUploadFile) {
        super(fileWrapper, backgroundAssetUploadFile, 1);
    }

    @Nonnull
    @Override
    public String getReservationId() {
        return getUploadFile().getId();
    }

    @Nonnull
    @Override
    public String getReservationType() {
        return getUploadFile().getType().toString();
    }

    private final List<HttpOperation> operations = new ArrayList<>();

    @Nonnull
    @Override
    public List<HttpOperation> getOperations() {
        // The list is built once under a lock on itself, and later calls return that same mutable
        // list. If no usable operations exist, the list stays empty and is rebuilt on each call.
        synchronized (operations) {
            if (!operations.isEmpty())
                return operations;

            Optional.ofNullable(getUploadFile().getAttributes())
                    // Get the upload operations...
                    .map(BackgroundAssetUploadFileAttributes::getUploadOperations)
                    .ifPresent(ops -> ops.forEach(op -> {
                        String url = op.getUrl();
                        String method = op.getMethod();
                        // Operations without a URL or a method are skipped with no error, so the
                        // result can hold fewer entries than the server listed.
                        if (null != url && null != method) {
                            AssetPackDeliveryFilePartInfoForWrapperAndOp fpi = new AssetPackDeliveryFilePartInfoForWrapperAndOp(getFileWrapper(), op);
                            // URI.create throws IllegalArgumentException on a malformed URL, and
                            // that exception leaves this method.
                            URI uri = URI.create(url);
                            HashMap<String, String> headers = new HashMap<>();
                            // Headers are copied into a map by name, so when a name repeats, the
                            // last value wins.
                            Optional.ofNullable(op.getRequestHeaders()).ifPresent(httpHeaders -> httpHeaders.forEach(h -> headers.put(h.getName(), h.getValue())));
                            HttpOperation httpOp = new HttpOperation(fpi, method, uri, headers);

                            // Set the entity tag, if one is available...
                            Optional.ofNullable(op.getEntityTag()).ifPresent(httpOp::setEntityTag);
                            operations.add(httpOp);
                        }
                    }));
            return operations;
        }
    }

}
