package com.apple.transporter.core.digest;

import com.apple.transporter.core.io.ByteBufferPooledObjectFactory;
import com.apple.transporter.core.io.DigestFramedFileChannel;
import com.apple.transporter.core.io.FilePartInfo;
import com.apple.transporter.core.io.FileWrapper;
import com.apple.transporter.core.io.FramedFileChannel;
import com.apple.transporter.core.io.PartSizeComputer;
import com.apple.transporter.core.io.PartSizeStrategy;
import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.util.MessageDigestPooledObjectFactory;
import com.apple.transporter.params.api.ParamCheck;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Digests a file as fixed-size parts on a cached thread pool and rolls the part digests, in part
 * order, into one composite digest.
 */
public class ParallelDigester implements AutoCloseable, PartSizeComputer {

    public static class Result implements Comparable<Result> {
        final public FilePartInfo filePartInfo;
        final public Instant start;
        final public Instant stop;
        final public long bytesRead;
        final public String algorithm;
        final public byte[] digest;
        final public int totalPartCount;

        public Result(FilePartInfo filePartInfo, Instant start, Instant stop, long bytesRead, String algorithm, byte[] digest, int totalPartCount) {
            this.filePartInfo = filePartInfo;
            this.start = start;
            this.stop = stop;
            this.bytesRead = bytesRead;
            this.algorithm = algorithm;
            this.digest = digest;
            this.totalPartCount = totalPartCount;
        }

        public Duration duration() {
            return Duration.between(start, stop);
        }

        public String getChecksum() {
            String hex = HexFormat.of().formatHex(digest);

            // A positive part count marks a composite result, so its checksum becomes
            // hex-count-partSize, for example "ab12...-3-8388608"; part results carry 0 and give
            // plain hex.
            if (totalPartCount > 0) {
                return hex + "-" + totalPartCount + "-" + filePartInfo.getSize();
            } else {
                return hex;
            }
        }

        /**
         * This allows us to sort into correct part order with a sorted stream.
         */
        @Override
        public int compareTo(Result o) {
            return filePartInfo.compareTo(o.filePartInfo);
        }
    }

    private final String algorithm;
    private final PartSizeComputer partSizeComputer;
    private final ObjectPool<MessageDigest> digestObjectPool;
    private final ObjectPool<ByteBuffer> byteBufferObjectPool;
    private final ExecutorService executorService;
    private final AtomicLong atomicTotalBytesRead = new AtomicLong(0);

    /**
     * Private so callers go through make, which builds the digest pool for the same algorithm and
     * applies a default part size computer.
     */
    private ParallelDigester(@Nonnull String algorithm, @Nonnull PartSizeComputer partSizeComputer, @Nonnull ObjectPool<MessageDigest> digestObjectPool) {
        //We need to make sure our parameters are not null or else the constructor barfs, not the method that uses garbage data.
        this.algorithm = ParamCheck.requireNonNullNonEmpty(algorithm, "algorithm");
        this.partSizeComputer = ParamCheck.requireNonNull(partSizeComputer, "partSizeComputer");
        this.digestObjectPool = ParamCheck.requireNonNull(digestObjectPool, "digestObjectPool");

        // Each read buffer holds 64 KiB (65536 bytes); buffers are pooled so concurrent parts do
        // not each allocate one.
        this.byteBufferObjectPool = new GenericObjectPool<>(new ByteBufferPooledObjectFactory(64 * 1024));

        // Threads are named checksum-001, checksum-002 and so on; the pool grows with the number
        // of parts submitted at once.
        this.executorService = Executors.newCachedThreadPool(new ThreadFactory() {
            final AtomicInteger counter = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName(String.format("checksum-%03d", counter.getAndIncrement()));
                return thread;
            }
        });

