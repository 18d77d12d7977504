package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.CannotCreateDirectoryWarning;
import com.talveno.interactivetransfer.engine.exceptions.CannotOpenFileWarning;
import com.talveno.interactivetransfer.engine.exceptions.FileHasBeenMovedWarning;
import com.talveno.interactivetransfer.engine.exceptions.FileRetryLimitException;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Date;
import java.util.EventObject;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This class represents a file being transferred and supplies information
 * about the file and its current state.
 */
public class FileTransfer extends EventObject {
    
    private static final long serialVersionUID = 0L;
    
    private TransferEngine engine;
    
    /**
     * This class is simply a marker to signal any event listeners
     * that all work is complete and the transfer has finished.
     */
    static class Finished extends FileTransfer {
        
        private static final long serialVersionUID = 0L;

        Finished() {
            super(null,-1);
        }
    }
    
    /**
     * Possible states a file transfer can be in.
     */
    public enum State {
        /**
         * The file hasn't been transferred yet.
         */
        PENDING,
        /**
         * The file transfer has been skipped because a file with the
         * same name already exists on the destination.
         */
        SKIPPED_EXISTS,
        /**
         * The file transfer has been skipped because the user didn't
         * have permission to open the source file.
         */
        SKIPPED_DENIED,
        /**
         * The file has been transferred successfully.
         */
        TRANSFERRED,
        /**
         * The transfer of this file has failed.
         */
        ERROR
    }
    
    /**
     * During file transfer, there are 3 modes for how the 
     * filename and path should be handled on the destination:
     *
     */
    public enum DirectoryHandlingMode {
        /**
         * Keep the path relative to the parent directory
         */
        PATH,
        /**
         * Flatten the path name and just keep the file name
         */
        FLAT,
        /**
         * Keep the full path name of the file
         */
        FULL  
    }
    
    private boolean isIncludedForEncryption=false;
    protected File file;
    protected OutputStream fileOutputStream;
    protected int sequence;
    protected Logger logger;
    protected int mode;
    protected long size;
    protected long checkpointPosition;
    protected long lastModifiedAt;
    private  String relativeName;
    protected boolean checkpointDisabled;
    protected boolean dummyTransfer;
    protected long dummyPosition;
    protected State state;
    private String parentDirectory;
    protected int attemptNumber;
    private Exception errorReason;
    private DirectoryHandlingMode directoryHandlingMode;
    FileChannel fileChannel;
    
    /**
     * Used to determine the path to base the relative
     * files and directories on.
     * 
     * @return path used to determine relative filenames
     */
    String getParentDirectory() {
        return parentDirectory;
    }
    
    /**
     * Is the file included by the includes list for encryption
     */
    public boolean isIncludedForEncryption() {return isIncludedForEncryption;}
    

    /**
     * Gets the filename as determined by the
     * {@link DirectoryHandlingMode} on the server.
     * 
     * @return finalized path and filename
     */
    public String getPathHandledName() {
        switch(directoryHandlingMode) {
          case PATH:
              return relativeName;
          case FLAT:
              return file.getName();
          case FULL:
              String fullPath = file.getPath();
              // FULL names drop the colon after a Windows drive letter so the path can be used as
              // a relative name on the destination.
              if(System.getProperty("os.name").startsWith("Win")) {
                  if(fullPath.length() > 1 && fullPath.charAt(1) == ':')
                      fullPath = fullPath.replaceFirst(":", "");
              }
              return fullPath;
        }
        
        // Reached only when the mode is null-safe but none of the cases matched, which keeps the
        // compiler satisfied.
        return relativeName;
    }

    private FileTransfer(TransferEngine engine,int sequence) {
        // EventObject rejects a null source, so the Finished marker, which has no engine, uses a
        // placeholder object.
        super( engine == null ? (Object)(new Object()) : (Object)(engine) );

        this.engine = engine;
        this.sequence = sequence;
        this.attemptNumber = 1;
        this.state = State.PENDING;
        // With no engine the mode defaults to FULL; the logger stays null, so the Finished marker
        // must not reach any method that logs.
        this.directoryHandlingMode = engine == null ? DirectoryHandlingMode.FULL : engine.getDirectoryHandlingMode();
        if (engine != null)
            this.logger = Logger.getLogger(this.getClass().getPackage().getName() + engine.getLogInstance() + "." + this.getClass().getSimpleName());
    }

