package com.apple.transporter.core.transport.log;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.XMLUtil;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UploadProgressReporter observes upload notifications to provide upload progress feedback to the user.
 */
public class UploadProgressReporter {

   /**
    * This is one percentage point expressed as a fraction of 1, matching the 0..1 values passed to
    * the percent formatter.
    */
   private static final float MIN_FILE_UPLOAD_PROGRESS_PERCENT = 0.01f;
   private static final String FIRST_BYTES_TRANSFERRED = "First";
   private static final String CURRENT_BYTES_TRANSFERRED = "Current";

   // completedUploadsSize keeps track of the combined sizes of all completed file uploads in order to compute the
   // overall package progress so far. It is reset to 0 by resetUploadProgressSizes().
   static long totalPkgSize = 0;
   static long completedUploadsSize = 0;
   static Long totalSessionWrittenBytes = null;

   static Map<String,Float> lastLoggedPercentages = null;

   // Whether upload progress should be logged
   private static final AtomicBoolean SHOULD_DISPLAY_PROGRESS = new AtomicBoolean(false);

   // Tracks the last logged bytes transferred for each file.
   // -------------------- HashMap Key: Filename
   // -------------------- Hashmap Value:  Hashmap : {FIRST_BYTES_TRANSFERRED, Long} and {CURRENT_BYTES_TRANSFERRED, Long}
   // For a resumed upload the first set of bytes transferred to the server is the offset of the previously
   // uploaded bytes, so subtracting it gives the bytes transferred in this session.
   private static Map<String, Map<String,Long>>  lastLoggedBytesTransferred = null;
   private static Boolean isResumedUpload = null;
   private static Boolean isRetry = null;

   private static UploadProgressReporter sharedInstance = null;

   private boolean _registeredForNotifications = false;

   /**
    * This lazy initialisation has no locking, so the singleton is meant to be created from one
    * thread.
    */
   public static UploadProgressReporter sharedInstance() {
      if (sharedInstance == null) {
         sharedInstance = new UploadProgressReporter();
      }
      return sharedInstance;
   }

   public static boolean shouldDisplayProgress() {
      return SHOULD_DISPLAY_PROGRESS.get();
   }

   public static void setShouldDisplayProgress(boolean shouldDisplayProgress) {
      SHOULD_DISPLAY_PROGRESS.set(shouldDisplayProgress);
   }

   private UploadProgressReporter() {
   }

   public void setupToLogUploadProgress() {
      // Observers are added only once per instance, so repeated calls don't produce duplicate log
      // lines for each notification.
      if (_registeredForNotifications) {
         // No need to worry about setting up multiple registrations for logUploadProgressForPackage

         return;
      }

      NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
      defaultCenter.addObserver(this, "logUploadProgressForPackage", "FileInPackageUploadSucceeded", null);
      defaultCenter.addObserver(this, "prepareForNewUpload", "PreparingToUploadFilesInPackage", null);
      defaultCenter.addObserver(this, "logUploadProgressForFile", "FileHasBeenPartiallyUploaded", null);
      defaultCenter.addObserver(this, "logTotalBytesTransferredForSession", "TotalBytesWrittenToServer", null);

      _registeredForNotifications = true;
      return;
   }

   /**
    * Prepares the class for new files to be uploaded. Resets the per-file tracking maps and, when progress is displayed, calculates the total combined filesizes of the files that will be uploaded.
    *
    */
   public static void setTotalPackageSizeWithFiles(TransportablePackage pkg, List<File> filesToUpload) {

      // The maps are recreated even when the method returns early, so per-file tracking still
      // works with an empty or null file list or when progress is hidden.
      lastLoggedPercentages = new HashMap<String, Float>();
      lastLoggedBytesTransferred = new HashMap<String, Map<String, Long>>();

      if ((filesToUpload == null) || (filesToUpload.size() == 0) || !shouldDisplayProgress()) {
         return;
      }

      Logger.info("Computing total size of files to upload ...");

      // A null sum means sizing failed; the per-file percentage map is then left empty and
      // totalPkgSize keeps its previous value.
      Long pkgSize = CoreTransportUtil.fileSizeSumForFiles(pkg, filesToUpload);
      if (pkgSize == null) {
         Logger.error("An error occurred while computing the total size of the files to upload.");
         return;
      }

      // add files into the map for lastPercentage logging
      for (File oneFile : filesToUpload) {
         Logger.extreme("  adding file for % complete logging: " + oneFile.getName() + " , size: " + (pkg == null ? oneFile.length() : pkg.getFileSize(oneFile)));
         lastLoggedPercentages.put(oneFile.getName(),0f);
      }

      Logger.debug("Setting total size of files for upload to: " + pkgSize);

      totalPkgSize = pkgSize;

      Logger.info("Done computing total size of files to upload.");
   }

