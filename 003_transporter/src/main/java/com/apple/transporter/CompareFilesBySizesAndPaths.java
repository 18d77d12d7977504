package com.apple.transporter;

import java.io.File;
import java.util.Comparator;

/**
 * This comparator allows a custom comparison of <code>File</code> objects based
 * on their sizes and paths.
 */
public class CompareFilesBySizesAndPaths
implements
    Comparator<File> {

    /**
     * Orders by length in bytes first, then by path text, so files of equal size get a stable
     * order; 0 only when both length and path string match.
     */
    @Override
    public int compare(File lhs, File rhs) {
        // Null arguments fail fast with IllegalArgumentException instead of a NullPointerException
        // inside length().
        sanityChecks(lhs, rhs);
        int result = Long.compare(lhs.length(), rhs.length());
        if (result == 0) {
            String path1 = lhs.getPath();
            String path2 = rhs.getPath();
            result = path1.compareTo(path2);
        }

        return result;
    }

    /**
     * Performs sanity checks of arguments.
     */
    private void sanityChecks(File o1, File o2) {
        if (o1 == null) {
            throw new IllegalArgumentException(
                    "The argument o1 cannot be null.");
        }

        if (o2 == null) {
            throw new IllegalArgumentException(
                    "The argument o2 cannot be null.");
        }
    }
}
