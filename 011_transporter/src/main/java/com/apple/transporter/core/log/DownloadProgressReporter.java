/*
 * Copy listener that keeps a running total of bytes copied for one file and logs progress at info
 * level. When the size is known, it logs about once per percent step and on completion. When the
 * size is zero or negative, it logs the byte count on every callback.
 */
package com.apple.transporter.core.log;

import com.apple.transporter.core.api.CopyListener;

import java.text.NumberFormat;

public class DownloadProgressReporter implements CopyListener {
    /**
     * A fraction of the file, not a percent: 0.01 means one percent of the size.
     */
    private final static float MIN_FILE_UPLOAD_PROGRESS_PERCENT = .01f;
    
    private String filename;
    private long fileSize;
    private long totalBytesCopied;
    /**
     * Progress fraction rounded down to the last whole-percent step that was logged; it starts at
     * zero.
     */
    private float lastLoggedPercentage;
    
    /** Constructor */
    public DownloadProgressReporter(String aName, long aSize) {
        this.filename = aName;
        this.fileSize = aSize;
        this.totalBytesCopied = 0;
        this.lastLoggedPercentage = 0.0f;
    }
    
    
    /*(non-Javadoc)
     * @see com.apple.transporter.core.api.CopyListener#numberOfBytesCopied(long)
     */
    @Override
    public void numberOfBytesCopied(long numBytesJustCopied) {
        this.totalBytesCopied += numBytesJustCopied;
        logProgressIfNeeded();
    }
    
    private void logProgressIfNeeded() {
        // This branch also prevents dividing by a zero size.
        if (this.fileSize <= 0) {
            Logger.info("     File: " + this.filename + ",  " + this.totalBytesCopied + " bytes downloaded");
            return;
        }
        
        try {
            float percentComplete = (float)this.totalBytesCopied / this.fileSize;
            // Percent format with up to two decimals and the default locale, so 0.0253 becomes
            // "2.53%".
            NumberFormat df = NumberFormat.getPercentInstance();
            df.setMaximumFractionDigits(2);
            String percentCompleteRounded = df.format(percentComplete);
            
            // Logs only when progress is more than one step past the last logged mark, or exactly
            // complete; with the mark at 0.02, 0.03 does not log but 0.0301 does.
            if (((percentComplete - this.lastLoggedPercentage) > MIN_FILE_UPLOAD_PROGRESS_PERCENT) || percentComplete == 1.0f) {
                if (percentComplete != 1.0f) {
                    // Rounds down to a whole step: 0.0253 gives floor(2.53) times 0.01, which is
                    // 0.02.
                    this.lastLoggedPercentage = (float) Math.floor(percentComplete / MIN_FILE_UPLOAD_PROGRESS_PERCENT) * MIN_FILE_UPLOAD_PROGRESS_PERCENT;
                }
                Logger.info("     File: " + this.filename + " " + this.totalBytesCopied + "/" + this.fileSize + ", "  + percentCompleteRounded + " completed");
            }
        } catch(RuntimeException re) {
            // Runtime errors here are logged and not passed back to the code reporting the copied
            // bytes.
            Logger.error("An error occurred while reporting the download progress of the file '" + this.filename + "'.", re);
        }
    }
}