    FileTransfer(TransferEngine engine,int sequence,File file,String parentDirectory, String relativeName) {
        this(engine, sequence);

        this.file = file;
        this.mode = 0100777;
        final File nullDir = new File("/dev/null/");
        final String nullDirectory = nullDir.getAbsolutePath();
        
        // A parent directory under the null device marks a synthetic transfer with no real file;
        // reading and writing then just advance dummyPosition.
        if(parentDirectory.startsWith(nullDirectory)) {
            //File length was just passed as the name in this case
            this.size = Long.parseLong(relativeName);
            // Timestamps are kept in whole seconds throughout; receiveCommit multiplies by 1000
            // when applying them.
            this.lastModifiedAt = System.currentTimeMillis()/1000;
            this.dummyTransfer = true;
            this.dummyPosition = 0;
        } else {
            this.size = file.length();
            this.lastModifiedAt = file.lastModified()/1000;
            this.dummyTransfer = false;
        }
        
        this.parentDirectory = parentDirectory;
        this.relativeName = relativeName;
    }

    FileTransfer(TransferEngine engine, int sequence, String name, int mode, long size, long modified, boolean checkpointed, String parentDirectory, boolean isIncludedForEncryption) throws IOException {
        this(engine, sequence);

        this.mode = mode;
        this.size = size;
        this.lastModifiedAt = modified;
        this.checkpointDisabled = checkpointed;
        this.directoryHandlingMode = engine.getDirectoryHandlingMode();
        this.parentDirectory = parentDirectory;
        this.isIncludedForEncryption = isIncludedForEncryption;
        
        switch(directoryHandlingMode) {
          case FLAT:
              file = new File(engine.getDestination(),new File(name).getName());
              break;
          case FULL:
              // On Windows a drive colon is dropped, e.g. "C:\data\f.txt" becomes "C\data\f.txt",
              // so the drive letter becomes an ordinary directory under the destination.
              if(System.getProperty("os.name").startsWith("Win")) {
                  if(parentDirectory.length() > 1 && parentDirectory.charAt(1) == ':')
                      parentDirectory = parentDirectory.replaceFirst(":", "");
                  
                  if(name.length() > 1 && name.charAt(1) == ':')
                      name = name.replaceFirst(":", "");
              }
              // Only the first occurrence of the parent prefix is removed; Pattern.quote keeps
              // path characters from being read as regex syntax.
              if(parentDirectory.length() > 0)
                  name = name.replaceFirst(Pattern.quote(parentDirectory), "");
              
              // With FULL the parent directory is re-added, so the destination mirrors the whole
              // source path.
              file = new File(engine.getDestination(),parentDirectory+"/"+name);
              break;
          case PATH:
              // With an empty parent directory only the bare file name is kept.
              if(parentDirectory.length() > 0)
                  name = name.replaceFirst(Pattern.quote(parentDirectory), "");
              else
                  name = new File(name).getName();
                  
              file = new File(engine.getDestination(),name);
              break;
        }

        // Rejects names that normalize to a path outside the destination, or to the destination
        // itself, e.g. a name containing "../" segments; checked before any checkpoint or work
        // file is touched.
        if (file != null && !isInsideDirectory(new File(engine.getDestination(), ""), file))
            throw new IOException("Invalid file name: " + name);

        if (checkpointed) {
            String workFilename = getWorkFilename();
            String checkpointFilename = getCheckpointFilename();
            File checkpointFile = new File(checkpointFilename);
            File workfile = new File(workFilename);
            long checkpointPosition = 0L;
            // Resuming needs both files; with either one missing the position stays 0 and the
            // transfer restarts from the beginning.
            if (checkpointFile.exists() && workfile.exists()) {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest(toString() + ": Checkpoint and workfile exist: " + checkpointFilename + " " + workFilename);
                BufferedReader in = new BufferedReader(new FileReader(checkpointFilename));
                try {
                    // The resume point is the work file's length, not anything stored in the
                    // checkpoint file, which holds only size and timestamp.
                    checkpointPosition = workfile.length();
                    long filesize = Long.parseLong(in.readLine());
                    long filetime = Long.parseLong(in.readLine());
                    // Any change in size or timestamp means the partial data is for a different
                    // version of the file, so both files are removed and the transfer restarts at
                    // 0.
                    if ((filesize != getSize()) || (filetime != getLastModifiedAt())) {
                        if (logger.isLoggable(Level.FINE))
                            logger.fine(toString() + ": Checkpoint does not match workfile: " + filesize + " <> " + getSize() + " or timestamps differ: " + filetime + " <> " + getLastModifiedAt());
                        checkpointPosition = 0L;
                        in.close();
                        checkpointFile.delete();
                        workfile.delete();
                    }
                } catch (NumberFormatException discard) {
                    if (logger.isLoggable(Level.WARNING))
                        logger.warning(toString() + ": Checkpoint corrupt: " + discard);
                    checkpointPosition = 0L;
                    in.close();
                    checkpointFile.delete();
                    workfile.delete();
                } finally {
                    in.close();
                }
            }
            setCheckpointPosition(checkpointPosition);
        }
    }
    
