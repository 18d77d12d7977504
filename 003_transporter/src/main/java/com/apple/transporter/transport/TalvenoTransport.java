package com.apple.transporter.transport;

import com.apple.transporter.Application;
import com.apple.transporter.ServerConnectionException;
import com.apple.transporter.log.Logger;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.operation.option.TalvenoLoggingLevelOption;
import com.apple.transporter.util.ProgressMonitor;
import com.apple.transporter.util.StringEncryptionUtil;
import com.apple.transporter.util.TransportUtil;
import com.talveno.interactivetransfer.engine.FileTransfer;
import com.talveno.interactivetransfer.engine.Port;
import com.talveno.interactivetransfer.engine.StatusEvent;
import com.talveno.interactivetransfer.engine.TransferEngine;
import com.talveno.interactivetransfer.engine.TransferListener;
import com.talveno.interactivetransfer.engine.TransferMode;
import com.talveno.interactivetransfer.engine.Transport;
import com.talveno.interactivetransfer.engine.exceptions.ConfigurationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.apache.commons.lang.StringUtils;

/**
  * The Talveno implementation of the TransportInterface.  This class uses
  * the Talveno TransferEngine to perform the actual transfer of files.
  * The actual file transfer of a package begins when the uploadPackage method
  * is called.
  */
public class TalvenoTransport implements TransportInterface, TransferListener, ProgressMonitor.Monitorable {

  // The default UDP aggressiveness used when no valid value is specified in
  // a system property.
  private static final int AGGRESSIVENESS_DEFAULT = 1;

  // The default value of the talveno logging level to be used when it is
  // not specified on the command line or by a value provided by the 
  // itms service.
  private static final String defaultLoggingLevel = "INFO";

  // The default value of the talveno restarts to be used when it is not
  // specified in a system property.
  private static final int talvenoRestartsDefault = 3;

  // The default value of the talveno retries to be used when it is not
  // specified in a system property.
  private static final int talvenoRetriesDefault = 3;
  
  private boolean resumeFlag;
  
  // The name used for the package on the apple server.
  private String newPackageName;
  private String transportArea;
  private int transportPort;
  private List<String> serverNames;
  private String folderPath;
  private String username;
  private String password;
  private ITMSPackage itmsPackage;
  private String certificate;
  private String token;
  private String logFileName;
  private Long transferTimeInMilliseconds;
  private boolean isRetry;
  // Default value is false which means that the transport is not stalled.
  private boolean isStalled = false;
  private String defaultTalvenoLoggingLevel;

  // The minimum throttle rate, in bytes per second, passed to the Talveno
  // TransferEngine.
  private static long minimumThrottle = 16000;
  
  private static TransferEngine engine = null;
  private List<FileTransfer> fileTransfers;

  /**
    * The default username to use to log into the Talveno server.
    */
  public static final String defaultTalvenoUser = "YOUR_TALVENO_USER";

  /**
    * The default password to use to log into the Talveno server.
    */
  public static final String defaultTalvenoPassword = "YOUR_TALVENO_PASSWORD";

  /**
   * Setter for whether to resume the previous upload or not. 
   * 
   * @param value True to indicate that a previous upload should be resumed.
   */
  public void setResumeFlag(boolean value) {
    resumeFlag = value;
  }

  /**
   * Returns whether to resume the previous upload or not. 
   * 
   * @return True if a previous upload should be resumed.
   */
  public boolean resumeFlag() {
    return resumeFlag;
  }

  /**
   * Sets the new file name to use when storing the package on Apple's server. 
   * 
   * @param value The new file name to use when storing the package on Apple's 
   * server.
   */
  public void setNewPackageName(String value) {
    newPackageName = value;
  }
  
  /**
   * Returns the new file name to use when storing the package on Apple's 
   * server. 
   * 
   * @return The new file name to use when storing the package on Apple's 
   * server.
   */
  public String newPackageName() {
    return newPackageName;
  }
  
  /**
   * Sets the list of remote transport hostnames to use for uploading the files.
   * 
   * @param value The list of remote transport hostnames
   */
  public void setServerNames(List<String> value) {
    serverNames = value;
  }
  
  /**
   * Returns list of remote transport hostnames to use for uploading the files.
   * 
   * @return List of remote transport hostnames
   */
  public List<String> serverNames() {
    return serverNames;
  }
  
  /**
    * Sets the path to the folders where the files should be uploaded.
    * 
    * @param value The path to the folders where the files should be uploaded.
    */
  public void setFolderPath(String value) {
    folderPath = value;
  }
  
  /**
    * Returns the path to the folders where the files should be uploaded.
    * 
    * @return The path to the folders where the files should be uploaded.
    */
  public String folderPath() {
    return folderPath;
  }
  
  public void setItmsPackage(ITMSPackage value) {
    itmsPackage = value;
  }
  
  public ITMSPackage itmsPackage() {
    return itmsPackage;
  }
  
