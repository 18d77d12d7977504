/*
 * Holds the JSON data types shared by the reservation web service methods, and turns the server's
 * replies into HTTP upload operations. Results carries the list of Reservation objects. Each
 * Reservation has an id, a file name and Operations, and each Operation describes one HTTP request
 * for one part of that file: method, URI, headers, offset, length and part number.
 * HttpReservationWrapper turns a Reservation into HttpOperations in part order, tied to a file
 * under a root path. FileDescription goes the other way, describing a local file for a create
 * request, and hands out one shared, reference-counted read channel on that file.
 */
package com.apple.transporter.transport.http.ws;

import com.apple.transporter.core.api.ChecksumInfo;
import com.apple.transporter.core.api.Identifier;
import com.apple.transporter.core.concurrent.AtomicRefCount;
import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.util.Log;
import com.apple.transporter.core.util.Pair;
import com.apple.transporter.core.util.URIUtil;
import com.apple.transporter.core.ws.dto.results.BaseResults;
import com.apple.transporter.core.ws.dto.results.UnknownResults;
import com.apple.transporter.params.api.ParamCheck;
import com.apple.transporter.transport.http.api.HttpOperation;
import com.apple.transporter.transport.http.iris.AbstractHttpReservation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Data types shared by the JSON RPC reservation web service methods.
 */
public interface Reservations {

    public static class Results extends BaseResults {

        @JsonProperty("Reservations")
        @Log(value = Log.Loggability.COUNT_OF, objectType = "Reservation")
        private List<Reservation> reservations;

        /**
         * Returns a read-only view, or an empty list when the reply had no Reservations field.
         */
        public List<Reservation> reservations() {
            if (null == reservations) {
                return Collections.emptyList();
            }
            return Collections.unmodifiableList(reservations);
        }
    }

    public static class Reservation extends UnknownResults implements Identifier<String> {

        @JsonIgnore
        public final AtomicBoolean committed = new AtomicBoolean(false);

        @JsonProperty
        @Log
        private String id;

        @JsonProperty
        @Log
        private String file;

        @JsonProperty
        @Log
        private List<Operation> operations;

        @Override
        public String id() {
            return id;
        }

        /**
         * The relative name that toHttpOperation resolves against the root path to find the local
         * file.
         */
        public String fileName() {
            return file;
        }

        /**
         * Return the operations list in the order of the parts.
         * @return the operations in the order of the parts.
         */
        public List<Operation> operations() {
            // A reply with no operations field yields an empty list rather than null.
            if (null == operations) {
                return Collections.emptyList();
            }
            // Sorts a copy by part number using compareTo, so the stored list keeps the server's
            // order; e.g. parts 3, 1, 2 come back as 1, 2, 3, and equal part numbers keep their
            // relative order because sorting an ordered stream is stable.
            return operations
                .stream()
                .sorted()
                .collect(Collectors.toList())
            ;
        }
    }

    public static class Operation extends UnknownResults implements Comparable<Operation> {

        @JsonIgnore
        public final AtomicBoolean finished = new AtomicBoolean(false);

        @JsonProperty
        @Log
        private String method;

        @JsonProperty
        @Log
        private String uri;

        @JsonProperty
        @Log
        private String expires;

        @JsonProperty
        @Log
        private Map<String, String> headers;

        /**
         * These primitive fields read as 0 when the reply leaves them out.
         */
        @JsonProperty
        @Log
        private long length;

        @JsonProperty
        @Log
        private long offset;

        @JsonProperty
        @Log
        private long partNumber;
        
        @JsonProperty
        @Log
        private String entityTag;
        
        public String method() {
            return method;
        }

        public String uri() {
            return uri;
        }

        public Map<String, String> headers() {
            // Returns the stored map itself, which is null when the reply had no headers.
            return headers;
        }

        public long length() {
            return length;
        }

        public long offset() {
            return offset;
        }

        public long partNumber() {
            return partNumber;
        }
        
        public String entityTag() {
            return entityTag;
        }

        /**
         * Lets a caller record an entity tag on this operation; toHttpOperation copies it onto
         * each HttpOperation it builds.
         */
        public void setEntityTag(String s) {
            entityTag = s;
        }

        @JsonIgnore
        public Pair<String, Optional<Integer>> hostAndPort() {
            // Parses uri on every call; a malformed uri makes URI.create throw
            // IllegalArgumentException, and a null uri throws NullPointerException.
            URI aURI = URI.create(this.uri);
            return URIUtil.hostAndPort(aURI);
        }

