// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

import java.util.ArrayList;
import java.util.List;

/**
 * The server side of a transfer: host, user with identity file and passphrase, and the target directory.
 */
public class RemoteLocation {
    private final String host;
    private final String user;
    private final String identityFile;
    private final String passphrase;
    private final List<String> paths = new ArrayList<>();

    public RemoteLocation(String host, String user, String identityFile, String passphrase) {
        this.host = host;
        this.user = user;
        this.identityFile = identityFile;
        this.passphrase = passphrase;
    }

    public void addPath(String path) throws ValidationException {
        if (path == null || path.isEmpty()) {
            throw new ValidationException("No remote path given");
        }
        paths.add(path);
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getIdentityFile() {
        return identityFile;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public List<String> getPaths() {
        return paths;
    }
}