  // The username to with which to authenticate.
  public void setUsername(String value) {
    username = value;
  }
  
  public String username() {
    return username;
  }
  
  // The password to with which to authenticate.
  public void setPassword(String value) {
    password = value;
  }
  
  public String password() {
    return password;
  }
  
  // The certificate used by the SDK when uploading the file.
  public void setCertificate(String value) {
    certificate = value;
  }
  
  public String certificate() {
    return certificate;
  }
  
  // The token used by the SDK when uploading the file.
  public void setToken(String value) {
    token = value;
  }
  
  public String token() {
    return token;
  }

  public String transportLogFileName() {
    return logFileName;
  } 
  
  /**
   * Sets the transport area.
   * 
   * @param value The transport area.
   */
  public void setTransportArea(String value) {
    transportArea = value;
  }
  
  /**
   * Returns the transport area.
   * 
   * @return The transport area.
   */
  public String transportArea() {
    return transportArea;
  }
  
  public void setTransportPort(int value) {
    transportPort = value;
  }
  
  public int transportPort() {
    return transportPort;
  }

  /**
   * Returns the amount of time, in milliseconds, necessary to upload the entire
   * package.  This method will return non-null values immediately after a
   * package has been uploaded.
   * 
   * @return The amount of time, in milliseconds, necessary to upload the entire
   * package.  Null is a valid return value and means that the upload either
   * hasn't started or is not completed.
   */
  public Long transferTimeInMilliseconds() {
    return transferTimeInMilliseconds;
  }
  
  public boolean isRetry() {
    return isRetry;
  }
  
  public void setIsRetry(boolean value) {
    isRetry = value;
  }
  
  public String defaultTalvenoLoggingLevel() {
    if (defaultTalvenoLoggingLevel == null || defaultTalvenoLoggingLevel.trim().length() == 0) {
      return defaultLoggingLevel;
    }
    else {
      if (!TalvenoLoggingLevelOption.isValueNotFromCommandLineValid(defaultTalvenoLoggingLevel)) {
        Logger.extreme("The talveno logging level value of '" + defaultTalvenoLoggingLevel + "' from the soap service is not valid so it will not be used.");
        return defaultLoggingLevel;
      }
      else {
        return defaultTalvenoLoggingLevel;
      }
    }
  }

  public void setDefaultTalvenoLoggingLevel(String value) {
    defaultTalvenoLoggingLevel = value;
  }

  // Returns the Talveno-style list of remote transport hostnames, each
  // followed by the port in parentheses, separated by spaces.  The list
  // contains more than one hostname when the transport configuration has
  // "round-robin" destinations.
  private String agentList() {
    // Check to see whether we have a UDP relay defined.
    String relayOption = null;
    // relayOption starts as null, so the trim and blank checks below only matter if a relay value
    // is assigned above them; as written the port branch is always taken.
    if(relayOption != null) {
      relayOption = relayOption.trim();
    }
    if(relayOption != null && relayOption.length() == 0) {
      relayOption = null;
    }
    
    // Make sure the numbers associated with the transport are valid.
    if(this.transportPort() == 0 && relayOption == null) {
      Logger.error("The port for the Talveno server is unknown.");
      return null;
    }
    
    // Make sure the hostnames associated with the transport are valid.
    if(this.serverNames() == null || this.serverNames().size() == 0) {
      Logger.error("The Talveno server name(s) is unknown.");
      return null;
    }
    
    if(relayOption != null) {
      Logger.info("Using the UDP relay: " + relayOption);
    }
    
    String hostPostInfo = null;
    if (relayOption == null) {
      hostPostInfo = "(" + this.transportPort() + ")";
    }
    else {
      hostPostInfo = "[" + relayOption + "]";
    }
    
    String returnString = "";    
    Iterator<String> iterator = this.serverNames().iterator();
    while(iterator != null && iterator.hasNext()) {
      String aHostname = iterator.next();
      returnString += aHostname + hostPostInfo;
      
      if(iterator.hasNext()) {
        // Add a space to separate this bit of info from the next.
        returnString += " ";
      }
    }   
    return returnString;
  }
    
  /**
   * @param files A list of java.io.Files to be uploaded.
   * @return An array of file paths to be uploaded.
   */
  private String[] fileListArray(List<File> files) {  
    if (files == null || files.size() == 0) {
      return null;
    }
    
    String[] filePathsArray = new String[files.size()];
      
    for (int index = 0; index < files.size(); index++) {
      File file = files.get(index);
      filePathsArray[index] = file.getPath();
    }
    
    return filePathsArray;
  }

