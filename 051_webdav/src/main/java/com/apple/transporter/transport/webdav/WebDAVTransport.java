/*
 * Uploads a package folder, or a single file, to a WebDAV server through the WebDAV connection
 * type and reports the result as a TransportReturnValue. uploadPackage and uploadFile each open
 * one connection from username, password, serverName and folderPath, create or enter the remote
 * folder, push files and close the connection in a finally block. For a package upload it first
 * reads the remote listing into a name-to-size/date map. With resume or retry it deletes stale
 * remote files, and it uploads only what filesToBeUploaded returns. After the upload it reads the
 * listing again to confirm nothing is missing. Large files go up in byte-range chunks while a
 * ProgressMonitor watches heartbeats, and abort sets a stall flag that stops the chunk loop.
 */
package com.apple.transporter.transport.webdav;

import com.apple.transporter.core.log.Logger;
import com.apple.transporter.core.transport.CertificateSupplier;
import com.apple.transporter.core.transport.ChunkedFileSource;
import com.apple.transporter.core.transport.ServerConnectionException;
import com.apple.transporter.core.transport.TransportCharacteristics;
import com.apple.transporter.core.transport.TransportInterface;
import com.apple.transporter.core.transport.TransportReturnValue;
import com.apple.transporter.core.transport.TransportStalledException;
import com.apple.transporter.core.transport.TransportType;
import com.apple.transporter.core.transport.TransportWebService;
import com.apple.transporter.core.transport.TransportablePackage;
import com.apple.transporter.core.transport.util.CoreTransportUtil;
import com.apple.transporter.core.transport.util.FileChunkUtil;
import com.apple.transporter.core.transport.util.TransportUtil;
import com.apple.transporter.core.util.CoreFileUtil;
import com.apple.transporter.core.util.NSPathUtilities;
import com.apple.transporter.core.util.ProgressMonitor;
import com.apple.transporter.core.webservice.WebServiceInvoker;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.osgi.service.component.annotations.Component;

@Component
public class WebDAVTransport implements TransportInterface, TransportCharacteristics, ProgressMonitor.Monitorable {
   /**
    * When set, prepareWebDAVFolders enters the existing remote folder instead of creating it, and
    * putFileOnServer continues a chunked file from the remote size already recorded.
    */
   private boolean resumeFlag;
   /**
    * Name of the remote folder for a package upload, or the remote file name for uploadFile.
    * gatherAlreadyUploadedFilesInfo also uses it to keep the folder itself out of the listing map.
    */
   private String newPackageName;
   /**
    * Only the first entry is used, through serverName().
    */
   private List<String> serverNames;
   private String folderPath;
   private String username;
   private String password;
   private int transportPort;
   private String transportArea;
   /**
    * May be null for uploadFile. Every size lookup then falls back to File.length(), and chunk
    * reads come from a plain random-access file source.
    */
   private TransportablePackage itmsPackage;
   private String diagnosticPath;
   /**
    * Stays null until putFilesOnWebDAV finishes its file loop without an exception.
    */
   private Long transferTimeInMilliseconds;
   private boolean isRetry;
   /**
    * Reset before each multi-file upload and set by abort(). putFileOnServer reads it before each
    * chunk and again after the upload.
    */
   private boolean isStalled = false;
   /**
    * Cache for transportLogFileName. It is only filled when a path was built, so a failed attempt
    * is tried again on the next call.
    */
   private String logFileName;
   private TransportWebService transportWebService;
   private static final String davLogFileName = "webdav-transfer.log";

   public void setTransportWebService(TransportWebService transportWebService) {
      this.transportWebService = transportWebService;
   }

   public void setTransportArea(String value) {
      this.transportArea = value;
   }

   public String transportArea() {
      return this.transportArea;
   }

   public void setTransportPort(int value) {
      this.transportPort = value;
   }

   public int transportPort() {
      return this.transportPort;
   }

   public void setResumeFlag(boolean value) {
      this.resumeFlag = value;
   }

   public boolean resumeFlag() {
      return this.resumeFlag;
   }

   public void setNewPackageName(String value) {
      this.newPackageName = value;
   }

   public String newPackageName() {
      return this.newPackageName;
   }

   public void setCpuToken(String value) {
   }

   public void setServerNames(List<String> value) {
      this.serverNames = value;
   }

   public List<String> serverNames() {
      return this.serverNames;
   }

   /**
    * Returns the first configured server, or null when the list is null or empty. The emptiness
    * checks in both upload methods rely on this null.
    */
   public String serverName() {
      if (this.serverNames() != null && this.serverNames().size() != 0) {
         return this.serverNames.get(0);
      } else {
         return null;
      }
   }

   public void setFolderPath(String value) {
      this.folderPath = value;
   }

   public String folderPath() {
      return this.folderPath;
   }

   public void setItmsPackage(TransportablePackage value) {
      this.itmsPackage = value;
   }

   public TransportablePackage itmsPackage() {
      return this.itmsPackage;
   }

   public void setUsername(String value) {
      this.username = value;
   }

   public String username() {
      return this.username;
   }

   public void setPassword(String value) {
      this.password = value;
   }