    /**
     * Both paths are made absolute and normalized before comparing, so "dest/a/../../x" is caught;
     * equality is excluded so the target must be strictly below base.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        try {
            Path basePath = base.toPath().toAbsolutePath().normalize();
            Path targetPath = target.toPath().toAbsolutePath().normalize();
            return targetPath.startsWith(basePath) && !targetPath.equals(basePath);
        } catch (InvalidPathException e) {
            throw new IOException("Invalid file name: " + target.getPath(), e);
        }
    }

    @Override
    public String toString() {
        return "FileTransfer [sequence=" + getSequence() + " name=\"" + getFileString() + "\" size=" + getSize() + " getLastModifiedAt=" + getLastModifiedAt()
             + " state=" + getState() + " attempt=" + getAttemptNumber() + "]";
    }

    /**
     * The sequence number of the file (0 being the first file,
     * 1 the second ...).
     * 
     * @return position in list
     */
    public int getSequence() { return sequence; }
    
    /**
     * The file on the local filesystem.
     * 
     * @return file to be transferred.
     */
    public File getFile() { return file; }
    
    /**
     * Simply gets the filename part (without path) of the local source file.
     * 
     * @return name of file
     */
    public String getFileString() { return file == null ? "" : file.getName(); }
    String getWorkFilename() {
        return getFile().getParentFile().getAbsolutePath()+"/#work_file#"+getFileString();
    }
    String getCheckpointFilename() {
        return getFile().getParentFile().getAbsolutePath()+"/#chkpt_file#"+getFileString();
    }
    
    /**
     * The POSIX file access mode.
     * 
     * @return access mode
     */
    public int getMode() { return mode; }
    
    /**
     * The current size of the file (in transit).
     * 
     * @return size in bytes.
     */
    public long getSize() { return size; }
    

    public long getCurrentPosition() {
        if(fileChannel != null)
            try {
                return fileChannel.position();
            } catch (IOException e) {}
        else if(dummyTransfer)
            return dummyPosition;
        
        return 0;
    }
    
    /**
     * When supporting checkpointing, restarts of an entire transfer job
     * after failure/abort will use this value instead of starting the
     * transfer at the beginning.
     * 
     * @return byte index in the workfile to seek to
     *         resume the transfer.
     */
    public long getCheckpointPosition() { return checkpointPosition; }
    void setCheckpointPosition(long checkpointPosition) { this.checkpointPosition = checkpointPosition; }
    
    void setSize(long size) { this.size = size; }
    public Exception getErrorReason() { return errorReason; }
    public long getLastModifiedAt() { return lastModifiedAt; }
    void setLastModifiedAt(long time) {this.lastModifiedAt = time; }

    boolean isCheckpointDisabled() { return checkpointDisabled; }

    public State getState() { return state; }
    public boolean isFinished() { return state != State.PENDING; }
    public int getAttemptNumber() { return attemptNumber; }
    
    void skippedFileExists() {
        state = State.SKIPPED_EXISTS;
    }

    void skippedDenied() {
        state = State.SKIPPED_DENIED;
    }
    
    void failedAttempt(Exception why) throws TransferException {
        // The attempt counter starts at 1 and is raised before the check, so with retries set to 3
        // the third failure ends the file with ERROR.
        attemptNumber++;
        if( attemptNumber > engine.getRetries() ) {
            setError(why);
            throw new FileRetryLimitException("Unable to transfer '"+getFileString()+"'.  Exceeded maximum number of retries.",getFileString());
        }
    }