   /**
    * Resets the sizes associated with keeping tracking of upload progress
    *
    */
   public static void resetUploadProgressSizes() {
      lastLoggedPercentages = null;
      lastLoggedBytesTransferred = null;
      isResumedUpload = null;
      isRetry = null;

      Logger.debug("Resetting sizes for progress logging");
      totalPkgSize = 0;
      completedUploadsSize = 0;

      totalSessionWrittenBytes = null;

      return;
   }

   /**
    * Logs the current progress of the package based on the files that have been uploaded.
    *
    * Ex: 'Package upload progress: 55% completed'
    *
    */
   public void logUploadProgressForPackage(Notification aNotification) {
      if (aNotification == null) {
         return;
      }

      try {

         File oneFile = (File) aNotification.getObject();
         if ((oneFile == null) || !oneFile.exists()) {
            Logger.debug("Log upload progress called with non-existent file");
            return;
         }

         TransportablePackage itmsPackage = (TransportablePackage) aNotification.getUserInfo().get("Package");
         // This is added before the total-size and display checks. completedUploadsSize therefore
         // grows even when progress is not shown or the total is unknown.
         completedUploadsSize += itmsPackage == null ? oneFile.length() : itmsPackage.getFileSize(oneFile);

         // The total stays 0 when progress display is off or size computation failed, and
         // returning here avoids dividing by zero.
         if (totalPkgSize == 0L) {
            return;
         }

         if (!shouldDisplayProgress()) {
            return;
         }

         // Compute the percentage to display
         float percentComplete = (float) completedUploadsSize / totalPkgSize;
         // A value just below 1 would round to 100% in the percent format, so it is held at 99%
         // until the package is fully complete.
         if ((percentComplete > .99f) && (percentComplete < 1.0f)) {
            percentComplete = (float) 0.99;
         }

         NumberFormat df = NumberFormat.getPercentInstance();
         df.setMaximumFractionDigits(2);

         String percentCompleteRounded  = df.format(percentComplete);

         Logger.info("Package upload progress: " + percentCompleteRounded + " completed");
      }
      catch (Throwable t) {
         Logger.error("An error occurred while logging the upload progress of a package.", t);
      }
   }

   /**
    * Prepares the progress state before starting a new upload. Progress sizes are reset unless the upload is a retry, then the total size of the files to upload is computed.
    *
    */
   public void prepareForNewUpload(Notification aNotification) {
      if (aNotification == null) {
         return;
      }

      try {
         Map<String, ?> userInfo = aNotification.getUserInfo();

         // Progress sizes are kept across retries.
         Boolean tempIsRetry = (Boolean) userInfo.get("IsRetry");
         // Only an explicit false resets the totals. A missing IsRetry value keeps the sizes from
         // the previous attempt, just as a retry does.
         if (tempIsRetry != null && tempIsRetry == false) {
             resetUploadProgressSizes();
         }

         isResumedUpload = (Boolean) userInfo.get("IsResumedUpload");
         isRetry = (Boolean) userInfo.get("IsRetry");

         if (isResumedUpload == null) {
            isResumedUpload = false;
         }

         if (isRetry == null) {
            isRetry = false;
         }

         List<File> filesToUpload = (List<File>) aNotification.getObject();
         TransportablePackage pkg = (TransportablePackage) userInfo.get("Package");

         setTotalPackageSizeWithFiles(pkg, filesToUpload);
      }
      catch (Throwable t) {
         Logger.error("An error occurred while preparing the progress indicator for new files to be uploaded.", t);
      }
   }

