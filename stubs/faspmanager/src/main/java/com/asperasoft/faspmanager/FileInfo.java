// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * One file of a session: its size, bytes written so far, state and error.
 */
public class FileInfo {
    private final String name;
    private final long sizeBytes;
    volatile long writtenBytes;
    volatile FileState state = FileState.TRANSFERRING;
    volatile int errCode;
    volatile String errDescription;

    FileInfo(String name, long sizeBytes) {
        this.name = name;
        this.sizeBytes = sizeBytes;
    }

    public String getName() {
        return name;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getWrittenBytes() {
        return writtenBytes;
    }

    /** Nothing is resumed: every file is sent from its first byte. */
    public long getStartByte() {
        return 0;
    }

    public FileState getState() {
        return state;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrDescription() {
        return errDescription;
    }
}
