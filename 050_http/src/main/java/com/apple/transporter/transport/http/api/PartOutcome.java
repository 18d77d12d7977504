package com.apple.transporter.transport.http.api;

import com.apple.transporter.core.util.Pair;
import com.apple.transporter.params.api.ParamCheck;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An object implementing this interface can return basic information about an upload or download part, including the
 * number of times it was executed, which HTTP status codes were returned, and whether it was able to complete
 * successfully.
 */
public interface PartOutcome {

    @Nonnull
    String fileName();

    long partNumber();

    int badChecksumCount();

    int executionCount();

    @Nullable
    List<Integer> statusCodes();

    boolean didSucceed();

    /**
     * Key identifying a part by file name and part number, matching the fields compareTo uses.
     */
    default Pair<String,Long> keyPair() { return Pair.of(fileName(), partNumber()); }

    default boolean didFail() {
        return !didSucceed();
    }

    /**
     * This outcome is the expected one and the argument is the actual one; the check is not
     * symmetric.
     */
    default boolean matchesResult(@Nonnull PartOutcome actualResult) {
        ParamCheck.requireNonNull(actualResult, "actualResult");

        // The expected file name only has to be a suffix of the actual file name

        if(!actualResult.fileName().endsWith(fileName())) {
            return false;
        }

        if(partNumber() != actualResult.partNumber()) {
            return false;
        }

        if(didSucceed() != actualResult.didSucceed()) {
            return false;
        }

        if(badChecksumCount() != actualResult.badChecksumCount()) {
            return false;
        }

        // An expected execution count of 0 or less means "any count".
        if(executionCount() > 0 && (executionCount() != actualResult.executionCount())) {
            return false;
        }

        // Verification of status codes is optional
        if((null != statusCodes()) && (!Objects.equals(statusCodes(),actualResult.statusCodes()))) {
            return false;
        }

        return true;
    }
}