   public void logTotalBytesTransferredForSession(Notification aNotification) {
      if (aNotification == null) {
         return;
      }

      // Once set, this session-wide count takes priority over the per-file sums in
      // totalLastLoggedBytesTransferredForAllFiles.
      totalSessionWrittenBytes =(Long) aNotification.getObject();
   }

   public void logUploadProgressForFile(Notification aNotification) {
      if (aNotification == null) {
         return;
      }

      try {
         // Takes a filename, bytes written and file size and logs the file's progress.
         String fileName = (String) aNotification.getObject();
         Map<String, ?> userInfo = aNotification.getUserInfo();
         Long bytesWritten = (Long) userInfo.get("BytesWritten");
         Long fileSize     = (Long) userInfo.get("FileSize");

         if (fileName == null) {
            fileName = "*Unknown*";
         }

         // Bail early if we don't have size information, but still report that a chunk has been uploaded
         if ((bytesWritten == null) || (fileSize == null)) {
            if (shouldDisplayProgress()) {
               Logger.info("A chunk of the file, " + fileName + " has been uploaded.");
            }
            return;
         }

         String justFilename = NSPathUtilities.lastPathComponent(fileName);
         float lastLoggedPercentage = 0.0f;

         // A file missing from the map starts at 0%, which lets it log as soon as it passes 1%.
         if (lastLoggedPercentages != null) {
            // only give it a value if it exist within the map
            Float temp = lastLoggedPercentages.get(justFilename);
            if (temp != null) {
               lastLoggedPercentage = temp.floatValue();
            }
         }

         // For a resumed upload the first bytes written are recorded as the offset.
         // The lastLoggedBytesTransferred map is reset at every new call to setTotalPackageSizeWithFiles.
         if (lastLoggedBytesTransferred != null && bytesWritten != null) {

            final String fileNameForLambda = justFilename;

            Map<String,Long> infoForFile = lastLoggedBytesTransferred.computeIfAbsent(fileNameForLambda, k -> new HashMap<String, Long>());

            // The first report for a file fixes its baseline. On a resumed upload that report is
            // the offset already on the server, so CURRENT stays unset until a later report
            // arrives. A fresh upload uses a baseline of 0 and counts the first report as current.
            if (infoForFile.get(FIRST_BYTES_TRANSFERRED) == null) {
               // isResumedUpload is unboxed here, so this line relies on prepareForNewUpload
               // having set it to a non-null value before any file progress arrives.
               if (!isResumedUpload) {
                  infoForFile.put(FIRST_BYTES_TRANSFERRED, 0L);
                  infoForFile.put(CURRENT_BYTES_TRANSFERRED,bytesWritten.longValue());
               } else {
                  infoForFile.put(FIRST_BYTES_TRANSFERRED, bytesWritten);
               }
            } else {
               infoForFile.put(CURRENT_BYTES_TRANSFERRED,bytesWritten);
            }
         }

         long bytesWrittenLong = (long) bytesWritten;
         long fileSizeLong = (long) fileSize;

         // The integer division truncates to whole percents before scaling, e.g. 1234 of 10000
         // bytes gives 1234*100/10000 = 12, then 0.12. A zero file size keeps the last logged
         // value instead of dividing by zero.
         float percentComplete = fileSizeLong == 0 ? lastLoggedPercentage : bytesWrittenLong * 100 / fileSizeLong / 100.0f;

         NumberFormat df = NumberFormat.getPercentInstance();
         df.setMaximumFractionDigits(2);

         String percentCompleteRounded  = df.format(percentComplete);

         // A line is logged only when the file has advanced more than one percent past the last
         // logged step, or has reached exactly 100%. Without this gate every chunk notification
         // would be logged.
         if (!(((percentComplete - lastLoggedPercentage) > MIN_FILE_UPLOAD_PROGRESS_PERCENT) || (percentComplete == 1.0f))) {
            // We have not advanced past the next percentage to log, so do not print anything
            return;
         }

         // Round down to the last whole percentage step
         if (percentComplete != 1.0f) {
            // Storing the floored step rather than the exact value keeps later lines on whole
            // percents. For example, 0.127 is stored as 0.12, so the next line is written once
            // progress passes 0.13.
            lastLoggedPercentage = ((float) Math.floor((double) (percentComplete / MIN_FILE_UPLOAD_PROGRESS_PERCENT)) * MIN_FILE_UPLOAD_PROGRESS_PERCENT);
         } else {
            // Reset for the next upload
            lastLoggedPercentage = 0.0f;
         }
         if (lastLoggedPercentages != null) {
            Float temp = lastLoggedPercentage;
            lastLoggedPercentages.put(justFilename, temp);
         }

         if (shouldDisplayProgress()) {
            Logger.info("     File: " + fileName + " " + bytesWritten + "/" + fileSize + ", " + percentCompleteRounded + " completed");
            if (XMLUtil.shouldGenerateXML()) {
               XMLUtil.XMLTag tag = new XMLUtil.XMLTag("file_progress", 1);
               tag.addAttribute("filename", fileName);
               tag.addAttribute("size", String.valueOf(fileSize));
               tag.addAttribute("bytes_written", String.valueOf(bytesWritten));
               String xml = tag.marshall();
               XMLUtil.writeXML(xml);
            }
         }
      }
      catch (Throwable t) {
         Logger.error("An error occurred while logging the upload progress of a file.", t);
      }
   }