  /**
   * Returns the certificate with its lines separated by "\r\n" and without a
   * trailing line separator, or null if there is no certificate.
   */
  private String certificateWithCorrectFormat() {
    if (certificate() == null || certificate().length() == 0) {
      return null;
    }

    // Talveno expects the certificate lines to be separated by "\r\n".
    String talvenoLineSeperator = "\r\n";

    String certificate = this.certificate();
    // Splitting on "\n" leaves any "\r" already present at the end of each line, so input that
    // already uses "\r\n" comes out with "\r\r\n" separators.
    String[] certLines = certificate.split("\n");    
    String newCert = StringUtils.join(certLines, talvenoLineSeperator); 
    // String.split drops trailing empty strings, so the joined text rarely ends with the
    // separator; this strips it when it does.
    if (newCert.endsWith(talvenoLineSeperator)) {
      newCert = newCert.substring(0, newCert.length()-talvenoLineSeperator.length());
    }
    
    return newCert;
  }

  // Sets the URL stream handler to null so that the Talveno jar can set 
  // the correct one for it.
  private void resetURLStreamHandler() {   
    try {
      // Only the static URLStreamHandlerFactory field of URL is cleared, under URL's
      // "streamHandlerLock" when that field exists, and the handler caches are cleared with it.
      // Any failure is logged and the upload still goes ahead.
      _swapStaticFieldIfNotClass(URL.class, URLStreamHandlerFactory.class, null, "streamHandlerLock");
    } catch (Exception e) {
      Logger.error("Could not reset URL stream handler", e);
    }
  }
  
  // Using reflection, clears the static field of the given type unless its
  // value is of the condition class, and then clears the class's static
  // Hashtable caches.  Returns the previous value of the field.
  private static Object _swapStaticFieldIfNotClass(Class targetClazz, Class targetType, Class condition, String lockName) throws Exception {
    Object lock = null;
    if (lockName != null) {
      try {
        // If the lock field is missing, the class object itself is used as the lock.
        Field lockField = targetClazz.getDeclaredField(lockName);
        lockField.setAccessible(true);
        lock = lockField.get(null);
      } catch (NoSuchFieldException ex) {
      }
    }
    if (lock == null) {
      lock = targetClazz;
    }
    
    synchronized (lock) {
      Field [] fields = targetClazz.getDeclaredFields();
      Object result = null;
      // The loop stops at the first static field of the target type whose value is non-null, so at
      // most one such field is read and cleared.
      for (int i=0; i<fields.length && result == null; i++) {
        if (Modifier.isStatic(fields[i].getModifiers()) && 
            fields[i].getType() == targetType) {
          fields[i].setAccessible(true);
          result = fields[i].get(null);
          
          // Reset the field so that it can be set again.  Not in general 
          // something that should be done.
          if (result != null && 
              (condition == null || !result.getClass().getName().equals(
                                                       condition.getName()))) {
            fields[i].set(null, null);
          }
        }
      }
      // When no non-null value is found, the caches are left untouched.
      if (result == null) {
        return null;
      }    
      if (condition == null || 
          !result.getClass().getName().equals(condition.getName())) {
        // Every static Hashtable of the class is cleared, so handlers already cached for protocols
        // are looked up again through the new factory.
        for (int i=0; i<fields.length; i++) {
          if (Modifier.isStatic(fields[i].getModifiers()) && 
              fields[i].getType() == Hashtable.class) {
            fields[i].setAccessible(true);
            Hashtable cache = (Hashtable)fields[i].get(null);
            if (cache != null) {
              cache.clear();
            }
          }
        }
      }
      return result;
    }
  }
  
  /**
    *  Uploads the specified package.
    * 
    * @return A TransportReturnValue indicating whether the package uploaded
    * successfully.
    */
  public TransportReturnValue uploadPackage() throws ServerConnectionException {
    // Reset the URL stream handler so Talveno can set it.
    this.resetURLStreamHandler();
    
    // The engine is static and shared by every instance of this class, so it is created once and
    // its settings are reset for each upload in setupTalvenoTransferEngine.
    if (engine == null) {
      engine = new TransferEngine();
    }
    
    // Validate dependencies.
    if(this.agentList() == null || this.agentList().trim().length() == 0  || this.username() == null || this.username().trim().length() == 0 ||
        this.itmsPackage() == null || this.newPackageName() == null || this.newPackageName().trim().length() == 0 ||
        this.folderPath() == null || this.folderPath().trim().length() == 0) {
      return new TransportReturnValue(false, this);
    }
    
    List<File> filesToUpload = null;
    // A package with nothing to upload counts as a successful transport.
    try {
      filesToUpload = this.itmsPackage().filesToBeUploaded(new HashMap());
      if(filesToUpload == null || filesToUpload.size() == 0) {
        Logger.info("No files need to be uploaded in the package: " + this.itmsPackage().packageName());
        return new TransportReturnValue(true, this);
      }
    }
    catch(Throwable t) {
      // After this error the list of files is unknown, so the upload is reported as failed.
      Logger.error("An error occurred while getting the files to upload.", t);
      return new TransportReturnValue(false, this);
    }
    
    Logger.info("Starting to upload the package's files (" + this.itmsPackage.packageName() + ") ...");
    TransportUtil.postPreparingToUploadFilesNotification(filesToUpload, this.itmsPackage(), this.resumeFlag(), this.isRetry());
    
    Map<String, Map<String, Object>> alreadyUploadedFilesInfo = new HashMap();
    boolean wasSuccessful = true;
    try {
      if(!this.uploadFiles(filesToUpload)) {
        Logger.error("An error occurred while uploading the files to Apple's remote server.");
        wasSuccessful = false;
      }      
      
      // Aggregate the information on all of the files uploaded.
      alreadyUploadedFilesInfo = this.gatherAlreadyUploadedFilesInfo(filesToUpload);      
      TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, this.itmsPackage);
    }
    catch(Throwable t) {
      Logger.error("An error occurred while uploading a file to Apple's remote server.", t);
      wasSuccessful = false;
    }
    