    void setTransferred() {
        state = State.TRANSFERRED;
    }

    void setError(Exception why) {
        state = State.ERROR;
        errorReason = why;
    }

    void sendActivate() throws Exception {
        if (logger.isLoggable(Level.FINEST))
            logger.finest(toString() + ": Activate ");
        engine.preFile(this);
        
        if(!dummyTransfer) {
            try {
                fileChannel = new FileInputStream(getFile()).getChannel();
                
                // The receiver is told the resume offset before the local channel seeks, so both
                // sides agree on where the data continues.
                if (getCheckpointPosition() > 0) {
                    if (logger.isLoggable(Level.FINER))
                        logger.finer(toString() + ": Seek to " + getCheckpointPosition());
                    engine.filePosition(this, getCheckpointPosition());
                    fileChannel.position(getCheckpointPosition());
                }
            } catch(Exception e) {
                Exception reason;
                // A vanished source ends the file immediately with no retry; any other open
                // failure uses up an attempt and is raised as a warning until the retries run out.
                if(!getFile().exists()) {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest(toString() + ": File does not exist");
                    reason = new FileHasBeenMovedWarning("Can no longer find file: "+getFileString(),this);
                    setError(e);
                }else
                    try {
                        if (logger.isLoggable(Level.FINEST))
                            logger.finest(toString() + ": Caught " + e);
                        failedAttempt(e);
                        reason = new CannotOpenFileWarning("Unable to open source file '"+getFileString()+"': "+e.getMessage(),this,e);
                    //if we have more retries left
                    }catch (TransferException retryExhausted) {
                        if (logger.isLoggable(Level.FINEST))
                            logger.finest(toString() + ": Caught " + retryExhausted);
                        reason = retryExhausted;
                    }

               throw reason;
            }
        }
    }
    
    int sendData(ByteBuffer buffer) throws Exception {
        int amountRead;
        if(dummyTransfer) {
            // A synthetic send fills at most the buffer's remaining space, capped by the bytes
            // left, e.g. size 100, position 90 and 64 free gives 10.
            long amountLeft = size-dummyPosition;
            int currPosition = buffer.position();
            int amountWritten = buffer.limit()-buffer.position();
            // The buffer's position is advanced without writing bytes; the contents in that range
            // are whatever the buffer already held.
            if(amountLeft < amountWritten)
                amountRead = (int)amountLeft;
            else
                amountRead = amountWritten;
            
            buffer.position(currPosition+amountRead);
            dummyPosition += amountRead;
        } else {
            amountRead = fileChannel.read(buffer);
        }
        
        return amountRead;
    }

    void sendComplete() throws IOException {
        if(!dummyTransfer)
            fileChannel.close();
    }

    void sendCommit() throws IOException {
        setTransferred();
        engine.postFile(this);
    }

    void sendAbort(Exception why) throws Exception {
        failedAttempt(why);
        engine.postFile(this);
    }
    
    void receiveActivate(Object mkdirsLock) throws TransferWarning, IOException {
        engine.preFile(this);
        
        String destinationDir = getFile().getParentFile().getAbsolutePath();
        final File nullDir = new File("/dev/null/");
        final String nullDirectory = nullDir.getAbsolutePath();        
        if(!destinationDir.startsWith(nullDirectory)) {
            File destdir = new File(destinationDir);
            
            //There's a race with multiple threads when checking for destdir existence and then making it
            //So we'll synchronize here and then check again to make sure mkdirs succeeded
            synchronized(mkdirsLock) {
                if(!destdir.exists() && !destdir.mkdirs()) {
                    if(!destdir.exists())
                        throw new CannotCreateDirectoryWarning("Cannot create directory: "+destinationDir,destinationDir);
                }
            }
            
            // Appends only when resuming from a checkpoint; a position of 0 truncates any stale
            // work file and starts fresh.
            fileChannel = new FileOutputStream(getWorkFilename(), getCheckpointPosition() > 0).getChannel();
            if (getCheckpointPosition() > 0) {
                engine.filePosition(this, getCheckpointPosition());
                fileChannel.position(getCheckpointPosition());
            } else {
                // A fresh start records the expected size and modification time (seconds) so a
                // later restart can tell whether the work file still belongs to this source; the
                // constructor compares both lines against the incoming values.
                PrintWriter checkpointWriter = new PrintWriter(getCheckpointFilename());
                checkpointWriter.println(getSize());
                checkpointWriter.println(getLastModifiedAt());
                checkpointWriter.close();
            }
        }else{
            dummyTransfer = true;
            dummyPosition = 0;
        }
    }
    
