/*
 * Downloads a list of files over HTTP or HTTPS into a local destination directory and resumes
 * partial downloads from checkpoint files. transfer() turns each engine file name into a
 * FileTransfer on a shared queue. It then starts worker threads that each poll the queue, request
 * the remote file with a Range header, stream it into a work file with a checkpoint written at
 * each flush, and rename the work file to its final name. The workers share the running flag, the
 * queue and the headersProcessed map, and failed attempts go back on the queue. shutdown() clears
 * running and waits for the workers, while attemptConnection() only probes the base URL.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Implements transport protocol functionality for the InteractiveTransfer engine
 * using HTTP/HTTPS protocol.
 */
public class HTTPStream implements TransportProtocol, HostnameVerifier
{
    private TransferEngine engine = null;

    private TransferInstance instance = null;
    
    /**
     * Set by attemptConnection; the worker threads open their own local connections instead of
     * using this one.
     */
    private HttpURLConnection http = null;
    
    /**
     * Maps each URL-encoded remote path to the first FileTransfer that got its response headers,
     * so engine.fileHeader is reported once per remote name.
     */
    private HashMap<String, FileTransfer> headersProcessed = null;
    
    /**
     * Work queue shared by every worker thread; LinkedBlockingQueue makes concurrent poll, put and
     * add safe without extra locking, and files whose attempt fails are added back here.
     */
    private LinkedBlockingQueue<FileTransfer> pendingFiles = null;

    /**
     * Filled by transfer() with one thread per stream; shutdown() joins the threads stored here.
     */
    private Thread []dataStreams = null;

    protected Logger logger = null;

    /**
     * Set true by transfer() and false by shutdown(); each worker checks it before taking a file
     * and before every read, and a false value makes it stop at the last checkpoint.
     */
    private boolean running;

    /**
     * Constructs HTTPStream transfer support.
     * @param engine Owning transfer engine
     * @param instance Transfer instance associated with this transport protocol instance
     */
    public HTTPStream(TransferEngine engine, TransferInstance instance)
        throws Exception
    {
        this.engine = engine;
        this.instance = instance;

        // The logger name joins the package name, the engine's log instance and the simple class
        // name, so loggers differ per log instance.
        this.logger = Logger.getLogger(getClass().getPackage().getName() +
                engine.getLogInstance() + "." + getClass().getSimpleName());

        this.pendingFiles = new LinkedBlockingQueue<FileTransfer>();

        this.headersProcessed = new HashMap<String, FileTransfer>();

        // Only receiving is supported, so construction in SEND mode fails after the fields have
        // been set.
        if (engine.getMode() == TransferMode.SEND)
            throw new Exception("Sending of files not supported using HTTP");
    }

    public String toString()
    {
        // Gives protocol and host only; it is used as the prefix of this class's log messages.
        return instance.getUrl().getProtocol() + "://" + instance.getUrl().getHost();
    }

