/*
 * Tracks verify steps and logs each one as either a text line or a JSON message, depending on a
 * display state shared by every instance. The step total and the current step index live in JVM
 * system properties, so every reporter in the process reads and changes the same counters. Callers
 * set the state with setVerifyProgressState and the total with incrementVerifyCount or
 * incrementVerifyCountBy; each logVerifyProgress call then advances the index and prints it as
 * index/total. While the state is none, which is the default, every counter method and
 * logVerifyProgress does nothing.
 */
package com.apple.transporter.log;

import com.apple.transporter.core.log.JSONMessageLogger;
import com.apple.transporter.core.log.LogMessageType;
import com.apple.transporter.core.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for reporting verify progress, be it text or JSON
 */
public class VerifyProgressReporter {

    /**
     * These named states are private, so callers of setVerifyProgressState pass the raw numbers:
     * -1 for none, 0 for text, 1 for JSON.
     */
    private static final int displayVerifyProgressStateNone = -1;
    private static final int displayVerifyProgressStateText = 0;
    private static final int displayVerifyProgressStateJSON = 1;

    /**
     * Static, so one setting applies to all instances; any value other than -1 enables the
     * counters, but only 0 and 1 produce output.
     */
    private static int displayVerifyProgressState = displayVerifyProgressStateNone;

    /**
     * Shared by all instances and sent only in JSON messages.
     */
    private static String phase = "Unknown";
    
    /**
     * System property names that hold the total and the current index as decimal strings; an unset
     * property reads as 0.
     */
    private final static String VerifyCount = "VerifyCountKey";
    private final static String VerifyIndex = "VerifyIndexKey";

    private final static String VerifyProgressLogPrefix = "Verify progress: ";

    // Verify progress constants
    public static final String AnalyzingMetadata = "Analyzing metadata";
    /**
     * Descriptions with special handling: with AddingAssetToAnalyze a non-empty asset is appended
     * to the text line, and OperationFailed or OperationCompleted set the index to the total.
     */
    public static final String AddingAssetToAnalyze = "Adding asset to analyze:";
    public static final String ValidatingAssets = "Validating assets";
    public static final String OperationFailed = "Operation failed";
    public static final String OperationCompleted = "Operation completed";

    /**
     * Increment the verify count, which is kept in a system property and used to log
     * progress as "Step index/count".
     */
    public void incrementVerifyCount() {
        // The same guard is repeated inside incrementVerifyCountBy.
        if (displayVerifyProgressState != displayVerifyProgressStateNone) {
            incrementVerifyCountBy(1);
        }
    }

    /**
     * Increment the verified count by the given value.
     * 
     * @see #incrementVerifyCount()
     */
    public void incrementVerifyCountBy(int incr) {
        if (displayVerifyProgressState != displayVerifyProgressStateNone) {
            // A non-numeric value already stored in the property makes Integer.parseInt throw
            // NumberFormatException; a negative incr lowers the total with no floor.
            String verifyCountString = System.getProperty(VerifyCount, "0");
            int verifyCount = Integer.parseInt(verifyCountString);

            verifyCount += incr;
            System.setProperty(VerifyCount, Integer.valueOf(verifyCount).toString());
        }
    }

    /**
     * Decrement the step count, not going below zero
     * 
     * @param decr the amount to subtract
     */
    public void decrementStepCountBy(int decr) {
        if (displayVerifyProgressState != displayVerifyProgressStateNone) {
            // Acts on the step index, not the total. Example: index 2 and decr 5 give -3, which is
            // clamped to 0.
            String verifyIndexString = System.getProperty(VerifyIndex, "0");
            int verifyIndex = Integer.parseInt(verifyIndexString);

            verifyIndex -= decr;
            if (verifyIndex < 0) {
                verifyIndex = 0;
            }

            verifyIndexString = Integer.valueOf(verifyIndex).toString();
            System.setProperty(VerifyIndex, verifyIndexString);
        }
    }

