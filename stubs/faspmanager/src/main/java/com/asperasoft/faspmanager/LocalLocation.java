// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local files of a transfer.
 */
public class LocalLocation {
    private final List<String> paths = new ArrayList<>();

    public void addPath(String path) throws ValidationException {
        if (path == null || !new File(path).isFile()) {
            throw new ValidationException("Not a local file: " + path);
        }
        paths.add(path);
    }

    public List<String> getPaths() {
        return paths;
    }
}
