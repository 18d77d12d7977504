/*
 * Runs external commands and reads or discards their output, finds this JVM's process ID, and
 * checks whether a process ID appears in the system process list. Every child's output is drained,
 * either on the calling thread or by a daemon thread from discardInBackground, so the child cannot
 * stall on a full pipe. processExists runs its scan through executeWithTimeout, which waits a
 * bounded time for a worker thread and returns null if no result arrived in time. Failures mostly
 * become -1, 0, false or log lines instead of exceptions; executeProcessAndGetStdout is the one
 * exception-throwing path.
 */
package com.apple.transporter.util;

import com.apple.transporter.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

public class ProcUtil
{
   private static final int MAXIMUM_PROCESS_LIST_WAIT_TIME_MS = 10000;
   
   public static int executeProcess(String... args)
   {
      ProcessBuilder pb = new ProcessBuilder(args);
      // Merging stderr into stdout lets the single drain thread below empty both streams.
      pb.redirectErrorStream(true);

      try
      {
         Process proc = pb.start();
         discardInBackground(proc.getInputStream());
         // Returns the exit code, or -1 if the process could not be started or the wait was
         // interrupted; output is read and discarded.
         return proc.waitFor();
      }
      catch (Exception e)
      {
         Logger.extreme("Unable to launch process");
         return -1;
      }
   }

   public static String executeProcessAndGetStdout(String... args)
   {
      // Joins the arguments with spaces, for example {"ls", "-l"} becomes "ls -l". This text is
      // used only in the error message.
      String argsAsString = "";
      for (int i = 0 ; i < args.length ; i++)
      {
         argsAsString += args[i];
         if (i + 1 < args.length)
            argsAsString += " ";
      }
       
      Process proc = null;
      BufferedReader stdout = null;
      String stdoutString = "";

      try
      {
         ProcessBuilder pb = new ProcessBuilder(args);
         proc = pb.start();
         // Stderr is drained in the background while stdout is read here, so neither pipe can fill
         // and block the child.
         discardInBackground(proc.getErrorStream());
         stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));

