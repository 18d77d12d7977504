// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs transfer sessions, each on its own thread, and tells their listeners how they go. A session
 * sends its files one by one to the server the order names, as an HTTP PUT of each file to
 * {@code http://host:tcpPort/<remote path>/<file name>} with the user and passphrase as basic
 * authentication, after checking that the identity file holds a key. A refused login ends the
 * session FAILED with error code 19.
 */
public class FaspManager {
    /** The error code of a refused login (no key, or the server answers 401/403). */
    static final int ERROR_AUTHENTICATION = 19;
    /** The error code of any other failure (no connection, the server refuses the file). */
    static final int ERROR_TRANSFER = 1;
    private static final String LOG_FILE = "aspera-scp-transfer.log";
    private static final int PROGRESS_BYTES = 1 << 20;

    private static FaspManager singleton;

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private volatile boolean faspDebug;

    private FaspManager() {
    }

    /** The manager; it needs the transfer tool set in {@link Environment} and executable. */
    public static synchronized FaspManager getSingleton() throws FaspManagerException {
        String ascp = Environment.getFasp2ScpPath();
        if (ascp == null || !Files.isExecutable(Path.of(ascp))) {
            throw new FaspManagerException("The FASP transfer tool is not an executable file: " + ascp);
        }
        if (singleton == null) {
            singleton = new FaspManager();
        }
        return singleton;
    }

    /** Stops the running sessions and drops the manager. */
    public static synchronized void destroy() {
        if (singleton != null) {
            singleton.sessions.values().forEach(s -> s.cancelled = true);
            singleton = null;
        }
    }

    public void setFaspDebug(boolean faspDebug) {
        this.faspDebug = faspDebug;
    }

    /** Starts the session and returns its id; the listener gets every event from the first on. */
    public String startTransfer(TransferOrder order, TransferListener listener) throws FaspManagerException {
        if (order.getServer().getPaths().isEmpty()) {
            throw new FaspManagerException("The transfer order names no remote path");
        }
        String id = UUID.randomUUID().toString();
        Session session = new Session(id, order, listener);
        sessions.put(id, session);
        Thread thread = new Thread(session::run, "fasp-session-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    public List<String> getSessionIDList() {
        return new ArrayList<>(sessions.keySet());
    }

    public void cancelTransfer(String sessionId) throws SessionNotFoundException {
        session(sessionId).cancelled = true;
    }

    public void terminateTransfer(String sessionId) throws SessionNotFoundException, ControlException {
        session(sessionId).cancelled = true;
    }

    public void removeSessionListener(String sessionId, TransferListener listener) throws SessionNotFoundException {
        session(sessionId).listeners.remove(listener);
    }

    private Session session(String sessionId) throws SessionNotFoundException {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null) {
            throw new SessionNotFoundException(sessionId);
        }
        return session;
    }

    private final class Session {
        final TransferOrder order;
        final List<TransferListener> listeners = new CopyOnWriteArrayList<>();
        final SessionStats stats;
        volatile boolean cancelled;

        Session(String id, TransferOrder order, TransferListener listener) {
            this.order = order;
            listeners.add(listener);
            long total = 0;
            for (String path : order.getSource().getPaths()) {
                total += new File(path).length();
            }
            stats = new SessionStats(id, order.getServer().getHost(), total);
        }

        void run() {
            fire(TransferEvent.CONNECTING, null);
            RemoteLocation server = order.getServer();
            String identity = server.getIdentityFile() == null ? null : server.getIdentityFile().replace("\"", "");
            try {
                if (identity == null || !Files.isReadable(Path.of(identity)) || Files.size(Path.of(identity)) == 0) {
                    end(ERROR_AUTHENTICATION, "Authentication failed: no private key in the identity file " + identity);
                    return;
                }
            } catch (IOException e) {
                end(ERROR_AUTHENTICATION, "Authentication failed: " + e.getMessage());
                return;
            }
            stats.state = SessionState.TRANSFERRING;
            fire(TransferEvent.SESSION_START, null);
            for (String path : order.getSource().getPaths()) {
                File file = new File(path);
                FileInfo info = new FileInfo(path, file.length());
                fire(TransferEvent.FILE_START, info);
                int status;
                try {
                    status = put(file, info);
                } catch (IOException | URISyntaxException e) {
                    failFile(info, ERROR_TRANSFER, "Could not send the file: " + e);
                    return;
                }
                if (cancelled) {
                    end(0, null);
                    return;
                }
                if (status == 401 || status == 403) {
                    failFile(info, ERROR_AUTHENTICATION, "Authentication failed: the server answered " + status);
                    return;
                }
                if (status / 100 != 2) {
                    failFile(info, ERROR_TRANSFER, "The server refused the file: HTTP " + status);
                    return;
                }
                info.state = FileState.FINISHED;
                stats.filesComplete++;
                log("sent " + path + " (" + info.writtenBytes + " bytes)");
                fire(TransferEvent.FILE_STOP, info);
            }
            end(0, null);
        }

        /** Sends the file; returns the HTTP status, or -1 when the session was cancelled meanwhile. */
        private int put(File file, FileInfo info) throws IOException, URISyntaxException {
            RemoteLocation server = order.getServer();
            String dir = server.getPaths().get(0);
            String remote = (dir.startsWith("/") ? "" : "/") + dir + (dir.endsWith("/") ? "" : "/") + file.getName();
            URI uri = new URI("http", null, server.getHost(), order.getParams().tcpPort, remote, null, null);
            if (faspDebug) {
                log("PUT " + uri);
            }
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(file.length());
            String credentials = server.getUser() + ":" + (server.getPassphrase() == null ? "" : server.getPassphrase());
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[65536];
                long sinceEvent = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) {
                        connection.disconnect();
                        return -1;
                    }
                    out.write(buffer, 0, n);
                    info.writtenBytes += n;
                    stats.totalTransferredBytes += n;
                    sinceEvent += n;
                    if (sinceEvent >= PROGRESS_BYTES) {
                        sinceEvent = 0;
                        fire(TransferEvent.PROGRESS, info);
                    }
                }
            }
            return connection.getResponseCode();
        }

        private void failFile(FileInfo info, int code, String description) {
            info.state = FileState.FAILED;
            info.errCode = code;
            info.errDescription = description;
            fire(TransferEvent.FILE_ERROR, info);
            end(code, description);
        }

        /** Ends the session: CANCELLED, FAILED with the code, or FINISHED when the code is 0. */
        private void end(int code, String description) {
            stats.errorCode = code;
            stats.errorDescription = description;
            stats.state = cancelled ? SessionState.CANCELLED : code != 0 ? SessionState.FAILED : SessionState.FINISHED;
            log("session " + stats.getId() + " to " + stats.getHost() + " " + stats.state
                    + (description == null ? "" : ": " + description + " (" + code + ")"));
            fire(stats.state == SessionState.FAILED ? TransferEvent.SESSION_ERROR : TransferEvent.SESSION_STOP, null);
        }

        private void fire(TransferEvent event, FileInfo info) {
            for (TransferListener listener : listeners) {
                listener.fileSessionEvent(event, stats, info);
            }
        }

        private void log(String line) {
            String dir = order.getParams().localLogDir;
            if (dir == null) {
                return;
            }
            try {
                Files.writeString(Path.of(dir, LOG_FILE), Instant.now() + " " + line + System.lineSeparator(),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                // A log that cannot be written does not stop the transfer.
            }
        }
    }
}
