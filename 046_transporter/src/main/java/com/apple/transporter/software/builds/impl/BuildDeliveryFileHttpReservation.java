/*
 * Wraps a build delivery file returned by the server as an upload reservation, exposing its id and
 * type and turning its list of upload operations into HttpOperation objects. getOperations fills
 * the operations list on its first successful call, under a lock on that list, and afterwards
 * hands back the same list instance. Each operation it builds pairs part information for the file
 * wrapper and server operation with the URL, HTTP method, copied request headers and optional
 * entity tag. Server operations lacking a URL or method are dropped.
 */
package com.apple.transporter.software.builds.impl;

import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFile;
import com.apple.transporter.iris.contentdelivery.model.BuildDeliveryFileAttributes;
import com.apple.transporter.transport.http.api.HttpOperation;
import com.apple.transporter.transport.http.iris.AbstractHttpReservation;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A class that implements {@link com.apple.transporter.transport.http.api.HttpReservation} for Build Delivery Files.
 */
public class BuildDeliveryFileHttpReservation extends AbstractHttpReservation<BuildDeliveryFile> {
    /**
     * The HTTP operations for the upload file.
     */
    private final List<HttpOperation> operations;

    /**
     * The operations list starts empty and is only filled by getOperations, so constructing a
     * reservation makes no server-side or attribute reads beyond what the superclass does.
     */
    public BuildDeliveryFileHttpReservation(@Nonnull FileWrapper fileWrapper, @Nonnull BuildDeliveryFile buildDeliveryFile) {
        super(fileWrapper, buildDeliveryFile);

        this.operations = new ArrayList<>();
    }

    /**
     * Gets the reservation identifier.
     *
     * @return the reservation identifier
     */
    @Nonnull
    public String getReservationId() {
        // The reservation id is the id of the build delivery file handed to the superclass, so it
        // matches the id used later when committing.
        return getUploadFile().getId();
    }

    /**
     * Gets the reservation type.
     *
     * @return the reservation type
     */
    @Nonnull
    public String getReservationType() {
        return getUploadFile().getType().toString();
    }

    /**
     * Gets the HTTP operations needed to upload the file.
     *
     * @return the operations
     */
    @Nonnull
    public List<HttpOperation> getOperations() {
        // Locking on the list itself serializes concurrent first calls, so the list is filled only
        // once. Later callers find it non-empty and return early.
        synchronized (operations) {
            if (!operations.isEmpty()) {
                return operations;
            }

            //copy all upload operations
            Optional.ofNullable(getUploadFile().getAttributes())
                .map(BuildDeliveryFileAttributes::getUploadOperations)
                .ifPresent(
                    ops -> ops
                        .forEach(
                            op -> {
                                String url = op.getUrl();
                                String method = op.getMethod();

                                // skip if desired fields aren't set
                                if (null == url || null == method) {
                                    // This return only leaves the lambda for the current
                                    // operation; the forEach continues with the next one.
                                    return;
                                }

                                BuildDeliveryFilePartInfoForWrapperAndOp partInfo =
                                    new BuildDeliveryFilePartInfoForWrapperAndOp(getFileWrapper(), op);

                                // create operation
                                URI uri = URI.create(url);

                                // copy headers
                                HashMap<String, String> headers = new HashMap<>();
                                // A missing header list leaves the map empty. If two headers share
                                // a name, the later one overwrites the earlier.
                                Optional.ofNullable(op.getRequestHeaders()).ifPresent(
                                    httpHeaders -> httpHeaders.forEach((h) -> headers.put(h.getName(), h.getValue()))
                                );

                                HttpOperation httpOp = new HttpOperation(partInfo, method, uri, headers);

                                // copy entity tag
                                Optional.ofNullable(op.getEntityTag()).ifPresent(httpOp::setEntityTag);
                                // Operations are appended in the order the server listed them.
                                operations.add(httpOp);
                            }
                        )
                );

            // When attributes or upload operations are null, or every operation was skipped, the
            // empty list is returned and the next call scans the attributes again.
            return operations;
        }
    }
}