   public String password() {
      return this.password;
   }

   /**
    * The setters here with empty bodies exist for TransportInterface. This transport keeps none of
    * these values.
    */
   public void setCertificateSupplier(CertificateSupplier certificateSupplier) {
   }

   public void setTransportPodToken(String value) {
   }

   public void setDecryptionKey(String key) {
   }

   public void setSharedDecryptionSeed(String seed) {
   }

   /**
    * Builds the log path on first use. The folder sits under java.io.tmpdir and is named after the
    * package name without its extension, plus a timestamp and "_WebDAV". It returns null when the
    * temp directory, the package or the folder cannot be had.
    */
   public String transportLogFileName() {
      if (this.logFileName == null) {
         String tmpDirPropertyValue = System.getProperty("java.io.tmpdir");
         String tmpDir = null;

         try {
            tmpDir = CoreFileUtil.absolutePathForPath(tmpDirPropertyValue);
         } catch (IOException ioe) {
            Logger.info("An error occurred trying to get the absolute path for the 'java.io.tmpdir' System property.", ioe);
            this.logFileName = null;
            return this.logFileName;
         }

         // A null or empty absolute temp path cannot hold the log folder, so the else branch gives
         // up with null.
         if (tmpDir != null && tmpDir.length() != 0) {
            Calendar now = Calendar.getInstance();
            // The folder name comes from the package name, so with no package there is nothing to
            // name it after.
            if (this.itmsPackage() == null) {
               this.logFileName = null;
               return this.logFileName;
            } else {
               String parentDirName = NSPathUtilities.stringByDeletingPathExtension(this.itmsPackage().packageName());
               // The Calendar field numbers are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and
               // SECOND. They are appended without padding, so "Sample.itmsp" becomes "Sample_"
               // followed by those digits run together, then "_WebDAV".
               parentDirName = parentDirName + "_" + now.get(1) + now.get(2) + now.get(5) + now.get(11) + now.get(12) + now.get(13) + "_WebDAV";
               File fullDirFile = new File(tmpDir, parentDirName);
               if (!fullDirFile.exists()) {
                  boolean didMakeDir = fullDirFile.mkdirs();
                  if (!didMakeDir) {
                     Logger.info("Could not create the directory '" + fullDirFile + "'.  Cannot create the WebDAV log file.");
                     this.logFileName = null;
                     return this.logFileName;
                  }

                  // deleteOnExit is registered for the folder only when this call created it. The
                  // file below is registered later, and Java deletes such files in reverse order
                  // of registration, so the file goes before its folder.
                  fullDirFile.deleteOnExit();
               }

               File logFile = new File(fullDirFile, "webdav-transfer.log");

               try {
                  this.logFileName = logFile.getCanonicalPath();
               } catch (IOException ioex) {
                  Logger.info("Could not get the full WebDAV log file path.  No WebDAV log file will be created.", ioex);
                  this.logFileName = null;
               } finally {
                  logFile.deleteOnExit();
               }

               return this.logFileName;
            }
         } else {
            Logger.info("Could not get 'java.io.tmpdir' from the System's properties.  Cannot create the WebDAV log file.");
            this.logFileName = null;
            return this.logFileName;
         }
      } else {
         return this.logFileName;
      }
   }

   public Long transferTimeInMilliseconds() {
      return this.transferTimeInMilliseconds;
   }

   public boolean isRetry() {
      return this.isRetry;
   }

   public void setIsRetry(boolean value) {
      this.isRetry = value;
   }