    /**
     * Verifies the server host name using the default HTTPS host name verifier.
     * @param hostname Hostname of server
     * @param session SSL session information
     * @return true if the host name matches the server's certificate
     */
    public boolean verify(String hostname, SSLSession session)
    {
        // Delegates to the JVM's default verifier; attemptConnection installs this object as the
        // verifier on HTTPS connections.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * Throws exception if this workflow cannot be performed/does not complete 
     * cleanly.  If the cause is not the connection abstraction layer, then the
     * cause must be returned in the exception.
     *
     * @throws Exception if underlying connection associated with this stream is bad.
     */
    public void attemptConnection() throws Exception
    {
        // setFollowRedirects is static, so this turns off automatic redirects for every
        // HttpURLConnection created afterwards in the JVM, the worker connections included; a
        // redirect then returns a 3xx code, which the workers reject as outside 2xx.
        HttpURLConnection.setFollowRedirects(false);
        
        this.http = (HttpURLConnection)instance.getUrl().openConnection();
        
        if (this.http instanceof HttpsURLConnection)
            ((HttpsURLConnection)http).setHostnameVerifier(this);
        
        // Ten-second connect timeout; no read timeout is set here.
        this.http.setConnectTimeout(10000);
        
        try
        {        
            this.http.connect();
        }
        catch(Throwable npe)
        {
            // Other connect failures are reported; the Java 1.6 HTTPS case only fails when it is
            // not allowed.
            if (npe.getCause() instanceof NullPointerException)
            {
                // HTTPS issue with Java 1.6 (6514454)
                if (!engine.getJava16HttpsAllow())
                    throw new IOException("Unable to download requested data due to known Java 1.6 HTTPS authentication issue\n(refer to http://bugs.sun.com/bugdatabase/view_bug.do?bug_id=6514454 for details)");
            }
            else
                throw new IOException(npe.getMessage(), npe);
        }

        // The probe connection is not kept after a successful connect; close() only acts while
        // this reference is non-null.
        this.http = null;
    }

    /**
     * Close the remote link associated with this stream, if it is still active.
     * This operation may not throw null pointer exceptions.
     * @throws IOException Problem during close
     */
    public void close()
        throws IOException, TransferException
    {
        if (this.http != null)
        {
            this.http.getInputStream().close();
        }
    }

    /**
     * Shutdown active downloads.
     */
    public void shutdown()
    {
        // Workers see the false flag before their next poll or read; one in the middle of a file
        // closes its work file and returns without writing its buffered bytes, so the work file
        // still ends at the last checkpoint.
        running = false;

        // Wait for streams

        for (int i=0; i<dataStreams.length; i++)
            if (dataStreams[i].isAlive())
            {
                try
                {
                    // shutdown may be called from a worker thread, and a thread that joins itself
                    // waits forever.
                    if (Thread.currentThread() != dataStreams[i])
                        dataStreams[i].join();  // Never join the current thread
                }
                catch (InterruptedException ie)
                {
                }
            }
    }

    /**
     * Perform receive operations.
     *
     * @throws IOException I/O Problem during transfer which prevents this entire operations
     * from proceeding.
     */
    public void transfer(
    )
        throws IOException
    {
        // The engine is told preStreams before files are queued and preTransfer only after the
        // destination directory exists.
        this.engine.preStreams();
        running = true;

        // Files are numbered from 1 in the order engine.getFiles() returns them, and each name is
        // passed twice to FileTransfer.
        int filenumber = 1;

        for (String filename : engine.getFiles())
        {
            try 
            {
                FileTransfer ft = new FileTransfer(engine, filenumber++, filename, 0, 0, 0, false, filename, false);

                // put on an unbounded LinkedBlockingQueue does not wait for space; it throws only
                // if the thread is interrupted.
                pendingFiles.put(ft);
            }
            catch(InterruptedException discard)
            {
                // An interrupt ends transfer() before preTransfer and before any worker starts,
                // leaving queued files untouched.
                return;
            }
        }

        final String destinationDir = engine.getDestination();

        File destdir = new File(destinationDir);

        // The second exists() check accepts a directory that appeared between the first check and
        // a failed mkdirs, for example one created by another process.
        if (!destdir.exists() && !destdir.mkdirs() && !destdir.exists())
        {
            throw new IOException("Cannot create directory: " + destinationDir);
        }

        this.engine.preTransfer();

        final URL base = this.instance.getUrl();
        // Path of the base URL; each remote name is built under it with its leading slash removed.
        final String urlBasePath = base.getFile();

        // Use the configured stream count, or more (up to 4) when enough files are pending

        int numberOfStreams = Math.max(engine.getNumberOfStreams(), Math.min(4, pendingFiles.size()));

        // Start our threads and wait for their completion

        dataStreams = new Thread[numberOfStreams];

        // Example: with getNumberOfStreams() 2 and 10 files queued, max(2, min(4, 10)) gives 4
        // threads; with 6 configured, 6; with 1 configured and 1 file, max(1, 1) gives 1.
        for (int streamIndex=0; streamIndex < numberOfStreams; streamIndex++)
        {
            // Each anonymous Thread is one worker; all share base, urlBasePath and this object's
            // fields.
            dataStreams[streamIndex] = new Thread()
            {
                public void run()
                {
                    FileTransfer ft = null;

                    // running is checked first, so no file is taken after shutdown; poll returns
                    // null at once on an empty queue, which ends this worker.
                    while (running && (ft = pendingFiles.poll()) != null)
                    {
                        String filepath = "";
                        // filepath is the local file's parent with one leading slash removed plus
                        // "/"; a file without a parent adds nothing.
                        if (ft.getFile().getParent() != null)
                            filepath = ft.getFile().getParent().replaceFirst("^/", "") + "/";
                        String filename = ft.getFile().getName();

                        // Example: urlBasePath "/pub/" and a local file "docs/a b+c.txt" give
                        // "pub/docs/a b+c.txt".
                        String remotefilename = urlBasePath.replaceFirst("^/", "") + filepath + filename;

                        // URL-encode each path segment of the remote file name

                        try
                        {
                            String temp = "";
                            // Example: "pub/docs/a b+c.txt" becomes "/pub/docs/a%20b%2Bc.txt";
                            // URLEncoder turns the space into "+" and the literal "+" into "%2B",
                            // so the replace after it changes only spaces.
                            for (String part : remotefilename.split("/"))
                            {
                                // Each segment gets a leading "/", so the result is an absolute
                                // path that new URL(base, ...) resolves against the base host.
                                temp += "/" + URLEncoder.encode(part, "UTF-8").replace("+", "%20");
                            }

                            remotefilename = temp;
                        }
                        catch(UnsupportedEncodingException e)
                        {
                            // UTF-8 is always supported

                            ft.setError(e);
                            // The file is marked in error and not requeued; the worker moves on to
                            // the next one.
                            engine.addWarning(e);
                            continue;
                        }

                        // The local file is the one the FileTransfer chose for the directory
                        // handling mode, with its work file and checkpoint beside it.
                        String fullfilename = ft.getFile().getPath();

                        // FileTransfer supplies both names; the checkpoint file holds two lines,
                        // the resume byte position and the total size it was written for.
                        String workFilename = ft.getWorkFilename();
                        String checkpointFilename = ft.getCheckpointFilename();

                        // Both stay zero, meaning a fresh download, unless a checkpoint and a work
                        // file both exist and parse.
                        long checkpointPosition = 0;
                        long filesize = 0;

                        File checkpoint = new File(checkpointFilename);
                        File workfile = new File(workFilename);

                        if (checkpoint.exists() && workfile.exists())
                        {
                            if (logger.isLoggable(Level.FINEST))
                                logger.finest(toString() + ": Checkpoint and workfile exist: " + checkpointFilename + " " + workFilename);

                            try
                            {
                                BufferedReader in = new BufferedReader(new FileReader(checkpointFilename));
                                // A missing line makes readLine return null and Long.parseLong
                                // throw, which the catch below treats as corrupt.
                                checkpointPosition = Long.parseLong(in.readLine());
                                filesize = Long.parseLong(in.readLine());
                            }
                            catch (Exception badcheckpoint)
                            {
                                if (logger.isLoggable(Level.WARNING))
                                    logger.warning(toString() + ": Checkpoint corrupt: " + badcheckpoint);

                                // Any unreadable checkpoint discards both files, so the download
                                // starts again at byte 0.
                                checkpoint.delete();
                                workfile.delete();
                                checkpointPosition = 0;
                                filesize = 0;
                            }
                        }

                        URL file = null;
                        HttpURLConnection http = null;

                        try
                        {
                            file = new URL(base, remotefilename);

                            if (logger.isLoggable(Level.FINEST))
                                logger.finest("Connecting to: " + file + " ft=" + ft);
                        }
                        catch (MalformedURLException e)
                        {
                            ft.setError(e);
                            engine.addWarning(e);
                            // A malformed URL will not change on retry, so the file is marked in
                            // error and left out of the queue.
                            continue; // No HTTP connection open, continue
                        }

                        try
                        {
                            http = (HttpURLConnection)file.openConnection();
                            // Asks for the bytes from the checkpoint on; with no checkpoint this
                            // is "bytes=0-", the whole file, and a partial reply comes back as
                            // 206, which passes the 2xx check below.
                            http.setRequestProperty("Range", "bytes=" + checkpointPosition + "-");

                            http.setConnectTimeout(10000);
                            try
                            {
                                http.connect();
                            }
                            catch(Throwable npe)
                            {
                                // Other connect failures fall through to getResponseCode, which
                                // makes the request itself and throws if it still cannot connect;
                                // that exception reaches the last catch and requeues the file.
                                if (npe.getCause() instanceof NullPointerException)
                                {
                                    // HTTPS issue with Java 1.6 (6514454)

                                    if (!engine.getJava16HttpsAllow())
                                    {
                                        // When the engine does not allow this case, the attempt is
                                        // recorded and the same FileTransfer is put back on the
                                        // queue.
                                        ft.failedAttempt(new TransferException("Java Bug 6514454"));
                                        pendingFiles.put(ft);
                                        continue;
                                    }

                                    // When the engine allows this case, the file is marked in
                                    // error without a warning and is not requeued.
                                    ft.setError(new TransferException("Unable to download requested data due to known Java 1.6 HTTPS authentication issue"));
                                    continue;
                                }
                            }

                            // Reject responses outside the 2xx range

                            if (http.getResponseCode() < 200 || http.getResponseCode() >= 300)
                            {
                                if (logger.isLoggable(Level.FINE))
                                    logger.fine("HTTP error response (" + http.getResponseCode() + "): " + ft);

                                // Example: a 404 reply gives a warning ending in the server's
                                // reason text, and the file is not retried.
                                Exception why = new TransferWarning("Cannot receive file: " + filename + " HTTP error response: " + http.getResponseMessage());
                                
                                ft.setError(why);
                                engine.addWarning(why);

                                continue; // No HTTP connection open, so continue
                            }

                            Map<String, List<String>> headers = http.getHeaderFields();

                            // The Last-Modified time is used when the header is present, otherwise
                            // the response Date.
                            if (headers.containsKey("Last-Modified"))
                                ft.setLastModifiedAt(http.getLastModified());
                            else
                                ft.setLastModifiedAt(http.getDate());

                            // A ranged reply's Content-Length counts only the remaining bytes, so
                            // the checkpoint is added back: resuming at 3145728 with 6854272 bytes
                            // left gives 10000000.
                            ft.setSize(http.getContentLengthLong() + checkpointPosition);

                            // headersProcessed is a plain HashMap shared by all stream threads
                            // and accessed under its own lock. A retry of the same remote file must match
                            // the first attempt's size and modification time, or the file is
                            // dropped.
                            FileTransfer verify;
                            // Only the get-and-put is locked, so the first registration per name
                            // is atomic and fileHeader runs outside the lock.
                            synchronized (headersProcessed)
                            {
                                verify = headersProcessed.get(remotefilename);
                                if (verify == null)
                                    headersProcessed.put(remotefilename, ft);
                            }

                            if (verify == null)
                            {
                                // Reached once per remote name, by the first attempt that gets
                                // this far.
                                engine.fileHeader(ft);
                            }
                            else if (
                                ft.getLastModifiedAt() != verify.getLastModifiedAt() ||
                                ft.getSize() != verify.getSize())
                            {
                                ft.setError(new TransferException("File on server changed during transfer"));
                                // Skipped files are not requeued.
                                engine.skipFile(ft);
                                continue;
                            }

                            File newname = new File(fullfilename);

                            if (logger.isLoggable(Level.FINEST))
                                logger.finest("Receiving content into " + fullfilename + " ft=" + ft);

                            if (newname.exists())
                            {
                                // A directory at the target path cannot be replaced, so the file
                                // is counted as skipped and a warning is added.
                                if (newname.isDirectory())
                                {
                                    if (logger.isLoggable(Level.FINE))
                                        logger.fine("Skipped (directory): " + ft);

                                    ft.skippedFileExists(); // Statistically skip
                                    engine.addWarning(new TransferWarning("Cannot receive file: " + filename + " is a directory"));
                                    engine.skipFile(ft);
                                    continue;
                                }
                                else if (newname.length() == ft.getSize() && newname.lastModified() == ft.getLastModifiedAt())
                                {
                                    if (logger.isLoggable(Level.FINE))
                                        logger.fine("Skipped (file sizes and modified times match): " + ft);

                                    // Same length and modification time as the remote file counts
                                    // as already downloaded; this matches because setLastModified
                                    // is called after each completed download.
                                    ft.skippedFileExists(); // Statistically skip
                                    engine.skipFile(ft);
                                    continue;
                                }
                                else
                                {
                                    if (logger.isLoggable(Level.FINEST))
                                        logger.finest("File skip size check failed: " + newname.length() + " <> " + ft.getSize() + " date: " + newname.lastModified() + " <> " + ft.getLastModifiedAt());
                                }
                            }

                            // Resume only when the checkpoint's total equals the size just
                            // computed and the work file holds exactly checkpointPosition bytes; a
                            // server that ignores Range and sends the full 10000000 bytes makes
                            // the computed size 3145728 + 10000000, so the download restarts.
                            if (filesize == ft.getSize() && checkpointPosition == workfile.length())
                            {
                                /*
                                 * Resume the transfer from the checkpoint
                                 */
                                engine.filePosition(ft, checkpointPosition);
                            }
                            else
                            {
                                if (logger.isLoggable(Level.FINEST))
                                    logger.finest(toString() + ": Checkpoint does not match workfile: cp " + filesize + " <> rem " + ft.getSize() + " or cp " + checkpointPosition + " <> loc " + workfile.length());

                                // A zero position also makes the FileOutputStream below truncate
                                // the work file instead of appending.
                                checkpointPosition = 0;
                                checkpoint.delete();
                                workfile.delete();

                                // A new request without a Range header fetches the whole file in
                                // place of the first reply.
                                file = new URL(base, remotefilename);
                                http = (HttpURLConnection)file.openConnection();
                                http.setConnectTimeout(10000);
                                http.connect();
                            }

                            // Copy data from input to output

                            if (logger.isLoggable(Level.FINEST))
                                logger.finest(toString() + ": Seek to " + checkpointPosition + " of " + ft);

                            // Room for the write threshold plus one read block

                            byte[] buffer = new byte[1064960];

                            InputStream is = http.getInputStream();
                            // Creates any missing parent directories of the local file before the
                            // work file is opened.
                            ft.getFile().getParentFile().mkdirs();
                            // Appends when resuming from a checkpoint and truncates otherwise.
                            OutputStream workfileStream = new BufferedOutputStream(new FileOutputStream(workFilename, checkpointPosition > 0));

                            long totalRead = 0;
                            int bytesRead = 0;
                            // index is how full buffer is; each read adds up to 16384 bytes at
                            // index and reads only start while index is at most 1048576, so the
                            // last one ends by 1048576 + 16384 = 1064960, the buffer's length.
                            int index = 0;

                            // Read 16384 bytes at a time, not the size of the buffer

                            while(running && (bytesRead = is.read(buffer, index, 16384)) > 0)
                            {
                                // Progress is reported for each read, before the bytes reach disk.
                                engine.fileProgress(ft, bytesRead);
                                
                                index += bytesRead;

                                // Only write to disk once the buffered data passes the threshold

                                if (index > 1048576)
                                {
                                    // Opening the PrintWriter truncates the old checkpoint; the
                                    // work file is written and flushed before the new position is
                                    // printed, so the recorded position does not run past the
                                    // bytes on disk.
                                    PrintWriter checkpointWriter = new PrintWriter(checkpointFilename);

                                    workfileStream.write(buffer, 0, index);
                                    workfileStream.flush();
                                    // totalRead is a long, so long sessions do not overflow it.
                                    totalRead += index;

                                    // Example: resuming at 3145728, a flush of 1064960 bytes
                                    // records 4210688.
                                    checkpointWriter.println(totalRead + checkpointPosition); // New Checkpoint restart position
                                    checkpointWriter.println(ft.getSize()); // Total size
                                    checkpointWriter.close();

                                    index = 0;
                                }

                                // The engine receives each read's byte count for pacing.
                                engine.throttle(bytesRead); 
                            }

                            // If we exit incomplete, disk state should now be at a resumable checkpoint.  Otherwise complete.

                            if (running)  // i.e., shutdown has not been requested
                            {
                                // Writes the tail left below the threshold; it gets no checkpoint
                                // of its own because the file is either complete or checkpointed
                                // just below.
                                if (index > 0)
                                {
                                    workfileStream.write(buffer, 0, index);
                                    workfileStream.flush();
                                    totalRead += index;
                                }

                                workfileStream.close();

                                // Example: with size 10000000 and 9000000 bytes received, the
                                // checkpoint records 9000000 and the TransferWarning is caught by
                                // the last catch, which requeues the file to resume from there.
                                if (totalRead + checkpointPosition != ft.getSize())
                                {
                                    PrintWriter checkpointWriter = new PrintWriter(checkpointFilename);

                                    checkpointWriter.println(totalRead + checkpointPosition); // New Checkpoint restart position
                                    checkpointWriter.println(ft.getSize()); // Total size
                                    checkpointWriter.close();

                                    throw new TransferWarning("Connection lost");
                                }

                                if (logger.isLoggable(Level.FINEST))
                                    logger.finest(toString() + ": Completed " + ft);

                                // The checkpoint is removed first, so the work file now counts as
                                // the complete download.
                                checkpoint.delete();
                                newname = new File(fullfilename);

                                // Rename workfile to real file.
                                if(newname.exists())
                                {
                                    if (logger.isLoggable(Level.FINEST))
                                        logger.finest(toString() + ": Deleting existing file " + newname.getAbsolutePath());

                                    // The old file is deleted first because File.renameTo can fail
                                    // when the target exists on some platforms.
                                    newname.delete();
                                }
                                
                                // If the rename fails, for example across file systems, the work
                                // file is copied to the target and then deleted.
                                if (!workfile.renameTo(newname))
                                {
                                    if (logger.isLoggable(Level.FINEST))
                                        logger.finest(toString() + ": Could not rename " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());

                                    FileInputStream fis = null;
                                    FileOutputStream fos = null;

                                    try
                                    {
                                        fis = new FileInputStream(workfile);
                                        fos = new FileOutputStream(newname);
                                    }
                                    catch(IOException ie)
                                    {
                                        if (logger.isLoggable(Level.WARNING))
                                            logger.warning(toString() + ": Could not copy " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());
                                        
                                        engine.addWarning(new TransferWarning("Could not rename '" + workfile.getAbsolutePath() + "' to '" + newname.getAbsolutePath() + "': " + ie.getMessage()));

                                        // The file still goes to postFile, with its data left in
                                        // the work file.
                                        ft.setTransferred(); // finished, but not completed

                                        engine.postFile(ft);
                                        continue;
                                    }

                                    if (logger.isLoggable(Level.FINEST))
                                        logger.finest(toString() + ": Copying " + workfile.getAbsolutePath() + " to " + newname.getAbsolutePath());

                                    byte[] inbuf = new byte[8192];
                                    int n;

                                    while((n = fis.read(inbuf)) != -1)
                                        fos.write(inbuf, 0, n);

                                    fis.close();
                                    fos.close();
                                    
                                    if (!workfile.delete())
                                    {
                                        if (logger.isLoggable(Level.WARNING))
                                            logger.warning(toString() + ": Could not delete " + workfile.getAbsolutePath());
                                        
                                        engine.addWarning(new TransferWarning("Could not remove workfile '" + workfile.getAbsolutePath() + "'"));
                                    }
                                }

                                if (logger.isLoggable(Level.FINER))
                                    logger.finer(toString() + ": Setting last modified time of " + newname.getAbsolutePath() + " to " + new Date(ft.getLastModifiedAt()) + "(" + ft.getLastModifiedAt() + ")");

                                // Gives the local copy the server's time, so a later run's
                                // size-and-time check can skip it.
                                newname.setLastModified(ft.getLastModifiedAt());
                                ft.setTransferred(); // finished, and completed

                                engine.postFile(ft);
                            }
                            else
                            {
                                // Fast quit...

                                workfileStream.close();
                                // Returns without postFile; bytes buffered since the last
                                // checkpoint are dropped, which keeps the work file and checkpoint
                                // consistent for a later resume.
                                return;
                            }
                        }
                        catch(Exception e)
                        {
                            try
                            {
                                // failedAttempt runs first; if it or addWarning throws, the file
                                // is not requeued and only that second exception is reported.
                                ft.failedAttempt(e);
                                engine.addWarning(e);

                                // Toss back in the queue and try later
                                
                                pendingFiles.add(ft);
                            }
                            catch(Exception failed)
                            {
                                engine.addWarning(failed);
                            }
                        }
                    }
                }
            };

            dataStreams[streamIndex].start();
        }

        // Wait for streams
        
        for (int streamIndex=0; streamIndex < dataStreams.length; streamIndex++)
        {
            // transfer() returns only after every worker has ended, on an empty queue or after
            // shutdown; an interrupted join is ignored and the next thread is joined.
            if (dataStreams[streamIndex].isAlive())
            {
                try
                {
                    dataStreams[streamIndex].join();
                }
                catch (InterruptedException ie)
                {
                }
            }
        }
    }
}
