package com.apple.transporter.core.util;

import com.apple.transporter.core.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

/**
 * Process utilities.
 */
public class ProcUtil {
    private static final int MAXIMUM_PROCESS_LIST_WAIT_TIME_MS = 10_000;

    /**
     * Executes a process based on the parameters provided.
     * @param args the strings to be used for process execution
     * @return the exit code of the executed process, or -1 if it could not be run
     */
    public static int executeProcess(final String... args) {
        final ProcessBuilder pb = new ProcessBuilder(args);
        Process proc = null;
        try {
            pb.redirectErrorStream(true);
            proc = pb.start();
            // Merged output is read and discarded here, so a child that writes a lot cannot
            // stall this wait on a full pipe buffer.
            final InputStream out = proc.getInputStream();
            final byte[] buf = new byte[4096];
            while (out.read(buf) != -1) {
                // discard
            }
            out.close();
            return proc.waitFor();

        } catch (final Exception e) {
            // Failures to start and interrupted waits both collapse to -1.
            Logger.extreme("Unable to launch process");
            return -1;
        }
    }

    /**
     * Executes a process based on the parameters provided and returns the data on stdout.
     * @param args the strings to be used for process execution
     * @return the data on stdout generated from executing the process described
     * @throws RuntimeException if unable to start the process
     */
    public static String executeProcessAndGetStdout(final String... args) {
        // build arg string for reference (if exception needs to be thrown)
        String argsAsString = "";
        for(int i = 0; i < args.length; i++) {
            argsAsString += args[i];
            if(i+1 < args.length) {
                argsAsString += " ";
            }
        }

        final ProcessBuilder pb = new ProcessBuilder(args);
        Process proc = null;
        BufferedReader stdout = null;
        String stdoutString="";
        try {
            // if we can't start process (error is most likely IOException), throw Runtime Exception
            proc = pb.start();
            drainInBackground(proc.getErrorStream());

            stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = null;
            // Lines are concatenated without separators, e.g. "a" and "b" become "ab".
            while((line = stdout.readLine()) != null) {
                // stdoutString starts as "", so the null branch is never taken.
                if(stdoutString == null) {
                    stdoutString = line;
                } else {
                    stdoutString += line;
                }
            }
        } catch (final Exception e) {
            // throwing a runtime exception --this method should only be used when the user is highly confident that the
            // process will run without issue.
            throw new RuntimeException("An error occurred executing: " + argsAsString);
        } finally {
            if(stdout != null) {
                try {
                    stdout.close();
                } catch(IOException e) {
                    Logger.extreme("Unable to close stdout");
                }
            }

            if(proc != null) {
                try {
                    // Waits for the child to exit even after its output is drained, so the method
                    // returns only once the process has finished.
                    proc.waitFor();
                } catch(InterruptedException e) {
                    Logger.extreme("Interrupted waiting for process to complete");
                }
            }

        }

        return stdoutString;
    }

