/*
 * Runs one file transfer over a line-based control connection to a remote agent. It opens SSL,
 * authenticates, sends a package definition and starts the remote agent, then loops reading
 * control lines and passes each to every regex handler in the commands array. In send mode a
 * GenerateFileHeaders thread announces local files; in receive mode FileHeader lines create
 * FileTransfer records, and sendfile lines put them on pushFiles, from which DataStream threads
 * take work through getNextFile. Preparation waits for both the agent-started line and
 * streamInitialized, and checkTransferFinished sends the final statistics and postpackage line
 * once every known file is finished. Embedded broker commands become RemoteCommand subclasses that
 * adjust bandwidth, cancel or queue the transfer, while the heartbeat thread, the statistics timer
 * and shutdown serialize their writes on shutdownLock.
 */
package com.talveno.interactivetransfer.engine;

import com.talveno.interactivetransfer.engine.exceptions.AuthenticationServicesUnavailableException;
import com.talveno.interactivetransfer.engine.exceptions.DirectoryWithSameNameExistsException;
import com.talveno.interactivetransfer.engine.exceptions.FileListTooLargeException;
import com.talveno.interactivetransfer.engine.exceptions.FileNotFoundWarning;
import com.talveno.interactivetransfer.engine.exceptions.InitialConnectMessageFailedException;
import com.talveno.interactivetransfer.engine.exceptions.InvalidAuthenticationException;
import com.talveno.interactivetransfer.engine.exceptions.InvalidDirectoryPathException;
import com.talveno.interactivetransfer.engine.exceptions.InvalidFilePathException;
import com.talveno.interactivetransfer.engine.exceptions.MediaExchangeServerDisabledException;
import com.talveno.interactivetransfer.engine.exceptions.MissingConfigurationException;
import com.talveno.interactivetransfer.engine.exceptions.NoHeartbeatException;
import com.talveno.interactivetransfer.engine.exceptions.PackageCompletedErrorCodeException;
import com.talveno.interactivetransfer.engine.exceptions.PrepackageFailedException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteAgentException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteAgentWarning;
import com.talveno.interactivetransfer.engine.exceptions.RemoteCannotCreateTemporaryFileException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteCannotSetWorkingDirectoryException;
import com.talveno.interactivetransfer.engine.exceptions.RemoteCannotWriteMoreToWorkFileException;
import com.talveno.interactivetransfer.engine.exceptions.ServerEncryptionNotFoundException;
import com.talveno.interactivetransfer.engine.exceptions.StreamConnectionTimeoutException;
import com.talveno.interactivetransfer.engine.exceptions.TransferCancelledWarning;
import com.talveno.interactivetransfer.engine.exceptions.TransferException;
import com.talveno.interactivetransfer.engine.exceptions.TransferWarning;
import com.talveno.interactivetransfer.engine.exceptions.Windows83FilenameWarning;
import com.talveno.interactivetransfer.engine.exceptions.WindowsCannotCreateFilenameWarning;
import com.talveno.interactivetransfer.engine.remote.SimpleElement;
import com.talveno.interactivetransfer.engine.remote.SimpleElementParser;
import com.talveno.interactivetransfer.engine.resourcemanagement.ResourceNotDefinedException;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.BandwidthResource;
import com.talveno.interactivetransfer.engine.resourcemanagement.bandwidth.BandwidthResourceFactory;
import com.talveno.interactivetransfer.engine.udp.exceptions.UdpSessionTerminatedException;
import com.talveno.mobilize.ddsclient.connection.Port;
import com.talveno.mobilize.ddsclient.connection.Stream;
import com.talveno.mobilize.ddsclient.connection.udp.UdpSession;
import com.talveno.mobilize.ddsclient.messagebus.DdsBandwidthCommandType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class controls and coordinates a file transfer.
 * 
 */

