package com.talveno.mobilize.ddsclient.connection.udp;

/**
 * Wraps {@link System#currentTimeMillis()} and {@link System#nanoTime()} in a way which provides microsecond time.
 *
 * Is a singleton and thread safe.
 *
 * Microseconds are modeled as nanosecond periods since the last time System.currentTimeMillis() ticked over.
 * Within the same millisecond, each call advances the returned value by the elapsed System.nanoTime()
 * converted to microseconds, but by at least 1 and at most 100 microseconds. When the millisecond
 * value changes, the returned value is resynchronised to the millisecond clock.
 *
 * The microsecond time is not meant to be an absolute time.
 */
public class MicrosecondTimer {

    /**
     * Singleton instance.
     */
    private static final MicrosecondTimer INSTANCE = new MicrosecondTimer();
    
    /**
     * System.currentTimeMillis() at the last time this flipped into a different millisecond.
     */
    private long lastMillisecondTime = 0;

    /**
     * System.nanoTime() from the last time this was called.
     */
    private long lastNanosecondTime = 0;
    
    /**
     * Microsecond value returned from the last time this was called.
     */
    private long lastTimeValue = 0;

    /**
     * True if System.nanoTime() should be used to approximate elapsed time.
     */
    private boolean useSystemNano = true;
    
    public static MicrosecondTimer getInstance() {
        return INSTANCE;
    }

    private MicrosecondTimer() {
        // do nothing
    }
    
    /**
     * By default, System.nanoTime() is used to fake microseconds. Passing false makes
     * {@link #get()} return the millisecond clock scaled to microseconds.
     * 
     * Note that System.nanoTime() is independent of the System wall clock, so it cannot 
     * fulfil the role of an absolute time.
     * 
     * @see System#nanoTime()
     */
    public void useSystemNanoTime(boolean yesNo) {
        // The flag is read outside the lock, so another thread may not see the change right away.
        useSystemNano = yesNo;   
    }
    
    public long get() {
        
        // Use standard time API measured in milliseconds
        final long currentMillisecondTime = System.currentTimeMillis();

        // The value we're going to return...
        long nowMicroseconds;
        
        if (useSystemNano) {
            
            // The lock keeps the read, compare and update of the three last* fields atomic, so
            // concurrent callers see a consistent sequence.
            synchronized (this) {
                
                final long currentNanoTime = System.nanoTime();
                
                final long maxNanoDiff = 100 * 1000L; // 100 microseconds
                final long minNanoDiff = 1000L;
                
                // lastMillisecondTime starts at 0, so the first call always takes the resync
                // branch and seeds lastNanosecondTime.
                if (currentMillisecondTime == lastMillisecondTime) {
                    // Still in the same millisecond: advance by the elapsed nanoseconds,
                    // clamped to between 1 and 100 microseconds
                    long currentNanoDiff = currentNanoTime - lastNanosecondTime;
                    // The minimum of 1 microsecond makes repeated calls within one millisecond
                    // return strictly increasing values, even when nanoTime has barely moved.
                    if (currentNanoDiff < minNanoDiff) {
                        currentNanoDiff = minNanoDiff;
                    } else if (currentNanoDiff > maxNanoDiff) {
                        currentNanoDiff = maxNanoDiff;
                    }
                    lastNanosecondTime = currentNanoTime;
                    nowMicroseconds = lastTimeValue + currentNanoDiff / 1000L;
                
                } else {
                    // time has moved on...
                    lastMillisecondTime = currentMillisecondTime;
                    lastNanosecondTime = currentNanoTime;
                    // Resyncing drops any microseconds built up in the previous millisecond, so
                    // with more than 1000 calls in one millisecond the next value can be lower
                    // than the last.
                    nowMicroseconds = currentMillisecondTime * 1000L;
                }

                // Only the nano path records lastTimeValue; switching modes does not update it.
                lastTimeValue = nowMicroseconds;
            }
        } else {
            // Indicate time simply based on the millisecond clock
            nowMicroseconds = currentMillisecondTime * 1000L;
        }
        
        return nowMicroseconds;
     
    }
}