    if(wasSuccessful == true) {
      Logger.info("The package's files (" + this.itmsPackage.packageName() + ") uploaded successfully.");
    } 
    else {
      Logger.error("An error occurred while uploading the package " + this.itmsPackage.packageName() + ".");
    }
      
    // Reset the list of file transfers.
    this.fileTransfers = null;
    
    return new TransportReturnValue(wasSuccessful, this);
  }
  
  /**
    * Gathers the size and last-modified time of each given file, keyed by
    * the file's name, for the TransportUtil to use when logging how many
    * bytes were uploaded.
    * 
    * @param filesToUpload List of File objects that represent local files on disk to be uploaded.
    */
  private Map<String, Map<String, Object>> gatherAlreadyUploadedFilesInfo(List<File> filesToUpload) {
    // The "RemoteFileSize" value is the local file length, and "RemoteFileLastModified" is the
    // same current time for every file; neither is read from the server. Files with the same name
    // in different folders overwrite one another in the map, and the last one wins.
    Map<String, Map<String, Object>> returnDict = new HashMap();
    
    if(filesToUpload == null || filesToUpload.size() == 0) {
      return returnDict;
    }
    
    // Assign each submitted file its information.  We assume that all 
    // submitted files have been uploaded successfully so all of the information 
    // about each file is available.
    Date now = new Date();
    Long remoteLastModified = new Long(now.getTime());
    for(File aFile : filesToUpload) {
      String remoteFileName = aFile.getName();
      Map<String, Object> sizeAndDateDict = new HashMap();
      Long remoteSize = new Long(aFile.length());
      sizeAndDateDict.put("RemoteFileSize", remoteSize);
      sizeAndDateDict.put("RemoteFileLastModified", remoteLastModified);
      
      returnDict.put(remoteFileName, sizeAndDateDict);
    } 
    
    return returnDict;
  }  

  /**
    * Attempts to upload the files to Apple's remote server.  A
    * TransportStalledException is thrown if the transfer stalled.
    * 
    * @param files List of File objects that represent files that need to be uploaded.
    * @return True if the upload was considered successful, otherwise false.
    */
  private boolean uploadFiles(List<File> files) throws TransportStalledException {
          
    // Reset the list of file transfers.
    this.fileTransfers = null;
    this.isStalled = false;
    
    if (files == null || files.size() == 0) {
      return true;
    }
    
    // If there's an exception thrown while configuring the Talveno
    // TransferEngine then the upload cannot continue.
    try {
      // Besides ConfigurationException, a RuntimeException can come from token decryption or from
      // a null token, and either one stops the upload.
      engine = setupTalvenoTransferEngine(files);
    } 
    catch (ConfigurationException ce) {
      Logger.error("An error occurred configuring the transfer.  The upload will not continue.", ce);
      engine.removeTransferListener(this);
      return false;
    }
    catch(RuntimeException re) {
      Logger.error("An error occurred configuring the transfer.  The upload will not continue.", re);
      engine.removeTransferListener(this);
      return false;
    }
    
    if(engine == null) {
      Logger.error("An error occurred configuring the transfer.  The upload will not continue.");
      return false;
    }
    
    // Set up heartbeat monitoring: if no callback occurs in some predetermined
    // interval, then we should interrupt the transfer.
    ProgressMonitor.monitor(this);
    
    // Assume that the upload is unsuccessful until it can be shown that it
    // was successful.
    boolean wasSuccessful = false;
    Date start = new Date();
    
    try { 
      engine.startTransfer();
      
      this.waitForTransferToComplete(start);      
      
      // Stop monitoring the heartbeat.
      ProgressMonitor.stopMonitoring(this);

      // Determine the completion status of the upload process.
      wasSuccessful = this.finaUploadStatusAndLogCompletionInfo();
      // A stall is reported by throwing even after the status has been logged, so that the caller
      // can tell a stall apart from an ordinary failure; uploadPackage catches it as a Throwable
      // and reports a failure.
      if (isStalled) throw new TransportStalledException();
    }
    catch(TransportStalledException tse) {
      wasSuccessful = false;
      throw tse;
    }
    catch(Throwable t) {
      Logger.error("Transfer error.", t);
      wasSuccessful = false;
    }
    finally {      
      // Removing the listener in finally keeps this instance from receiving callbacks from the
      // shared engine once the upload has finished.
      engine.removeTransferListener(this);
    }
    
    return wasSuccessful;
  }
  
  // Waits until the transfer is complete or stalled, cancelling a stalled
  // transfer, and records the transfer time.
  private void waitForTransferToComplete(Date start) {
    
    if(engine == null) {
      throw new RuntimeException("The transfer engine must be setup before calling this method.");
    }
    
    if(start == null) {
      start = new Date();
    }
    
    // The completion flag is polled every 200 ms. The check of getTotalBytesToTransfer has no
    // effect.
    while (!isStalled && !engine.isCompleted()) {

      // Wait for the engine to do it's job.
      TransportUtil.needToSleep(200, "Waiting to check on file uploads.", true);
      
      long totalBytes = engine.getTotalBytesToTransfer();
      if(totalBytes == 0) {
      }
    }
    // The transfer is cancelled only if it is still running when the stall is seen.
    if(isStalled && !engine.isCompleted()) engine.cancelTransfer();
    
    Date end = new Date();
    // The time is recorded for stalled transfers as well as completed ones.
    this.transferTimeInMilliseconds = TransportUtil.transferTimeInMilliseconds(start, end);          
  }
  
  // Analyzes the Talveno transfer engine's completion status and logs
  // information about the result of the upload,  This information should
  // include which file(s), if any, caused the transfer to fail,
  // Returns true if the overall status of the transfer is SUCCESSFUL or
  // WARNING but every file was tranferred as expected.
  private boolean finaUploadStatusAndLogCompletionInfo() {  
    
    if(engine == null) {
      throw new RuntimeException("The transfer engine must be setup before calling this method.");
    }
    
    boolean foundUnsuccessfulFileTransfer = false;
    
    // The fileTransfers list contains a FileTransfer object for each file
    // header reported by the engine.
    Enumeration<FileTransfer> anEnum = null;
    // If fileHeader was never called, the list is null and no per-file status is logged.
    if(this.fileTransfers != null) {
      anEnum = Collections.enumeration(this.fileTransfers);
    }
    
    while(anEnum != null && anEnum.hasMoreElements()) {
      
      FileTransfer aFileTransfer = anEnum.nextElement();
      String filename = aFileTransfer.getFileString();
      
      // Only PENDING, SKIPPED_DENIED and ERROR count as unsuccessful. Files skipped because they
      // already exist count as done.
      switch(aFileTransfer.getState()) {
        case PENDING:
          Logger.error("The file, " + filename + ", did not complete its upload.");
          foundUnsuccessfulFileTransfer = true;
          break;
        case SKIPPED_DENIED:
          Logger.error("The file, " + filename + ", did not upload because the transfer was denied.");
          foundUnsuccessfulFileTransfer = true;
          break;
        case SKIPPED_EXISTS:
          Logger.info("The file, " + filename + ", was skipped because it already exists on the remote server.");
          break;
        case TRANSFERRED:
          Logger.info("The file, " + filename + ", was uploaded successfully.");
          break;
        case ERROR:
          Logger.error("The file, " + filename + ", encountered an error during its upload.");
          foundUnsuccessfulFileTransfer = true;
          break;
      }
    }
    
    // Store the name of the transfer log file.        
    if(engine.getLocalLogfile() != null && this.logFileName == null) {
      this.logFileName = engine.getLocalLogfile();      
    }
    
    boolean wasSuccessful = false;
    
    if (isStalled) {
      Logger.info("The status for the upload is FAILURE due to a stalled transfer.");
      wasSuccessful = false;
    }
    else {
      
      CompletionStatus status = engine.getCompletionStatus();
      
      switch(status) {
        case SUCCESSFUL:
          Logger.info("The status for the upload is SUCCESSFUL.");
          wasSuccessful = true;
          break;
        case WARNING:
          Logger.info("The status for the upload is WARNING.");
          
          // For warning transfers determine whether all of the individual files
          // transferred successfully.
          
          // Check that all of the files were attempted to be uploaded.
          String[] filenamesRequestedForUpload = engine.getFiles();
          long numFilesRequestedForUpload = 0;
          if(filenamesRequestedForUpload != null) {
            numFilesRequestedForUpload = filenamesRequestedForUpload.length;
          }
          long numFilesSkipped = engine.getFilesSkipped();
          long numFilesTransferred = engine.getFilesTransferred();
          // With a WARNING status, success needs skipped plus transferred to reach the number of
          // requested files, and no per-file failures. For example, 3 requested with 1 skipped and
          // 2 transferred passes the count.
          if((numFilesSkipped + numFilesTransferred) < numFilesRequestedForUpload) {
            Logger.error("Not all of the files were uploaded so this WARNING status will be considered a failure.");
          }
          else if(foundUnsuccessfulFileTransfer == false) {
            Logger.info("All the individual files uploaded successfully so this WARNING status will be considered succesful.");
            wasSuccessful = true;
          }
          break;
        case FAILURE:
          Logger.info("The status for the upload is FAILURE.");
          break;
      }
    }
    
    return wasSuccessful;
  }

    /**
    * Set up the Talveno transfer engine using the given files.
    * @param files The List of files to transfer
    * @throws ConfigurationException 
    */
  private TransferEngine setupTalvenoTransferEngine(List<File> files) throws ConfigurationException {

    // Decrypt the token so that Talveno can use it.
    String decryptedToken = null;
    try {
      // A decryption failure is turned into a RuntimeException, which uploadFiles catches and
      // treats as a configuration failure.
      decryptedToken = StringEncryptionUtil.desedeDecrypt(this.token());
    }
    catch(Throwable t) {
      String msg = "An error occurred while decrypting the token.";
      Logger.error(msg, t);
      throw new RuntimeException(msg, t);
    }
    
    if(decryptedToken == null) {
      String msg = "The decrypted token cannot be null.";
      Logger.error(msg);
      throw new RuntimeException(msg);
    }
    
    // This clears the settings left on the shared engine by any earlier upload, before new ones
    // are applied.
    engine.newSettings();
    
    Logger.info("Talveno TransferEngine build " + engine.getBuildNumber());    
    
    engine.setCertificate(this.certificateWithCorrectFormat());      
    engine.setMode(TransferMode.SEND);
    engine.setTransport(this.transportMode());
    // This listener is removed in the finally block of uploadFiles.
    engine.addTransferListener(this);
    
    String loggingLevel = this.defaultTalvenoLoggingLevel();
    String talvenoLoggingLevelOption = System.getProperty("talvenoLoggingLevel");
    // A non-blank "talvenoLoggingLevel" system property overrides the service value without any
    // validation.
    if (talvenoLoggingLevelOption != null && talvenoLoggingLevelOption.trim().length() > 0) {
      loggingLevel = talvenoLoggingLevelOption;
      Logger.extreme("Using the talveno logging level of '" + talvenoLoggingLevelOption + "' specified on the command line.");
    }
    engine.setLogging(loggingLevel);
    // The ".info" log copy is only set up at the default level; the comparison ignores case.
    if (loggingLevel.equalsIgnoreCase(defaultLoggingLevel))
      this.logFileName = this.overrideInfoLoggingHandler(engine);
    
    engine.setAgentList(this.agentList()); 
    engine.setUser(this.username());
    engine.setPassword(this.password().toCharArray());
    engine.setServiceData(decryptedToken);
    
    // Set the destination before setting the files to be uploaded.
    String remoteDir = TransportUtil.remoteFilePath(this.folderPath(), this.newPackageName());
    engine.setDestination(remoteDir);
    engine.setFiles(fileListArray(files));
    engine.setEncryption(Application.disableTransportEncryption ? Port.SSLMode.UNSIGNED : Port.SSLMode.STRONG);
    
    // Set the UDP aggressiveness (1 to 3, overridable with the
    // TalvenoUDPAggressiveness system property) and the number of streams.
    try {  
      String s;
      int aggressiveness = AGGRESSIVENESS_DEFAULT;
    
      if ((s = System.getProperty("TalvenoUDPAggressiveness")) != null && (s = s.trim()).length() > 0) {   
        try {
          aggressiveness = Integer.parseInt(s);
          // Values outside 1 to 3, and non-numbers, fall back to the default of 1.
          if (aggressiveness < 1 || aggressiveness > 3) {
            Logger.warn("Illegal value specified for TalvenoUDPAggressiveness property: value should be 1, 2 or 3");
            aggressiveness = AGGRESSIVENESS_DEFAULT;
          } else {
            Logger.debug("Overriding Talveno UDP aggressiveness parameter to " + aggressiveness);
          }
        } catch (NumberFormatException e) {                
          Logger.warn("Illegal value specified for TalvenoUDPAggressiveness property: value should be 1, 2 or 3");
        }
      }
          
      engine.setAggressiveness(aggressiveness);
      engine.setNumberOfStreams(this.numStreams());
    } 
    catch (ConfigurationException ce) {
      Logger.error("An error occurred configuring the transfer.  The upload will not continue.", ce);
      throw ce;
    }
      
    // If a throttle is defined, then it is raised to at least the minimum
    // throttle value.
    String throttleString = System.getProperty("k");
    if(throttleString != null && throttleString.trim().length() > 0) {
      Long throttle = null;
      try {
        // The throttle value is expressed in kilobits per second so we need to
        // convert it to bytes per second.
        throttle = new Long(throttleString.trim());
        if(throttle != null) {
          long kiloBytesPerSecond = (throttle / 8);
          long bytesPerSecond = kiloBytesPerSecond * 1000;
          if(bytesPerSecond < minimumThrottle) {
            Logger.extreme("The specified throttle value, " + bytesPerSecond + " bytes per second, is less than the minimum value.  Using the minumum value.");
            bytesPerSecond = minimumThrottle;
          }
          // The target rate is set 20% above the throttle.
          Float targetRate = new Float(bytesPerSecond * 1.2f);
          engine.setTargetRate(targetRate.longValue());
          engine.setBandwidthThrottle(bytesPerSecond);
          Logger.extreme("Setting the target rate to " + targetRate.longValue() + " bytes per second.");
          Logger.extreme("Setting the throttle to " + bytesPerSecond + " bytes per second.");
        }
      }
      catch(Throwable t) {
        // A value that cannot be parsed leaves the engine's throttle unchanged.
        Logger.error("The throttle value could not be converted to a long value representing bytes per second.  Using the default throttle value.", t);
      }
    }
    
    String talvenoRetries = System.getProperty("talvenoRetries");
    if (talvenoRetries != null && talvenoRetries.trim().length() > 0) {
      try {
        // An invalid property value is logged, and the engine keeps whatever retry count it
        // already had, even zero. The default of 3 is only applied when the property is absent and
        // the engine reports 0.
        Integer anIntObject = new Integer(talvenoRetries);
        engine.setRetries(anIntObject);
      } catch (Throwable t) {
        Logger.error("The talveno retries value of '" + talvenoRetries + "' could not be set.", t);
      }
    } else if (engine.getRetries() == 0) {
      engine.setRetries(talvenoRetriesDefault);
    }
    
    String talvenoRestarts = System.getProperty("talvenoRestarts");
    if (talvenoRestarts != null && talvenoRestarts.trim().length() > 0) {
      try {
        // Restarts follow the same rule as retries.
        Integer anIntObject = new Integer(talvenoRestarts);
        engine.setRestarts(anIntObject);
      } catch (Throwable t) {
        Logger.error("The talveno restarts value of '" + talvenoRestarts + "' could not be set.", t);
      }
    } else if (engine.getRestarts() == 0) {
      engine.setRestarts(talvenoRestartsDefault);
    }
    
    return engine;
  }
  
  // Marks the transfer as stalled so that it gets cancelled.
  public void abort() {
    // This is only a flag: the wait loop sees it within about 200 ms and then cancels the
    // transfer.
    isStalled = true;
    Logger.debug("Received stalled transfer notification; aborting");
  }
  
  protected Transport transportMode() {
    Transport transport = Transport.UDP;
    String transportProperty;
    if((transportProperty = System.getProperty("talveno.transport")) != null && transportProperty.length() > 0) {
      // Only "udp_then_tcp", in any case, changes the transport; every other value means UDP.
      if (transportProperty.equalsIgnoreCase("udp_then_tcp")) {
        Logger.info("Using Talveno UDP_THEN_TCP transport");
        transport = Transport.UDP_THEN_TCP;
      } else {
        Logger.info("Using Talveno UDP transport");
      }
    } else {
      Logger.info("Using Talveno UDP transport");
    }
    return transport;
  }

  protected int numStreams() {
    return this.defaultNumStreams();
  }
  
  protected int defaultNumStreams() {
    return 1;
  }
  
  //--------------------------------------------------------------------------
  // TransferListener methods
  
  /**
    * Called by the transfer engine to indicate the connection has changed
    * status.
    */
  public void connectionStatusChange(ConnectionStatus status) {
    String message = "The Talveno transfer engine's status is " + status;
    Logger.info(message);
  } 
  
  /**
    * Called by the transfer engine to report an error during the upload.
    */
  public void exception(Exception e) {
    Logger.error("An error has occurred during the upload.", e);
  } 
  
  /**
    * This method is called before the actual transfer of files starts.
    */
  public void preTransfer() {
    // Do nothing
  } 
  
  /**
    * This method is called before the headers are sent.
    */
  public void fileHeader(FileTransfer file) {
        
    // Keep only the latest FileTransfer object reported for each file path.
    if(this.fileTransfers == null) {
      this.fileTransfers = new ArrayList();
    }
    else {
      for(ListIterator<FileTransfer> iterator = this.fileTransfers.listIterator(this.fileTransfers.size()); iterator.hasPrevious();) {
        FileTransfer aFileTransfer = iterator.previous();
        
        if(aFileTransfer.getFileString().equals(file.getFileString())) {
          iterator.remove();
        }
      }
    }
    
    this.fileTransfers.add(file);
  } 
  
  /**
    * Called to indicate before the file or part is sent.
    */
  public void preFile(FileTransfer file) {
    // Do nothing
  } 
  
  /**
    * Called to report the byte position from which the upload of a
    * partially uploaded file will resume.
    */
  public void filePosition(FileTransfer file, long position) {

    Logger.info("The file named " + file.getFileString() + " was partially uploaded previously.  This upload will start at position " + position + ".");
    TransportUtil.postFileHasBeenPartiallyUploadedNotification(file.getFileString(), position, file.getSize());

    ProgressMonitor.heartbeat(this);
  } 
  
  /**
    * Called periodically with the progress of the current file transfer in
    * bytes.
    */
  public void fileProgress(FileTransfer file, long bytesSent) {
    TransportUtil.postFileChunkHasBeenUploadedNotification(file.getFileString(), bytesSent, 
                                                           this.itmsPackage == null ? file.getFile().length() : this.itmsPackage.getFileSize(file.getFile()));

    ProgressMonitor.heartbeat(this);
  } 
  
  /**
    * Called to indicate that transfer of the current file will be skipped
    * because it already exists on the remote server.
    */
  public void skipFile(FileTransfer file) {
    Logger.info("The file named " + file.getFileString() + " has been skipped because it already exists on the remote server");
  } 
  
  /**
    * Called after the file has been sent to allow any clean up or other post-send
    * processing to take place.
    */
  public void postFile(FileTransfer file) {
    String filename = file.getFileString();
    switch(file.getState()) {
      case PENDING:
          Logger.extreme("The status for the file, " + filename + ", is PENDING.");
          break;
      case SKIPPED_DENIED:
          Logger.extreme("The status for the file, " + filename + ", is SKIPPED_DENIED.");
          break;
      case SKIPPED_EXISTS:
          Logger.extreme("The status for the file, " + filename + ", is SKIPPED_EXISTS.");
          break;
      case TRANSFERRED:
          Logger.extreme("The status for the file, " + filename + ", is TRANSFERRED.");
          // A success notification is posted only for TRANSFERRED. Files skipped because they
          // already exist get none here.
          TransportUtil.postFileUploadSucceededNotification(this.itmsPackage, file.getFile());
          break;
      case ERROR:
          Logger.extreme("The status for the file, " + filename + ", is ERROR.");
          break;
    }
  } 
  
  /**
    * Method called at the end of the transfer.
    */
  public void postTransfer(CompletionStatus status) {
    // Do nothing
  }

  /**
    * Logs status updates reported by the Talveno Engine.
    */
  public void statusUpdate(StatusEvent status) {
    Logger.info(status.getStatus());
  }

  /**
   * Adds a handler that writes the engine's log records to a flushed
   * ".info" copy of its log file.
   * 
   * @param engine The Talveno Transfer engine.
   * @return The name of the new log file if all worked well otherwise null.
   */
  private String overrideInfoLoggingHandler(TransferEngine engine) {
    
    try {

      String packageName = engine.getClass().getPackage().getName();
      String logInstance = engine.getLogInstance();
      String className = (engine.getClass().getSimpleName()); 
      // The name is the package name with the log instance appended directly, then the class name,
      // to match the logger the engine uses.
      String logger = packageName+logInstance+"."+className;
      java.util.logging.Logger jLogger = java.util.logging.Logger.getLogger(logger);

      if(jLogger == null) return null;
      Handler[] handlers = jLogger.getHandlers();
      // When the named logger has no handlers, the parent's handlers are used, but the new handler
      // is still added to the named logger.
      if ((handlers == null || handlers.length == 0) && jLogger.getParent() != null) {
          handlers = jLogger.getParent().getHandlers();
      }
      if(handlers != null) {
        FileHandler oldFileHandler = null;
        for (Handler handler : handlers) {
          if (handler instanceof FileHandler) {
            oldFileHandler = (FileHandler) handler;
            break;
          }
        }
        if (oldFileHandler != null) {
          try {
            final String newPath = engine.getLocalLogfile() + ".info";
            
            // Delete the log file on exit.
            File newPathFile = new File(newPath);
            // The copy is removed when the JVM exits, so it only lasts for the life of the
            // process.
            newPathFile.deleteOnExit();
            
            FileOutputStream stream = new FileOutputStream(newPath);
            final StreamHandler newStreamHandler = new StreamHandler(stream, oldFileHandler.getFormatter()) {
              @Override
              public synchronized void publish(final LogRecord record) {
                super.publish(record);
                this.flush();
              }
            };
            newStreamHandler.setFilter(oldFileHandler.getFilter());
            newStreamHandler.setLevel(oldFileHandler.getLevel());
            jLogger.addHandler(newStreamHandler);
            return newPath;
          } 
          catch (FileNotFoundException e) {
            Logger.debug("Failed to override log file: " + e.getMessage());
          }
        }
      }
    }
    catch(Exception e) {
      return null;    
    }

    return null;
  }
  
  /**
   * Called after a transport implementation has finished sending files for
   * upload.  This transport has no resources to release.
   */
  public void releaseResourcesPriorToFinalization() {
        
  }
}