    /**
     * We have do adjust the position in the data stream and in the buffer because
     * seek is only supported at the same granularity as the encryption block size.
     * So we will seek to the nearest block and remove extra bytes from the buffer
     * on decrypt.
     * 
     * @return offset of extra bytes in the first read buffer to clear out
     * @throws IOException 
     */
    int adjustEncrytedCheckpointPosition(int bufferSize) throws IOException {
        // Rounds the checkpoint down to a multiple of bufferSize, e.g. checkpoint 10000 with size
        // 4096 seeks to 8192 and returns 1808 bytes to drop from the first decrypted buffer.
        long currentPosition = getCheckpointPosition();
        long numEncryptBlocks = currentPosition/bufferSize;
        long newSeekPosition = numEncryptBlocks*bufferSize;
        long offsetIn1stBuffer = currentPosition - newSeekPosition;
        fileChannel.position(newSeekPosition);
        return (int) offsetIn1stBuffer;
    }

    void receiveData(ByteBuffer data) throws IOException {
        int amt = data.remaining();

        if(dummyTransfer) {
            dummyPosition += amt;
        } else {
            fileChannel.write(data);
        }
        engine.fileProgress(this, amt);
    }

    void receiveCommit() throws IOException {
        if(!dummyTransfer) {
            // Data is forced to disk before the checkpoint file is deleted, so a crash never
            // leaves a missing checkpoint beside an incomplete work file.
            fileChannel.force(true);
            fileChannel.close();
            new File(getCheckpointFilename()).delete();
            // Any existing target is removed first because renameTo may fail when the destination
            // exists on some platforms.
            if (file.exists()) {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest(toString() + ": Deleting existing file " + file.getAbsolutePath());
                file.delete();
            }
            File workfile = new File(getWorkFilename());
            // Rename can fail, for example across file systems, so the work file is copied and
            // then deleted instead.
            if(!workfile.renameTo(file)) {
                if(logger.isLoggable(Level.FINEST))
                    logger.finest("Could not rename "+workfile.getAbsolutePath()+" to "+file.getAbsolutePath());
                // Fall back to copying the work file when it cannot be renamed
                FileInputStream fis;
                FileOutputStream fos;
                try {
                    fis = new FileInputStream(workfile);
                    fos = new FileOutputStream(file);
                } catch (IOException ie) {
                    if(logger.isLoggable(Level.WARNING))
                        logger.warning(toString() + ": Could not copy "+workfile.getAbsolutePath()+" to "+file.getAbsolutePath());
                    // If even the copy cannot be opened, the file is still marked transferred,
                    // with a warning, and the modification time is not set.
                    engine.addWarning(new TransferWarning("Could not rename '"+workfile.getAbsolutePath()+"' to '"+file.getAbsolutePath()+"': "+ie.getMessage()));
                    setTransferred();
                    engine.postFile(this);
                    return;
                }
                if(logger.isLoggable(Level.FINEST))
                    logger.finest(toString() + ": Copying "+workfile.getAbsolutePath()+" to "+file.getAbsolutePath());
                byte[] inbuf = new byte[8192];
                int n;
                while ((n = fis.read(inbuf)) != -1) {
                    fos.write(inbuf, 0, n);
                }
                fis.close();
                fos.close();
                if(!workfile.delete()) {
                    if(logger.isLoggable(Level.WARNING))
                        logger.warning(toString() + ": Could not delete "+workfile.getAbsolutePath());
                    engine.addWarning(new TransferWarning("Could not remove workfile '"+workfile.getAbsolutePath()+"'"));
                }
            }
            if(logger.isLoggable(Level.FINEST))
                logger.finest(toString() + ": Setting last modified time of "+file.getAbsolutePath()+" to "+new Date(getLastModifiedAt()*1000));
            // Applied after the rename or copy, because writing the file would otherwise overwrite
            // the timestamp.
            file.setLastModified(getLastModifiedAt()*1000);
        }
        setTransferred();
        engine.postFile(this);
    }
    
}