   public TransportReturnValue uploadPackage(boolean willRetry) throws ServerConnectionException {
      // All of server, package, new package name and folder path must be set. Otherwise the method
      // returns a failure whose second argument is false, without touching the network.
      if (this.serverName() != null && this.serverName().length() != 0 && this.itmsPackage() != null && this.newPackageName() != null && this.newPackageName().length() != 0 && this.folderPath() != null && this.folderPath().length() != 0) {
         boolean packageUploadedWithoutProblems = false;
         WebDAV wdr = null;

         try {
            // The connection starts at serverName plus folderPath. The package folder path is then
            // built from the connection's own path plus newPackageName, so it is a server path
            // rather than a full URL.
            String initialDirectory = CoreTransportUtil.remoteFilePath(this.serverName(), this.folderPath(), TransportType.DAV);
            Logger.info("Starting to upload the package's files (" + this.itmsPackage.packageName() + ") ...");
            wdr = this.createConnectionToWebDAVURL(initialDirectory, this.transportLogFileName(), this.transportWebService);
            String remoteFolderPath = CoreTransportUtil.remoteFilePath(wdr.getPath(), this.newPackageName(), TransportType.DAV);
            Map<String, Map<String, Object>> alreadyUploadedFilesInfo = null;
            if (wdr != null) {
               boolean shouldAttemptUpload = this.prepareWebDAVFolders(wdr, remoteFolderPath);
               // Only a resumed or retried upload can find earlier files on the server. Their
               // listing drives the deletion of stale files and the choice of which files still
               // need uploading.
               if (shouldAttemptUpload && (this.resumeFlag() || this.isRetry())) {
                  alreadyUploadedFilesInfo = this.gatherAlreadyUploadedFilesInfo(wdr);
                  // Deletion removes successfully deleted names from the map. The map then given
                  // to filesToBeUploaded no longer lists those files.
                  shouldAttemptUpload = this.deleteOldFilesOnWebDAV(wdr, remoteFolderPath, alreadyUploadedFilesInfo);
               }

               if (shouldAttemptUpload) {
                  List<File> listOfFilesToUpLoad = this.itmsPackage().filesToBeUploaded(alreadyUploadedFilesInfo, this);
                  // With resume and nothing left to send, the package counts as already on the
                  // server.
                  if ((listOfFilesToUpLoad == null || listOfFilesToUpLoad.size() == 0) && this.resumeFlag()) {
                     packageUploadedWithoutProblems = true;
                     Logger.info("The package: " + this.itmsPackage().packageName() + " has already been uploaded to Apple's webDAV.");
                  } else if ((listOfFilesToUpLoad != null && listOfFilesToUpLoad.size() != 0) || this.resumeFlag()) {
                     Logger.debug("Uploading files to Apple's webDAV");
                     // The listing is read again after the put so that the recheck and the finish
                     // notification see the real server state, not the state from before the
                     // upload.
                     packageUploadedWithoutProblems = this.putFilesOnWebDAV(wdr, listOfFilesToUpLoad, remoteFolderPath, alreadyUploadedFilesInfo);
                     alreadyUploadedFilesInfo = this.gatherAlreadyUploadedFilesInfo(wdr);
                     if (packageUploadedWithoutProblems) {
                        // Success is kept only if the fresh listing is non-empty and the recheck
                        // with the extra false argument finds no file still to upload.
                        listOfFilesToUpLoad = this.itmsPackage().filesToBeUploaded(alreadyUploadedFilesInfo, this, false);
                        if (alreadyUploadedFilesInfo == null || alreadyUploadedFilesInfo.isEmpty() || !listOfFilesToUpLoad.isEmpty()) {
                           packageUploadedWithoutProblems = false;
                        }
                     }
                  } else {
                     packageUploadedWithoutProblems = true;
                     Logger.info("No files need to be uploaded in the package: " + this.itmsPackage().packageName());
                  }

                  TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, this.itmsPackage);
                  if (packageUploadedWithoutProblems && listOfFilesToUpLoad != null && listOfFilesToUpLoad.size() > 0) {
                     Logger.info("The package's files (" + this.itmsPackage.packageName() + ") uploaded successfully.");
                  }
               } else {
                  Logger.error("An error occurred while uploading the package: " + this.itmsPackage.packageName());
               }
            }
         } catch (ConnectException ce) {
            Logger.error("The connection to Apple's webDAV has timed out.", ce);
         } catch (SocketException se) {
            Logger.error("An error occurred while uploading the package: " + this.itmsPackage.packageName() + ".", se);
            // Only a socket reset is turned into ServerConnectionException, so the caller can
            // retry. Every other exception is logged and ends as a false result below.
            throw new ServerConnectionException("Connection was reset prematurely by host. Will attempt to retry", this);
         } catch (MalformedURLException mue) {
            Logger.error("The URL to Apple's webDAV is malformed.", mue);
         } catch (HttpException he) {
            Logger.error("An error occurred while processing the http request for the webDAV upload.", he);
         } catch (IOException ioe) {
            Logger.error("An error occurred while uploading the package: " + this.itmsPackage.packageName() + ".", ioe);
         } catch (Throwable t) {
            Logger.error("An error occurred while uploading the package: " + this.itmsPackage.packageName() + ".", t);
         } finally {
            this.closeWebDAVConnection(wdr);
         }

         // The second argument is true here because the parameters were valid, even when the
         // upload itself failed.
         return CoreTransportUtil.transportReturnValue(packageUploadedWithoutProblems, true, this);
      } else {
         return CoreTransportUtil.transportReturnValue(false, false, this);
      }
   }

   /**
    * Uploads one local file under the name newPackageName into folderPath. Unlike uploadPackage it
    * needs username and password and does not need a package. The service argument is passed to
    * the connection instead of the stored transportWebService.
    */
   public TransportReturnValue uploadFile(String fullPath, TransportWebService service) throws ServerConnectionException {
      if (this.serverName() != null && this.serverName().length() != 0 && this.username() != null && this.username().length() != 0 && this.password() != null && this.password().length() != 0 && this.folderPath() != null && this.folderPath().length() != 0) {
         boolean packageUploadedWithoutProblems = false;
         WebDAV wdr = null;
         String newFilename = this.newPackageName();

         try {
            Logger.info("Starting to upload the file (" + newFilename + ") ...");
            String remoteFolderPath = CoreTransportUtil.remoteFilePath(this.serverName(), this.folderPath(), TransportType.DAV);
            boolean success = false;
            // The connection opens at the parent of the target folder, so the folder can be
            // created from there before entering it.
            String initialDirectory = NSPathUtilities.stringByDeletingLastPathComponent(remoteFolderPath);
            wdr = this.createConnectionToWebDAVURL(initialDirectory, this.transportLogFileName(), service);
            success = this.createWebDAVFolderAndChangeDir(wdr, remoteFolderPath);
            if (!success) {
               // If the folder can be neither created nor entered, the connection is closed and
               // dropped here. The null wdr then skips the upload block, and the close in finally
               // does nothing.
               this.closeWebDAVConnection(wdr);
               wdr = null;
            }

            if (wdr != null) {
               Logger.debug("Uploading file to Apple's webDAV");
               File file = new File(fullPath);
               URI remoteURI = new URI(remoteFolderPath);
               // putFileOnServer joins this value with the file name into a server path, so only
               // the path part of the URL is kept.
               remoteFolderPath = remoteURI.getPath();
               // A null map means the file is never resumed. It is always sent from byte 0.
               packageUploadedWithoutProblems = this.putFileOnServer(wdr, file, remoteFolderPath, newFilename, null);
               Map<String, Map<String, Object>> alreadyUploadedFilesInfo = this.gatherAlreadyUploadedFilesInfo(wdr);
               TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, this.itmsPackage);
               if (packageUploadedWithoutProblems) {
                  Logger.info("The package's files (" + newFilename + ") uploaded successfully.");
               }
            }
         } catch (ConnectException ce) {
            Logger.error("The connection to Apple's webDAV has timed out.", ce);
         } catch (SocketException se) {
            Logger.logExceptionWithUnnecessaryError("An error occurred while uploading the file: " + fullPath + ".", se);
            throw new ServerConnectionException("Connection was reset prematurely by host. Will attempt to retry", this);
         } catch (MalformedURLException mue) {
            Logger.error("The URL to Apple's webDAV is malformed.", mue);
         } catch (HttpException he) {
            Logger.error("An error occurred while processing the http request for the webDAV upload.", he);
         } catch (IOException ioe) {
            Logger.error("An error occurred while uploading the file: " + fullPath + ".", ioe);
         } catch (Throwable t) {
            Logger.error("An error occurred while uploading the file: " + fullPath + ".", t);
         } finally {
            this.closeWebDAVConnection(wdr);
         }

         return CoreTransportUtil.transportReturnValue(packageUploadedWithoutProblems, true, this);
      } else {
         return CoreTransportUtil.transportReturnValue(false, false, this);
      }
   }

   /**
    * Returns true when the connection now points at the package folder. On resume it only enters
    * the existing folder. Otherwise it creates the folder, and if that fails on a retry it enters
    * the folder, which may be left from the earlier attempt.
    */
   private boolean prepareWebDAVFolders(WebDAV wdr, String remoteFolderPath) throws URISyntaxException, IOException, HttpException {
      if (wdr != null && remoteFolderPath != null && remoteFolderPath.length() != 0) {
         boolean success = true;
         if (this.resumeFlag()) {
            Logger.info("Attempting to resume upload of package ...");

            try {
               // setPath signals failure by throwing HttpException. Catching it here turns a
               // missing folder into a false result instead of aborting the upload.
               wdr.setPath(remoteFolderPath);
               success = true;
            } catch (HttpException he) {
               Logger.error("Could NOT set the remote path to the existing package.", he);
               success = false;
            }
         } else {
            Logger.info("Attempting to create the package's folder on Apple's webDAV: " + remoteFolderPath);
            success = wdr.createDirectoryOnServer(remoteFolderPath);
            if (!success && this.isRetry()) {
               try {
                  wdr.setPath(remoteFolderPath);
                  success = true;
               } catch (HttpException he) {
                  Logger.error("Could NOT set the remote path to the existing package.", he);
                  success = false;
               }
            }
         }

         if (success) {
            Logger.info("Successfully created/set the package's folder on Apple's webDAV.");
         } else {
            Logger.error("Could not create/set the package's folder on Apple's webDAV.");
         }

         return success;
      } else {
         return false;
      }
   }

   /**
    * Used by uploadFile. Creating the folder may fail, for example when it already exists. Success
    * depends only on whether the connection can then enter the path.
    */
   private boolean createWebDAVFolderAndChangeDir(WebDAV wdr, String remoteFolderPath) throws URISyntaxException, IOException, HttpException {
      if (wdr != null && remoteFolderPath != null && remoteFolderPath.length() != 0) {
         boolean success = true;

         try {
            // The argument is a full URL. Only its path part is passed to the server calls. If
            // parsing fails, the original string is used unchanged.
            URI uri = new URI(remoteFolderPath);
            String path = uri.getPath();
            remoteFolderPath = path;
         } catch (URISyntaxException erruri) {
            Logger.error("Invalid URI: " + remoteFolderPath, erruri);
         }

         Logger.info("Attempting to create and change to directory on Apple's webDAV: " + remoteFolderPath);
         success = wdr.createDirectoryOnServer(remoteFolderPath);
         if (!success) {
            Logger.debug("Unable to create directory, trying to change directory: " + remoteFolderPath);
         }

         try {
            wdr.setPath(remoteFolderPath);
            success = true;
         } catch (HttpException he) {
            Logger.error("Could NOT set the remote path to the specified directory.", he);
            success = false;
         }

         if (success) {
            Logger.info("Successfully created/set the directory on Apple's webDAV.");
         } else {
            Logger.error("Could not create/set the directory on Apple's webDAV.");
         }

         return success;
      } else {
         return false;
      }
   }

   private WebDAV createConnectionToWebDAVURL(String fullURL, String logFileName, TransportWebService service) throws URISyntaxException, IOException, HttpException {
      if (!fullURL.endsWith("/")) {
         fullURL = fullURL + "/";
         Logger.extreme("Added a trailing slash to the URL to make it ... " + fullURL);
      }

      Logger.info("Attempting to connect to Apple's webDAV...");
      URI uri = new URI(fullURL);
      WebDAV wdr = new WebdavFile(uri, logFileName, service);
      wdr.setUserInfo(this.username(), this.password());
      wdr.init();
      Logger.info("Successfully connected to Apple's webDAV.");
      return wdr;
   }

   /**
    * Returns false for an empty list, a missing connection or folder, or an ordering error, and
    * otherwise returns the outcome of the file loop. The elapsed time is recorded only when the
    * loop returns instead of throwing.
    */
   private boolean putFilesOnWebDAV(WebDAV wdr, List<File> filesToUpload, String remoteFolderPath, Map<String, Map<String, Object>> alreadyUploadedFilesInfo) throws HttpException, IOException, TransportStalledException, URISyntaxException {
      if (wdr != null && filesToUpload != null && filesToUpload.size() != 0 && remoteFolderPath != null && remoteFolderPath.length() != 0) {
         TransportUtil.postPreparingToUploadFilesNotification(filesToUpload, this.itmsPackage(), this.resumeFlag(), this.isRetry());
         List<File> orderedFiles = null;

         try {
            orderedFiles = TransportUtil.orderedFilesToBeUploaded(filesToUpload, this.itmsPackage());
         } catch (Throwable t) {
            Logger.error("An error occurred while ordering the files to be uploaded.", t);
            return false;
         }

         // Every file path is built from remoteFolderPath, so the connection is moved there first.
         // The slash is added only in that case.
         if (!wdr.getPath().equals(remoteFolderPath)) {
            if (!remoteFolderPath.endsWith("/")) {
               remoteFolderPath = remoteFolderPath + "/";
            }

            wdr.setPath(remoteFolderPath);
         }

         // Clears any stall flag left by an earlier call, so the new upload is not stopped at
         // once.
         this.isStalled = false;
         boolean didPutFiles = false;

         try {
            // The heartbeat timeout allows one minute per MiB of chunk, but never less than the
            // default. For example, a 5 MiB chunk gives 5242880 * 60000 / 1024 / 1024 = 300000 ms.
            ProgressMonitor.monitor(this, Math.max(ProgressMonitor.DEFAULT_MAXIMUM_HEARTBEAT_INTERLUDE, FileChunkUtil.chunkSize() * 60000L / 1024L / 1024L));
            Date start = new Date();
            didPutFiles = this.putSubsetOfFilesOnWebDAV(wdr, orderedFiles, remoteFolderPath, alreadyUploadedFilesInfo);
            Date end = new Date();
            this.transferTimeInMilliseconds = CoreTransportUtil.transferTimeInMilliseconds(start, end);
         } finally {
            // Monitoring stops in finally, so no stall check is left running after a
            // TransportStalledException or any other exception.
            ProgressMonitor.stopMonitoring(this);
         }

         if (!didPutFiles) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Only sets the stall flag. The running upload notices it at the next chunk boundary or when
    * the current upload returns, and then throws TransportStalledException.
    */
   public void abort() {
      this.isStalled = true;
      Logger.debug("Received stalled transfer notification; aborting");
   }

   /**
    * Deletes remote files whose names filesToBeRemovedFromDestination reports, for example because
    * their size or date no longer matches the local file. It returns false if the connection is
    * not already at remoteFolderPath or if any delete fails. A null or empty listing means there
    * is nothing to compare, so it returns true.
    */
   private boolean deleteOldFilesOnWebDAV(WebDAV wdr, String remoteFolderPath, Map<String, Map<String, Object>> alreadyUploadedFilesInfo) throws HttpException, IOException, URISyntaxException {
      if (wdr != null && remoteFolderPath != null && !remoteFolderPath.equals("") && remoteFolderPath.equals(wdr.getPath())) {
         if (alreadyUploadedFilesInfo != null && alreadyUploadedFilesInfo.size() != 0) {
            boolean returnValue = true;
            Logger.info("Comparing the local file list to the remote file list to determine if anything should be deleted on Apple's webDAV ...");
            Collection<String> fileNamesToDelete = this.itmsPackage().filesToBeRemovedFromDestination(alreadyUploadedFilesInfo, this);
            if (fileNamesToDelete != null) {
               Iterator<Resource> wdrChildResources = wdr.getResources();

               // The loop is skipped when the delete list starts empty. Otherwise it visits every
               // remote child and deletes each whose name is in the list.
               while(!fileNamesToDelete.isEmpty() && wdrChildResources.hasNext()) {
                  Resource oneResourceOnWD = wdrChildResources.next();
                  String resourceDisplayName = oneResourceOnWD.getName();
                  if (fileNamesToDelete.contains(resourceDisplayName)) {
                     Logger.debug("The file: " + resourceDisplayName + " was found in the remote package, but either its size/date does not match the corresponding local file or it is no longer a part of your upload package.");
                     Logger.debug("   Attempting to remove " + resourceDisplayName + " from Apple's webDAV...");
                     boolean success = wdr.deleteFileOnServer(oneResourceOnWD.getHref().getPath());
                     if (success) {
                        alreadyUploadedFilesInfo.remove(resourceDisplayName);
                        Logger.debug("   " + resourceDisplayName + " has been successfully removed.");
                     } else {
                        Logger.error("   There was an error while attempting to delete " + resourceDisplayName + " on Apple's webDAV.");
                        // A failed delete does not stop the loop. The remaining files are still
                        // tried, and the overall result becomes false.
                        returnValue = false;
                     }
                  }
               }
            }

            Logger.info("Done comparing the local file list to the remote file list to determine if anything should be deleted on Apple's webDAV.");
            return returnValue;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Accepts null so that finally blocks can call it whether or not a connection was made. A close
    * error is logged and not thrown.
    */
   private void closeWebDAVConnection(WebDAV wdr) {
      if (wdr == null) {
         return;
      }

      try {
         wdr.close();
      } catch (IOException ioe) {
         Logger.error("Could NOT close the connection to Apple's remote server.");
      }

   }

   private boolean doSourceAndDestinationFileLengthsMatch(File sourceFile, Resource remoteResource) {
      if (remoteResource != null && sourceFile != null) {
         // The local size comes from the package when there is one, so the comparison uses the
         // size the package reports rather than the raw File length.
         long lengthOfFileAtSource = this.itmsPackage == null ? sourceFile.length() : this.itmsPackage.getFileSize(sourceFile);
         long lengthOfFileAtDestination = remoteResource.getContentLength();
         Logger.extreme("Comparing local and remote file sizes...");
         Logger.extreme("  local filename:" + sourceFile.getName() + ", local filesize: " + lengthOfFileAtSource);
         Logger.extreme("  remote filename: " + remoteResource + ", remote filesize: " + lengthOfFileAtDestination);
         return lengthOfFileAtSource == lengthOfFileAtDestination;
      } else {
         return false;
      }
   }

   /**
    * Builds a map from remote file name to its "RemoteFileSize" and "RemoteFileLastModified"
    * values for the connection's current folder. The parent folder and the package folder itself
    * are left out. Any error ends the scan and returns what has been collected so far, possibly an
    * empty map, but never null.
    */
   private Map<String, Map<String, Object>> gatherAlreadyUploadedFilesInfo(WebDAV wdr) {
      Logger.info("Gathering list of uploaded files from Apple's webDAV...");
      Map<String, Map<String, Object>> alreadyUploadedFiles = new HashMap<>();

      try {
         Iterator<Resource> wdrChildResources = wdr.getResources();
         if (wdrChildResources == null || !wdrChildResources.hasNext()) {
            return alreadyUploadedFiles;
         }

         // A folder listing can include the folder's parent. Its normalized path is compared with
         // each child's path so the parent can be skipped.
         String parentOfWDRPath = NSPathUtilities.stringByNormalizingPath(NSPathUtilities.stringByDeletingLastPathComponent(wdr.getPath()));

         while(wdrChildResources.hasNext()) {
            Resource oneResourceOnWD = wdrChildResources.next();
            String path = oneResourceOnWD.getHref().getPath();
            String normalizedResourcePath = NSPathUtilities.stringByNormalizingPath(path);
            if (normalizedResourcePath.equals(parentOfWDRPath)) {
               Logger.extreme("Parent folder found in child list, not adding to already uploaded files: " + parentOfWDRPath);
            } else if (oneResourceOnWD.getName().equals(this.newPackageName())) {
               Logger.extreme("Parent folder found in child list, not adding to already uploaded files: " + this.newPackageName());
            } else {
               String lastComponent = NSPathUtilities.lastPathComponent(path);
               if (lastComponent != null && lastComponent.equals(this.newPackageName())) {
                  Logger.extreme("Parent folder found in child list, not adding to already uploaded files: " + lastComponent);
               } else {
                  long fileSize = oneResourceOnWD.getContentLength();
                  String resourceName = oneResourceOnWD.getName();
                  Long resourceSize = fileSize;
                  long lastModified = oneResourceOnWD.getLastModified();
                  Long resourceLastModified = lastModified;
                  Map<String, Object> sizeAndDateDict = new HashMap<>();
                  sizeAndDateDict.put("RemoteFileSize", resourceSize);
                  sizeAndDateDict.put("RemoteFileLastModified", resourceLastModified);
                  alreadyUploadedFiles.put(resourceName, sizeAndDateDict);
               }
            }
         }
      } catch (Throwable t) {
         Logger.logExceptionWithUnnecessaryError("An error occured while attempting to gather list of uploaded files from Apple's webDAV.", t);
      }

      Logger.info("Done gathering list of uploaded files from Apple's webDAV...");
      return alreadyUploadedFiles;
   }

   /**
    * Uploads the files in order and stops at the first failure. It returns true when the iterator
    * runs out, and false as soon as putFileOnServer returns false, leaving the later files unsent.
    * An empty list counts as success.
    */
   private boolean putSubsetOfFilesOnWebDAV(WebDAV wdr, List<File> filesToUpload, String remoteFolderPath, Map<String, Map<String, Object>> alreadyUploadedFilesInfo) throws IOException, TransportStalledException, URISyntaxException, HttpException {
      if (wdr != null && remoteFolderPath != null && remoteFolderPath.length() != 0) {
         if (filesToUpload != null && filesToUpload.size() != 0) {
            Iterator<File> filesEnum = filesToUpload.iterator();

            File oneFileInPkg;
            do {
               if (!filesEnum.hasNext()) {
                  return true;
               }

               oneFileInPkg = filesEnum.next();
            } while(this.putFileOnServer(wdr, oneFileInPkg, remoteFolderPath, oneFileInPkg.getName(), alreadyUploadedFilesInfo));

            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Uploads one file to the folder plus destinationFilename, then confirms the upload by finding
    * the file in the remote listing and matching its size. It throws TransportStalledException if
    * abort was called during the upload, even when the last request succeeded.
    */
   private boolean putFileOnServer(WebDAV wdr, File file, String remoteFolderPath, String destinationFilename, Map<String, Map<String, Object>> alreadyUploadedFilesInfo) throws HttpException, IOException, TransportStalledException, URISyntaxException {
      File oneFileInPkg = file;
      if (!remoteFolderPath.endsWith("/")) {
         remoteFolderPath = remoteFolderPath + '/';
      }

      String filePath = remoteFolderPath + destinationFilename;
      Logger.info("Starting upload of file: " + oneFileInPkg.getPath() + " ...");
      boolean success = true;
      long length;
      // The chunked path needs both a file large enough to chunk and chunking enabled for WebDAV
      // in FileChunkUtil. The isChunkingEnabled() method of this class plays no part in this
      // choice.
      if (FileChunkUtil.shouldFileBeChunked(this.itmsPackage == null ? oneFileInPkg.length() : this.itmsPackage.getFileSize(oneFileInPkg)) && FileChunkUtil.isChunkingEnabled(TransportType.DAV)) {
         length = this.itmsPackage == null ? oneFileInPkg.length() : this.itmsPackage.getFileSize(oneFileInPkg);
         Map<String, Object> fileInfo = null;
         // A file is resumed only when resume is set and the earlier listing has an entry for this
         // exact remote name. Its remote size becomes the first byte to send.
         if (alreadyUploadedFilesInfo != null && this.resumeFlag()) {
            fileInfo = alreadyUploadedFilesInfo.get(destinationFilename);
         }

         Long alreadyUploadedSize = null;
         if (fileInfo != null) {
            alreadyUploadedSize = (Long)fileInfo.get("RemoteFileSize");
            Logger.info("     Resuming upload of " + destinationFilename + ", " + (alreadyUploadedSize - 1L) + " bytes have already been uploaded.");
         }

         long chunkSize = FileChunkUtil.chunkSize();
         long start = 0L;
         if (alreadyUploadedSize != null) {
            start = alreadyUploadedSize;
         }

         // Byte ranges are inclusive. Example: with a length of 25, a chunk size of 10 and no
         // earlier upload, the ranges are 0-9, 10-19 and 20-24. After that start becomes 25 and
         // the loop exits. Resuming from a remote size of 12 starts at 12-21.
         long end = start + chunkSize - 1L;
         // The check is end >= length, so end never goes past the last byte. The loop ends on
         // start < length.
         if (end >= length) {
            end = length - 1L;
         }

         ChunkedFileSource fileSource = this.itmsPackage != null ? this.itmsPackage.chunkedFileSource(oneFileInPkg) : FileChunkUtil.randomAccessFileSource(oneFileInPkg);

         try {
            if (start != 0L) {
               // The source is moved to the resume offset so that its reads match the byte range
               // sent in the request.
               fileSource.seek(start);
            }

            // The stall flag is checked before each chunk, so abort takes effect between chunks,
            // not in the middle of a request.
            while(!this.isStalled && success && start < length) {
               ProgressMonitor.heartbeat(this);

               try {
                  success = wdr.uploadFileChunkToServer(filePath, fileSource, start, end);
                  // A later chunk answered with 201 Created means the server no longer had the earlier part
                  if (start != 0L && wdr.getStatusCode() == 201) {
                     Logger.error("     The upload was corrupted during transfer of the file: " + filePath);
                     wdr.deleteFileOnServer(filePath);
                     success = false;
                  }
               } catch (Throwable t) {
                  success = false;
                  Logger.error("     An error occurred while uploading the file " + destinationFilename + ".", t);
               }

               // The progress notice is posted even after a failed chunk. It reports end + 1 bytes
               // of length as sent.
               TransportUtil.postFileHasBeenPartiallyUploadedNotification(destinationFilename, end + 1L, length);
               start = end + 1L;
               end = end + chunkSize;
               if (end >= length) {
                  end = length - 1L;
               }
            }
         } finally {
            // The chunk source is closed in finally, so it is released even when a chunk upload
            // throws.
            fileSource.close();
         }
      } else {
         ProgressMonitor.heartbeat(this);
         if (this.itmsPackage != null) {
            // With a package the file is wrapped in a FileEntity. Without one the File overload is
            // used. Either way, the whole file goes in a single request.
            success = wdr.uploadFileToServer(filePath, new FileEntity(oneFileInPkg));
         } else {
            success = wdr.uploadFileToServer(filePath, oneFileInPkg);
         }

         length = this.itmsPackage == null ? oneFileInPkg.length() : this.itmsPackage.getFileSize(oneFileInPkg);
         // The progress notice reports the full length whether or not the request succeeded.
         TransportUtil.postFileHasBeenPartiallyUploadedNotification(destinationFilename, length, length);
      }

      if (this.isStalled) {
         throw new TransportStalledException();
      } else {
         if (success) {
            Logger.info("  Successfully uploaded file: " + oneFileInPkg.getPath());
            Logger.debug("Checking file size after upload of: " + oneFileInPkg.getPath());
            // The file is checked against the listing of the connection's current folder, so this
            // depends on the connection already being at remoteFolderPath. An empty or missing
            // listing counts as failure.
            Iterator<Resource> childResources = wdr.getResources();
            if (childResources != null && childResources.hasNext()) {
               Resource remoteResource = wdr.getResource(destinationFilename);
               if (remoteResource == null) {
                  Logger.error("Could not find the file " + destinationFilename + " on the remote server.");
                  return false;
               }

               if (!this.doSourceAndDestinationFileLengthsMatch(oneFileInPkg, remoteResource)) {
                  Logger.error("  Post-upload file size check failed for: " + oneFileInPkg.getPath());
                  return false;
               }

               // A per-file success notice is posted only when there is a package to report
               // against, which is not the case for uploadFile.
               if (this.itmsPackage != null) {
                  TransportUtil.postFileUploadSucceededNotification(this.itmsPackage, oneFileInPkg);
               }
            } else {
               Logger.error("Could not list the contents of the package on the remote server.");
               success = false;
            }
         } else {
            Logger.error("  Failed to upload file: " + oneFileInPkg.getPath());
         }

         if (!success) {
            return false;
         } else {
            Logger.info("Finished upload of file: " + oneFileInPkg.getPath() + ".");
            return true;
         }
      }
   }

   public void releaseResourcesPriorToFinalization() {
   }

   public void setDefaultLoggingLevel(String loggingLevel) {
   }

   public void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map<String, Object>> invocation) {
   }

   /**
    * Sends a plain GET to the server's diagnostic path using system proxy settings, no cookies and
    * no automatic retries. Any HTTP response counts as success, and the status code is only
    * logged. If any exception occurs, the result is decided by the unauthenticated diagnostic
    * instead.
    */
   public boolean performDiagnostic(boolean strict) {
      CloseableHttpClient client = null;

      try {
         String basePath = CoreTransportUtil.remoteFilePath(this.serverName(), this.diagnosticPath, TransportType.DAV);
         HttpClientBuilder clientBuilder = HttpClientBuilder.create().useSystemProperties().disableCookieManagement();
         // The read timeout comes from an integer system property and is applied only when it is
         // present and not negative. A value of 0 means no timeout, as is usual for socket
         // SO_TIMEOUT.
         Integer readTimeout = Integer.getInteger("com.apple.transporter.httpReadTimeout");
         if (readTimeout != null && readTimeout >= 0) {
            SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(readTimeout).build();
            clientBuilder.setDefaultSocketConfig(socketConfig);
         }

         clientBuilder.disableAutomaticRetries();
         String userAgent = System.getProperty("http.agent");
         // A custom User-Agent is used only when the http.agent property has non-blank text.
         if (null != userAgent && !userAgent.trim().isEmpty()) {
            clientBuilder.setUserAgent(userAgent);
         }

         client = clientBuilder.build();
         HttpGet getRequest = new HttpGet(basePath);
         HttpResponse response = client.execute(getRequest);
         Logger.extreme("WebDAV status: " + response.getStatusLine().getStatusCode());
      } catch (Exception e) {
         Logger.error("unable to verify WebDAV transport: " + e.getMessage());
         return TransportUtil.performUnauthenticatedDiagnostic(TransportType.DAV, strict);
      } finally {
         if (client != null) {
            try {
               client.close();
            } catch (IOException e) {
               Logger.debug("unable to close WebDAV connection: " + e.getMessage());
            }
         }

      }

      return true;
   }

   public void setDiagnosticPath(String diagnosticPath) {
      this.diagnosticPath = diagnosticPath;
   }

   public boolean isChainable() {
      return true;
   }

   /**
    * Only reports the transport's characteristics. Whether putFileOnServer actually chunks is
    * decided by FileChunkUtil for the WebDAV connection type.
    */
   public boolean isChunkingEnabled() {
      return false;
   }

   public boolean isThrottleCapable() {
      return false;
   }
}