        @JsonIgnore
        public HttpOperation toHttpOperation(Reservation reservation, Path rootPath) {
            // Captured because inside the anonymous FilePartInfo, this refers to that object and
            // not to the operation.
            Operation self = this;
            FilePartInfo fpi = new FilePartInfo(){

                @Nonnull
                @Override
                public String getFileName() {
                    return reservation.fileName();
                }

                @Nonnull
                @Override
                public Path getPath() {
                    // Resolves the reservation's file name under the root path, e.g. root
                    // /work/pkg and file a.mov give /work/pkg/a.mov.
                    return rootPath.resolve(reservation.fileName());
                }

                @Override
                public long getPartNumber() {
                    // Part number, offset and size are read from the operation's fields each time
                    // they are asked for.
                    return self.partNumber;
                }

                @Override
                public long getOffset() {
                    return self.offset;
                }

                @Override
                public long getSize() {
                    return self.length;
                }
            };
            // Parsed when the HttpOperation is built, so a bad uri fails while the wrapper is
            // constructed.
            URI uri = URI.create(this.uri);
            HttpOperation op = new HttpOperation(fpi, this.method, uri, this.headers);
            // An entity tag is copied only when one is set; otherwise the HttpOperation keeps
            // whatever it starts with.
            Optional.ofNullable(this.entityTag)
                    .ifPresent(op::setEntityTag);
            return op;
        }

        @Override
        public int compareTo(@Nonnull Reservations.Operation o) {
            Objects.requireNonNull(o, "other is required");
            // Orders by part number alone, so two operations with the same part number compare as
            // equal whatever their offsets.
            return Long.compare(partNumber, o.partNumber);
        }
    }

    public static class FileDescription implements ChecksumInfo {

        /**
         * Not sent in JSON; fileChannel() opens this file for reading.
         */
        @JsonIgnore
        public File file;

        /**
         * The file channel is opened only once and shared through the AtomicRefCount class. When the last
         * reference is released the file channel will be closed.
         */
        @JsonIgnore
        private AtomicRefCount<FileChannel> arcFileChannel;

        @JsonProperty
        @Log
        public String fileName;

        @JsonProperty
        @Log
        public long fileSize;

        @JsonProperty
        @Log
        public String checksum;

        @JsonProperty
        @Log
        public String checksumAlgorithm;

        @JsonProperty
        @Log
        public String contentType;

        @JsonProperty
        @Log
        public String uti;

        /**
         * Synchronized so that concurrent first calls create only one AtomicRefCount, and every
         * caller shares it. This method never opens the file itself; that is left to the supplier
         * passed in. IOException from opening or closing is rethrown as RuntimeException, because
         * Supplier and Function cannot throw checked exceptions.
         */
        @JsonIgnore
        public synchronized AtomicRefCount<FileChannel> fileChannel() {
            if (null == arcFileChannel) {
                Supplier<FileChannel> supplier = () -> {
                    try {
                        return FileChannel.open(file.toPath(), StandardOpenOption.READ);
                    } catch (IOException iox) {
                        throw new RuntimeException(iox);
                    }
                };
                Function<FileChannel, Void> func = (fileChannel) -> {
                    try {
                        fileChannel.close();
                    } catch (IOException iox) {
                        throw new RuntimeException(iox);
                    }
                    // Function needs a return value, and Void allows only null.
                    return null;
                };
                arcFileChannel = new AtomicRefCount<>(supplier, func, this.fileName);
            }
            return arcFileChannel;
        }

        @Override
        public String getChecksum() {
            return checksum;
        }

        public String getChecksumAlgorithm() {
            return checksumAlgorithm;
        }
    }

    /**
     * Adapts one Reservation to HttpReservation, building its HttpOperations once, in the
     * constructor.
     */
    public static class HttpReservationWrapper extends AbstractHttpReservation<Reservation> {

        private final List<HttpOperation> operations;

        public HttpReservationWrapper(@Nonnull Reservation reservation, @Nonnull Path rootPath) {
            // The null checks sit inside the super arguments because nothing may run before the
            // super call, so a null root path or reservation fails before any operation is
            // converted.
            super(
                new FileWrapper(ParamCheck.requireNonNull(rootPath, "rootPath")),
                ParamCheck.requireNonNull(reservation, ("reservation"))
            );
            // Reads operations(), so the operations are in part order and a reservation with no
            // operations yields an empty list.
            operations = reservation.operations()
                .stream()
                .map(op -> op.toHttpOperation(reservation, rootPath))
                .collect(Collectors.toList())
            ;
        }

        @Nonnull
        @Override
        public String getReservationId() {
            // The id comes from the wrapped Reservation, which getUploadFile() returns.
            return getUploadFile().id();
        }

        @Nonnull
        @Override
        public String getReservationType() {
            // The same fixed label is returned for every reservation from this service.
            return "jsonRPC:createReservations";
        }

        @Override
        @Nonnull
        public List<HttpOperation> getOperations() {
            // Returns the list built at construction, so entity tags set on the Reservation's
            // operations afterwards do not show up here.
            return operations;
        }
    }
}