        //Now we can validate that nothing weird is coming our way in the partSizeComputer
        ParamCheck.requireTrue(partSizeComputer.validate(), "The partSizeComputer is not valid");
    }

    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public long computePartSize(long fileSize) {
        return partSizeComputer.computePartSize(fileSize);
    }

    /**
     * This method returns a future which will COMMENCE the digest of the partInfo supplied.
     *
     * @return a future that will get the result of the digest operation
     */
    public Future<Result> compute(@Nonnull FilePartInfo filePartInfo) {

        return executorService.submit(() -> {
            Instant start = Instant.now();
            ByteBuffer buffer = byteBufferObjectPool.borrowObject();
            MessageDigest digest = digestObjectPool.borrowObject();

            final File file = filePartInfo.getPath().toFile();

            try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {

                FileChannel fileChannel = randomAccessFile.getChannel();

                // The frame limits reads to this part's offset and size, so several tasks can read
                // one file through separate channels without overlapping.
                FramedFileChannel framedFileChannel = new FramedFileChannel(fileChannel, filePartInfo.getOffset(), filePartInfo.getSize());
                framedFileChannel.reset();
                DigestFramedFileChannel digestFramedFileChannel = new DigestFramedFileChannel(framedFileChannel);

                long totalBytesRead = 0;
                for (; ; ) {
                    int bytesRead = digestFramedFileChannel.read(buffer, digest);

                    // A negative count means the frame is exhausted; only then is the digest
                    // finished and the shared byte counter bumped once for the part.
                    buffer.flip();

                    if (bytesRead < 0) {
                        atomicTotalBytesRead.addAndGet(totalBytesRead);
                        byte[] disgestValue = digest.digest();
                        // Also stores the part digest on the part info so it travels with the
                        // part, not only in the Result.
                        if (filePartInfo instanceof ParallelDigestFilePartInfo) {
                            ((ParallelDigestFilePartInfo) filePartInfo).digestPartInfo.setDigest(disgestValue);
                        }
                        return new Result(filePartInfo, start, Instant.now(), totalBytesRead, algorithm, disgestValue, 0);
                    } else {
                        totalBytesRead += bytesRead;
                    }
                }
            } finally {
                byteBufferObjectPool.returnObject(buffer);
                digestObjectPool.returnObject(digest);
            }
        });
    }

    public long getTotalBytesRead() {
        return atomicTotalBytesRead.get();
    }

    public Future<List<Result>> compute(@Nonnull FileWrapper fileWrapper, @Nullable Map<Long, String> existingETagMap ) throws IOException
    {
        return compute(fileWrapper.getPath(), existingETagMap, (PartSizeComputer) null);
    }

    public Future<List<Result>> compute(@Nonnull FileWrapper fileWrapper, @Nullable Map<Long, String> existingETagMap, @Nullable PartSizeComputer alternativePartSizeComputer) throws IOException
    {
        return compute(fileWrapper.getPath(), existingETagMap, alternativePartSizeComputer);
    }

    public Future<List<Result>> compute(@Nonnull Path filePath, @Nullable Map<Long, String> existingETagMap) throws IOException
    {
        return compute(filePath, existingETagMap, (PartSizeComputer) null);
    }

    /**
     * This method returns a future which will COMMENCE the digest of the path supplied.
     *
     * @return a future that will get the result of the digest operation
     */
    public Future<List<Result>> compute(@Nonnull Path filePath, @Nullable Map<Long, String> existingETagMap, @Nullable PartSizeComputer alternativePartSizeComputer) throws IOException
    {
        ParamCheck.requireNonNull(filePath, "filePath");
        Instant start = Instant.now();
        ArrayList<Future<Result>> futureResults = new ArrayList<>();
        final long fileSize = Files.size(filePath);
        final long partSize;
        // A zero-byte file uses part size 0 and still yields exactly one part of size 0, so it
        // gets a digest.
        if (fileSize == 0) {
            //We have to deal with that pesky zero size. ;-)
            partSize = 0;
        } else if (null != alternativePartSizeComputer) {
            ParamCheck.requireTrue(alternativePartSizeComputer.validate(),"The alternativePartSizeComputer is not valid");
            //The alternative part size computer is provided, we execute the alternative calculation.
            partSize = alternativePartSizeComputer.computePartSize(fileSize);
        } else {
            partSize = partSizeComputer.computePartSize(fileSize);
        }

        //We have partSize and fileSize now we can partition that file.
        long offset = 0;

        // A null map is treated as empty, so every part is computed.
        final Map<Long, String> existingEtags = Optional.ofNullable(existingETagMap).orElse(new HashMap<>());

        //Part numbers start at 1.
        for (long partNumber = 1; offset <= fileSize; ++partNumber, offset += partSize) {
            //A zero size file yields exactly one part.
            if (fileSize == 0 && partNumber > 1) {
                break;
            }
            // Trims the final part to the bytes left in the file.
            long adjustedPartSize = Math.min(partSize, fileSize - offset);

            //Stop once the offset has reached the end of a non-empty file.
            if (offset > 0 && offset == fileSize) {
                break;
            }

            //use the range blocking to generate a set of FilePartInfos for us to process.
            ParallelDigestPartInfo dpi = new ParallelDigestPartInfo(partNumber, offset, adjustedPartSize, algorithm);
            ParallelDigestFilePartInfo fpi = new ParallelDigestFilePartInfo(filePath, dpi);
            String existingEtag = existingEtags.get(partNumber);
            // A stored etag is decoded and wrapped in an already completed future, so the file is
            // not read for that part; its bytesRead counts the part size but the shared byte
            // counter is not increased.
            if (existingEtag != null) {
                try {
                    byte[] digest = Hex.decodeHex(existingEtag);
                    dpi.setDigest(digest);
                    Instant startStop = Instant.now();
                    Result result = new Result(fpi, startStop, startStop, adjustedPartSize, algorithm, digest, 0);
                    CompletableFuture<Result> completableFuture = new CompletableFuture<>();
                    completableFuture.complete(result);
                    futureResults.add(completableFuture);
                } catch (DecoderException e) {
                    // An etag that is not valid hex is logged and the part is digested from the
                    // file instead.
                    Logger.warn("Could not decode the hex encoded value of: " + existingEtag + ", will recompute the digest.");
                    //Compute that bad boy, then.
                    futureResults.add(compute(fpi));
                }
            } else {
                //No existing etag for this part, so compute its digest.
                futureResults.add(compute(fpi));
            }
        }

        //Now we need to roll up our composite when they are done.
        if (futureResults.isEmpty()) {
            return executorService.submit(() -> {
                return List.of();
            });
        }
        // The roll-up runs on the same pool and blocks on each part future, so any part failure
        // fails the whole future.
        return executorService.submit(() -> {
            ArrayList<Result> results = new ArrayList<>();
            for (Future<Result> fut : futureResults) {
                Result result = fut.get(); //this method is the get that can throw interrupted exception and others against the previous submitted future.
                results.add(result);
            }

            //Roll the part digests, in part order, into the composite digest.
            AtomicLong totalBytesRead = new AtomicLong();
            ArrayList<Result> sortedResults = new ArrayList<>();

            // The composite is the digest of the concatenated raw part digests, not of the file
            // bytes.
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);

            // Sorting by part info puts the digests into part order, whatever order the futures
            // completed in.
            results.stream().sorted().forEach(r -> {
                sortedResults.add(r);
                messageDigest.update(r.digest);
                totalBytesRead.addAndGet(r.bytesRead);
            });

            Instant end = Instant.now();
            byte[] finalDigest = messageDigest.digest();
            // The composite info uses part number 0 and offset 0, and its size is the part size,
            // which getChecksum prints.
            ParallelDigestPartInfo finalDPI = new ParallelDigestPartInfo(0, 0, partSize, algorithm, finalDigest, sortedResults.size());
            ParallelDigestFilePartInfo finalFPI = new ParallelDigestFilePartInfo(filePath, finalDPI);
            Result finalResult = new Result(finalFPI, start, end, totalBytesRead.get(), algorithm, finalDigest, sortedResults.size());

            // The part results keep their submission order, and the composite is appended last.
            results.add(finalResult);
            return results;
        });
    }

    /**
     * Resets our totalBytesRead counter to zero
     */
    public void reset() {
        atomicTotalBytesRead.set(0);
    }

    /**
     * Stops taking new tasks, waits for tasks already submitted to run, then closes the pools.
     */
    @Override
    public void close() throws Exception {
        executorService.shutdown();
        executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        digestObjectPool.close();
        byteBufferObjectPool.close();
    }

    public static ParallelDigester make(@Nonnull String algorithm, @Nullable PartSizeComputer partSizeComputer) {
        MessageDigestPooledObjectFactory digestFactory = new MessageDigestPooledObjectFactory(algorithm);
        GenericObjectPool<MessageDigest> digestObjectPool = new GenericObjectPool<MessageDigest>(digestFactory);

        // Apply default if no instance passed in
        partSizeComputer = (partSizeComputer != null) ? partSizeComputer : PartSizeStrategy.DEFAULT;
        return new ParallelDigester(algorithm, partSizeComputer, digestObjectPool);
    }

    public static ParallelDigester make(@Nonnull String algorithm) {
        return make(algorithm, null);
    }

}
