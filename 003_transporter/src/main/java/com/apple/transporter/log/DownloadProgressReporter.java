package com.apple.transporter.log;

import com.apple.transporter.util.CopyListener;

import java.text.NumberFormat;

/**
 * DownloadProgressReporter implements CopyListener for the purpose of reporting
 * download progress for a particular file.
 * 
 * Designed to be used as a file download progress logger, DownloadProgressReporter is designed 
 * to fail gracefully and w/o throwing exceptions because it is used as part of a long-running
 * process that itself should fail gracefully.  Messages about errors that occur in a 
 * DownloadProgressReporter should be written to the log.
 */
public class DownloadProgressReporter implements CopyListener {
    // minimum percentage change for displaying/logging the
    // status message
    private static final float MIN_FILE_UPLOAD_PROGRESS_PERCENT = 0.01f;

    // The name of the file being copied
    private String filename;

    // The size of the file being copied
    private long fileSize;

    // The total number of bytes that have been copied 
    // thus far.
    private long totalBytesCopied;

    // The last percentage logged
    private float lastLoggedPercentage;


    /**
     * Creates a new instance for the named file of the given size.
     * 
     * @param  aName the name of the file being copied
     * @param  aSize the size of the file being copied
     */
    public DownloadProgressReporter(String aName, long aSize) {
        filename = aName;
        fileSize = aSize;
        totalBytesCopied = 0L;
        lastLoggedPercentage = 0f;
    }


    /**
     * Receives notification that the given number of
     * bytes were just copied
     * 
     * @param   numBytesJustCopied the number of bytes
     *          copied.
     */
    @Override
    public void numberOfBytesCopied(long numBytesJustCopied) {

        // The count keeps growing for the life of this instance. A new copy needs a new reporter.
        totalBytesCopied += numBytesJustCopied;

        logProgressIfNeeded();
    }


    /**
     * Announce copy progress if an appropriate increment of the file has been
     * copied.
     */
    private void logProgressIfNeeded() {
        // A size of zero or less means unknown, so every callback logs the raw byte count. This
        // also avoids dividing by zero.
        if (this.fileSize <= 0) {
            Logger.info("     File: " + this.filename + ",  " + totalBytesCopied + " bytes downloaded");
        } else { // file size known
            // Formatting or logging failures are logged here and never reach the caller, so a
            // progress problem cannot break the copy.
            try {
                // If more bytes arrive than the stated size, the ratio goes past 1.0. It then
                // never equals 1.0 again but still passes the step test.
                float percentComplete = (float) totalBytesCopied / fileSize;
                NumberFormat df = NumberFormat.getPercentInstance();
                df.setMaximumFractionDigits(2);
                String percentCompleteRounded = df.format(percentComplete);
                // Logs when progress has grown by more than one percent since the last logged
                // step, or the copy is exactly complete. For example, a jump from 0.023 to 0.034
                // passes the 0.01 threshold.
                if (((percentComplete - this.lastLoggedPercentage) > MIN_FILE_UPLOAD_PROGRESS_PERCENT) || (percentComplete == 1.0f)) {
                    // The floor keeps the baseline on whole-percent steps: 0.034 becomes 0.03, so
                    // the next log needs more than 0.04. Completion leaves the baseline unchanged,
                    // so each later 1.0 call logs again.
                    if (percentComplete != 1.0f)
                        this.lastLoggedPercentage = (float) Math.floor(percentComplete / MIN_FILE_UPLOAD_PROGRESS_PERCENT) * MIN_FILE_UPLOAD_PROGRESS_PERCENT;
                    Logger.info("     File: " + this.filename + " " + totalBytesCopied + "/" + this.fileSize + ", " + percentCompleteRounded + " completed");
                }
            } catch (RuntimeException re) {
                Logger.error("An error occurred while reporting the download progress of the file '" + filename + "'.", re);
            }
        }
    }
}