    protected int verifyCount() {
        int verifyCount = 0;

        // Returns 0 while disabled, which logVerifyProgress treats as an unknown total.
        if (displayVerifyProgressState != displayVerifyProgressStateNone) {
            String verifyCountString = System.getProperty(VerifyCount, "0");
            verifyCount = Integer.parseInt(verifyCountString);
        }

        return verifyCount;
    }

    /**
     * Reset verify count
     */
    public void resetVerifyCount() {
        if (displayVerifyProgressState != displayVerifyProgressStateNone) {
            // Only the total is cleared; the step index keeps its value.
            System.clearProperty(VerifyCount);
        }
    }

    /**
     * Show verify progress with description string
     * @param verifyDescription the description string
     */
    public void logVerifyProgress(String verifyDescription) {
        logVerifyProgress(verifyDescription, null);
    }
    
    /**
     * Show verify progress with description string
     * @param verifyDescription the description string
     * @param asset the asset value to log
     */
    public void logVerifyProgress(String verifyDescription, String asset) {
        if (displayVerifyProgressState != displayVerifyProgressStateNone) {
            String verifyIndexString = System.getProperty(VerifyIndex, "0");
            int verifyCount = verifyCount();
            int verifyIndex = Integer.parseInt(verifyIndexString);
            // The index advances only once a total is known; with a total of 0, each call repeats
            // the same index.
            if (verifyCount > 0) {
                verifyIndex++;
            }

            // A failed or completed operation jumps straight to the last step, or to 0 when no
            // total is set. A null description throws NullPointerException here.
            if (verifyDescription.equals(OperationFailed) || verifyDescription.equals(OperationCompleted)) {
                verifyIndex = verifyCount;
            }

            verifyIndexString = Integer.valueOf(verifyIndex).toString();
            // The new index is stored before logging, so the next call continues from it even when
            // neither branch below prints.
            System.setProperty(VerifyIndex, verifyIndexString);

            String verifyCountString = null;
            if (displayVerifyProgressState == displayVerifyProgressStateText) {
                // The asset is added to the text line only for AddingAssetToAnalyze; with other
                // descriptions text mode drops it.
                if (verifyDescription.equals(AddingAssetToAnalyze) && asset != null && asset.length() > 0) {
                    verifyDescription = verifyDescription + " " + asset;
                }
                
                // Example: a stored index of 2 and a total of 4 log "Verify progress: Validating
                // assets (Step 3/4)"; with a total of 0 and an index of 0, the line ends in "(Step
                // 0/?)".
                if (verifyCount == 0) {
                    Logger.info(VerifyProgressLogPrefix + verifyDescription + " (Step " + verifyIndexString + "/?)");
                    verifyCountString = "?";
                } else {
                    Logger.info(VerifyProgressLogPrefix + verifyDescription + " (Step " + verifyIndexString + "/"
                            + Integer.valueOf(verifyCount).toString() + ")");
                    verifyCountString = Integer.valueOf(verifyCount).toString();
                }
            } else if (displayVerifyProgressState == displayVerifyProgressStateJSON) {
                // The JSON message carries the description without the asset. The asset goes into
                // its own field whenever it is non-null, even if empty, and count appears only
                // when above zero.
                Map<String, Object> output = new HashMap<>();

                output.put("phase", phase);
                output.put("description", verifyDescription);
                output.put("index", verifyIndex);
                
                if(null != asset) {
                    output.put("asset", asset);
                }

                if (verifyCount > 0) {
                    output.put("count", verifyCount);
                }
                JSONMessageLogger.info(LogMessageType.VERIFY_PROGRESS, output);
            }
        }
    }

    /**
     * An instance method that changes the static phase, so it affects every reporter.
     */
    public void setPhase(String phase) {
        VerifyProgressReporter.phase = phase;
    }

    public static void setVerifyProgressState(int state) {
        VerifyProgressReporter.displayVerifyProgressState = state;
    }

    /**
     * True only for state 1.
     */
    public static boolean isJSONEnabled() {
        return displayVerifyProgressState == displayVerifyProgressStateJSON;
    }
}