class ControlStream extends Stream implements TransportProtocol,
        PropertyChangeListener
{
    /**
     * Replaces the resource name in broadcast events when the priority bandwidth record is a
     * manual job, and for the initial template request.
     */
    protected static String CTE_PROFILE_TOKEN = "TRANSFER_PROFILE";
    /**
     * Base buffer sizes for calcMaxNamesCommandSize, which takes one twenty-fifth (4%) off each;
     * e.g. 131072 - 5242 leaves 125830 characters for the names command.
     */
    protected static int AGENT_CMD_SIZE_PROTO_MANIFEST = 131072;
    protected static int AGENT_CMD_SIZE_LEGACY = 32768;
    /**
     * Map key that ComponentRunCommand reads for the starting throttle; generateBroadcastEvent
     * also falls back to it when a request has no throttle entry.
     */
    protected final static String AGENTBANDWIDTH = "agentbandwidth";
    protected final static String CMDSOURCE = "GUI";

    /**
     * Chooses how generateBroadcastEvent names the event and where its bandwidth values come from;
     * values without a case there keep the methodName found in the map.
     */
    protected enum CommandType
    {
        REQUEST_BANDWIDTH, SET_UDP_THRESHOLD_COMMAND, SET_BANDWIDTH_COMMAND, REQUEST_UDP_THRESHOLD, COMPONENT_INITIAL_START, REQUEST_COMPONENT_RUN, COMPONENT_RUN
    }

    //
    protected abstract class Command
    {
        /**
         * Compiled once in the constructor and reused for every control line this handler sees.
         */
        private Pattern pattern;

        /**
         * match against a pattern
         * 
         * @return true of the regex matched the data found
         */
        public boolean match(String cmd) throws Exception
        {
            // matches() needs the whole line, trailing newline included, to fit the pattern; a
            // partial match leaves perform uncalled and returns false.
            Matcher matcher = pattern.matcher(cmd);

            if (!matcher.matches())
                return false;

            int n = matcher.groupCount();

            String[] args = new String[n]; // create an array based on the count of "matches" which is the args for this command

            // Capture groups become perform's arguments in order; e.g. "sendfile: 12\n" against
            // the SendFile pattern gives args = {"12"}.
            for (int i = 0; i < n; i++)
            {
                args[i] = matcher.group(i + 1); // each group adds another arg..index is 1 based
            }

            if (logger.isLoggable(Level.FINEST))
                logger.finest("Processing: " + cmd);

            // An exception from perform leaves match and reaches the loop in transfer(), whose
            // catch ends command processing and records the error.
            perform(cmd, args);

            return true;
        }

        /**
         * Receives the full line plus its capture groups; the groups are the only parsed input a
         * handler gets.
         */
        public abstract void perform(String cmd, String[] args) throws Exception;

        protected Command(String regex)
        {
            this.pattern = Pattern.compile(regex);
        }
    }

    //
    private class NewTcpStream extends Command
    {
        public NewTcpStream()
        {
            // The first number is the stream handle and the second the port the new stream
            // connects to.
            super("stream_data_port (\\d+): (\\d+)\n");
        }

        public void perform(String cmd, String args[]) throws Exception
        {
            // Byte.parseByte limits the handle to -128..127; a larger number throws
            // NumberFormatException, which ends the control loop.
            byte handle = Byte.parseByte(args[0]);
            int port = Integer.parseInt(args[1]);

            // Each stream runs on its own thread and is kept in streams so shutdownDataStreams,
            // SlaveDone and createStatsData can reach it later.
            DataStream stream = new DataStream(engine, ControlStream.this, handle, port);
            streams.add(stream);
            new Thread(stream).start();
            if (logger.isLoggable(Level.FINE))
                logger.fine("Created new data stream: " + stream);
        }
    }

    // UDP launch command
    // tells the control stream to connect to the agent UDP port
    private class UdpSessionPort extends Command
    {

        public UdpSessionPort()
        {
            super("udp_session_port: (\\d+)\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            int port = 0;

            try
            {
                // The pattern admits only digits, but a number too large for int still fails here
                // and is reported as an IOException naming the bad entry.
                port = Integer.parseInt(args[0]);
            } catch (NumberFormatException e)
            {
                throw new IOException("Invalid port entry on UDP session initialize [" + args[0] + "]");
            }

            if (logger.isLoggable(Level.FINE))
            {
                logger.fine("Initializing UDP session on port: " + port);
            }

            try
            {
                // The session is created on the instance, which later hands it to
                // UDPThresholdCommand and buildSetBandwidthCommand through getUdpSession.
                instance.newUdpDataSession(port, 20000000); // hardcoded INITIAL rate
            } catch (Exception e)
            {
                if (logger.isLoggable(Level.SEVERE))
                    logger.severe("Failed to initialize UDP session on port: " + port + " " + e);
                // Rethrown after logging, so the control loop ends and the engine records the
                // failure.
                throw e;
            }
        }
    }

    //
    private class DataChannelPort extends Command
    {
        public DataChannelPort()
        {
            super("data_channel_port: (\\d+)\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            int port = Integer.parseInt(args[0]);

            // The boolean form opens a data channel rather than a numbered stream; in manifest
            // mode GenerateFileHeaders later writes headers to streams.get(0).
            DataStream stream = new DataStream(engine, ControlStream.this, true, port);
            streams.add(stream);
            new Thread(stream).start();
            if (logger.isLoggable(Level.FINE))
                logger.fine("Created new data stream: " + stream);
        }
    }

    //
    private class Response extends Command
    {
        public Response()
        {
            super("response: (.+)\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            // Only the broker cancel acknowledgement is acted on; any other response text is
            // ignored.
            if (args[0].equalsIgnoreCase("ddsbrokercancel_ack"))
            {
                boolean directCancel = false;
                // slaveCancelTimer exists only after sendSlaveCancelCommand has sent a cancel;
                // with no timer the acknowledgement is handled as a direct cancel.
                if (slaveCancelTimer != null)
                {
                    synchronized (slaveCancelTimer)
                    {
                        // shutdown sets waitingSlaveCancelAck and waits on this same monitor;
                        // clearing the flag and notifying lets it continue. When nobody waits, the
                        // cancel came from a CancelCommand and the transfer must be cancelled here
                        // instead.
                        if (waitingSlaveCancelAck)
                        {
                            if (logger.isLoggable(Level.FINE))
                                logger.fine("Cancel command acknowledged, resuming in progress shutdown");
                            waitingSlaveCancelAck = false;
                            slaveCancelTimer.notifyAll();
                        } else
                        {
                            directCancel = true;
                        }

                        // Cancelling the timer stops the 5-second timeout task, so it cannot later
                        // cancel the transfer a second time.
                        slaveCancelTimer.cancel();
                        slaveCancelTimer = null;
                    }
                } else
                {
                    directCancel = true;
                }

                if (directCancel)
                {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Cancel command acknowledged, cancelling transfer");
                    engine.cancelTransfer();
                }
            }
        }
    }

    //
    private class AgentStarted extends Command
    {
        public AgentStarted()
        {
            super("#agent_started\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            // First of two gates: prepareForTransfer returns at once until streamInitialized has
            // also set dataStreamsReady, and whichever comes second does the work.
            agentStarted = true;
            prepareForTransfer();
        }
    }

    //
    private class Message extends Command
    {
        public Message()
        {
            // Group 1 is the message id and group 2 the rest of the line; both are scanned for a
            // variable assignment.
            super("ms=(\\S+)\\s+(.*)\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            // \e is the escape character; because the pattern must match to the end, only an
            // assignment ending the group is stored, e.g. "text \eVname=val" stores name -> val.
            Pattern varpattern = Pattern.compile(".*\\eV(\\S+)=(\\S+)");

            for (int i = 0; i < args.length; i++)
            {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("Message info: " + args[i]);
                Matcher matcher = varpattern.matcher(args[i]);
                if (matcher.matches())
                {
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Set variable: " + matcher.group(1) + "=" + matcher.group(2));
                    variableTable.put(matcher.group(1), matcher.group(2));
                }
            }
        }
    }

    //
    private class SetVariable extends Command
    {
        public SetVariable()
        {
            // A quoted assignment on a line of its own; e.g. remote_system_type set to "windows"
            // makes FileHeader convert backslashes in received names.
            super("\\eV(\\S+)=\"(\\S+)\"\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            if (args.length == 2)
            {
                if (logger.isLoggable(Level.FINER))
                    logger.finer("Set variable: " + args[0] + "=" + args[1]);
                // Later assignments of the same name overwrite earlier ones; getVariable returns
                // the latest.
                variableTable.put(args[0], args[1]);
            }
        }
    }

    //
    private class FileHeader extends Command
    {
        /**
         * Reused for every header this handler parses, so a field missing from a new header keeps
         * the value from an earlier one.
         */
        HashMap<String, String> fields = new HashMap<String, String>();

        public FileHeader()
        {
            super("file_header: (.+)\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            // Fills fields from the "xx=value" text after the prefix.
            parse(args[0]);

            // The two-letter fields fill addFileToTransfer's sequence, name, mode, size and
            // modified-time arguments in that order; missing numbers read as 0.
            FileTransfer ft = addFileToTransfer(getFieldInteger("sq"),
                    getFieldString("fn"),
                    (short) getFieldInteger("fm"),
                    getFieldLong("fs"),
                    getFieldLong("mt"),
                    (getFieldString("cp").equalsIgnoreCase("no") ? true : false), false);

            synchronized (this)
            {
                // Before prepareForTransfer has run, the reply is deferred; prepareForTransfer
                // later sends the same skipfile or sendfile choice for each pending file.
                if (initialized)
                {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Processing file: " + ft);

                    // Files already skipped locally, by a name collision or a matching existing
                    // file, are answered with skipfile so the remote side does not stream them.
                    if (ft.getState() == FileTransfer.State.SKIPPED_EXISTS)
                        println("skipfile: " + ft.getSequence());
                    else
                        println("sendfile: " + ft.getSequence());
                } else
                {
                    synchronized (pendingFiles)
                    {
                        pendingFiles.add(ft);
                    }
                }
            }
        }

        /**
         * Reads repeated pairs: a two-character field name, one '=' character, then a value. A
         * quoted value ends at a quote followed by a space or the end of text; an unquoted value
         * ends at a space. For ve=5 fn="a b" sq=3 it stores ve=5, fn=a b and sq=3.
         */
        private void parse(String cmd)
        {
            StringReader r = new StringReader(cmd);
            int nextChar = 0;
            try
            {
                while (nextChar != -1)
                {
                    char[] buf = new char[2];
                    r.read(buf);
                    String field = new String(buf);
                    StringBuffer value = new StringBuffer();
                    r.read();// =
                    nextChar = r.read();

                    // The opening quote is consumed and not stored; spaces inside the quotes stay
                    // in the value.
                    if (nextChar == '\"')
                    {
                        //handle quoted string to include spaces
                        while (nextChar != -1)
                        {
                            nextChar = r.read();
                            //check that this is the closing quote
                            if (nextChar == '\"' && nextChar != -1)
                            {
                                // The character after the quote is read ahead to tell a closing
                                // quote from one inside the value.
                                int nextNext = r.read();

                                if (nextNext == ' ' || nextNext == -1)
                                {
                                    break;
                                }
                            }

                            value.append((char) nextChar);

                        }
                    }

                    else
                    {
                        // Stops at the space, which is consumed, so the next pass starts reading
                        // at the following field name.
                        while (nextChar != -1 && nextChar != ' ')
                        {
                            value.append((char) nextChar);

                            nextChar = r.read();

                        }
                    }

                    // Names from a Windows remote arrive with backslashes; turning them into
                    // forward slashes matches the separators addFileToTransfer uses when comparing
                    // against directory headers.
                    if (field.equals("fn") && "windows".equals(getVariable("remote_system_type")))
                    {
                        // convert windows path separators in the file name
                        String filename = value.toString().replaceAll("\\\\", "/");

                        fields.put(field, filename);
                    }

                    else
                    {
                        fields.put(field, value.toString());
                    }

                }

            } catch (IOException discard)
            {
                discard.printStackTrace();
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Could not parse file header: '" + cmd + "' " + cmd);
            }
        }

        /**
         * An absent field reads as the empty string, which the numeric getters turn into 0.
         */
        private String getFieldString(String fieldname)
        {
            String value = fields.get(fieldname);
            if (value == null)
                value = "";
            return value;
        }

        private int getFieldInteger(String fieldname)
        {
            String value = getFieldString(fieldname);

            try
            {
                // Any non-numeric text, the empty string included, gives 0 instead of failing the
                // whole header.
                return Integer.valueOf(value);
            } catch (NumberFormatException nfe)
            {
                return 0;
            }
        }

        private long getFieldLong(String fieldname)
        {
            String value = getFieldString(fieldname);

            try
            {
                return Long.valueOf(value);
            } catch (NumberFormatException nfe)
            {
                return 0;
            }
        }
    }

    /**
     * Builds the record for a file announced by the remote agent. It rejects ".." segments, picks
     * a parent from the DIRHDR directories, and marks the file skipped when another name in this
     * transfer maps to the same local path or an identical local file exists. The record goes into
     * files under its sequence in every case that does not throw.
     */
    protected FileTransfer addFileToTransfer(int sequence, String name, int mode, long size, long modifiedTime, boolean checkpoint, boolean isIncludedForEncryption) throws Exception
    {
        if (containsParentReference(name))
        {
            throw new InvalidFilePathException("File to receive cannot contain relative path references: " + name, name);
        }

        // discover parent
        String parent = "";
        // The last header in list order that prefixes the name wins: with headers "/a" then
        // "/a/b", "/a/b/c.txt" gets "/a/b", but in the opposite order it gets "/a".
        for (String dir : directoryHeaders)
        {
            // Headers are normalized to forward slashes, matching the conversion FileHeader
            // applies to Windows names.
            dir = dir.replaceAll("\\\\", "/");

            if (name.startsWith(dir))
            {
                parent = dir;
            }
        }

        FileTransfer ft = new FileTransfer(engine, sequence, name, mode, size, modifiedTime, checkpoint, parent, isIncludedForEncryption);

        //determine if there is a conflict between windows filesystem and unix system either through filename changing or two unix 
        //filenames maping to the same windows filename
        String filename = ft.getFile().getAbsolutePath();
        // mappedFilenamesToReceive maps a local absolute path to the first remote name that
        // produced it; a later name landing on the same path is skipped with a warning.
        String alternate = mappedFilenamesToReceive.get(filename);
        if (logger.isLoggable(Level.FINER))
        {
            logger.finer("Filename mapping: parent=" + parent + " fn=" + name + " mapped=" + filename);
        }
        if (alternate != null)
        {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Skipped (name collision): " + ft + " (original: " + alternate + " current: " + name + ")");
            ft.skippedFileExists();
            engine.addWarning(new TransferWarning("Cannot receive file: " + filename + " is in conflict with a file of the same name in this transfer"));
            engine.skipFile(ft);
        } else
        {
            // Only the first name for a path is recorded, so the original stays available for the
            // collision message.
            mappedFilenamesToReceive.put(filename, name);
        }

        File file = new File(filename);
        // The engine sees the header before the existence checks below may mark the file skipped.
        engine.fileHeader(ft);

        // Stored before any skip decision, so SendFile and SkipFile can look it up by sequence in
        // all cases.
        this.files.put(ft.getSequence(), ft);
        if (file.exists())
        {
            // A directory in the way records an error on this file but does not stop the method;
            // the size and time comparison below still runs.
            if (file.isDirectory())
            {
                // record as a transfer error on the file instead of throwing
                Exception ex = new DirectoryWithSameNameExistsException("Cannot receive file: " + filename +
                        ", directory with the same name exists");
                ft.setError(ex);
                engine.addError(ex);
            }

            // lastModified is in milliseconds and is divided by 1000 to compare in whole seconds,
            // e.g. 5123 ms compares as 5; size and time must both match for the file to be
            // skipped.
            if (file.length() == ft.getSize() && (file.lastModified() / 1000) == ft.getLastModifiedAt())
            {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Skipped (file sizes and modified times match): " + ft);
                ft.skippedFileExists();
                engine.skipFile(ft);
            }
        }

        return ft;
    }

    /**
     * Splits on either separator, so "a/../b" and "a\..\b" are rejected while "a..b" or "..x"
     * pass; null counts as having no parent reference.
     */
    private static boolean containsParentReference(String path)
    {
        if (path == null)
            return false;

        for (String segment : path.replace('\\', '/').split("/"))
        {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    //
    private class SendFile extends Command
    {
        public SendFile()
        {
            super("sendfile: (\\d+)\n");
        }

        public void perform(String cmd, String[] args)
        {
            // The remote side requests a file by sequence; putting the record on pushFiles hands
            // it to the next data stream calling getNextFile.
            FileTransfer f = files.get(Integer.parseInt(args[0]));

            try
            {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("Enqueuing: " + f);
                pushFiles.put(f);
            } catch (InterruptedException e)
            {
            }
        }
    }

    //
    private class SkipFile extends Command
    {
        public SkipFile()
        {
            super("skipfile: (\\d+)\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            // Unknown sequences are ignored; after a skip, checkTransferFinished may send the
            // postpackage if this was the last open file.
            FileTransfer ft = files.get(Integer.parseInt(args[0]));
            if (ft != null)
            {
                engine.skipFile(ft);
                ft.skippedFileExists();
                checkTransferFinished();
            }
        }
    }

    //
    private class SlaveDone extends Command
    {
        public SlaveDone()
        {
            super("slave_done: (\\d+)\n");
        }

        public void perform(String cmd, String[] args) throws Exception
        {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Remote agent file generation complete");
            // Marks remote file generation done, which checkTransferFinished requires before it
            // looks at individual files.
            setFileGenerationComplete(true);
            // Below the manifest protocol level the data streams are told to finish here; at or
            // above it the transfer ends through the normal finished check.
            if (agentProtocolVersionNumber < FRED_PC_PRTCL_STREAM_MANIFESTS)
            {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("Shutting down data streams");
                for (DataStream ds : streams)
                    ds.finish();
            } else
            {
                checkTransferFinished();
            }
        }
    }

    //
    static String[] errorCodes = {
            "", "", "", "", "", "", "", "", "", "",
            "", "PARAMETER_ERROR",
            "INITIALIZATION_ERROR",
            "MEMORY_ALLOCATION_ERROR",
            "OS_ERROR",
            "PACKAGE_DEFINITION_ERROR",
            "AUTHENTICATION_ERROR",
            "PROMPT_ERROR",
            "MISSING_FILE_ERROR",
            "FILE_NOT_FOUND_ERROR",
            "NODE_DEFINITION_ERROR",
            "CONFIGURATION_FILE_ERROR",
            "QUIT_REQUESTED",
            "ABORT_REQUESTED",
            "INTERNAL_ERROR",
            "PROCESS_START_ERROR",
            "PREPACKAGE_ERROR",
            "POSTPACKAGE_ERROR",
            "TRANSFER_ERRORS",
            "ROLLBACK_CLEANUP_ERROR",
            "PACKAGE_IN_USE",
            "SESSION_IN_USE",
            "SESSION_DEAD_ERROR",
            "PW_CACHE_ERROR",
            "TRANSFER_ERRORS_OCCURED",
            "AUTHORIZATION_ERROR",
            "OVERRIDE_ERROR",
            "COMMAND_TIMEOUT",
            "REPOSITORY_ERROR",
            "FINDFILES_FAILS_ERROR",
            "COMMUNICATION_ERROR",
            "MAP_CMD_ERROR",
            "VERSION_MISMATCH",
            "CONNECTION_ERROR",
            "UPGRADE_ERROR",
            "HOST_UNAVAILABLE_ERROR",
            "FINALIZE_ERROR",
            "HEARTBEAT_ERROR" };

    //
    private class CompletedCommand extends Command
    {
        public CompletedCommand()
        {
            // The code after "complete" is the remote agent's exit status.
            super("command: complete (\\d+)\n");
        }

        public void perform(String cmd, String[] args)
        {
            int returnCode = 0;

            try
            {
                // The pattern admits only digits; a number too large for int leaves returnCode at
                // 0, which is handled as success.
                returnCode = Integer.parseInt(args[0]);
            } catch (Exception e)
            {
            }

            // Ends the control loop and releases the data streams before any error is recorded.
            setFinished();
            shutdownDataStreams();

            if (returnCode != 0)
            {
                String error = "code " + returnCode;

                // Codes from 10 up to the table end are named from errorCodes, e.g. 12 gives
                // INITIALIZATION_ERROR and 47 HEARTBEAT_ERROR; 5 or 99 stay "code 5" or "code 99".
                if (returnCode >= 10 && returnCode < errorCodes.length)
                    error = errorCodes[returnCode];

                engine.addError(new PackageCompletedErrorCodeException("Remote system exited with " + error, returnCode));
            }
        }
    }

    //
    private class AgentHeartbeat extends Command
    {
        public AgentHeartbeat()
        {
            super("#agent_heartbeat\n");
        }

        public void perform(String cmd, String[] args)
        {
            // heartbeatGenerator is nulled during transfer() cleanup and when heartbeats are off,
            // so a heartbeat line then has no effect.
            if (heartbeatGenerator != null)
                heartbeatGenerator.pulse();
        }
    }

    //
    private class AgentPrepackageFailed extends Command
    {
        public AgentPrepackageFailed()
        {
            super("#agent_prepackage_fails\n");
        }

        public void perform(String cmd, String[] args)
        {
            // Marking generation complete lets checkTransferFinished proceed; the postpackage
            // error line asks the remote side to end.
            setFileGenerationComplete(true);
            try
            {
                // A send failure is ignored so the prepackage error below is still recorded.
                println("command: postpackage error");
            } catch (Exception e)
            {
            }

            engine.addError(new PrepackageFailedException("Remote system rejected transfer"));
        }
    }

    //
    private class GenerateFileHeaders extends Thread
    {
        /**
         * Shadows the outer engine field; prepareForTransfer passes in that same engine.
         */
        private TransferEngine engine;
        /**
         * Set by cancel during transfer() cleanup and checked before each top-level entry and at
         * each addFile call.
         */
        private boolean cancelled = false;

        public GenerateFileHeaders(TransferEngine engine)
        {
            this.engine = engine;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public void run()
        {
            Thread.currentThread().setName("Send file headers");

            if (logger.isLoggable(Level.FINER))
            {
                logger.finer("File name header generation starting");
            }

            // add files to the transfer
            String[] sFiles = engine.getFiles();

            // Stops early on disconnection or cancellation; file generation is still marked
            // complete below.
            for (String s : sFiles)
            {
                if (engine.getConnectionStatus() == TransferListener.ConnectionStatus.DISCONNECTED || cancelled)
                {
                    break;
                }

                File f = new File(s);
                // Paths under "/dev/null/" are dummy entries that skip the existence check;
                // addFile then requires their file name to be a number.
                if (!s.startsWith("/dev/null/"))
                {
                    // A missing top-level path only adds a warning; the remaining paths are still
                    // processed.
                    if (!f.exists())
                    {
                        engine.addWarning(new FileNotFoundWarning("Could not locate file: " + s, s));
                    } else
                    {
                        addFile(f, null, false);
                    }
                } else
                {
                    addFile(f, null, true);
                }
            }

            // Must be set before checkTransferFinished below, which returns false while generation
            // is incomplete.
            setFileGenerationComplete(true);

            // In manifest mode the data channel needs an explicit end-of-headers message after the
            // last header.
            if (agentProtocolVersionNumber >= FRED_PC_PRTCL_STREAM_MANIFESTS)
            {
                // complete transfer of all file headers - send terminating header and completion message
                DataStream dataChannel = streams.get(0);

                try
                {
                    // A failure here is recorded as an engine error; the finished check below
                    // still runs.
                    dataChannel.fileGenerationComplete();
                } catch (Exception e)
                {
                    engine.addError(e);
                }
            }

            // must check after we set file generation complete
            // to see that we don't need to send the post package
            checkTransferFinished();

            if (logger.isLoggable(Level.FINER))
            {
                logger.finer("File name header generation ended");
            }
        }

        /**
         * Walks one path recursively. relativeName grows by one level per directory, e.g. adding
         * "docs" and then its child "a.txt" gives "docs/a.txt". Each regular file gets the next
         * sequence number and a FileTransfer stored in files before its header is sent.
         */
        private void addFile(File file, String parentDir, boolean dummyFile)
        {
            // Checked on every call, so a cancellation stops a deep directory walk at its next
            // entry.
            if (engine.isCancelled() || this.cancelled)
                return;

            if (logger.isLoggable(Level.FINER))
            {
                logger.finer("Adding file name: " + file.getName());
            }

            String relativeName = "";
            // Top-level calls pass null, so their relative name is just the file name.
            if (parentDir != null && parentDir.length() > 0)
                relativeName = parentDir + "/";

            // calculate the relative name of this file with respect starting_dir
            relativeName = relativeName + file.getName();
            int seq;

            if (dummyFile)
            {
                try
                {
                    // A dummy name must parse as a long; e.g. "/dev/null/12345" passes while
                    // "/dev/null/abc" is warned about and dropped.
                    Long.parseLong(relativeName);
                } catch (NumberFormatException discard)
                {
                    engine.addWarning(new FileNotFoundWarning("Invalid format file name for dummy transfer: " + relativeName, file.getName()));
                    return;
                }
            } else
            {
                if (!file.exists())
                {
                    engine.addWarning(new FileNotFoundWarning("Unable to determine the existence of file: " + relativeName, file.getName()));
                    return;
                }
            }

            // Directories produce no header of their own; only the files inside them are
            // announced.
            if (file.isDirectory())
            {
                File[] dir = file.listFiles();
                // listFiles() returns null when the directory cannot be read; it is then skipped
                // with a warning.
                if (dir == null)
                {
                    engine.addWarning(new TransferWarning("Could not read directory: " + file.getPath()));
                    return;
                }
                for (File f : dir)
                {
                    addFile(f, relativeName, false);
                }

                return;
            }

            // Strips the relative name from the absolute path to get the base directory, e.g.
            // "/home/u/docs/a.txt" with "docs/a.txt" gives "/home/u/".
            String fullySpecifiedParentDirectory = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - relativeName.length());

            // sequence is only advanced here; the post-increment gives 0 to the first file.
            seq = sequence++;

            FileTransfer ft = new FileTransfer(ControlStream.this.engine, seq, file, fullySpecifiedParentDirectory, relativeName);

            // Stored before the header is sent, so a sendfile reply for this sequence finds the
            // record.
            files.put(seq, ft);

            engine.fileHeader(ft);

            // Manifest agents get headers on the data channel; older agents get a text header line
            // on the control stream.
            if (agentProtocolVersionNumber >= FRED_PC_PRTCL_STREAM_MANIFESTS)
            {
                // send generated file header over network to slave agent
                DataStream dataChannel = streams.get(0);

                try
                {
                    dataChannel.addFileHeader(ft);
                } catch (Exception e)
                {
                    engine.addError(e);
                }
            } else
            {
                //  format a file header and send
                StringBuilder sb = new StringBuilder("file_header:");
                // The legacy header uses the "xx=value" layout that FileHeader.parse reads, with
                // the name quoted so spaces survive, e.g. "file_header: ve=5 fn=\"docs/a.txt\"
                // fm=33279 fs=10 mt=... at=0 sq=0".
                sb.append(" ve=5");
                sb.append(" fn=\"" + relativeName + "\"");
                sb.append(" fm=33279");
                sb.append(" fs=" + ft.getSize());
                sb.append(" mt=" + ft.getLastModifiedAt());
                sb.append(" at=0");
                sb.append(" sq=" + seq);

                try
                {
                    println(sb.toString());
                } catch (Exception e)
                {
                    engine.addError(e);
                }
            }
        }
    }

    //
    private class HeartbeatGenerator extends Thread
    {
        /**
         * Written by pulse from the control loop and read by this thread, hence atomic longs.
         */
        private AtomicLong lastRecvHeartbeatTime = new AtomicLong(0);
        private AtomicLong lastSentHeartbeatTime = new AtomicLong(0);
        /**
         * Cleared by cancel or after a failed send; read once per cycle under shutdownLock.
         */
        private boolean running;

        public HeartbeatGenerator()
        {
        }

        public void run()
        {
            setName("Heartbeat Generator");

            // this time is updated every time we hear about from the remote end
            lastRecvHeartbeatTime.set(System.currentTimeMillis());

            // this time is updated whenever we send a heartbeat to the remote end
            lastSentHeartbeatTime.set(System.currentTimeMillis());

            running = true;
            // Each cycle holds shutdownLock while checking and sending, so it cannot write while
            // shutdown or transfer() cleanup holds that lock.
            while (true)
            {
                synchronized (shutdownLock)
                {
                    if (running == false)
                        break;
                    try
                    {
                        // send a heart beat if 1 minute has elapsed since
                        // we last sent a heartbeat
                        if (System.currentTimeMillis() - lastSentHeartbeatTime.get() > (60L * 1000L))
                        {
                            if (logger.isLoggable(Level.FINER))
                                logger.finer("Sending heartbeat");

                            println("command: heartbeat");
                            lastSentHeartbeatTime.set(System.currentTimeMillis());
                        }

                        // report an error if more than 5 minutes have passed
                        // and we have not heard from the remote end
                        if (System.currentTimeMillis() - lastRecvHeartbeatTime.get() > (5L * 60L * 1000L))
                        {
                            if (logger.isLoggable(Level.FINER))
                                logger.finer("Last heartbeat occurred at " + new Date(lastRecvHeartbeatTime.get()));

                            engine.addError(new NoHeartbeatException());
                        }
                    } catch (Exception discard)
                    {
                        // A failure such as a closed stream when println fails stops the generator
                        // for good.
                        running = false;
                    }

                }
                try
                {
                    // check every 10 seconds to see if we need to 
                    // send a heart beat
                    if (running)
                        sleep(10000);
                } catch (Exception discard)
                {
                }
            }
        }

        /**
         * Called by the AgentHeartbeat handler for each heartbeat line; it only moves the
         * received-time mark.
         */
        public void pulse()
        {
            if (logger.isLoggable(Level.FINER))
                logger.finer("Heard a heartbeat from remote agent");

            lastRecvHeartbeatTime.set(System.currentTimeMillis());
        }

        public void cancel()
        {
            running = false;
        }
    }

    //
    protected Command[] commands = { new Message(),
            new SetVariable(),
            new UdpSessionPort(),
            new DataChannelPort(),
            new NewTcpStream(),
            new FileHeader(),
            new SendFile(),
            new SkipFile(),
            new SlaveDone(),
            new CompletedCommand(),
            new AgentHeartbeat(),
            new AgentPrepackageFailed(),
            new AgentStarted(),
            new XMLCommand(),
            new CmdRespEnd(),
            new Response(),
    };

    /**
     * Replaced only through setEngine; every handler and inner class reads this shared reference.
     */
    private TransferEngine engine;
    private TransferInstance instance;
    /**
     * Parsed from the agent's version reply in transfer(); stays 0 if unparsable, which selects
     * the oldest behavior wherever it is compared.
     */
    private int agentProtocolVersionNumber;
    /**
     * Filled by the stream and channel handlers; the data channel is expected at index 0 in
     * manifest mode.
     */
    private List<DataStream> streams;
    private HeartbeatGenerator heartbeatGenerator;
    /**
     * Remote file headers received before prepareForTransfer; flushed and cleared there.
     */
    private List<FileTransfer> pendingFiles;
    private HashMap<String, String> variableTable;
    /**
     * DIRHDR paths from handleMessage, read by addFileToTransfer; the copy-on-write list allows
     * iteration while new entries arrive.
     */
    private List<String> directoryHeaders;
    private HashMap<String, String> mappedFilenamesToReceive;
    /**
     * Next sequence number for locally generated headers, starting at 0.
     */
    private int sequence;
    /**
     * Static, so each ControlStream in the process gets a distinct log base suffix, counting from
     * 1.
     */
    private static int runnumber;
    private boolean finished;
    /**
     * Serializes shutdown, the heartbeat cycle, the statistics task and the final statistics send.
     */
    private Object shutdownLock = new Object();
    /**
     * Set once by prepareForTransfer; FileHeader replies are deferred until it is true.
     */
    private boolean initialized;
    private boolean agentStarted;
    /**
     * Makes checkTransferFinished send the normal postpackage at most once.
     */
    private boolean postPackageSent;
    private boolean dataStreamsReady;
    private boolean fileGenerationComplete;
    private boolean agentDebugging;
    /**
     * Stops shutdown from sending a second slave cancel; reset by setFinished and after shutdown's
     * wait.
     */
    private boolean sentSlaveCancel;
    protected boolean waitingSlaveCancelAck;

    /**
     * Work queue shared with the data streams; the Finished markers from shutdownDataStreams end
     * each consumer.
     */
    LinkedBlockingQueue<FileTransfer> pushFiles;

    /**
     * All file records by sequence, both locally generated and remotely announced.
     */
    private ConcurrentHashMap<Integer, FileTransfer> files;
    /**
     * Counts down once per connecting data stream; sized from the engine's stream count at
     * construction, before transfer() may lower that count to 1.
     */
    private CountDownLatch initializationFunnel;
    private GenerateFileHeaders headerThread;
    /**
     * Script texts loaded from the class path, keyed by prefix and script name, e.g.
     * "tgt_setup_cmd".
     */
    private HashMap<String, String> packageCommands;
    /**
     * Keeps each countdown and its progress message together, so each stream reports a distinct
     * count.
     */
    private Object messageSyncLock;
    /**
     * Exists only while a slave cancel awaits acknowledgement; its monitor is the one shutdown
     * waits on.
     */
    protected Timer slaveCancelTimer;
    /**
     * Makes INITBWTHRTL appear only in the first statistics record after transfer() starts.
     */
    private boolean firstStatsEntry;
    private RemoteCommandHandler remoteHandler;
    private Timer sourceStatsUpdater;
    private boolean sourceStatsUpdaterNameSet = false;
    /**
     * Set during cleanup so a statistics task already queued on the lock returns without writing.
     */
    private boolean sourceStatsUpdateDisabled = false;

    /**
     * Indexed by aggressiveness minus 1, so the engine value must be 1, 2 or 3.
     */
    private final String[] aggressiveness = {
            "low",
            "medium",
            "high" };

    /**
     * Opens the control port through the instance, creates the shared state, and preloads the
     * package scripts; the stream latch size is fixed here.
     */
    public ControlStream(TransferEngine engine, TransferInstance instance) throws IOException, TransferException
    {
        super(instance.newControlPort(), engine.getLogInstance());
        this.engine = engine;
        this.instance = instance;
        this.logInstance = engine.getLogInstance();
        remoteHandler = new RemoteCommandHandler();
        variableTable = new HashMap<String, String>();
        sequence = 0;
        finished = false;
        initialized = false;
        sentSlaveCancel = false;
        headerThread = null;
        postPackageSent = false;
        setFileGenerationComplete(false);
        streams = new LinkedList<DataStream>();
        pendingFiles = new LinkedList<FileTransfer>();
        directoryHeaders = new CopyOnWriteArrayList<String>();
        mappedFilenamesToReceive = new HashMap<String, String>();
        pushFiles = new LinkedBlockingQueue<FileTransfer>();
        files = new ConcurrentHashMap<Integer, FileTransfer>();
        initializationFunnel = new CountDownLatch(engine.getNumberOfStreams());
        heartbeatGenerator = new HeartbeatGenerator();
        messageSyncLock = new Object();

        // Renames the calling thread; no new thread is started.
        Thread.currentThread().setName("Control stream");

        packageCommands = new HashMap<String, String>();

        String[] prefixes = new String[] {
                "src_",
                "tgt_" };

        String[] scripts = new String[] {
                "setup_cmd",
                "finalize_cmd",
                "map_cmd",
                "postfile_cmd",
                "postfile_cmd_cond",
                "prefile_cmd",
                "prefile_cmd_cond",
                "prepkg_cmd" };

        // Eight scripts times two prefixes gives 16 resource names, e.g. "src_prepkg_cmd.pl".
        for (String script : scripts)
            for (String prefix : prefixes)
            {
                // Read package definition commands
                try
                {
                    String resource = prefix + script + ".pl";
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Loading script: " + resource);

                    // A resource that cannot be loaded ends in the empty catch below, so that
                    // script is simply absent from packageCommands.
                    InputStream is = getClass().getClassLoader().getResourceAsStream("com/talveno/interactivetransfer/scripts/" + resource);
                    InputStreamReader ir = new InputStreamReader(is);
                    // One read of up to 1,048,576 characters; only what that single read returns
                    // is kept.
                    char[] buffer = new char[1024 * 1024];

                    int size = ir.read(buffer);
                    if (size > 0)
                    {
                        String command = new String(buffer, 0, size);

                        command = command.replaceAll("\r", ""); // remove windows line feed

                        // Stored without the ".pl" suffix; transfer() selects entries by their
                        // "src_" or "tgt_" prefix.
                        packageCommands.put(prefix + script, command);
                        if (logger.isLoggable(Level.FINEST))
                            logger.finest(resource + ": " + command);
                    }
                } catch (Exception e)
                {
                }
            }
    }

    /**
     * Close this control stream
     * 
     * @exception java.io.IOException if an error occurs
     */
    public void close() throws IOException
    {
        getPort().close();
    }

    /**
    * This method will attempt a connection to the remote agent
    */
    public void attemptConnection() throws Exception
    {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Connection to: " + instance.getAgentAddress().getHostName());

        try
        {
            // Requests a connection to the agent host; " off" is appended only in the UNSIGNED
            // mode.
            println("connect " + instance.getAgentAddress().getHostName() + " itc" + (engine.getEncryption() == Port.SSLMode.UNSIGNED ? " off" : ""));
        } catch (Exception e)
        {
            // received an exception sending the connect message
            throw new InitialConnectMessageFailedException("Initiate connection failed", e);
        }

        // Certificateless setups skip the handshake prompt; otherwise any other reply means the
        // server offers no encryption.
        if (!engine.isCertificateless())
        {
            try
            {
                // now expect reply
                expect("initiateSSLhandshake\n");
            } catch (Stream.UnexpectedResponseException ue)
            {
                throw new ServerEncryptionNotFoundException("Server does not support encryption", ue);
            }
        }

        if (logger.isLoggable(Level.FINE))
            logger.fine("Connection ready: " + instance.getAgentAddress().getHostName());
    }

    /**
    * This method will conduct and drive the transfer
    * 
    */
    public void transfer() throws IOException
    {
        // Registered for the whole transfer so bandwidth property changes are sent as setbwlimits
        // lines; removed in the finally block.
        engine.addPropertyChangeListener(this);

        String hostName = null;

        try
        {
            // On failure hostName stays null and is used as is in the lines below.
            hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e)
        {
            logger.severe("Error retrieving hostname");
        }

        firstStatsEntry = true;

        if (!engine.isCertificateless())
        {
            try
            {
                // An SSL failure ends the transfer here, outside the try below, so it does its own
                // cleanup: mark finished, record the error, clear files and close the port.
                getPort().initializeSSL(instance.getAgentAddress().getHostName(), instance.getRelayPort(), engine.getCert(), engine.getEncryption());
            } catch (Exception e)
            {
                setFinished();
                engine.addError(e);
                files.clear();
                try
                {
                    getPort().close();
                } catch (Exception e1)
                {
                }

                if (logger.isLoggable(Level.FINE))
                    logger.fine("Control stream shut down");

                return; // nothing more we can do here. just exit
            }
        }

        // be sure to close the strem if anything goes wrong. this catches all errors
        try
        {
            // Authentication stage
            engine.addInfo("Authenticating");
            // The user line carries this side's protocol version; the reply is expected as
            // "name=N".
            println("user " + "\"" + engine.getUser() + "\"" + " version=" + FRED_PC_PRTCL_VERS);

            String version = read();

            // A reply without '=' returns at once; the finally block still closes the port and
            // stops the timers.
            if (version.indexOf('=') < 0)
            {
                return;
            }

            try
            {
                // e.g. "version=17" gives 17; a bad number leaves the field at 0.
                agentProtocolVersionNumber = Integer.parseInt(version.split("=")[1].trim());
            } catch (NumberFormatException e)
            {
                // let it default to zero
            }

            if (agentProtocolVersionNumber >= FRED_PC_PRTCL_STREAM_MANIFESTS)
            {
                // agents with the data channel use a single stream; this value is used
                // in several other places outside this class
                engine.setNumberOfStreams(1);
            }

            // Two lines starting with user= and domain= must follow; their values are not used.
            expect("user=.*\n");
            expect("domain=.*\n");

            if (logger.isLoggable(Level.FINE))
                logger.fine("User authentication starting: " + instance.getAgentAddress().getHostName());

            // Cleared before authentication; the package scripts below fall back to the
            // destination or an empty source directory while it stays null.
            engine.setSessionID(null);

            Properties transferProperties = engine.getProperties();
            Properties newProperties = new Properties();
            // Instance properties override same-named engine properties in the set sent below.
            transferProperties.putAll(instance.getProperties(this));

            StringBuffer buf = new StringBuffer();

            for (Object property : transferProperties.keySet())
            {
                String value = (String) transferProperties.get(property);

                // A literal backslash-n already in a value is doubled to two backslashes and n, so
                // it is not read as the single-backslash separator added below.
                if (value.indexOf("\\n") >= 0)
                {
                    value = value.replaceAll("\\\\n", "\\\\\\\\n");
                }

                // Real line breaks become two backslashes and n, with a trailing carriage return
                // removed; e.g. "x\r\ny" becomes x, two backslashes, n, y, two backslashes, n.
                if (value.indexOf('\n') >= 0)
                {
                    String list[] = value.split("\n");
                    StringBuffer concat = new StringBuffer();

                    for (String v : list)
                    {
                        if (v.length() > 0)
                        {
                            if (v.charAt(v.length() - 1) == '\r')
                            {
                                v = v.substring(0, v.length() - 1);
                            }

                            concat.append(v);
                        }

                        concat.append("\\\\n");
                    }

                    value = concat.toString();
                }

                // Each property ends with a single backslash and n, the separator the reply parser
                // below also turns back into a line break.
                String line = property + "=" + value + "\\n";

                buf.append(line);

                // Sent in 1900-character slices, so one property may span two itc_param lines;
                // e.g. 2500 buffered characters send 1900 now and keep 600 for the next property
                // or the final send.
                while (buf.length() > 1900)
                {
                    // send the parameters in chunks of at most 1900 characters
                    println("itc_param " + buf.toString().substring(0, 1900));
                    buf = new StringBuffer(buf.toString().substring(1900));
                }
            }

            if (buf.length() > 0)
            {
                println("itc_param " + buf);
            }

            // Now send userdata
            println("userdata " + (engine.isCertificateless() ? this.getUserData(engine.getPassword(), engine.getUser()) : this.getUserData(engine.getPassword())));

            // Collects the itc_param payloads returned by the remote side, in arrival order.
            StringBuffer buffer = new StringBuffer();
            boolean itcEnabled = false;
            Exception authenticationException = null;
            // The first reply gets a 60-second wait; later lines use the default read.
            String received = read(60000, true);

            // Reads until userdata-ok. An authfailure message or any line that is not itc_param
            // ends the loop with an exception kept for later, so the returned parameters are still
            // parsed first.
            while (!received.equals("userdata-ok\n"))
            {
                if (received.startsWith("itc_param com.talveno.interactivetransfer.engine.authfailure.message"))
                {
                    // The failure text is whatever follows the property name and one separator
                    // character.
                    authenticationException = new InvalidAuthenticationException(received.trim().substring(
                            "itc_param com.talveno.interactivetransfer.engine.authfailure.message".length() + 1));
                    break;
                } else if (!received.startsWith("itc_param"))
                {
                    authenticationException = new InvalidAuthenticationException("Invalid username or password");
                    break;
                } else
                {
                    itcEnabled = true;
                    String data = received.substring("itc_param ".length()); // not interested in the 'itc_param ' prefix

                    // The trailing newline is dropped so the chunks join exactly as the sender
                    // split them.
                    if (data.lastIndexOf('\n') == (data.length() - 1))
                    {
                        data = data.substring(0, data.lastIndexOf('\n'));
                    }

                    buffer.append(data);
                }

                received = read();
            }

            // Buffer should contain zero or more lines of parameters.

            // For each line, we need to split on the =
            String parseableBuffer = buffer.toString().replaceAll("([^\\\\])\\\\n", "$1\n");
            // reverse the double escapes
            parseableBuffer = parseableBuffer.replaceAll("\\\\n", "\\n");
            // The first replacement turns a backslash-n preceded by a non-backslash into a real
            // newline; the second turns each remaining backslash-n into n, so two backslashes and
            // n end as one backslash and n. Splitting then yields one key=value per line.
            String lines[] = parseableBuffer.split("\n");

            for (String data : lines)
            {
                // A line starting with "fault", in any case, fails with
                // AuthenticationServicesUnavailableException even though userdata-ok was received.
                if (data.toLowerCase().startsWith("fault"))
                {
                    authenticationException = new AuthenticationServicesUnavailableException("Authentication services unavailable", data);
                    break;
                }

                int delim = data.indexOf("=");

                // Splits at the first '=', so values may contain '='; lines without one are
                // ignored.
                if (delim >= 0)
                {
                    String key = data.substring(0, delim);
                    String value = data.substring(delim + 1);
                    newProperties.setProperty(key, value);
                }
            }

            if (authenticationException != null)
                throw authenticationException;

            if (logger.isLoggable(Level.FINE))
                logger.fine("User authenticated: " + instance.getAgentAddress().getHostName());

            // itc_param lines mark ITC mode: the returned properties replace the engine's, and a
            // default sandbox is set only when none was configured.
            if (itcEnabled)
            {
                // ITC Mode
                if (engine.getSandbox() == null)
                {
                    engine.setSandbox("%dds_default_directory%/" + engine.getUser());
                }

                engine.setProperties(newProperties);

                if (logger.isLoggable(Level.FINE))
                    logger.fine("ITC authentication mode");
            } else
            {
                // Local Mode
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Local authentication mode");
            }

            // e.g. log base "x" becomes "x-1" for the first transfer in this process and "x-2" for
            // the next.
            String logbase = this.engine.getLogbase() + "-" + (++runnumber);

            if (logger.isLoggable(Level.INFO))
                logger.info("Remote agent log base: " + logbase);

            println("DDS_LOGBASE=" + logbase);
            println("DDS_AGENT_PROTOCOL=" + agentProtocolVersionNumber);
            println("DDS_MASTER_HOST=" + hostName);
            println("DDS_MASTER_USER=" + "\"" + engine.getUser() + "\"");

            // Agents at level 18 or above get a 15-second statistics period;
            // calcMaxNamesCommandSize also gives them the largest limit.
            if (agentProtocolVersionNumber >= 18)
            {
                println("DDS_STATISTICS_PERIOD=15");
            }

            if (agentProtocolVersionNumber >= FRED_PC_PRTCL_STREAM_MANIFESTS)
            {
                println("DDS_USE_DATACHANNEL=YES");
                println("DDS_STREAM_TERM_MSG_SUPPORT=YES");
            }

            println("DDS_MASTER_SYSTEM_TYPE=" + (System.getProperty("os.name").startsWith("Win") ? "windows" : "unix"));

            // "-debug" anywhere in the trace, in any case, turns heartbeats off on both sides: no
            // request here, no expected reply below, and no HeartbeatGenerator.
            agentDebugging = engine.getTrace().toLowerCase().indexOf("-debug") >= 0;
            if (!agentDebugging)
                println("DDS_HEARTBEATS=REQUESTED");

            // The remote agent takes the opposite role, so sending locally makes it the target.
            String agentMode = (engine.getMode() == TransferMode.SEND) ? " -target" : " -source";
            // With manifests two channels are requested, one control and one data; otherwise the
            // engine's stream count is used.
            int numberOfStreams = (agentProtocolVersionNumber >= FRED_PC_PRTCL_STREAM_MANIFESTS ? 2 : engine.getNumberOfStreams()); // 2 channels, one for control, one for data

            // Starts the slave side agent.
            String command = "execute dds_file_agnt " + agentMode + (engine.getEncryption() == Port.SSLMode.UNSIGNED ? " -sslauth mutual -encryption off" : "") +
                    " -slave -streams " + numberOfStreams + " -cleanlogs " + engine.getTrace();

            // e.g. send mode, UNSIGNED, manifest agent: "execute dds_file_agnt  -target -sslauth
            // mutual -encryption off -slave -streams 2 -cleanlogs " followed by the trace string.
            println(command);

            if (!engine.isCertificateless())
            {
                // SSL is dropped after the execute line and brought back below only when
                // encryption is on, after the agent's reinitializeSSL prompt.
                getPort().shutdownSSL();
            }

            // only reinitialize the ssl if encryption is turned on
            if (engine.getEncryption() != Port.SSLMode.UNSIGNED && !engine.isCertificateless())
            {
                expect("reinitializeSSL\n");

                getPort().initializeSSL(instance.getAgentAddress().getHostName(), instance.getRelayPort(), engine.getCert(), engine.getEncryption());
            }

            // does the agent want heartbeats
            if (!agentDebugging)
                expect("#agent_do_heartbeats\n");

            // send the package descripton request
            expect("#get_package\n|");

            if (logger.isLoggable(Level.FINE))
                logger.fine("Sending package definition");

            TransferMode mode = engine.getMode();

            // The definition lines differ by mode; both paths end at End_of_Transaction below.
            switch (mode)
            {
                case SEND:
                    println("file_transfer_type push");
                    println("package_name itc_transfer");
                    println("check_type timestamp");
                    println("src_node_list " + hostName);
                    println("src_user \"" + System.getProperty("user.name") + "\"");
                    println("src_names_cmd not applicable");
                    println("src_directory \"not applicable\"");
                    if (engine.getBandwidthThrottle() > 0)
                    {
                        println("bandwidth_limit " + engine.getBandwidthThrottle());
                    }
                    if (instance.isUdpTransfer())
                    {
                        println("udp_transfer yes");
                        println("throughput_tgt " + engine.getTargetRate());
                        println("bandwidth_floor " + engine.getMinimumRate());
                        // Aggressiveness 1 to 3 selects low, medium or high; any other value
                        // throws ArrayIndexOutOfBoundsException and ends the transfer.
                        println("udp_aggressiveness " + aggressiveness[(engine.getAggressiveness() - 1)]);

                    }
                    println("tgt_node_list " + instance.getAgentAddress().getHostName());
                    println("tgt_user \"" + engine.getUser() + "\"");

                    String dest = engine.getDestination();

                    // a destination of "/dev/null" is used as is, otherwise set to the root
                    if (dest != null && dest.equals("/dev/null"))
                    {
                        println("tgt_directory " + dest);
                    } else
                    {
                        println("tgt_directory " + "/");
                    }

                    // Only tgt_ scripts are sent in send mode, where the remote side is the
                    // target.
                    for (String scriptName : packageCommands.keySet())
                    {
                        if (scriptName.startsWith("tgt_"))
                        {
                            String scriptContents = packageCommands.get(scriptName);
                            String sessionID = engine.getSessionID();
                            String targetDirectory = engine.getSandbox();

                            // Without a session the destination takes the sandbox's place as
                            // target directory.
                            if (sessionID == null)
                            {
                                sessionID = "";
                                targetDirectory = engine.getDestination();
                            }

                            if (targetDirectory == null || targetDirectory == "")
                                throw new MissingConfigurationException("Target directory not specified",
                                        "com.talveno.interactivetransfer.engine.destination_dir");

                            // convert all back slashes to forward slashes
                            targetDirectory = targetDirectory.replaceAll("\\\\", "/");
                            // Checked after slash conversion, so "a\..\b" is rejected the same way
                            // as "a/../b".
                            if (targetDirectory.indexOf("../") >= 0)
                            {
                                throw new InvalidDirectoryPathException("Target directory cannot contain relative path references", "../");
                            }

                            // Dollar signs are escaped because replaceAll treats $ in a
                            // replacement as a group reference; e.g. "/data/$x" is inserted
                            // unchanged.
                            scriptContents = scriptContents

                                    .replaceAll("\\%session_id\\%", sessionID.replaceAll("\\$", "\\\\\\$"))
                                    .replaceAll("\\%target_directory\\%", targetDirectory.replaceAll("\\$", "\\\\\\$"));

                            sendMsgln(scriptName + " " + scriptContents);
                        }
                    }

                    break;

                case RECEIVE:
                    println("file_transfer_type pull");
                    println("package_name itc_transfer");
                    println("check_type timestamp");

                    if (engine.getBandwidthThrottle() > 0)
                    {
                        println("bandwidth_limit " + engine.getBandwidthThrottle());
                    }

                    println("src_node_list " + instance.getAgentAddress().getHostName());
                    println("src_user " + "\"" + engine.getUser() + "\"");

                    // Emits the src_names_cmd line, here placed between src_user and
                    // src_directory.
                    sendNamesCommand();

                    println("src_directory " + "/");
                    if (instance.isUdpTransfer())
                    {
                        println("udp_transfer yes");
                        println("throughput_tgt " + engine.getTargetRate());
                        println("bandwidth_floor " + engine.getMinimumRate());
                        println("udp_aggressiveness " + aggressiveness[(engine.getAggressiveness() - 1)]);

                    }
                    println("tgt_node_list " + hostName);
                    println("tgt_user " + "\"" + System.getProperty("user.name") + "\"");
                    println("tgt_directory " + "\"not applicable\"");

                    for (String scriptName : packageCommands.keySet())
                    {
                        if (scriptName.startsWith("src_"))
                        {
                            String scriptContents = packageCommands.get(scriptName);
                            String sessionID = engine.getSessionID();
                            String sourceDirectory = engine.getSandbox();

                            // Without a session the source directory is empty, so
                            // %source_directory% is replaced by nothing.
                            if (sessionID == null)
                            {
                                sessionID = "";
                                sourceDirectory = "";
                            }

                            // Reached only when a session exists and no sandbox is configured,
                            // since a missing session already set the directory to "".
                            if (sourceDirectory == null)
                                throw new MissingConfigurationException("Source directory not specified",
                                        "com.talveno.interactivetransfer.engine.sandbox");

                            // convert all back slashes to forward slashes
                            sourceDirectory = sourceDirectory.replaceAll("\\\\", "/");

                            if (sourceDirectory.indexOf("../") >= 0)
                            {
                                throw new InvalidDirectoryPathException("Source directory cannot contain relative path references", "../");
                            }

                            scriptContents = scriptContents

                                    .replaceAll("\\%session_id\\%", sessionID.replaceAll("\\$", "\\\\\\$"))
                                    .replaceAll("\\%source_directory\\%", sourceDirectory.replaceAll("\\$", "\\\\\\$"));

                            sendMsgln(scriptName + " " + scriptContents);
                        }
                    }
                    break;

                default:
                    throw new IOException("Invalid transfer mode");
            }

            println("follow_symlinks " + engine.getFollowSymlinks());
            Vector<String> optHeaderV = new Vector<String>();
            String optHeader = "";
            // Entries are joined into one space-separated quoted value, e.g. "client_type=jte
            // jte_user=u1 pkgflow=push".
            optHeaderV.add("client_type=jte");
            optHeaderV.add("jte_user=" + engine.getUser());
            if (engine.isPackageIDSet())
            {
                optHeaderV.add("packageid=" + engine.getPackageID());
            }
            if (engine.isJobNamePrefixSet())
            {
                optHeaderV.add("jobname=" + engine.getJobNamePrefix());
            }
            if (engine.isJobGroupSet())
            {
                optHeaderV.add("jobgrpname=" + engine.getJobGroup());
            }
            if (engine.getMode() == TransferMode.SEND)
            {
                optHeaderV.add("pkgflow=push");
            }
            if (engine.getMode() == TransferMode.RECEIVE)
            {
                optHeaderV.add("pkgflow=pull");
            }
            if (instance.isUdpTransfer())
            {
                // for udp aggressiveness the values are flipped from proto
                int nLevel = engine.getAggressiveness();
                // e.g. engine aggressiveness 3 sends agglvl=0 and 1 sends 2; values outside 1 to 3
                // pass through unchanged.
                if (nLevel == 2)
                    nLevel = 1;
                else if (nLevel == 1)
                    nLevel = 2;
                else if (nLevel == 3)
                    nLevel = 0;

                optHeaderV.add("agglvl=" + nLevel);
            }
            if (!optHeaderV.isEmpty())
            {
                // The first entry is taken alone and each remaining one is appended with a leading
                // space.
                optHeader = optHeader.concat(optHeaderV.firstElement());
                optHeaderV.remove(0);
                Enumeration<String> e = optHeaderV.elements();
                while (e.hasMoreElements())
                    optHeader = optHeader.concat(" " + e.nextElement());
                println("varvalue additionalheaderinf \"" + optHeader + "\" global");
            }

            println("End_of_Transaction");

            if (logger.isLoggable(Level.FINE))
                logger.fine("Package download complete");

            // Heartbeats start only after the package definition has been sent.
            if (!agentDebugging && heartbeatGenerator != null)
                heartbeatGenerator.start();

            engine.preStreams(); // tells the engine we completed shaking hands with the control side agent
            // Sends the initial template broadcast before any control line is read.
            handleInitialManualJob();

            if (logger.isLoggable(Level.FINE))
                logger.fine("Control stream command processing start");

            // Ends when setFinished is called by CompletedCommand, shutdown or a failure path, or
            // when the stream is shut down.
            while (!finished)
            {
                String s = read(0);

                // just bail if the stream was shutdown
                if (s == null && isShutdown())
                    break;

                if (logger.isLoggable(Level.FINE))
                    logger.fine("Read control stream message: " + s);

                boolean matched = false;

                // Every handler is tried on every line with no early exit, so a line matching
                // several patterns runs each of them in array order.
                for (Command c : commands)
                {
                    matched |= c.match(s);
                }

                if (!matched && logger.isLoggable(Level.FINEST))
                    logger.finest("Did not use command: " + s);
            }

            if (logger.isLoggable(Level.FINE))
                logger.fine("Control stream command processing complete");

        } catch (Exception e)
        {
            // Drain remaining messages from the stream
            setFinished();
            boolean moreData = true;

            // Drains remaining lines with 1-second reads so queued TransferExceptions are still
            // recorded; a UDP session end or any other exception stops draining, and the original
            // exception is added last.
            while (moreData && !isShutdown())
            {
                try
                {
                    read(1000);
                } catch (UdpSessionTerminatedException discard)
                {
                    break;
                } catch (TransferException important)
                {
                    engine.addError(important);
                } catch (Exception discard)
                {
                    moreData = false;
                }
            }

            engine.addError(e);
        } finally
        {
            // Taken so a running statistics task or heartbeat cycle finishes before its timer or
            // thread is stopped.
            synchronized (shutdownLock)
            {
                if (sourceStatsUpdater != null)
                {
                    // Set before cancelling, so a task already waiting for the lock returns
                    // without writing.
                    sourceStatsUpdateDisabled = true;

                    sourceStatsUpdater.cancel();
                    sourceStatsUpdater = null; // reset, create much later when file headers transferred
                }

                if (heartbeatGenerator != null)
                {
                    heartbeatGenerator.cancel();
                    heartbeatGenerator = null;
                }
            }

            // Only flags the header thread; it stops at its next check and is not waited for.
            if (this.headerThread != null)
            {
                headerThread.cancel();
            }

            // With files cleared, checkTransferFinished finds no unfinished files from here on.
            if (files != null)
                files.clear();

            // close the control stream
            try
            {
                getPort().close();
            } catch (Exception e)
            {
            }

            // The UDP control session is ended here as well as in shutdown; failures are ignored.
            if (instance.isUdpTransfer())
            {
                try
                {
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Shutting down Udp Control Session from transfer");
                    instance.terminateUDPControlSession();
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Udp Control Session shut down from transfer");
                } catch (Exception e)
                {
                }
            }
            engine.removePropertyChangeListener(this);
        }
    }

    /*
     * Sends the initial template request broadcast, using the values of the
     * active manual job request if there is one.
     * 
     * @throws Exception
     * 
     */
    protected void handleInitialManualJob() throws Exception
    {
        // Only the first MANUAL_JOB resource is used; without one the local host and the engine
        // rates fill the request and the throttle is "0".
        List<BandwidthResource> manualJobRequests = engine.getResourceBandwidthMap()
                .getBandwidthResourceByType(DdsBandwidthCommandType.MANUAL_JOB);
        //only the first value in the list is used
        String managerName = engine.getHostname();
        String issuerName = engine.getHostname();
        String resourcename = CTE_PROFILE_TOKEN;
        String bwThrottle = "0";
        String bwCeiling = String.valueOf(engine.getTargetRate());
        String bwFloor = String.valueOf(engine.getMinimumRate());

        if (!manualJobRequests.isEmpty())
        {
            BandwidthResource manualJob = manualJobRequests.get(0);
            managerName = manualJob.getCommandInitiator();
            issuerName = manualJob.getCommandInitiator();
            resourcename = manualJob.getResourceName();
            bwThrottle = String.valueOf(manualJob.getBandwidthThrottle());
        }

        // The map mimics a received command so generateBroadcastEvent can read its usual keys; for
        // COMPONENT_INITIAL_START that method replaces the cmdsource value with TRANSFER_PROFILE.
        Map<String, String> fakeCommand = new HashMap<String, String>();
        fakeCommand.put("methodName", "reqtemplate");
        fakeCommand.put("cmdsource", resourcename);
        fakeCommand.put("ceiling", bwCeiling);
        fakeCommand.put("throttle", bwThrottle);
        fakeCommand.put("floor", bwFloor);
        fakeCommand.put("managername", managerName);
        fakeCommand.put("commandtype", String.valueOf(DdsBandwidthCommandType.MANUAL_JOB.getCode()));
        fakeCommand.put("issuername", issuerName);
        println("command: BROKERCMD " + generateBroadcastEvent(CommandType.COMPONENT_INITIAL_START, fakeCommand));
    }

    /**
    * Shutdown the control stream cleanly
    */
    public void shutdown()
    {
        // While this lock is held the heartbeat and statistics writers wait; a second call waits
        // too, then finds the stream shut down and returns.
        synchronized (shutdownLock)
        {
            if (isShutdown())
            {
                if (logger.isLoggable(Level.FINER))
                    logger.finer("Control Stream shutdown complete, bypass shutdown processing");
                return;
            }

            if (logger.isLoggable(Level.FINER))
                logger.finer("Begin Control Stream shutdown sequence ");

            try
            {
                // A cancel is sent only once data streams are ready and none has been sent yet.
                if (dataStreamsReady && !sentSlaveCancel)
                {
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Sending an XMPP cancel message to the slave");

                    sendSlaveCancelCommand();

                    if (slaveCancelTimer != null)
                    {
                        synchronized (slaveCancelTimer)
                        {
                            waitingSlaveCancelAck = true;
                            if (logger.isLoggable(Level.FINER))
                                logger.finer("Waiting for the cancel command acknowledgement");

                            // Blocks until the Response handler sees ddsbrokercancel_ack or the
                            // 5-second timer gives up; both clear the flag and notify on this
                            // monitor, and the loop guards against spurious wakeups.
                            while (waitingSlaveCancelAck)
                                slaveCancelTimer.wait();

                            if (logger.isLoggable(Level.FINER))
                                logger.finer("The cancel command acknowledgement has been acknowledged or the wait has timed out");
                        }
                    } else
                    {
                        if (logger.isLoggable(Level.FINER))
                            logger.finer("The XMPP cancel message was not sent successfully");
                    }
                }

                // Also reached when no cancel was sent, so any leftover timer is cleared.
                if (slaveCancelTimer != null)
                {
                    slaveCancelTimer.cancel();
                    slaveCancelTimer = null;
                }

                // Reset so a later shutdown could send a cancel again.
                sentSlaveCancel = false;
            } catch (Exception e)
            {
            }

            // put the engine into the cancelled state
            engine.setCancelled();

            if (instance.isUdpTransfer())
            {
                if (logger.isLoggable(Level.FINER))
                    logger.finer("Shutting down udp control session in shutdown");

                try
                {
                    instance.terminateUDPControlSession();
                } catch (IOException oops)
                {
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("Issue while terminating UDP Control Session in shutdown: " + oops);
                }

                if (logger.isLoggable(Level.FINER))
                    logger.finer("Udp control session terminated in shutdown");
            }

            // The stream is shut down while the lock is still held, so writers that wait for the
            // lock find it closed.
            shutdownStream();
        }

        // Outside the lock: ends the control loop, releases the data streams and wakes a blocked
        // read.
        setFinished();
        shutdownDataStreams();
        wakeup(); // sends an empty message

        try
        {
            // send this to the remote agent so it can shutdown
            println("command: postpackage normal");
        } catch (Exception e)
        {
            // we may have already sent a postpackage error, this is ok, just eat the exception
        }

        if (logger.isLoggable(Level.FINER))
            logger.finer("Control Stream shutdown complete");
    }

    /**
     * Ends the transfer() loop and informs the engine; clearing sentSlaveCancel lets a cancel be
     * sent again.
     */
    void setFinished()
    {
        finished = true;
        engine.setFinished();
        this.sentSlaveCancel = false;
    }

    /*
     * Sets instance of transfer engine.
     */
    protected void setEngine(TransferEngine engine)
    {
        // Replaces the engine reference read by every handler and inner command.
        this.engine = engine;
    }

    private void shutdownDataStreams()
    {
        if (logger.isLoggable(Level.FINER))
            logger.finer("Shutting down data streams");

        // Each stream is stopped and finished; then one Finished marker per configured stream is
        // offered so every consumer blocked in getNextFile wakes, e.g. four streams get four
        // markers.
        for (DataStream ds : streams)
        {
            ds.shutdownStream();
            ds.finish();
        }

        // write terminating file entries to signify no more files to come
        for (int i = 0; i < engine.getNumberOfStreams(); i++)
            pushFiles.offer(new FileTransfer.Finished());

        if (instance.isUdpTransfer())
        {
            if (logger.isLoggable(Level.FINER))
                logger.finer("Shutting down udp data session");
            try
            {
                instance.terminateUDPDataSession();
            } catch (IOException oops)
            {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Error terminating UDP Session: " + oops);
            }
        }
    }

    String getVariable(String variable)
    {
        // Holds values set by Message and SetVariable lines; null if never set.
        return variableTable.get(variable);
    }

    public int getAgentProtocolVersionNumber()
    {
        return agentProtocolVersionNumber;
    }

    FileTransfer getFile(int sequence)
    {
        FileTransfer ft = files.get(sequence);
        if (logger.isLoggable(Level.FINE))
            logger.fine("Get file: " + ft);
        return ft;
    }

    FileTransfer getNextFile() throws InterruptedException
    {
        // Blocks until SendFile or putBackFile queues a file, or shutdownDataStreams adds a
        // Finished marker.
        FileTransfer ft = pushFiles.take();
        if (logger.isLoggable(Level.FINE))
            logger.fine("Get next file: " + ft);
        return ft;
    }

    void putBackFile(FileTransfer ft) throws InterruptedException
    {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Put back file: " + ft);
        // Re-queued at the tail, so the file is retried after those already waiting.
        pushFiles.put(ft);
    }

    void abandonFile(FileTransfer ft) throws Exception
    {
        if (logger.isLoggable(Level.FINE))
            logger.fine("Abandon file: " + ft);

        // Only agents below the manifest level are told about an abandoned file.
        if (agentProtocolVersionNumber < FRED_PC_PRTCL_STREAM_MANIFESTS)
        {
            println("abandon: " + ft.getSequence());
        }
    }

    /**
     * Called by each data stream after connecting. With several streams each waits up to 120 s for
     * the rest; the first caller past the gate sets dataStreamsReady and runs prepareForTransfer,
     * later callers return.
     */
    void streamInitialized(DataStream stream) throws Exception
    {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Data stream connected: " + stream);
        if (engine.getNumberOfStreams() > 1)
        {
            synchronized (messageSyncLock)
            {
                initializationFunnel.countDown();
                // e.g. with 3 streams, the second countdown leaves a count of 1 and reports
                // "Established data stream 2 of 3".
                engine.addInfo("Established data stream " + (engine.getNumberOfStreams() - initializationFunnel.getCount()) + " of " + engine.getNumberOfStreams());
            }

            boolean connected;
            try
            {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest(stream + ": Awaiting other data streams");
                connected = initializationFunnel.await(120, TimeUnit.SECONDS);
            } catch (InterruptedException ie)
            {
                connected = false;
            }
            if (logger.isLoggable(Level.FINEST))
                logger.finest("All data streams connected: " + connected);

            // A timeout not caused by an ongoing shutdown closes the control stream and every data
            // stream, so neither side keeps waiting, then throws to the calling stream.
            if (!connected)
            {
                if (isShutdown()) // the transfer was shutdown for some other reason, exit
                    return;

                StreamConnectionTimeoutException e = new StreamConnectionTimeoutException("Unable to connect stream " + stream.getHandle() + " (Timed out).\nTransfer aborted.",
                        stream.getHandle());

                // if a data connection cannot be made, shutdown all streams including control
                // to prevent agents from waiting in limbo
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("Shutting down data streams");

                shutdownStream();
                for (DataStream d : streams)
                    d.shutdownStream();

                throw e;
            }
        }
        // The check and set are atomic, so prepareForTransfer is reached from here only once.
        synchronized (this)
        {
            if (this.dataStreamsReady)
            {
                return;
            }

            this.dataStreamsReady = true;
        }

        // Second gate next to AgentStarted; prepareForTransfer runs once both have fired.
        prepareForTransfer();
    }

    void fireException(Exception e)
    {
        engine.addError(e);
    }

    Port newDataPort(byte handle, int id) throws Exception
    {
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Getting new data port: " + handle + " id: " + id);
        return instance.newDataPort(handle, id);
    }

    Properties getInstanceProperties(Stream stream)
    {
        return instance.getProperties(stream);
    }

    /**
     * Called when file generation ends and after each skip. Returns true once everything is
     * finished, but only the first such call sends the final statistics and the normal
     * postpackage.
     */
    public boolean checkTransferFinished()
    {
        if (!isFileGenerationComplete())
        {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Check finished - file generation not complete");
            return false;
        }

        // One unfinished file keeps the transfer open; an empty files map passes this check.
        for (FileTransfer f : files.values())
        {
            if (!f.isFinished())
            {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("Check finished - file transfer not complete: " + f);
                return false;
            }
        }

        // The check and set are atomic, so concurrent callers send the postpackage at most once.
        synchronized (this)
        {
            if (postPackageSent)
            {
                return true;
            } else
            {
                postPackageSent = true;
            }
        }

        // The finish time is marked once, by the same first call that sends the postpackage.
        engine.markTransferFinishedTime();
        // The final statistics line is skipped when shutdown has already closed the stream.
        synchronized (shutdownLock)
        {
            // don't try sending last stats update if shutdown in progress
            if (!isShutdown())
            {
                // force final stats update before sending postpackage
                try
                {
                    HashMap<String, Long> map = createStatsData();

                    String cmd = createStatsUpdate(map);
                    println(cmd);

                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Sent forced stat update at end of transfer:  " + cmd);
                } catch (Exception e)
                {
                    if (logger.isLoggable(Level.WARNING))
                        logger.warning("Failed to send forced stat update: " + e.getMessage());
                }
            }
        }

        if (logger.isLoggable(Level.FINE))
            logger.fine("Sending post package");

        // No postpackage is sent after the engine reports disconnection.
        if (engine.getConnectionStatus() != TransferListener.ConnectionStatus.DISCONNECTED)
        {
            try
            {
                println("command: postpackage normal");
            } catch (Exception e)
            {
            }
        }

        return true;
    }

    //
    // Commands for the Control Stream
    //

    //format the names command as a perl template using tokens that are replaced before sending
    protected void sendNamesCommand() throws Exception
    {
        //when sending no names command is used
        if (engine.getMode() == TransferMode.SEND)
        {
            println("src_names_cmd not applicable");

            return;
        }

        //header starts with: #!dds_perl
        String[] namesHeader = new String[] {
                "#!dds_perl",
                "",
                //set wide commands and encoding
                "use Cwd;use Encode('encode_utf8','decode_utf8');",
                "${^WIDE_SYSTEM_CALLS}=1;",
                //set the cwd otherwise the files are relative
                "chdir(decode_utf8('<sandbox>'));",
                //return the current directory according to the os
                "sub pwd(){if ($^O eq \"MSWin32\"){",
                //windows api call to get the current directory
                "require Win32::API;import Win32::API;",
                "my $cwdW=new Win32::API('kernel32','GetCurrentDirectoryW','NP','N')or die Win32::FormatMessage(Win32::GetLastError());",
                "my $Wd=\"\\0\"x32768;$cwdW->Call(length $Wd, $Wd);",
                //convert the wide directory name to utf-8
                "my $w2u=new Win32::API('kernel32','WideCharToMultiByte','NNPNPNPP','N')or die Win32::FormatMessage(Win32::GetLastError());",
                //pass blank string to get length
                "my $s=\" \"x($w2u->Call(65001,0,$Wd,-1,0,0,0,0)-1);",
                //then actual call with size allocated
                "$w2u->Call(65001,0,$Wd,-1,$s,length $s,0,0);;return $s;}",
                //if unix get system directory
                "else{return getcwd();}}",
                //now get a normal cwd
                "my $cwd=decode_utf8(pwd());" };

        //wrap the file, check its absolutness
        //decode into wide chars then encode as multibyte for printing
        String[] namesTemplate = new String[] { "my $f=decode_utf8('<file>');"
                + "if(-e \"$cwd/$f\"){"
                + "if(-d \"$cwd/$f\"){"
                + "print STDERR encode_utf8(\"DIRHDR: /$f\\n\");"
                + "system(\"findfiles \\\"$cwd/$f\\\" -nodirs\");"
                + "}else{"
                + "print encode_utf8(\"$cwd/$f\\n\");"
                + "}"
                + "}"
                + "elsif ($f =~ \"^/dev/null/*\"){"
                + "print encode_utf8(\"$f\\n\");"
                + "}else{"
                + "print STDERR encode_utf8(\"FILENFOUND: $f\\n\");"
                + "}" };

        // Chooses the full template, which changes into the sandbox and prints paths relative to
        // it, or the short one used when there is no session or the sandbox is "/".
        String sandbox = engine.getSandbox();

        //if sandbox isnt wrapped then the fast template can be used
        if (engine.getSessionID() == null || sandbox.equals("/"))
        {
            // An empty sandbox leaves nothing to substitute in the short template.
            sandbox = "";

            namesHeader = new String[] {
                    "#!dds_perl",
                    "",
                    "use Encode;${^WIDE_SYSTEM_CALLS}=1;" };

            namesTemplate = new String[] { "my $f=decode_utf8('<file>');if(-e $f){"
                    + "if(-d $f){"
                    + "print STDERR encode_utf8(\"DIRHDR: $f\\n\");"
                    + "system(\"findfiles \\\"$f\\\" -nodirs\");}"
                    + "else{print encode_utf8(\"$f\\n\");}"
                    + "}elsif ($f =~ \"^/dev/null/*\"){print encode_utf8(\"$f\\n\");}else{"
                    + "print STDERR encode_utf8(\"FILENFOUND: $f\\n\");"
                    + "}" };
        }

        //convert back slashes to forward slashes and escape single quotes
        sandbox = sandbox.replaceAll("\\\\", "/");
        // Single quotes become two backslashes and a quote; the later replaceAll that inserts the
        // text consumes one backslash, leaving backslash-quote inside the Perl single-quoted
        // string, e.g. a'b becomes a\'b.
        sandbox = sandbox.replaceAll("'", "\\\\\\\\'");

        // Header lines come first, then one template block per requested file, each line ending
        // with a newline.
        StringBuilder sb = new StringBuilder("src_names_cmd ");
        for (String s : namesHeader)
        {
            // Dollar signs are escaped for the same group-reference reason as in transfer().
            sb.append(s.replaceAll("\\<sandbox\\>", sandbox.replaceAll("\\$", "\\\\\\$")));
            sb.append('\n');
        }
        String[] files = engine.getFiles();
        for (String f : files)
        {
            //convert back slashes to forward slashes and escape single quotes
            f = f.replaceAll("\\\\", "/");
            f = f.replaceAll("'", "\\\\\\\\'");

            // "../" is rejected after slash conversion, so both separator styles are caught.
            if (f.indexOf("../") >= 0)
            {
                throw new InvalidFilePathException("File to receive cannot contain relative path references: " + f, f);
            }

            for (String line : namesTemplate)
            {
                sb.append(line
                        .replaceAll("\\<file\\>", f.replaceAll("\\$", "\\\\\\$"))
                        .replaceAll("\\<sandbox\\>", sandbox.replaceAll("\\$", "\\\\\\$")));
                sb.append('\n');

            }
        }
        // check for list too large
        int maxSrcNamesLength = calcMaxNamesCommandSize();

        // The limit covers the whole script including its header; exceeding it fails with
        // FileListTooLargeException before anything is sent.
        if (sb.length() > maxSrcNamesLength)
            throw new FileListTooLargeException("File list is too large for remote system to process");

        sendMsgln(sb.toString());
    }

    /**
     * The limit depends on the agent version, with 18 checked first: 1006633 characters; else
     * 131072 - 5242 = 125830 for manifest agents; else 32768 - 1310 = 31458.
     */
    protected int calcMaxNamesCommandSize()
    {
        int maxSrcNamesLength;

        if (this.getAgentProtocolVersionNumber() >= 18)
        {
            maxSrcNamesLength = 1006633; // 1MB minus 4% for other data
        } else if (this.getAgentProtocolVersionNumber() >= FRED_PC_PRTCL_STREAM_MANIFESTS)
        {
            maxSrcNamesLength = AGENT_CMD_SIZE_PROTO_MANIFEST - (AGENT_CMD_SIZE_PROTO_MANIFEST / 25);
        } else
        {
            // 32k for existing agent cmd buffer, minus 4% for other data
            maxSrcNamesLength = AGENT_CMD_SIZE_LEGACY - (AGENT_CMD_SIZE_LEGACY / 25);
        }
        return maxSrcNamesLength;
    }

    //  Handle messages coming over the wire and raised as exceptions
    public void handleMessage(HashMap<String, String> data) throws Exception
    {
        // The joined pairs are only used for the FINEST log below.
        StringBuffer msg = new StringBuffer();
        Iterator<String> keys = data.keySet().iterator();
        String key;

        while (keys.hasNext())
        {
            key = keys.next();
            msg.append(" \"" + key + "=" + data.get(key) + "\"");
        }

        if (logger.isLoggable(Level.FINEST))
            logger.finest("Received message: " + msg);

        // remote system messages
        if ((data.containsKey("_mid")))
        {
            // message ids 58000 to 58010 are treated as warnings and ignored
            try
            {
                // A non-numeric id is caught below; processing continues with the string
                // comparisons.
                long retCode = new Long(data.get("_mid"));

                // e.g. _mid 58005 returns quietly while 58011 goes on to the checks below.
                if (retCode >= 58000 && retCode <= 58010)
                {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("Received warning from agent: " + retCode);
                    return;
                }
            } catch (NumberFormatException nfe)
            {
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("Could not convert String to Long: " + data.get("_mid"));
            }

            // These ids map straight to exceptions, which end processing of the message for the
            // caller.
            if ("9150".equals(data.get("_mid")))
                throw new MediaExchangeServerDisabledException("Media Exchange transfers disabled by remote system");
            else if ("9021".equals(data.get("_mid")))
                throw new MediaExchangeServerDisabledException("Media Exchange transfers disabled through relay " + data.get("_ms"));
            else if ("9166".equals(data.get("_mid")) || "9165".equals(data.get("_mid")) || "9099".equals(data.get("_mid")))
                throw new InvalidAuthenticationException("Invalid username or password");
            else if ("60136".equals(data.get("_mid")))
            {
                String errorMessage = "Remote system had a problem with " + data.get("dir") + ": " + data.get("err");
                throw new RemoteCannotSetWorkingDirectoryException(errorMessage, data);
            }
            else if ("60021".equals(data.get("_mid")))
            {
                String errorMessage = "Remote system cannot use directory " + data.get("dir") + ": it is not an absolute path";
                throw new TransferException(errorMessage);
            } else if ("30000".equals(data.get("_mid")))
            {
                // This id and 30059 add a warning without returning, so the err and _sev checks
                // below still apply to the same message.
                String filename = new File(data.get("name")).getName();
                String errorMessage = "File name contains characters which are invalid in a Windows file name: " + filename;
                engine.addWarning(new WindowsCannotCreateFilenameWarning(errorMessage, data));
            } else if ("30059".equals(data.get("_mid")))
            {
                String filename = new File(data.get("rfile")).getName();
                String errorMessage = "File name matches the NTFS alternate short name criteria and can't be safely transferred: " + filename;
                engine.addWarning(new Windows83FilenameWarning(errorMessage, data));
            } else if ("30113".equals(data.get("_mid")))
            {
                String filename = new File(data.get("name")).getName();
                String errorMessage = "Cannot continue to write to file: " + filename + ": " + data.get("err");
                throw new RemoteCannotWriteMoreToWorkFileException(errorMessage, data);
            } else if ("52514".equals(data.get("_mid")) || "60125".equals(data.get("_mid")))
            {
                String errorMessage = "Remote system cannot create temporary file:  " + data.get("err");
                throw new RemoteCannotCreateTemporaryFileException(errorMessage, data);
            }
            // 60150 carries status messages prefixed by their type
            else if ("60150".equals(data.get("_mid")))
            {
                // Lines under this id are dispatched by text prefix, removed before use, e.g.
                // "INFO: copying" reaches the engine as "copying". Only ERROR throws; DIRHDR paths
                // feed the parent lookup in addFileToTransfer. The names script prints lines with
                // these same DIRHDR and FILENFOUND prefixes.
                String message = data.get("msg");

                if (message.startsWith("EVENT: "))
                {
                    message = message.replaceAll("^EVENT: ", "");
                    StatusEvent status = new StatusEvent(engine, message);
                    engine.addStatusEvent(status);
                }
                if (message.startsWith("DEBUG: "))
                {
                    message = message.replaceAll("^DEBUG: ", "");
                    if (logger.isLoggable(Level.FINE))
                        logger.fine(message);
                }
                if (message.startsWith("WARNING: "))
                {
                    message = message.replaceAll("^WARNING: ", "");
                    engine.addWarning(new RemoteAgentWarning(message, data));
                }
                if (message.startsWith("FILENFOUND: "))
                {
                    message = message.replaceAll("^FILENFOUND: ", "");
                    engine.addWarning(new FileNotFoundWarning(data.get("_ms") + " could not locate file: " + message, message));
                }
                if (message.startsWith("ERROR: "))
                {
                    message = message.replaceAll("^ERROR: ", "");
                    throw new RemoteAgentException(message, data);
                }
                if (message.startsWith("INFO: "))
                {
                    message = message.replaceAll("^INFO: ", "");
                    engine.addInfo(message);
                }
                if (message.startsWith("DIRHDR: "))
                {
                    message = message.replaceAll("^DIRHDR: ", "");

                    if (logger.isLoggable(Level.FINER))
                    {
                        logger.finer("Recursing into directory: " + message);
                    }
                    directoryHeaders.add(message);
                }
                return;
            }

            // Any other id carrying err becomes a RemoteAgentException, with dir, file and name
            // appended when present; e.g. _mid 7, err "denied", file "a" gives "Remote system
            // reported message 7: denied: a".
            if (data.containsKey("err"))
            {
                String errorMessage = "Remote system reported message " + data.get("_mid") + ": " + data.get("err");

                if (data.containsKey("dir"))
                    errorMessage += ": " + data.get("dir");
                if (data.containsKey("file"))
                    errorMessage += ": " + data.get("file");
                if (data.containsKey("name"))
                    errorMessage += ": " + data.get("name");

                throw new RemoteAgentException(errorMessage, data);
            }
        }
        // Severity "0" gives a warning unless the engine is cancelled; reached by messages without
        // _mid and by _mid messages without err.
        if (data.containsKey("_sev") && (data.get("_sev").equals("0")))
        {
            // log warnings for other cases
            String warningMessage = "Remote system reported warning " + data.get("_mid");

            if (data.containsKey("err"))
                warningMessage += ": " + data.get("err");
            if (data.containsKey("dir"))
                warningMessage += ": " + data.get("dir");
            if (data.containsKey("file"))
                warningMessage += ": " + data.get("file");
            if (data.containsKey("name"))
                warningMessage += ": " + data.get("name");

            if (!engine.isCancelled())
                engine.addWarning(new RemoteAgentWarning(warningMessage, data));
        }
    }

    public TransferInstance getInstance()
    {
        return instance;
    }

    /**
     * Runs once, after both AgentStarted and streamInitialized have fired; whichever arrives
     * second does the work. It starts statistics, starts header generation in send mode, sends the
     * deferred file replies, then signals the engine.
     */
    private void prepareForTransfer() throws Exception
    {
        synchronized (this)
        {
            if (!this.agentStarted || !dataStreamsReady || initialized)
                return;

            initialized = true;
        }

        updateAgentStatistics();

        if (engine.getMode() == TransferMode.SEND)
        {
            headerThread = new GenerateFileHeaders(engine);
            headerThread.start();
        }

        synchronized (pendingFiles)
        {
            for (FileTransfer ft : pendingFiles)
            {
                if (logger.isLoggable(Level.FINER))
                    logger.finer("Processing pending file: " + ft);

                if (ft.getState() == FileTransfer.State.SKIPPED_EXISTS)
                    println("skipfile: " + ft.getSequence());
                else
                    println("sendfile: " + ft.getSequence());
            }
            // Cleared under the same lock so a pending file is answered only once.
            pendingFiles.clear();
        }

        engine.preTransfer();
    }

    void setFileGenerationComplete(boolean fileGenerationComplete)
    {
        // Set by the local header thread, SlaveDone or a prepackage failure; checkTransferFinished
        // needs it true.
        this.fileGenerationComplete = fileGenerationComplete;
    }

    public boolean isFileGenerationComplete()
    {
        return this.fileGenerationComplete;
    }

    /*
     * Creates a stats update record from given map
     * 
     * @param map the data used to generate the stats update record
     * @return string representing the agent stats update message
     */
    private String createStatsUpdate(HashMap<String, Long> map)
    {
        // format stats data map to agent compatible report string
        StringWriter report = new StringWriter();

        // e.g. {tf=3, ft=1} gives "STATS_UPDATE: tf=3 ft=1" in map order; null keys or values are
        // left out.
        report.write("STATS_UPDATE:");

        for (String key : map.keySet())
            if (key != null && map.get(key) != null)
                report.write(" " + key + "=" + map.get(key).toString());

        report.flush();

        String res = report.toString();
        if (logger.isLoggable(Level.FINEST))
            logger.finest("Generated a stats update record: " + res);

        return res;
    }

    /*
     * Create a record of the agents stats from the current engine's record and the streams
     * 
     * @return stats record from agent 
     */
    protected HashMap<String, Long> createStatsData()
    {
        // Send mode reports engine counters plus per-stream figures; receive mode reports only
        // TGTFLBYTES; any other mode gives an empty map.
        HashMap<String, Long> map = new HashMap<String, Long>();

        if (engine.getMode() == TransferMode.SEND)
        {
            ArrayList<HashMap<String, Long>> streamStats = new ArrayList<HashMap<String, Long>>();

            // Stream statistics are gathered only after preparation and before shutdown; otherwise
            // only engine counters are sent.
            synchronized (this)
            {
                // do not collect statistics if control session is shutdown
                if (this.initialized && !isShutdown())
                {
                    // First we get the statistics from each of the data streams
                    try
                    {
                        for (DataStream ds : this.streams)
                            streamStats.add(ds.getDataStreamStatistics());
                    } catch (Exception e)
                    {
                        if (logger.isLoggable(Level.WARNING))
                            logger.warning("updateAgentStats: could not get data stream statistics " + e.getMessage());
                    }
                }
            }

            if (logger.isLoggable(Level.FINER))
                logger.finer("ControlStream obtained statistics from " + streamStats.size() + " stream(s)");

            // Next thing we do is map the statistics we get from the engine into the DDS specific names

            // get the initial and the current start bandwidth
            if (this.firstStatsEntry)
            {
                // Cleared here, so INITBWTHRTL appears only in the first record.
                firstStatsEntry = false;

                map.put("INITBWTHRTL", new Long(engine.getPriorityBandwidth()));
            }

            map.put("CRNTBWTHRTL", new Long(engine.getPriorityBandwidth()));

            // get the transfer records

            // total files
            map.put("tf", new Long(engine.getTotalFilesToTransfer()));

            // files transfered
            map.put("ft", new Long(engine.getFilesTransferred()));

            // files skipped
            map.put("fs", new Long(engine.getFilesSkipped()));

            // total bytes
            map.put("tb", new Long(engine.getTotalBytesToTransfer()));

            // bytes transfered
            map.put("eb", new Long(engine.getBytesTransferred()));

            // bytes skipped
            map.put("fbdatskp", new Long(engine.getBytesSkipped()));

            // total folders
            map.put("td", new Long(engine.getTotalDirectoriesToTransfer()));

            // folders skipped
            map.put("ds", new Long(engine.getDirectoriesSkipped()));

            // folders transfered
            map.put("dt", new Long(engine.getDirectoriesTransferred()));

            // time of file determination
            map.put("nmcmplttm", new Long(engine.getTimeOfFileDetermination()));

            // total errors
            map.put("te", new Long(engine.getTotalErrors()));

            // permanent errors
            map.put("pe", new Long(engine.getPermanentErrors()));

            // incorporate the statistics from the data streams
            for (HashMap<String, Long> stats : streamStats)
            {
                for (String key : stats.keySet())
                {
                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("Substatistics contain (" + key + "," + stats.get(key) + ")");

                    // Stream values are added to same-named entries, e.g. eb=50 from the engine
                    // plus eb=100 from a stream gives eb=150; keys absent from the map are copied
                    // in.
                    if (map.containsKey(key))
                    {
                        // incorporate statistic
                        map.put(key, stats.get(key) + map.get(key));
                    } else
                    {
                        // add the new statistic
                        map.put(key, stats.get(key));
                    }
                }
            }

            if (logger.isLoggable(Level.FINER))
                for (String key : map.keySet())
                    logger.finer("Source statistics contain (" + key + "," + map.get(key) + ")");
        }
        // The following are the records for the receive side
        else if (engine.getMode() == TransferMode.RECEIVE)
        {
            long totalBytes = engine.getBytesTransferred();

            // The receive side reports just its transferred byte count.
            map.put("TGTFLBYTES", new Long(totalBytes));

            if (logger.isLoggable(Level.FINER))
                for (String key : map.keySet())
                    logger.finer("Target statistics contain (" + key + "," + map.get(key) + ")");
        } else
        {
            if (logger.isLoggable(Level.FINE))
                logger.fine("Cannot create statistics update record for transfer mode: " + engine.getMode());
        }
        return map;
    }

    // Used by StatsUpdate Timer to report source statistics
    protected void updateAgentStatisticsTimerTask()
    {
        // Runs on the timer's own thread, which is renamed on its first run.
        if (!sourceStatsUpdaterNameSet)
        {
            Thread.currentThread().setName("Stats update timer");
            sourceStatsUpdaterNameSet = true;
        }

        synchronized (shutdownLock)
        {
            // Disabled during transfer() cleanup; a run arriving after that writes nothing.
            if (sourceStatsUpdateDisabled)
                return;

            try
            {
                HashMap<String, Long> map = createStatsData();

                String cmd = createStatsUpdate(map);
                println(cmd);

                if (logger.isLoggable(Level.FINER))
                    logger.finer("Sent statistics update message: " + cmd);

            } catch (Exception e)
            {
                // A failed send is recorded as an engine error; the timer keeps running.
                engine.addError(e);
            }
        }
    }

    protected void updateAgentStatistics()
    {
        // Transfers that are neither UDP nor TCP get no periodic updates.
        if (!instance.isUdpTransfer() && !instance.isTcpTransfer())
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("updateAgentStats: transfer protocol is not UDP or TCP!");
            return;
        }

        if (logger.isLoggable(Level.FINEST))
            logger.finest("updateAgentStats: preparing to update agent's statistics");

        // Reports stats to the agent periodically
        if (sourceStatsUpdater == null)
        {
            sourceStatsUpdaterNameSet = false;
            sourceStatsUpdateDisabled = false;

            sourceStatsUpdater = new Timer();

            TimerTask statsUpdater = new TimerTask()
            {
                @Override
                public void run()
                {
                    updateAgentStatisticsTimerTask();
                }
            };

            try
            {
                long period = engine.getAgentStatUpdateInterval();
                // A non-positive interval falls back to 1000 ms; the first run is 1 s after
                // scheduling, e.g. interval 0 gives updates at 1 s, 2 s, 3 s.
                if (period <= 0)
                    period = 1000;

                // Schedules the stats update task 'statsUpdate' to
                // execute after a delay (1000ms) with a repeated execution of a certain period (ms)
                sourceStatsUpdater.schedule(
                        statsUpdater,
                        1000,
                        period);

                if (logger.isLoggable(Level.FINEST))
                    logger.finest("updateAgentStats: scheduled statsUpdater with period - " + period);
            } catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("updateAgentStats: while scheduling statsUpdater: " + e);
            }
        }
    }

    /*
     * The CmdRespoEnd class is the representation of the "cmdresp_end" message
     * used by the slave agent to indicate that a given remote command was
     * processed. The message looks like: \eR#(cmdresp_end)=<sequence id>#
     */
    private class CmdRespEnd extends Command
    {
        protected CmdRespEnd()
        {
            // Group 1 is the literal "cmdresp_end", so the sequence is the second argument.
            super("\\eR#(cmdresp_end)=(\\d+)#\n");
        }

        public void perform(String cmd, String args[]) throws Exception
        {
            if (logger.isLoggable(Level.FINE))
                logger.fine("CmdRespEnd message received with sequence " + args[1] + ", forwarding to RemoteCommandHandler");

            try
            {
                int key = Integer.parseInt(args[1]);
                // Runs the RemoteCommand stored under this sequence by a performSlaveCommand;
                // unknown sequences are only logged.
                remoteHandler.processCommand(key);
            } catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("CmdRespEnd exception: " + e);
            }
        }
    }

    /*
     * The XMLCommand class is the representation of the "BROKERCMD" message
     * used to exchanged commands between jte and dds-proto.
     * 
     * The class is assumed to act on the information contained by the <XMLCMD>
     * element, and matches “command: BROKERCMD (<XMLCMD>.*)\n”. As such, the
     * class will forward the results of its match to the RemoteCommandHandler
     * for processing of XML requests from the master agent.
     */
    private class XMLCommand extends Command
    {
        public XMLCommand()
        {
            // The capture starts at <XMLCMD>, so the parser receives the whole element.
            super("command: BROKERCMD (<XMLCMD>.*)\n");
        }

        public void perform(String cmd, String args[]) throws Exception
        {
            if (logger.isLoggable(Level.FINE))
                logger.fine("XMLCommand message received, forwarding to RemoteCommandHandler");

            try
            {
                // Parse or dispatch failures are logged here and do not end the control loop.
                remoteHandler.processCommand(args[0]);
            } catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("XMLCommand exception: " + e);
            }
        }
    }

    /*
     * The RemoteCommand class is a container to hold values associated with the request
     * received by the jte agent, typically from the master DDS agent.
     * 
     * The object allows for consistent interaction with the requestor by implementing
     * the following:
     * 
     * <li> parsing of local action flags
     * <li> handling parameter parsing into engine intelligence
     * <li> generating application facing responses
     * <li> generating agent level updates
     * <li> generating agent level reponses
     */
    protected abstract class RemoteCommand
    {
        /** Command element tokens for executing the command */
        protected static final String IFCMDEXEC = "IFCMDEXEC";
        /** Command element tokens for op response */
        protected static final String IFCMDRESP = "IFCMDRESP";
        /** Command element tokens for broadcast to other agents */
        protected static final String IFCMDBCST = "IFCMDBCST";
        /** Command element tokens for agent updates */
        protected static final String IFCMDUPDT = "IFCMDUPDT";
        /** Command element tokens for application updates */
        protected static final String IFCMDUSER = "IFCMDUSER"; // user level feedback

        /** map of command parameters returned by SimpleElement parser */
        protected HashMap<String, String> command;

        /*
         * Creates a RemoteCommand and populates action flag associations.
         * 
         * @param map the parameters returned by parser's <code>parse</code> method
         * @throws InvalidRemoteCommand if the map contains invalid data
         * 
         * @see <code>SimpleElementParser.parse</code>
         */
        protected RemoteCommand(HashMap<String, String> map) throws InvalidRemoteCommand
        {
            // A command without originator_jid is rejected; the value is echoed in every response.
            String originator_jid = map.get("originator_jid");

            if (originator_jid == null)
                throw new InvalidRemoteCommand("RemoteCommand failed on creation, originator_jid is null");

            if (logger.isLoggable(Level.FINEST))
                logger.finest("RemoteCommand created, originator_jid is: " + originator_jid);

            // Copies the parsed map and adds the five action flags with null values; containsKey
            // sees them, so every action is enabled until disableAction removes one.
            command = new HashMap<String, String>(map);
            command.put(IFCMDEXEC, null);
            command.put(IFCMDRESP, null);
            command.put(IFCMDBCST, null);
            command.put(IFCMDUPDT, null);
            command.put(IFCMDUSER, null);
        }

        public abstract void performLocalCommand();

        public abstract void performSlaveCommand();

        /**
         * Applies the operation defined for the command according to the transfer mode.
         */
        public void perform()
        {
            // Receive mode calls performSlaveCommand, which in several subclasses sends a
            // setbwlimits line and defers local work until the matching cmdresp_end; send mode
            // calls performLocalCommand directly.
            TransferMode mode = engine.getMode();

            if (mode == TransferMode.RECEIVE)
                performSlaveCommand();
            else if (mode == TransferMode.SEND)
                performLocalCommand();
            else
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning(this.getClass().getSimpleName() + " did not recognize a valid transfer mode");
            }
        }

        /*
         * Generates a command response for the current command.
         * 
         * @param success state passed by caller. If true, generates a successful
         * *               response. Otherwise, will generate a faulted response.
         * @returns XMLCommand response for master agent.
         */
        protected String generateCommandResponse(boolean success)
        {
            SimpleElement resultCode = null;
            SimpleElement resultText = null;
            SimpleElement resultComplete = null;

            // have some defaults for now in case something goes wrong
            SimpleElement root = new SimpleElement("methodResponse");

            // Success uses the command's own cmdresultcode and cmdresulttext when present, else 0
            // and "ok"; failure builds a fault element defaulting to -1 and "fault".
            if (success)
            {
                String code = (command.get("cmdresultcode") == null) ? String.valueOf(0) : command.get("cmdresultcode");
                String text = (command.get("cmdresulttext") == null) ? "ok" : command.get("cmdresulttext");

                resultCode = SimpleElement.addMember("cmdresultcode", code);
                resultText = SimpleElement.addMember("cmdresulttext", text);
                resultComplete = SimpleElement.addMember("cmdcomplete", "yes");

            } else
            {
                String code = (command.get("faultCode") == null) ? String.valueOf(-1) : command.get("faultCode");
                String text = (command.get("faultString") == null) ? "fault" : command.get("faultString");

                SimpleElement[] faultCondition = {
                        SimpleElement.addMember("faultCode", code),
                        SimpleElement.addMember("faultString", text), };

                SimpleElement fault = new SimpleElement("fault");
                fault.addElement(SimpleElement.addMember(faultCondition));
                root.addElement(fault);
            }

            SimpleElement params = new SimpleElement("params");
            root.addElement(params);

            SimpleElement param = new SimpleElement("param");
            params.addElement(param);

            // Echoes managername, cmdsource, cmdpriority, cmdtransid, jobid and componentid from
            // the request.
            SimpleElement[] headerContents = {
                    SimpleElement.addMember("managername", command.get("managername")),
                    SimpleElement.addMember("cmdsource", command.get("cmdsource")), };

            SimpleElement[] cmdContents = {
                    SimpleElement.addMember("cmdpriority", command.get("cmdpriority")),
                    SimpleElement.addMember("cmdtransid", command.get("cmdtransid")), };

            SimpleElement[] contents = {
                    SimpleElement.addMember("header", SimpleElement.addMember(headerContents)),
                    SimpleElement.addMember("cmdproperties", SimpleElement.addMember(cmdContents)),
                    SimpleElement.addMember("jobid", command.get("jobid")),
                    SimpleElement.addMember("componentid", command.get("componentid")),
                    resultCode,
                    resultText,
                    resultComplete, };

            param.addElement(SimpleElement.addMember(contents));

            // The response is wrapped in XMLCMD with the originator_jid element first.
            SimpleElement top = new SimpleElement("XMLCMD");
            top.addElement(new SimpleElement("originator_jid", command.get("originator_jid")));
            top.addElement(root);

            String res = top.asString();

            if (logger.isLoggable(Level.FINEST))
                logger.finest("RemoteCommand generated response: " + res);

            return res;
        }

        /*
         * Generates informational message to caller.
         * 
         * @returns String explaining the command being performed
         */
        protected String generateUserNotification()
        {
            String managername = command.get("managername");

            // e.g. "Executing 'setbandwidth' command issued by 'm1'", or "unknown source" when
            // managername is absent.
            String userInfo = (managername == null) ? "Executing '" + formatCommandName() + "' command issued by unknown source" : "Executing '" + formatCommandName() +
                    "' command issued by '" + managername + "'";

            if (logger.isLoggable(Level.FINEST))
                logger.finest("RemoteCommand generated user notification: " + userInfo);

            return userInfo;
        }

        /*
         * Send string to slave agent.
         * 
         * @param message command for slave agent
         */
        protected void notifySlave(String message)
        {
            try
            {
                // A send failure is only logged; the command carries on with its remaining
                // actions.
                println(message);
            } catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.finest("RemoteCommand caught the exception: " + e + " while sending message: " + message);
            }
        }

        /*
         * Send message to user.
         * 
         * @param userInfo message to display to user (either GUI or sdk)
         */
        protected void notifyUser(String userInfo)
        {
            engine.addInfo("remotecommand " + userInfo);
        }

        /*
         * Allows derived classes to format setting's values.
         * 
         * @returns xstring describing the remote command
         */
        protected String formatCommandName()
        {
            return command.get("methodName");
        }

        /*
         * Enumerated values returned by the parser which triggers additional
         * action.
         */
        protected void enableAction(String enable)
        {
            synchronized (this)
            {
                // Adding the key with a null value is enough, since the action checks use
                // containsKey.
                command.put(enable, null);
            }
        }

        /*
         * Removes enumerated values returned by the parser which triggers additional action.
         */
        protected void disableAction(String disable)
        {
            synchronized (this)
            {
                this.command.remove(disable);
            }
        }

        /*
         * Obtains the <code>Long</code> value from the command's parameters. If
         * the map has a valid value, returns a long. Otherwise, throws an
         * exception.
         * 
         * @param key the access key for the parameter
         * @return value for given parameter
         * @throws InvalidRemoteCommand if the key is not in the map
         */
        protected long getLongParameter(String key) throws InvalidRemoteCommand
        {
            // e.g. "250" gives 250; "2.5", a missing value or a null key throws
            // InvalidRemoteCommand.
            if (key == null)
                throw new InvalidRemoteCommand("RemoteCommand: map key is null");

            String param = command.get(key);

            if (param == null)
                throw new InvalidRemoteCommand("RemoteCommand: cannot find value for - " + key);

            try
            {
                Long val = new Long(param);
                return val;
            } catch (NumberFormatException nfe)
            {
                throw new InvalidRemoteCommand("RemoteCommand: could not obtain long value of - " + param);
            }
        }

        /*
         * Obtains the <code>ManagerName</code> which is a String value that is
         * associated with the key "managername" from the command's parameters.
         * 
         * @return value for given parameter
         */
        protected String getCommandSource()
        {
            String commandSource = command.get("managername");

            // An absent managername yields "" so events never carry a null source.
            if (commandSource != null)
                return commandSource;
            else
                return "";
        }

        /**
         * Queries class for raw command data.
         * @returns raw command data as string map
         */
        protected Map<String, String> getCommand()
        {
            return command;
        }
    }

    /*
     * Defines the default command for all invalid requests received from the
     * master agent.
     */
    private class InvalidCommand extends RemoteCommand
    {
        /*
         * Creates an InvalidCommand with given map.
         */
        public InvalidCommand(HashMap<String, String> map) throws InvalidRemoteCommand
        {
            super(map);

            if (logger.isLoggable(Level.FINE))
                logger.fine("InvalidCommand created");
        }

        /*
         * Issues informational responses back to the master agent. Includes
         * command response.
         */
        public void performLocalCommand()
        {
            // Sends a fault response whose code and text come from the faultCode and faultString
            // put into the map by processCommand.
            if (command.containsKey(IFCMDRESP))
            {
                notifySlave("command: BROKERCMD " + generateCommandResponse(false));

                if (logger.isLoggable(Level.FINE))
                    logger.fine("InvalidCommand command response sent");
            }

            if (logger.isLoggable(Level.FINE))
                logger.fine("InvalidCommand executed command");
        }

        /*
         * Issues local responses to the slave agent.
         */
        public void performSlaveCommand()
        {
            performLocalCommand(); // all other actions are irrelevant to slave
        }
    }

    /*
     * Defines the <code>UDPThresholdCommand</code> actions and processing. Only
     * useful for UDP transfers.
     */
    protected class UDPThresholdCommand extends RemoteCommand
    {
        private boolean floorOK;
        private boolean ceilingOK;
        private long ceilingValue;
        private long floorValue;
        private UdpSession data = null;
        private UdpSession control = null;

        /*
         * Creates a <code>UDPThresholdCommand</code> with given map.
         * 
         * @throws an exception if both "ceiling" and "floor" are invalid, or if
         * this is not a UDP transfer (whichever one is valid is processed).
         */
        public UDPThresholdCommand(HashMap<String, String> map) throws InvalidRemoteCommand
        {
            // Floor and ceiling are each optional but at least one must parse; the UDP control
            // session must exist, while the data session may still be null.
            super(map);

            try
            {
                floorValue = getLongParameter("floor");
                floorOK = true;
            } catch (InvalidRemoteCommand irc)
            {
                floorOK = false;

                // we got bad parameters, log but do not terminate
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("UDPThresholdCommand: " + irc.getMessage());
            }

            try
            {
                ceilingValue = getLongParameter("ceiling");
                ceilingOK = true;
            } catch (InvalidRemoteCommand irc)
            {
                ceilingOK = false;

                // got bad parameters, log but do not terminate
                if (logger.isLoggable(Level.FINEST))
                    logger.finest("UDPThresholdCommand: " + irc.getMessage());
            }

            if ((floorOK == false) && (ceilingOK == false))
                throw new InvalidRemoteCommand("UDPThresholdCommand: no valid parameters found");

            // obtain the local UDP session
            control = instance.getUdpControlSession();

            if (control == null)
                throw new InvalidRemoteCommand("UDPThresholdCommand: not a UDP transfer");

            // data may not be available yet. we'll check later in perform command
            data = instance.getUdpSession();

            if (logger.isLoggable(Level.FINE))
            {
                String f = floorOK ? "floor of " + floorValue : "floor n/a";
                String c = ceilingOK ? "ceiling of " + ceilingValue : "ceiling n/a";
                logger.fine("UDPThresholdCommand created with " + f + " and " + c);
            }
        }

        /*
         * Formats the current setting's value(s).
         * 
         * @return RemoteCommand name describing the command's operation
         */
        protected String formatCommandName()
        {
            // e.g. only a floor of 100 gives "set UDP floor to: 100 Bps".
            String cmd = "set UDP ";
            String f = "floor to: " + floorValue + " Bps";
            String c = "ceiling to: " + ceilingValue + " Bps";

            if (floorOK && ceilingOK)
                return cmd + f + " and " + c;
            else if (floorOK)
                return cmd + f;
            else if (ceilingOK)
                return cmd + c;
            else
                return null; // the constructor requires at least one valid value
        }

        public void notifyUser(String userInfo)
        {
            engine.addInfo(userInfo);

            // One event per valid value, so a command with both sends a FLOOR and a CEILING event.
            if (floorOK)
            {
                TransferBandwidthStatusEvent event = new TransferBandwidthStatusEvent(engine, userInfo);
                event.setType(TransferBandwidthStatusEvent.THROTTLE_TYPE.FLOOR);
                event.setThrottleValue(floorValue);
                event.setCommandSource(this.getCommandSource());

                engine.addTransferBandwidthStatusEvent(event);
            }

            if (ceilingOK)
            {
                TransferBandwidthStatusEvent event = new TransferBandwidthStatusEvent(engine, userInfo);
                event.setType(TransferBandwidthStatusEvent.THROTTLE_TYPE.CEILING);
                event.setThrottleValue(ceilingValue);
                event.setCommandSource(this.getCommandSource());

                engine.addTransferBandwidthStatusEvent(event);
            }
        }

        /*
         * Operator's overriding responsibilities.
         */
        public void performLocalCommand()
        {
            // command semantics
            if (command.containsKey(IFCMDEXEC))
            {
                // The floor is applied to the engine and to each UDP session that exists.
                if (floorOK)
                {
                    // perform command operation of setting bandwidth
                    engine.setMinimumRate(floorValue, false);

                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("UDPThresholdCommand set floor to: " + floorValue + " for minimum_rate property");

                    if (data != null)
                    {
                        data.setMinimumBandwidth(floorValue);

                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("UDPThresholdCommand set floor to: " + floorValue + " on data channel");
                    }

                    if (control != null)
                    {
                        control.setMinimumBandwidth(floorValue);

                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("UDPThresholdCommand set floor to: " + floorValue + " on control channel");
                    }
                }

                // The ceiling follows the same path as the floor above.
                if (ceilingOK)
                {
                    // perform command operation of setting bandwidth
                    engine.setTargetRate(ceilingValue, false);

                    if (logger.isLoggable(Level.FINEST))
                        logger.finest("UDPThresholdCommand set ceiling to: " + ceilingValue + " for target_rate property");

                    if (data != null)
                    {
                        data.setMaximumBandwidth(ceilingValue);

                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("UDPThresholdCommand set ceiling to: " + ceilingValue + " on data channel");
                    }

                    if (control != null)
                    {
                        control.setMaximumBandwidth(ceilingValue);

                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("UDPThresholdCommand set ceiling to: " + ceilingValue + " on control channel");
                    }
                }

                // The constructor guarantees one valid value, so executing always sends the
                // REQUEST_UDP_THRESHOLD broadcast.
                if (floorOK || ceilingOK)
                {
                    // do other command operations
                    notifySlave("command: BROKERCMD " + generateBroadcastEvent(CommandType.REQUEST_UDP_THRESHOLD, command));

                }

                if (logger.isLoggable(Level.FINE))
                    logger.fine("UDPThresholdCommand updated floor and ceiling parameters");
            }
            if (command.containsKey(IFCMDRESP))
            {
                notifySlave("command: BROKERCMD " + generateCommandResponse(true));

                if (logger.isLoggable(Level.FINE))
                    logger.fine("UDPThresholdCommand command response sent");
            }
            if (command.containsKey(IFCMDBCST))
            {
                notifySlave("command: BROKERCMD " + generateBroadcastEvent(CommandType.SET_UDP_THRESHOLD_COMMAND, command));

                if (logger.isLoggable(Level.FINE))
                    logger.fine("UDPThresholdCommand broadcast sent");
            }
            if (command.containsKey(IFCMDUPDT))
            {
                // e.g. floor 100 and ceiling 900 give "STATS_UPDATE: CRNTUDPFLOOR=100
                // CRNTUDPCEIL=900".
                String updt = "STATS_UPDATE:";

                if (floorOK)
                    updt += " CRNTUDPFLOOR=" + floorValue;

                if (ceilingOK)
                    updt += " CRNTUDPCEIL=" + ceilingValue;

                if (logger.isLoggable(Level.FINEST))
                    logger.finest("RemoteCommand generated an agent stats update: " + updt);

                notifySlave(updt);

                if (logger.isLoggable(Level.FINE))
                    logger.fine("UDPThresholdCommand stats update sent");
            }
            if (command.containsKey(IFCMDUSER))
            {
                notifyUser(generateUserNotification());

                if (logger.isLoggable(Level.FINE))
                    logger.fine("UDPThresholdCommand notified user");
            }

            if (logger.isLoggable(Level.FINE))
                logger.fine("UDPThresholdCommand executed command");
        }

        /*
         * Send information to slave agent.
         */
        public void performSlaveCommand()
        {
            // the local command is performed when the agent replies with this sequence
            int sequence = remoteHandler.getSequenceNumber();

            // put itself on map so the command can be activated
            remoteHandler.add(new Integer(sequence), this);

            // Registered before sending so the cmdresp_end reply finds the command; e.g. sequence
            // 4, floor 100, no ceiling sends "command: 4setbwlimits :100:".
            Long localFloorValue = (floorOK) ? Long.valueOf(floorValue) : null;
            Long localCeilingValue = (ceilingOK) ? Long.valueOf(ceilingValue) : null;
            Long localThrottleValue = null;
            String cmd = buildSetBandwidthCommand(sequence, localThrottleValue, localFloorValue, localCeilingValue);

            if (logger.isLoggable(Level.FINEST))
                logger.finest("RemoteCommand generated an agent stats update: " + cmd);

            notifySlave(cmd);

            if (logger.isLoggable(Level.FINE))
                logger.fine("UDPThresholdCommand stored command and awaits reply with sequence " + sequence);
        }
    }

    /**
     * Inner class implemented as an RPC command used to change bandwidth throttle for the component
     * 
     * 
     */
    public class BandwidthThrottleCommand extends RemoteCommand
    {
        /**
         * Required: the constructor fails without a numeric throttle.
         */
        private long throttleValue;
        BandwidthResource bwResource = null;

        /**
         * Constructor takes a map used to build the class and parse the map values
         * 
         * @param map
         * @throws InvalidRemoteCommand
         */
        public BandwidthThrottleCommand(HashMap<String, String> map) throws InvalidRemoteCommand
        {
            super(map);

            throttleValue = getLongParameter("throttle");
            // Built in the constructor, so the resource is added or removed and REQUEST_BANDWIDTH
            // broadcast as soon as the command is created, before perform.
            bwResource = addBandwidthResource(map);
        }

        /**
         * Parse map and build BandwidthResource instance in the transfer engine
         * 
         * @param map
         * @return
         */
        protected BandwidthResource addBandwidthResource(HashMap<String, String> map)
        {
            BandwidthResource bwResource = null;

            bwResource = BandwidthResourceFactory.getInstance().getBandwidthResource(map);

            try
            {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("BandwidthThrottleCommand created a bandwidth resource with values " + bwResource);

                // A throttle of 0 withdraws the matching resource instead of adding one.
                if (bwResource.getBandwidthThrottle().longValue() == 0)
                {
                    handleUnManagedRequest(bwResource);
                } else
                {
                    engine.addBandwidthResource(bwResource);
                }

                // Inform the master agent that we acted upon the command
                notifySlave("command: BROKERCMD " + generateBroadcastEvent(CommandType.REQUEST_BANDWIDTH, command));
            } catch (Exception exception)
            {
                // Any failure inside the try, including a null from the factory, is only logged,
                // and the method may return null.
                logger.severe("BandwidthThrottleCommand Failed to process bandwidth command received from remote agent");
            }

            return bwResource;
        }

        /**
         * Unmanaged request means that we do not care about the request. This means that we are removing any pending request we
         * might have. At this time, only complete removal is supported ( throttle = 0 )
         * 
         * @param bwResource
         */
        protected void handleUnManagedRequest(BandwidthResource bwResource)
        {
            // Null resources and positive throttles are ignored.
            if (bwResource == null || bwResource.getBandwidthThrottle() > 0)
            {
                return;
            }

            logger.fine("BandwidthThrottleCommand handle Bandwidth un-managed request with values " + bwResource);
            boolean bwHasBeenRemoved = engine.removeBandwidthResource(bwResource);
            if (logger.isLoggable(Level.FINE) && bwHasBeenRemoved)
            {
                StringBuilder message = new StringBuilder();
                message.append("BandwidthThrottleCommand bandwidth ");
                message.append(bwResource.toString());
                message.append(" has been removed");
                logger.fine(message.toString());
            }
        }

        /**
         * String format command name (Bandwidth resource)
         */
        protected String formatCommandName()
        {
            String msg;

            if (bwResource == null)
            {
                msg = "Invalid bandwidth throttle received";
            } else
            {
                msg = String.format("bandwidth throttle request with values %s", bwResource.toString());
            }
            return msg;
        }

        public void performLocalCommand()
        {
            if (command.containsKey(IFCMDEXEC))
            {
                if (bwResource != null)
                {
                    // The engine applies its stored resources; the command's own value is not
                    // passed.
                    engine.applyBandwidthThrottle();
                    if (logger.isLoggable(Level.FINE))
                        logger.fine("BandwidthThrottleCommand  requesting bandwidth throttle change");
                }
            }

            if (command.containsKey(IFCMDRESP))
            {
                notifySlave("command: BROKERCMD " + generateCommandResponse(true));

                if (logger.isLoggable(Level.FINE))
                    logger.fine("BandwidthThrottleCommand command response sent");
            }

            if (command.containsKey(IFCMDUPDT))
            {
                Long throttle = engine.getPriorityBandwidth();
                // e.g. priority bandwidth 500 sends "STATS_UPDATE: CRNTBWTHRTL=500" and then a
                // setbwlimits line carrying 500.
                String updt = "STATS_UPDATE: CRNTBWTHRTL=" + throttle;

                if (logger.isLoggable(Level.FINEST))
                    logger.finest("RemoteCommand generated an agent stats update: " + updt);

                // The following setbwlimits line carries ControlStream's header counter as its
                // sequence, not one from remoteHandler, so no stored command awaits its reply.
                notifySlave(updt);

                // send this command after the stats update
                String cmd = buildSetBandwidthCommand(sequence, throttle, null, null);

                notifySlave(cmd);

                if (logger.isLoggable(Level.FINE))
                    logger.fine("BandwidthThrottleCommand stats update sent");
            }

            if (command.containsKey(IFCMDBCST))
            {
                notifySlave("command: BROKERCMD " + generateBroadcastEvent(CommandType.SET_BANDWIDTH_COMMAND, command));

                if (logger.isLoggable(Level.FINE))
                    logger.fine("BandwidthThrottleCommand broadcast sent");

            }
            if (command.containsKey(IFCMDUSER))
            {
                notifyUser(generateUserNotification());
                if (logger.isLoggable(Level.FINE))
                    logger.fine("BandwidthThrottleCommand notified user");
            }

            if (logger.isLoggable(Level.FINE))
                logger.fine("BandwidthThrottleCommand executed command");
        }

        /**
         * Notify user through the transfer listener of the current state
         */
        public void notifyUser(String userInfo)
        {
            engine.addInfo(userInfo);

            // The event carries this command's throttle, which may differ from the engine's
            // priority bandwidth.
            TransferBandwidthStatusEvent event = new TransferBandwidthStatusEvent(engine, userInfo);
            event.setType(TransferBandwidthStatusEvent.THROTTLE_TYPE.THROTTLE);
            event.setThrottleValue(throttleValue);
            event.setCommandSource(this.getCommandSource());

            engine.addTransferBandwidthStatusEvent(event);
        }

        public void performSlaveCommand()
        {
            // the local command is performed when the agent replies with this sequence
            int sequence = remoteHandler.getSequenceNumber();

            // put itself on map so the command can be activated
            remoteHandler.add(new Integer(sequence), this);
            // Sends the engine's current priority bandwidth, not this command's throttle; the
            // local actions run when the reply arrives.
            long bandwidth = engine.getPriorityBandwidth();

            String command = buildSetBandwidthCommand(sequence, bandwidth, null, null);
            notifySlave(command);

            if (logger.isLoggable(Level.FINE))
                logger.fine("BandwidthThrottleCommand stored command and awaits reply with sequence " + sequence + ", bandwidth " + bandwidth);
        }
    }

    /**
     * Inner class implemented to handle remote command ComponentRun
     * 
     * 
     */
    protected class ComponentRunCommand extends RemoteCommand
    {
        BandwidthResource bwResource = null;
        /**
         * When present, only "true" in any case allows the run actions; when absent they run.
         */
        static final String RUNRELEASED = "run_released";

        public ComponentRunCommand(HashMap<String, String> map) throws InvalidRemoteCommand
        {
            super(map);
            bwResource = addBandwidthResource(map);
        }

        protected BandwidthResource addBandwidthResource(HashMap<String, String> map)
        {
            BandwidthResource bwResource = null;

            // the initial throttle is taken from agentbandwidth
            String startThrottle = map.get(AGENTBANDWIDTH);
            // Absent or "-1" leaves no resource; an empty value becomes throttle "0" before the
            // factory is called.
            if (startThrottle != null && !startThrottle.equals("-1"))
            {
                try
                {
                    map.put("throttle", (startThrottle.length() == 0) ? "0" : startThrottle);
                    bwResource = BandwidthResourceFactory.getInstance().getBandwidthResource(map);

                    if (logger.isLoggable(Level.FINE))
                        logger.fine("ComponentRunCommand created a bandwidth resource with values " + bwResource);

                    engine.addBandwidthResource(bwResource);
                } catch (Exception exception)
                {
                    logger.severe("ComponentRunCommand Failed to process bandwidth command received from remote agent");
                }
            } else
            {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("ComponentRunCommand no initial bandwidth throttle defined");

            }
            return bwResource;
        }

        protected String formatCommandName()
        {
            String msg;

            if (bwResource == null)
            {
                msg = "Component Run received with no initial bandwidth throttle";
            } else
            {
                msg = String.format("Component Run received with initial bandwidth throttle values %s", bwResource.toString());
            }
            return msg;
        }

        public void performLocalCommand()
        {
            // Statistics first, then the throttle; both are suppressed when run_released is
            // present and not "true".
            if (command.containsKey(IFCMDUPDT))
            {
                handleStatsNotifySlave(sequence);
            }
            if (command.containsKey(IFCMDEXEC))
            {
                applyThrottleNotifySlave();
            }

            if (logger.isLoggable(Level.FINE))
                logger.fine("ComponentRunCommand executed command");

        }

        protected void applyThrottleNotifySlave()
        {
            if (generateBroadCastForComponentRun())
            {
                engine.applyBandwidthThrottle();

                notifySlave("command: BROKERCMD " + generateBroadcastEvent(CommandType.COMPONENT_RUN, command));

                if (logger.isLoggable(Level.FINE))
                    logger.fine("ComponentRunCommand requesting bandwidth throttle change");
            }
        }

        protected void handleStatsNotifySlave(int sequenceNumber)
        {
            if (generateBroadCastForComponentRun())
            {
                Long throttle = engine.getPriorityBandwidth();
                String updt = "STATS_UPDATE: CRNTBWTHRTL=" + throttle;

                if (logger.isLoggable(Level.FINEST))
                    logger.finest("RemoteCommand generated an agent stats update: " + updt);

                notifySlave(updt);

                // send this command after the stats update
                String command = buildSetBandwidthCommand(sequenceNumber, throttle, null, null);
                notifySlave(command);

                if (logger.isLoggable(Level.FINE))
                    logger.fine("BandwidthThrottleCommand stats update sent - " + throttle);
            }
        }

        /**
         * e.g. run_released "TRUE" or absent gives true, "false" or "no" gives false.
         */
        protected boolean generateBroadCastForComponentRun()
        {
            boolean generate = true;

            // give priority to what the message specifically trys to communicate
            if (command.containsKey(ComponentRunCommand.RUNRELEASED))
            {
                if ("true".equalsIgnoreCase(command.get(ComponentRunCommand.RUNRELEASED)))
                {
                    generate = true;
                } else
                {
                    generate = false;
                }
            }

            return generate;
        }

        public void performSlaveCommand()
        {
            // the local command is performed when the agent replies with this sequence
            int sequence = remoteHandler.getSequenceNumber();

            // put itself on map so the command can be activated
            remoteHandler.add(new Integer(sequence), this);
            long bandwidth = engine.getPriorityBandwidth();

            String command = buildSetBandwidthCommand(sequence, bandwidth, null, null);
            notifySlave(command);

            if (logger.isLoggable(Level.FINE))
                logger.fine("ComponentRunCommand stored setbandwidth command and awaits reply with sequence " + sequence);
        }
    }

    /**
     * This method creates a set bandwidth command to be sent to the agent
     * 
     * @param sequenceNumber
     * @param throttleValue
     * @param floorValue
     * @param ceilingValue
     * @return
     */
    protected String buildSetBandwidthCommand(int sequenceNumber, Long throttleValue, Long floorValue, Long ceilingValue)
    {
        // Formats "command: <seq>setbwlimits <throttle>:<floor>:<ceiling>", leaving a slot empty
        // for null. A positive throttle outside the engine's range moves that bound: target 400
        // and throttle 500 raises the ceiling to 500 on the engine and both sessions, giving
        // "command: 7setbwlimits 500::500".
        StringBuilder command = new StringBuilder();
        UdpSession dataSession = instance.getUdpSession();
        UdpSession controlSession = instance.getUdpControlSession();

        command.append("command: ");
        command.append(sequenceNumber);
        command.append("setbwlimits ");

        if (throttleValue != null)
        {
            command.append(throttleValue.longValue());
            if (throttleValue > 0)
            {
                long currentCeilingValue = engine.getTargetRate();
                // The ceiling is adjusted only when one is set, that is greater than 0.
                if ((currentCeilingValue > 0) && (throttleValue > currentCeilingValue))
                {
                    ceilingValue = throttleValue;

                    engine.setTargetRate(ceilingValue);

                    if (dataSession != null)
                    {
                        dataSession.setMaximumBandwidth(ceilingValue);

                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("buildSetBandwidthCommand set ceiling to: " + ceilingValue + " on data channel");
                    }

                    if (controlSession != null)
                    {
                        controlSession.setMaximumBandwidth(ceilingValue);

                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("buildSetBandwidthCommand set ceiling to: " + ceilingValue + " on control channel");
                    }
                }
                long currentFloorValue = engine.getMinimumRate();

                // e.g. floor 600 with throttle 500 lowers the floor to 500 and sends it in the
                // floor slot.
                if ((currentFloorValue > 0) && (throttleValue < currentFloorValue))
                {
                    floorValue = throttleValue;

                    engine.setMinimumRate(floorValue);

                    if (dataSession != null)
                    {
                        dataSession.setMinimumBandwidth(floorValue);

                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("buildSetBandwidthCommand set floor to: " + floorValue + " on data channel");
                    }
                    if (controlSession != null)
                    {
                        controlSession.setMinimumBandwidth(floorValue);

                        if (logger.isLoggable(Level.FINEST))
                            logger.finest("buildSetBandwidthCommand set floor to: " + floorValue + " on control channel");
                    }
                }
            }
        }

        command.append(":");

        if (floorValue != null)
        {
            command.append(floorValue.longValue());
        }

        command.append(":");

        if (ceilingValue != null)
        {
            command.append(ceilingValue.longValue());
        }

        return command.toString();
    }

    /**
     * Inner class implemented as an RPC command used to cancel the transfer
     * 
     * 
     */
    protected class CancelCommand extends RemoteCommand
    {
        /**
         * Builds cancel command class using information from map
         * 
         * @param map
         * @throws InvalidRemoteCommand
         */
        public CancelCommand(HashMap<String, String> map) throws InvalidRemoteCommand
        {
            super(map);

            if (logger.isLoggable(Level.FINE))
                logger.fine("CancelCommand created");
        }

        protected void notifyUser(String userInfo)
        {
            // A cancel is reported as a TransferCancelledWarning rather than as info.
            engine.addWarning(new TransferCancelledWarning(userInfo));
        }

        /**
         * Response is performed according to command type
         */
        public void performLocalCommand()
        {
            if (command.containsKey(IFCMDRESP))
            {
                notifySlave("command: BROKERCMD " + generateCommandResponse(true));

                if (logger.isLoggable(Level.FINE))
                    logger.fine("CancelCommand command response sent");
            }

            if (command.containsKey(IFCMDUSER))
            {
                notifyUser(generateUserNotification());

                if (logger.isLoggable(Level.FINE))
                    logger.fine("CancelCommand notified user");
            }

            // Only forwards the cancel; the local transfer ends when ddsbrokercancel_ack reaches
            // Response or the 5-second timer forces it.
            if (command.containsKey(IFCMDEXEC))
            {
                // forward the cancel to the slave agent
                forwardSlaveCancelCommand();
            }

            if (logger.isLoggable(Level.FINE))
                logger.fine("CancelCommand executed command");
        }

        protected void forwardSlaveCancelCommand()
        {
            // Try to cancel the slave agent
            String originatorJid = command.get("originator_jid");
            String managerName = command.get("managername");
            String cmdSource = command.get("cmdsource");
            String transId = command.get("cmdtransid");
            try
            {
                sendSlaveCancelCommand(originatorJid, managerName, cmdSource, transId);
            } catch (Exception discard)
            {
                // Our attempt to send a cancel command to the slave has failed, do not crash the application 
            }
        }

        protected void cancelEngineTransfer()
        {
            engine.cancelTransfer();

            if (logger.isLoggable(Level.FINE))
                logger.fine("CancelCommand requested TransferEngine to cancel transfer");

        }

        public void performSlaveCommand()
        {
            performLocalCommand(); // all other actions are irrelevant to slave
        }
    }

    /*
     * Defines the <code>ComponentQueuedCommand</code> actions and processing.
     * Only useful viewing a component which is currently waiting to run on the
     * agent.
     */
    protected class ComponentQueuedCommand extends RemoteCommand
    {
        /*
         * Creates a <code>ComponentQueuedCommand</code> with given map.
         * 
         */
        public ComponentQueuedCommand(HashMap<String, String> map) throws InvalidRemoteCommand
        {
            super(map);

            if (logger.isLoggable(Level.FINE))
                logger.fine("ComponentQueuedCommand created");
        }

        /*
         * Informs the listener of this event.
         * 
         * @param userInfo: message to send to user
         */
        protected void notifyUser(String userInfo)
        {
            ComponentQueuedStatusEvent status = createComponentStatusEvent(userInfo);

            engine.addComponentQueuedStatusEvent(status);
        }

        protected ComponentQueuedStatusEvent createComponentStatusEvent(String userInfo)
        {
            Long estWaitTime = null;
            try
            {
                // queuetimeestimate is optional; a missing or bad value leaves the estimate null.
                estWaitTime = getLongParameter("queuetimeestimate");
            } catch (InvalidRemoteCommand discard)
            {

            }

            ComponentQueuedStatusEvent status = new ComponentQueuedStatusEvent(engine, userInfo);
            status.setCommandSource(this.getCommandSource());
            status.setEstimatedTimeLeftInQueue(estWaitTime);
            return status;
        }

        /*
         * Operator's overriding responsibilities.
         */
        public void performLocalCommand()
        {
            // set engine to be in queued state 
            engine.setConnectionStatus(TransferListener.ConnectionStatus.COMPONENT_QUEUED);

            if (logger.isLoggable(Level.FINE))
                logger.fine("ComponentQueuedCommand set connection status queued");

            // The queued status is set regardless of flags; only the user notification depends on
            // IFCMDUSER.
            if (command.containsKey(IFCMDUSER))
            {
                notifyUser(generateUserNotification());

                if (logger.isLoggable(Level.FINE))
                    logger.fine("ComponentQueuedCommand notified user");
            }

            if (logger.isLoggable(Level.FINE))
                logger.fine("ComponentQueuedCommand executed command");
        }

        /*
         * Send no commands to slave agent.
         */
        public void performSlaveCommand()
        {
            performLocalCommand();
        }
    }

    /**
     * Signals a map that cannot become a command; processCommand turns it into a fault response.
     */
    private class InvalidRemoteCommand extends Exception
    {
        private static final long serialVersionUID = 1L;

        /** 
         * Default setter.
        */
        public InvalidRemoteCommand(String reason)
        {
            super(reason);
        }
    }

    /**
     * Handles commands received as incoming streams over RPC
     * 
     * 
     */
    protected class RemoteCommandHandler
    {
        private HashMap<String, String> propertyParameterAssociation;
        private HashMap<String, String> propertyMethodAssociation;
        private SimpleElementParser parser;
        private AtomicInteger sequenceNumber;
        private ConcurrentHashMap<Integer, RemoteCommand> incompleteCommands;

        public RemoteCommandHandler()
        {
            // Relate engine property names to the map parameter and remote method that carry them,
            // e.g. udp.minimum_rate pairs with floor and setudpthreshold.
            propertyParameterAssociation = new HashMap<String, String>();
            propertyParameterAssociation.put("com.talveno.interactivetransfer.engine.bandwidth_throttle", "throttle");
            propertyParameterAssociation.put("com.talveno.interactivetransfer.engine.udp.target_rate", "ceiling");
            propertyParameterAssociation.put("com.talveno.interactivetransfer.engine.udp.minimum_rate", "floor");

            propertyMethodAssociation = new HashMap<String, String>();
            propertyMethodAssociation.put("com.talveno.interactivetransfer.engine.bandwidth_throttle", "setbandwidth");
            propertyMethodAssociation.put("com.talveno.interactivetransfer.engine.udp.target_rate", "setudpthreshold");
            propertyMethodAssociation.put("com.talveno.interactivetransfer.engine.udp.minimum_rate", "setudpthreshold");

            parser = new SimpleElementParser(SimpleElementParser.RPC);

            // Starts at 0 and getSequenceNumber pre-increments, so the first sequence handed out
            // is 1.
            sequenceNumber = new AtomicInteger();

            // initial capacity (10), load factor (0.75), 
            // concurrency (2)
            incompleteCommands = new ConcurrentHashMap<Integer, RemoteCommand>(10, 0.75f, 2);
        }

        /**
         * Method implemented to add an entry in the incompleteCommands with key/value arguments
         * 
         * @param key
         * @param value
         */
        public void add(Integer key, RemoteCommand value)
        {
            try
            {
                incompleteCommands.put(key, value);
            } catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning(e.toString());
            }
        }

        /**
         * Method implemented to retrieve an entry from the incompleteCommands with a key argument. After the data is retrieved
         * the entry is removed from the hashmap
         * 
         * @param key
         * @return
         */
        public RemoteCommand get(Integer key)
        {
            try
            {
                // Removal makes each stored command run at most once; a repeated cmdresp_end finds
                // nothing.
                return incompleteCommands.remove(key);
            } catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning(e.toString());
            }

            return null;
        }

        /**
         * Returns the next sequence number.
         * 
         * @return integer
         */
        public int getSequenceNumber()
        {
            return sequenceNumber.incrementAndGet();
        }

        /**
         * Executes a remote command from the map
         * 
         * @param key, the index of the command in the incompleteCommands map
         */
        public void processCommand(int key)
        {
            if (logger.isLoggable(Level.FINEST))
                logger.finest("RemoteCommandHandler looking for stored command with sequence " + key);

            RemoteCommand storedCommand = get(new Integer(key));

            if (storedCommand != null)
            {
                if (logger.isLoggable(Level.FINE))
                {
                    Class action = storedCommand.getClass();
                    String className = action.getCanonicalName();
                    logger.fine("RemoteCommandHandler found stored command " + storedCommand.getClass().getSimpleName() + " for sequence " + key);
                }

                // performLocalCommand, not perform, so the reply triggers the local actions of a
                // command first handled in receive mode.
                storedCommand.performLocalCommand();
            } else
            {
                if (logger.isLoggable(Level.FINE))
                    logger.fine("RemoteCommandHandler could not find command for sequence " + key + ", could be a stats update response");
            }
        }

        /**
         * Used to process commands received by the slave's control session from the master
         * 
         * @param cmd
         */
        public void processCommand(String cmd)
        {
            // A null or empty parse is logged and dropped without a fault response.
            HashMap<String, String> map = parser.parse(cmd);

            // parser found no match, discard
            if (map == null || map.isEmpty())
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("RemoteCommandHandler's parser did not understand: " + cmd);
                return;
            }

            if (logger.isLoggable(Level.FINE))
            {
                for (String key : map.keySet())
                    logger.fine("RemoteCommandHandler's parser found (" + key + ", " + map.get(key) + ")");
            }

            // With nack true, an unsupported or invalid command is answered with a fault before
            // null is returned.
            RemoteCommand command = processCommand(map, true); // generate nacks and effectively process commands corresponding to messages from master

            if (command != null)
                command.perform();
        }

        /**
         * Translates discovered XML methods by parser into class command.
         * 
         * @param map, a map representing a command received by the slave's control session from the master
         * @param nack, true to generate nacks, otherwise false
         * @return the decoded remote command when valid; null otherwise
         */
        public RemoteCommand processCommand(HashMap<String, String> map, boolean nack)
        {
            RemoteCommand command = null;
            try
            {
                command = getCommandClass(map);

            } catch (InvalidRemoteCommand irc)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("RemoteCommandHandler: " + irc.getMessage());

                // The failure reason is put into the map and sent back by an InvalidCommand; if
                // the map lacks originator_jid even that fails and is only logged.
                if (nack)
                {

                    try
                    {
                        map.put("faultString", irc.getMessage());
                        map.put("faultCode", String.valueOf(-1));

                        InvalidCommand invalidCommand = new InvalidCommand(map);
                        invalidCommand.performLocalCommand();
                    } catch (Exception e)
                    {
                        if (logger.isLoggable(Level.WARNING))
                            logger.warning("RemoteCommandHandler: " + e.getMessage());
                    }
                }
            }

            return command;
        }

        /**
         * Maps remote commands onto agent commands
         * 
         * @param map
         * @return a command expected to be valid
         * @throws InvalidRemoteCommand if there is no method name or the command is not supported
         */
        protected RemoteCommand getCommandClass(HashMap<String, String> map) throws InvalidRemoteCommand
        {
            String receivedCommand = map.get("methodName");

            if (receivedCommand == null)
                throw new InvalidRemoteCommand("RemoteCommandHandler: no method name");

            // Method names are compared ignoring case, e.g. "SetBandwidth" builds a
            // BandwidthThrottleCommand.
            if ("setudpthreshold".equalsIgnoreCase(receivedCommand))
                return new UDPThresholdCommand(map);
            else if ("setbandwidth".equalsIgnoreCase(receivedCommand))
                return new BandwidthThrottleCommand(map);
            else if ("cancel".equalsIgnoreCase(receivedCommand))
                return new CancelCommand(map);
            else if ("componentwait".equalsIgnoreCase(receivedCommand))
                return new ComponentQueuedCommand(map);
            else if ("componentrun".equalsIgnoreCase(receivedCommand))
                return new ComponentRunCommand(map);
            else
                throw new InvalidRemoteCommand("RemoteCommandHandler: command is not supported - " + receivedCommand);
        }
    }

    /**
     * This method handles events triggered by changes to the engine's properties.
     * The properties changes include bandwidth throttle, floor, ceiling.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        String propertyName = evt.getPropertyName();
        // The new value must be a Long; nothing is sent unless the engine is CONNECTED.
        long newValue = (Long) evt.getNewValue();

        if (engine.getConnectionStatus() == TransferListener.ConnectionStatus.CONNECTED)
        {
            String cmd = null;

            // Each property fills one slot, e.g. minimum_rate 100 gives "command: Nsetbwlimits
            // :100:", with N taken from the header counter.
            if (propertyName.equals("com.talveno.interactivetransfer.engine.bandwidth_throttle"))
            {
                cmd = buildSetBandwidthCommand(sequence, newValue, null, null);
            } else if (propertyName.equals("com.talveno.interactivetransfer.engine.udp.minimum_rate"))
            {
                cmd = buildSetBandwidthCommand(sequence, null, newValue, null);
            } else if (propertyName.equals("com.talveno.interactivetransfer.engine.udp.target_rate"))
            {
                cmd = buildSetBandwidthCommand(sequence, null, null, newValue);
            }

            if (cmd != null)
            {
                // send setbandwidth command to dds control stream
                try
                {
                    println(cmd);

                } catch (Exception e)
                {
                    logger.finest("RemoteCommand caught the exception: " + e + " while sending message: " + cmd);
                }
            }
        }
    }

    /**
     * Sends an XMPP message cancelling the slave agent.
     * 
     * @throws Exception
     */
    private void sendSlaveCancelCommand() throws Exception
    {
        // Defaults for a locally started cancel; System.nanoTime gives a transaction id that
        // differs between calls.
        String originatorJid = "sdk";
        String managerName = engine.getHostname();
        String cmdsource = "GUI";
        String transId = "" + System.nanoTime();
        sendSlaveCancelCommand(originatorJid, managerName, cmdsource, transId);
    }

    /**
     * Sends an XMPP message cancelling the slave agent.
     * 
     * @throws Exception
     */
    @SuppressWarnings("serial")
    private void sendSlaveCancelCommand(String originatorJid, String managerName, final String cmdsource, String transId) throws Exception
    {
        // The request holds a header (managername, cmdsource), cmdproperties (priority 0,
        // cmdtransid) and a fixed jobid, wrapped with originator_jid into one BROKERCMD line.
        String messageFormat = "command: BROKERCMD <XMLCMD><cmd_origin>controller</cmd_origin><originator_jid>%s</originator_jid>%s</XMLCMD>";
        String cancelCommand = "<methodCall><methodName>cancel</methodName>" + "<params><param>" + "<value><struct>" +
                "<member><name>header</name><value><struct>" +
                "<member><name>managername</name><value>%s</value></member>" +
                "<member><name>cmdsource</name><value>%s</value></member>" +
                "</struct></value></member>" +
                "</struct></value></param>"
                + "<param><value><struct>" +
                "<member><name>cmdproperties</name><value><struct>" +
                "<member><name>cmdpriority</name><value>0</value></member>" +
                "<member><name>cmdtransid</name><value>%s</value></member>" +
                "</struct></value></member>" +
                "</struct></value></param>"
                + "<param><value><struct>" +
                "<member><name>jobid</name><value>SDK</value></member>" +
                "</struct></value></param></params></methodCall>";

        // Values are inserted by String.format in the order manager, source, transaction id.
        cancelCommand = String.format(cancelCommand, managerName, cmdsource, transId);

        if (logger.isLoggable(Level.FINE))
            logger.fine("Sending a cancel command to the slave agent - " + cancelCommand);

        println(String.format(messageFormat, originatorJid, cancelCommand));

        // Set only after the line was sent; the timer's monitor is what shutdown and the Response
        // handler synchronize on.
        sentSlaveCancel = true;
        this.slaveCancelTimer = new Timer();
        TimerTask cancelCommandAckTimeout = new TimerTask()
        {
            @Override
            public void run()
            {

                if (logger.isLoggable(Level.FINE))
                    logger.fine("Cancel command acknowledgement timed out");

                // A waiting shutdown is released; otherwise no acknowledgement arrived for a
                // CancelCommand's cancel and the transfer is cancelled here.
                synchronized (slaveCancelTimer)
                {
                    if (waitingSlaveCancelAck)
                    {
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("In progess shutdown will be resumed");

                        waitingSlaveCancelAck = false;
                        slaveCancelTimer.notifyAll();
                    } else
                    {
                        if (logger.isLoggable(Level.FINE))
                            logger.fine("Forcing shutdown");
                        engine.cancelTransfer();
                    }
                }
            }
        };

        long timeout = 5000;
        // run the acknowledgement timeout task once after 5000ms

        if (logger.isLoggable(Level.FINE))
            logger.fine("Scheduling a cancel command response time out for " + timeout + " milliseconds");

        this.slaveCancelTimer.schedule(cancelCommandAckTimeout, timeout);
    }

    /*
     * Creates broadcast XMPP message to alert other agents of changes to the running jte process.
     * 
     * @param commandType defines the local command's message
     * @param command map of the component's state and parameters
     * 
     * @return results of message creation as an XML string
     */
    protected String generateBroadcastEvent(CommandType commandType, Map<String, String> command)
    {
        // Builds a ddsbroadcastgenerate element with a stats part (command name, resource as
        // cmdprocess, manager as cmdsource) and a commandinfo part (name, manager, resource as
        // cmdsource and parameters).
        SimpleElement root = new SimpleElement("ddsbroadcastgenerate");
        SimpleElement stats = new SimpleElement("stats");
        root.addElement(stats);

        String managerName = command.get("managername");
        String resourceName = command.get("cmdsource");

        // For these two types, manager and resource come from the engine's priority record, with
        // TRANSFER_PROFILE for a manual job; with no record the map's values stay.
        if ((CommandType.SET_BANDWIDTH_COMMAND == commandType) || (CommandType.COMPONENT_RUN == commandType))
        {
            try
            {
                BandwidthResource bwResource = engine.getPriorityBandwitdthRecord();

                managerName = bwResource.getCommandInitiator();
                if (bwResource.getCommandType() == DdsBandwidthCommandType.MANUAL_JOB)
                {
                    resourceName = CTE_PROFILE_TOKEN;
                } else
                {
                    resourceName = bwResource.getResourceName();
                }
            } catch (ResourceNotDefinedException e)
            {
                // can not determine the priority bandwidth record, use default
            }
        }

        // e.g. REQUEST_BANDWIDTH always reports "reqbandwidth", while SET_BANDWIDTH_COMMAND keeps
        // the incoming methodName.
        String commandName = command.get("methodName"); // used for most often commands

        switch (commandType)
        {
            case REQUEST_BANDWIDTH:
                commandName = "reqbandwidth";
                break;

            case REQUEST_UDP_THRESHOLD:
                commandName = "requdpthreshold";
                break;

            case COMPONENT_INITIAL_START:
                resourceName = CTE_PROFILE_TOKEN;
                commandName = "reqtemplate";
                break;

            case REQUEST_COMPONENT_RUN:
                commandName = "reqcomponentrun";
                break;

            default:
                break;

        }
        stats.addElement(new SimpleElement("cmdname", commandName));
        stats.addElement(new SimpleElement("cmdprocess", resourceName));
        stats.addElement(new SimpleElement("cmdsource", managerName));

        SimpleElement commandInfo = new SimpleElement("commandinfo");
        commandInfo.addElement(new SimpleElement("cmdname", commandName));
        root.addElement(commandInfo);
        commandInfo.addElement(new SimpleElement("cmdmanagername", managerName));
        commandInfo.addElement(new SimpleElement("cmdsource", resourceName));

        SimpleElement params = new SimpleElement("cmdparams");
        commandInfo.addElement(params);

        if (command.get("commandtype") != null)
        {
            params.addElement(new SimpleElement("commandtype", command.get("commandtype")));
        }

        if (command.get("issuername") != null)
        {
            params.addElement(new SimpleElement("issuername", command.get("issuername")));
        }

        // For the set bandwidth, set udp threshold and component run updates, the values are taken from the engine

        if (!(CommandType.SET_BANDWIDTH_COMMAND == commandType || CommandType.SET_UDP_THRESHOLD_COMMAND == commandType || CommandType.COMPONENT_RUN == commandType))
        {
            // Request-type events echo the map: throttle, or agentbandwidth when there is no
            // throttle, plus floor and ceiling when present.
            if (command.get("throttle") != null)
            {
                params.addElement(new SimpleElement("throttle", command.get("throttle")));
            } else if (command.get("agentbandwidth") != null)
            {
                params.addElement(new SimpleElement("throttle", command.get("agentbandwidth")));
            }
            if (command.get("floor") != null)
            {
                params.addElement(new SimpleElement("floor", command.get("floor")));
            }
            if (command.get("ceiling") != null)
            {
                params.addElement(new SimpleElement("ceiling", command.get("ceiling")));
            }
        } else
        {
            // Set and run events report the engine's current throttle, floor and ceiling instead
            // of the request values.
            params.addElement(new SimpleElement("throttle", String.valueOf(engine.getBandwidthThrottle())));
            params.addElement(new SimpleElement("floor", String.valueOf(engine.getMinimumRate())));
            params.addElement(new SimpleElement("ceiling", String.valueOf(engine.getTargetRate())));
        }

        String res = root.asString();

        if (logger.isLoggable(Level.FINEST))
            logger.finest("RemoteCommand generated broadcast: " + res);

        return res;
    }
}
