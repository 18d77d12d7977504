// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * The figures of one session, updated as it runs; the state is final once it is FINISHED, FAILED or
 * CANCELLED.
 */
public class SessionStats {
    private final String id;
    private final String host;
    final long preCalcTotalBytes;
    volatile SessionState state = SessionState.CONNECTING;
    volatile long totalTransferredBytes;
    volatile int filesComplete;
    volatile int errorCode;
    volatile String errorDescription;

    SessionStats(String id, String host, long preCalcTotalBytes) {
        this.id = id;
        this.host = host;
        this.preCalcTotalBytes = preCalcTotalBytes;
    }

    public String getId() {
        return id;
    }

    public String getSessionId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    public SessionState getState() {
        return state;
    }

    public long getPreCalcTotalBytes() {
        return preCalcTotalBytes;
    }

    /** Every byte written was sent in this session (nothing is resumed). */
    public long getTotalWrittenBytes() {
        return totalTransferredBytes;
    }

    public long getTotalTransferredBytes() {
        return totalTransferredBytes;
    }

    /** Sent over TCP: nothing is lost and sent again. */
    public long getTotalLostBytes() {
        return 0;
    }

    public int getFilesComplete() {
        return filesComplete;
    }

    public int getTransfersPassed() {
        return filesComplete;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