    // Reads and discards a stream on a daemon thread until it ends.
    private static void drainInBackground(final InputStream in) {
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] buf = new byte[4096];
                try {
                    while (in.read(buf) != -1) {
                        // discard
                    }
                    in.close();
                } catch (IOException e) {
                    Logger.extreme("Unable to read process error stream");
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * This operation attempts to determine this process's pid.
     * @return the ID of this process (or zero if it can't be determined)
     */
    public static int getPid() {
        // first check to see if JVM can give us this information
        try {
            // The runtime name usually has the form "pid@host", e.g. "1234@myhost" gives 1234; any
            // parse failure falls through.
            return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
        } catch(Exception e) {}

        // next see if environment variable gives is the information however working dir is not likely to be correct
        try {
            // No shell is involved, so "$PPID" is passed literally to echo and parsing it fails,
            // which ends in the zero fallback.
            final ProcessBuilder pb = new ProcessBuilder("echo", "$PPID");
            final Process proc = pb.start();
            final BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            final String pid = stdout.readLine();
            stdout.close();
            return (null == pid) ? 0 : Integer.parseInt(pid);
        } catch(Exception e2) {
            Logger.extreme("Unable to determine process ID. Using zero.");
        }

        return 0;
    }

    /**
     * Determines if a process exists and also determines how to report errors -- debug on macs,
     * warning on other systems
     * @param pid the pid of the process to search for
     */
    public static boolean processExists(final int pid) {
        // Read once here, then used inside the executable to pick the log level for failures.
        final boolean errorsAsWarn = !OperatingSystemUtil.isOSMac();
        final Executable<Boolean> executable = new Executable<Boolean>() {
            @Override
            public Boolean execute() {
                Process proc = null;
                BufferedReader stdout = null;
                try {
                    // call ps -e on unix-like systems
                    // assume 'tasklist /fo csv' on windows since we don't have a unix-like executable there
                    String[] psArgs = new String[] {"ps", "-e"};
                    if(OperatingSystemUtil.isOSWindows()) {
                        psArgs = new String[] {"tasklist", "/fo", "csv"};
                    }

                    final ProcessBuilder pb = new ProcessBuilder(psArgs);
                    proc = pb.start();
                    stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                    String line;
                    while ((line = stdout.readLine()) != null) {
                        if (line.trim().length() > 0) {
                            // Windows tasklist output is CSV; unix ps output is split on single
                            // spaces.
                            final String s[] = line.trim().split(OperatingSystemUtil.isOSWindows() ? "," : " ");
                            try {
                                // on windows, format will be like this:
                                // "Idle","0","Services","0","320 K"
                                // the pid would be the second value (s[1]) and it will have double quotes around it
                                // so substring to remove the double quotes
                                final String pidString = (OperatingSystemUtil.isOSWindows()) ? s[1].substring(1, s[1].length() - 1) : s[0];
                                // Header lines and other non-numeric fields throw
                                // NumberFormatException and are skipped.
                                final int p = Integer.parseInt (pidString);
                                if (p == pid) {
                                    return true;
                                }
                            } catch (final NumberFormatException ex) {
                                // ignore
                            }
                        }
                    }
                } catch (final Exception ex) {
                    // log the failure and report the process as not found
                    if(errorsAsWarn) {
                        Logger.warn("exception determining if process exists", ex);
                    } else {
                        Logger.debug("exception determining if process exists", ex);
                    }

                } finally {
                    if(stdout != null) {
                        try {
                            stdout.close();
                        } catch(IOException e) {
                            Logger.extreme("Unable to close stdout");
                        }
                    }

                    if(proc != null) {
                        try {
                            proc.waitFor();
                        } catch(InterruptedException e) {
                            Logger.extreme("Interrupted waiting for process to complete");
                        }
                    }
                }

                return false;
            }
        };

        // Bounded at 10 seconds; a slow listing is reported as not existing.
        final Boolean result = ProcUtil.executeWithTimeout(executable, MAXIMUM_PROCESS_LIST_WAIT_TIME_MS);
        // A null result means the timeout elapsed before the listing finished.
        return (result==null) ? false : result.booleanValue(); // if timed out then return false
    }

    /**
     * The interface for processes whose completion should be timed out.
     */
    public interface Executable<T> {
        /**
         * Execute the process.
         */
        public T execute();
    }

    /**
     * A class to hold a value that can be returned by the Executable.  The value needs to be final since it's being
     * set inside a class which implements Runnable however, this prevents the holder from doing something in its constructor
     * so this class makes that possible.
     */
    private static class Holder<T> {
        /**
         * A mutable field lets the anonymous Runnable hand back a value while its captured
         * reference stays final.
         */
        T held = null;
    }

    // Runs the executable on a daemon thread and waits up to the timeout (zero or less waits indefinitely).
    // Returns null if the executable did not finish in time.
    public static <T> T executeWithTimeout(final Executable<T> executable, final long timeout) {
        final Holder<T> holder = new Holder<T>();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // The result is stored before notify, so the waiting caller sees it once woken.
                holder.held = executable.execute(); // instructions in this positions are complements of wait() running in the notify() statements
                // The lock here is the Runnable itself, which is the same object the caller waits
                // on.
                synchronized(this) {
                    notify(); // the only way of returning something other than void from a Runnable
                }
            }
        };

        // start the process, and wait for it to complete
        synchronized(r) { // BY holding the lock the thread will start, but not be able to complete, until wait() is called above and has release it's lock
            final Thread t = new Thread(r);
            t.setDaemon(true);
            t.start();
            try {
                if(timeout > 0) {
                    // wait may also return spuriously, which is treated as a timeout and yields
                    // null.
                    r.wait(timeout);
                } else {
                    r.wait();
                }
            } catch(final InterruptedException e) {
                Logger.extreme("Interrupted waiting for process to finish executing");
            }

            // Null on timeout or interrupt; the worker thread keeps running in the background.
            return holder.held; // instructions in this position are complements of the run() call's instructions above
        }
    }
}