         String line = null;
         // Lines are joined with no separator, so output "a\nb\n" becomes "ab", and a command that
         // prints nothing yields "".
         while ((line = stdout.readLine()) != null)
         {
            if (stdoutString == null)
            {
               stdoutString = line;
            }
            else
            {
               stdoutString += line;
            }
         }
      }
      catch (Exception e)
      {
         // Any start or read failure surfaces as an unchecked exception naming the command, unlike
         // the other methods here.
         throw new RuntimeException("An error occurred executing: " + argsAsString);
      }
      finally
      {
         if (stdout != null)
         {
            try
            {
               stdout.close();
            }
            catch (IOException e)
            {
               Logger.extreme("Unable to close stdout");
            }
         }
         if (proc != null)
         {
            try
            {
               // Waits for the child to exit once its output is consumed. The exit code is
               // ignored.
               proc.waitFor();
            }
            catch (InterruptedException e)
            {
               Logger.extreme("Interrupted waiting for process to complete");
            }
         }
      }
      
      return stdoutString;
   }

   public static int getPid()
   {
      try
      {
         // Relies on the runtime name having the form "pid@host", so "4321@myhost" gives 4321. A
         // different format lands in the fallback.
         return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
      }
      catch (Exception e)
      {
         // fall back to asking a child shell for its parent's ID
      }

      try 
      {
        // The shell's $PPID is the process that launched it, which is this JVM.
        ProcessBuilder pb = new ProcessBuilder("sh", "-c", "echo $PPID");
        Process proc = pb.start();
        BufferedReader stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));         
        String pid = stdout.readLine();
        stdout.close();
        if (pid == null)
        {
           // Empty output and any error below both give 0, so callers cannot tell 0 from a
           // failure.
           return 0;
        }
        return Integer.parseInt(pid);
      }
      catch (Exception e)
      {
         Logger.extreme("Unable to determine process ID. Using zero.");
         return 0;
      }
   }

   /**
    * Attempts to determine if a process with the given ID exists.
    *
    * This method does not guarantee that the answer will be returned in a 
    * timely matter. If the process list cannot be read within the time limit,
    * false is returned.
    */
   public static boolean processExists(final int pid)
   {
      // A failed process scan is logged at warn level everywhere except macOS, where it is logged
      // at debug.
      final boolean errorsAsWarn = !TransportUtil.isOSMac();

      Executable<Boolean> executable = new Executable<Boolean>()
      {
         public Boolean execute()
         {
            Process proc = null;
            BufferedReader stdout = null;
            try
            {
               String[] psArgs = { "ps", "-e" };

               if (ProcUtil.isWindows()) {
                   psArgs = new String[] { "tasklist", "/fo", "csv" };

               }

               ProcessBuilder pb = new ProcessBuilder(psArgs);
               proc = pb.start();
               stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                String line;
               while ((line = stdout.readLine()) != null)
               {
                  // ps lists the PID first; tasklist CSV has the quoted PID in the second column
                  if (line.trim().length() > 0)
                  {
                     // After trimming, ps rows split on single spaces so the PID is token 0. A
                     // tasklist CSV row such as "app.exe","1234",... splits on commas.
                     String[] s = line.trim().split(isWindows() ? "," : " ");
                     try
                     {
                        // Strips the surrounding quotes from the second CSV field. Header rows
                        // such as "PID TTY ..." fail to parse and are skipped by the catch below.
                        String pidString = isWindows() ? s[1].substring(1, s[1].length() - 1) : s[0];
                        int p = Integer.parseInt(pidString);
                        if (p == pid)
                        {
                           // Found it
                            return true;
                        }
                     }
                     catch (NumberFormatException e)
                     {
                        // This isn't a valid row
                     }
                  }
               }
            }
            catch (Exception e)
            {
               if (errorsAsWarn)
               {
                  Logger.warn("exception determining if process exists", e);
               }
               else
               {
                  Logger.debug("exception determining if process exists", e);
               }
            }
            finally
            {
               if (stdout != null)
               {
                  try
                  {
                     stdout.close();
                  }
                  catch (IOException e)
                  {
                     Logger.extreme("Unable to close stdout");
                  }
               }
               if (proc != null)
               {
                  try
                  {
                     proc.waitFor();
                  }
                  catch (InterruptedException e)
                  {
                     Logger.extreme("Interrupted waiting for process to complete");
                  }
            }
            }
            return false;
         }
      };

      Boolean result = executeWithTimeout(executable, MAXIMUM_PROCESS_LIST_WAIT_TIME_MS);
      
      // A null result means the scan did not finish within ten seconds, and that counts as not
      // found.
      return result == null ? false : result.booleanValue();
   }

   public static <T> T executeWithTimeout(final Executable<T> executable, long timeout)
   {
      final Holder<T> holder = new Holder<T>();

      // Inside this anonymous class, synchronized (this) locks the same object r that the caller
      // waits on.
      Runnable r = new Runnable()
      {
         @Override
         public void run()
         {
            holder.held = executable.execute();
            synchronized (this)
            {
               this.notify();
            }
         }
      };

      // The caller holds r's lock before starting the thread, so the worker's notify cannot happen
      // until wait() has released the lock. That prevents a missed wakeup.
      synchronized (r)
      {
         Thread t = new Thread(r);
         t.setDaemon(true);
         t.start();
         try
         {
            if (timeout > 0)
            {
               // wait(timeout) returns on notify or on timeout. On timeout, holder.held is still
               // null and the daemon worker keeps running unobserved.
               r.wait(timeout);
            }
            else
            {
               r.wait();
            }
         }
         catch (InterruptedException e)
         {
            Logger.extreme("Interrupted waiting for process to finish executing");
         }
         // Returns the worker's result, or null on timeout or interrupt.
         return holder.held;
      }
   }

   public static interface Executable<T>
   {
      public T execute();
   };

   private static class Holder<T>
   {
      T held = null;
   }

    public static boolean isWindows() {
        return isOS("windows");
    }

   private static void discardInBackground(final InputStream in)
   {
      Thread t = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            byte[] buf = new byte[4096];
            try
            {
               // The bytes read are thrown away. Only draining matters here.
               while (in.read(buf) != -1)
               {
               }
               in.close();
            }
            catch (IOException e)
            {
               Logger.extreme("Unable to read process output");
            }
         }
      });
      t.setDaemon(true);
      t.start();
   }

    private static boolean isOS(String os) {
        String thisOs = System.getProperty("os.name");
        if (thisOs != null) {
            thisOs = thisOs.trim().toLowerCase();
            // The match is a case-insensitive substring test, so "Windows 10" matches "windows".
            if (thisOs.indexOf(os.trim().toLowerCase()) != -1) {
                return true;
            }
        }

        return false;
    }
}