   // Misspelled name kept for compatibility. Use totalLastLoggedBytesTransferredForAllFiles() instead
   @Deprecated
   public static Long totalLastLoggedBytesTransferedForAllFiles() {
      return totalLastLoggedBytesTransferredForAllFiles();
   }

   /**
    * Returns the total bytes transferred in the transport session.
    *
    * If the session total has been reported, that value is returned. Otherwise the sum over all files of the current bytes transferred minus the first bytes transferred is returned.
    * @return The total bytes transferred for a transport session, or null if no upload has been prepared.
    *
    */
   public static Long totalLastLoggedBytesTransferredForAllFiles() {
      // A reported session total wins even when per-file data exists. It is only cleared by
      // resetUploadProgressSizes.
      if (totalSessionWrittenBytes != null) {
         return totalSessionWrittenBytes.longValue();
      }
      if (lastLoggedBytesTransferred == null) {
         return null;
      }
      if (lastLoggedBytesTransferred.size() == 0) {
         return 0L;
      }
      long totalBytes = 0;
      for (String key : lastLoggedBytesTransferred.keySet()) {
         HashMap<String,Long> infoForFile = (HashMap<String,Long>) lastLoggedBytesTransferred.get(key);
         long bytesDelta = 0;
         // Files without both values recorded add nothing.
         if (infoForFile != null) {
            Long current = infoForFile.get(CURRENT_BYTES_TRANSFERRED);
            Long first = infoForFile.get(FIRST_BYTES_TRANSFERRED);
            if (current != null && first != null) {
               // A current value at or below the baseline contributes 0, so no negative deltas are
               // added.
               if (current.longValue() > first.longValue()) {
                  bytesDelta = current.longValue() - first.longValue();
               }
            }
         }

         totalBytes += bytesDelta;
      }
      return totalBytes;
   }

   /**
    * Returns the transporter's best estimate for bytes on the server.
    * In a resume case, this includes the resume offset.
    * So this isn't useful for computing how much data was actually transferred this session.
    * For that, see {@link #totalLastLoggedBytesTransferredForAllFiles()}
    * @return Long of bytes on the server for all files in the transport session.
    */
   public static Long totalBytesOnServerForAllFiles() {
      if (lastLoggedBytesTransferred == null) {
         return null;
      }
      if (lastLoggedBytesTransferred.size() == 0) {
         return 0L;
      }
      long totalBytes = 0;
      for (String key : lastLoggedBytesTransferred.keySet()) {
         HashMap<String,Long> infoForFile = (HashMap<String,Long>) lastLoggedBytesTransferred.get(key);
         long bytes = 0;
         if (infoForFile != null) {
            // With no current value, the resume offset alone is counted as the bytes already on
            // the server.
            if (null == infoForFile.get(CURRENT_BYTES_TRANSFERRED)) {
               Long first = infoForFile.get(FIRST_BYTES_TRANSFERRED);
               if (first != null) {
                  bytes += first.longValue();
               }
            } else {
               bytes += infoForFile.get(CURRENT_BYTES_TRANSFERRED).longValue();
            }
         }
         totalBytes += bytes;
      }
      return totalBytes;
   }
}
