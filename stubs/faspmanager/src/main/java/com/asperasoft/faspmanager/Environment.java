// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * Where the transfer tool (ascp) is; the manager does not start without it.
 */
public final class Environment {
    private static volatile String fasp2ScpPath;

    private Environment() {
    }

    public static void setFasp2ScpPath(String path) {
        fasp2ScpPath = path;
    }

    public static String getFasp2ScpPath() {
        return fasp2ScpPath;
    }
}
