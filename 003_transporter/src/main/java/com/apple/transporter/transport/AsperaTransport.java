/*
 * Uploads a package's files to one of several remote servers over FASP through the Aspera
 * FaspManager library, and reports progress through notifications. uploadPackage checks its
 * settings and asks the package for its files. It then sets up the shared FaspManager with a
 * listener and walks the host list. For each host it builds a transfer job and polls that job's
 * session until the session finishes or abort marks it stalled. The nested listener turns session
 * events into per-file progress notifications and heartbeats for the progress monitor. A log
 * directory under the temp directory is built lazily and cached in static state, with the Windows
 * FASP LogDir registry value read and deleted first; package success and failure notifications,
 * observed from the constructor, clear that state.
 */
package com.apple.transporter.transport;

import aspera.faspmanager.Encryption;
import aspera.faspmanager.Environment;
import aspera.faspmanager.FaspError;
import aspera.faspmanager.FaspManager;
import aspera.faspmanager.FaspManagerException;
import aspera.faspmanager.FileInfo;
import aspera.faspmanager.FileTransferJob;
import aspera.faspmanager.FileTransferJobOrder;
import aspera.faspmanager.FileTransferListener;
import aspera.faspmanager.FileTransferSession;
import aspera.faspmanager.LocalFileTransferLocation;
import aspera.faspmanager.Policy;
import aspera.faspmanager.RemoteFileTransferLocation;
import aspera.faspmanager.Resume;
import aspera.faspmanager.Session;
import aspera.faspmanager.Version;
import aspera.faspmanager.XferParams;

import com.apple.transporter.Application;
import com.apple.transporter.ServerConnectionException;
import com.apple.transporter.factory.TransportFactory;
import com.apple.transporter.foundation.Notification;
import com.apple.transporter.foundation.NotificationCenter;
import com.apple.transporter.log.Logger;
import com.apple.transporter.log.UploadProgressReporter;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.transport.service.AsperaSupportService;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.NSPathUtilities;
import com.apple.transporter.util.ProcUtil;
import com.apple.transporter.util.ProgressMonitor;
import com.apple.transporter.util.TransportUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Per-upload settings live in instance fields set through the setters. The FaspManager, the
 * throttle, the log file path and the old registry value are static, so every instance in the JVM
 * shares them. One instance's notification handlers therefore reset the log path that any other
 * instance reads next.
 */
public class AsperaTransport implements TransportInterface,
    ProgressMonitor.Monitorable {

    // If the disableRegistryCheck property is set to true, the registry will not
    // be checked or modified.
    public static boolean disableRegistryCheck=false;

    // The number of ms after which we will abandon trying to delete the value in the registry
    private static final int REGISTRY_DELETE_TIMEOUT_MS = 15000; // 15 seconds

    /**
     * The FaspManager in use. setupFaspMgr assigns it and tearDownFaspMgr sets it back to null;
     * being static, it is shared by all instances.
     */
    private  static FaspManager faspMgr;

    // The target transfer rate in kbps.
    private static Integer throttle; // will be set for the first time to throttleDefault.  The user can provide a different value for the throttle by setting the k parameter for the JVM.
    /**
     * Used when the k system property is missing, empty or not an integer; 150000 kbps is 150
     * Mbps.
     */
    private static int throttleDefault=150000; // The default value for the throttle (k) value.

    private static String[] invalidFilePathCharacters = {"\\", "\"", ":", "'", "?", ">", "<", "&", "*", "|"};

    /**
     * Appears only in log and error messages; the reg commands below spell the key out themselves.
     */
    private static final String asperaLogDirRegistryKey = "HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir";
    /**
     * Run through Runtime.exec; getCurrentAsperaLogDirRegistryValue parses its standard output.
     */
    private static final String queryAsperaLogDirRegistryKeyCommand= "reg query \"HKLM\\SOFTWARE\\Aspera\\FASP\" /v \"LogDir\"";
    /**
     * The /f switch makes reg delete proceed without asking for confirmation, so the command does
     * not wait for console input.
     */
    private static final String removeAsperaLogDirRegistryKeyCommand = "reg delete \"HKLM\\SOFTWARE\\Aspera\\FASP\" /v \"LogDir\" /f";
    private static final String addAsperaLogDirRegistryKeyCommand= "reg add \"HKLM\\SOFTWARE\\Aspera\\FASP\" /v \"LogDir\" /d ";
    /**
     * Type marker in the reg query output; the text after it, trimmed, is taken as the registry
     * value.
     */
    private static final String registerToken = "REG_SZ";

    /**
     * File name placed inside the per-package temp directory that transportLogFileName builds.
     */
    private static final String asperaLogFileName="aspera-scp-transfer.log";

    /**
     * Static and public so it can be assigned from outside. setupAsperaEnvironment reads the ascp,
     * conf and bin paths from it, so it must be set before the first upload.
     */
    public static AsperaSupportService asperaSupportService;

       // Hold the directory path, on Apple's server, to where the package should be uploaded
       private String transportArea;
       /**
        * Used as both the TCP and the UDP port of the transfer, and as the port probed when a host
        * is tested before use.
        */
       private int transportPort;
    private boolean resumeFlag; // When we resume an upload of a package that was not finished uploading, the value for this parameter is true.
    private String newPackageName; // The name of the package on Apple's server.
       /**
        * uploadPackage removes hosts that already failed a diagnostic from this same list, so the
        * removal persists in the list the caller passed to setServerNames.
        */
       private List<String> serverNames;
       private String folderPath; // The directory path on the server
    private ITMSPackage itmsPackage;
    private String username;
    private String password;

    /**
     * Built lazily and cached by transportLogFileName. An empty string records that building it
     * failed and stays cached, while null means it is built again on the next call. The upload
     * notification handlers set it back to null.
     */
    private static String logFileName;
    private static String oldAsperaLogDirValue; // On Windows, the value of HKLM\SOFTWARE\Aspera\FASP\LogDir read before the key is removed.

       private String asperaCookie;

       private Long transferTimeInMilliseconds; // transferTimeInMilliseconds is the time, in milliseconds, that it took for this server to transport the package. This does not include packages that were partially uploaded but were then retried.

       private boolean isRetry; // isRetry is true if this upload is going to be retried.
       /**
        * Set by abort and read by the polling loop in uploadFiles; reset at the start of each
        * uploadFiles call.
        */
       private boolean isStalled = false;
    /**
     * Added to the FaspManager in setupFaspMgr and removed again in tearDownFaspMgr.
     */
    private FaspManagerListener faspManagerListener;

    /**
     * Registers this instance for package success and failure notifications, which call the
     * methods named packageUploadSucceeded and packageUploadFailed;
     * releaseResourcesPriorToFinalization removes both registrations.
     */
    public AsperaTransport() {
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.addObserver(this, "packageUploadSucceeded", "PackageUploadSucceeded", null);
        defaultCenter.addObserver(this, "packageUploadFailed", "PackageUploadFailed", null);
    }

    public void setTransportArea(String value) { transportArea = value; }
    public String transportArea() { return transportArea; }
    public void setTransportPort(int value) { transportPort = value; }
    public int transportPort() { return transportPort; }
    public void setResumeFlag(boolean value) { resumeFlag = value; }
    public boolean resumeFlag() { return resumeFlag; }
    public void setNewPackageName(String value) { newPackageName = value; }
    public String newPackageName() { return newPackageName; }
    public void setServerNames(List<String> value) { serverNames = value; }
    public List<String> serverNames() { return serverNames; }
    public void setFolderPath(String value) { folderPath = value; }
    public String folderPath() { return folderPath; }
    public void setItmsPackage(ITMSPackage value) { itmsPackage = value; }
    public ITMSPackage itmsPackage() { return itmsPackage; }

    public void setUsername(String value) { username = value; }
    public String username() { return username; }
    public void setPassword(String value) { password = value; }
    public String password() { return password; }

    public void setCertificate(String value) {  }
    public String certificate() { return null; }
    public void setToken(String value) {  }
    public String token() { return null; }

    /**
     * Returns the cached path if there is one. Otherwise it builds a directory named after the
     * package under java.io.tmpdir, clears the Windows LogDir registry value when allowed, and
     * caches the absolute log file path. Callers treat null and the empty string alike as no log
     * file.
     */
    public String transportLogFileName() {

        // The log file name needs to be a fully qualified file name.
        // We need to create a temp directory named after the package we are uploading.
        if (logFileName==null) {
            // 1. get the absolute path for a temp directory
            String tmpDirPropertyValue=System.getProperty("java.io.tmpdir");
            String tmpDir=null;

            try {
                tmpDir=FileUtil.absolutePathForPath(tmpDirPropertyValue);
            }catch(IOException ioe) {
                Logger.error("An error occurred trying to get the absolute path for the 'java.io.tmpdir' System property.", ioe);
                tmpDir=null;
            }

            // From here on, a failure caches the empty string, so every later call returns it at
            // once until a notification handler resets logFileName.
            if (tmpDir==null || tmpDir.length()==0) { // something is wrong.
                Logger.error("Could not get 'java.io.tmpdir' from the System's properties.  Cannot create the aspera log file.");
                logFileName="";
                return logFileName; // return an empty string
            }

            Calendar now = Calendar.getInstance();

            // 2. create a directory with a unique name in that temp directory to hold the aspera log file
            String parentDirName=NSPathUtilities.stringByDeletingPathExtension(itmsPackage().packageName());
            // The suffix joins year, zero-based month, day, hour, minute and second with no
            // separators or padding. A package named App.itmsp thus gets a directory named App_
            // followed by those digits and then _Aspera.
            parentDirName+= "_"+now.get(Calendar.YEAR)+now.get(Calendar.MONTH)+now.get(Calendar.DAY_OF_MONTH)+now.get(Calendar.HOUR_OF_DAY)+now.get(Calendar.MINUTE)+now.get(Calendar.SECOND)+"_Aspera";
            String fullDirPath=NSPathUtilities.stringByAppendingPathComponent(tmpDir,parentDirName);

            File fullDirFile = new File(fullDirPath);

            // An existing directory with the same name is reused rather than treated as an error.
            if (!fullDirFile.exists()) {
                boolean didMakeDir=fullDirFile.mkdirs();
                if (didMakeDir == false) {
                    Logger.error("Could not create the directory '" + fullDirPath + "'.  Cannot create the aspera log file.");
                    logFileName="";
                    return logFileName; // return an empty string
                }
            }

            // On Windows the old LogDir value is recorded and the key is then deleted; when the
            // delete cannot be confirmed, no log file is used at all.
            if ((disableRegistryCheck==false) && (TransportUtil.isOSWindows())) {
                // The returned value is ignored here; the call matters because it stores the value
                // in oldAsperaLogDirValue.
                getCurrentAsperaLogDirRegistryValue();

                Logger.info("Removing the Registry Key HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir, if it exists.");
                // Runtime.exec starts reg and returns without waiting for it to exit, so true only
                // means the command was launched within the timeout, not that the key is gone.
                Boolean wasDeleted = ProcUtil.executeWithTimeout( new ProcUtil.Executable<Boolean>() {
                        public Boolean execute() {
                            try {
                                Runtime.getRuntime().exec(removeAsperaLogDirRegistryKeyCommand);
                            } catch (Throwable t) {
                                Logger.error("Could not remove the Registry Key " + asperaLogDirRegistryKey, t);
                                return false;
                            }
                            return true;
                        }
                    }, REGISTRY_DELETE_TIMEOUT_MS);
                // A null result is handled like false, and the empty string cached here stops
                // later calls from repeating the registry step.
                if (wasDeleted==null || wasDeleted==false) {
                    logFileName="";
                    return logFileName;
                }
            }// end check to see if OS is windows

            logFileName=NSPathUtilities.stringByAppendingPathComponent(fullDirPath,asperaLogFileName);

            // On failure the path becomes null rather than empty, so the next call rebuilds the
            // directory name from scratch.
            try {
                logFileName=FileUtil.absolutePathForPath(logFileName);
            } catch(IOException ioe) {
                Logger.error("Could not get the full Aspera log file path.  No Aspera log file will be created.", ioe);
                logFileName=null;
            }
        }//end check was to see if logFileName is null.
        return logFileName;
    }

       public Long transferTimeInMilliseconds() { return transferTimeInMilliseconds; }
       /**
        * Adds the length of one transfer attempt to the running total. A null duration leaves the
        * total unchanged, and the first non-null duration starts it; attempts of 4000 ms and 2500
        * ms give 6500.
        */
       private void addTimeToTransferTimeInMilliseconds(Date start, Date end) {
           Long aDuration = TransportUtil.transferTimeInMilliseconds(start, end);
           if (aDuration==null) { return; }
           if (transferTimeInMilliseconds==null) {
               transferTimeInMilliseconds=aDuration;
           } else {
               long newTransferTime = transferTimeInMilliseconds + aDuration.longValue();
               transferTimeInMilliseconds = new Long(newTransferTime);
           }
       }

       private String asperaCookie() { return asperaCookie; }
       private void setAsperaCookie(String value) { asperaCookie = value; }

       public boolean isRetry() { return isRetry; }
       public void setIsRetry(boolean value) { isRetry = value; }

       // uploadPackage() sends files to Apple's server.
    public TransportReturnValue uploadPackage() throws ServerConnectionException {
        // A missing package or a blank username, package name or folder path fails at once, before
        // the FaspManager is touched.
        if ((this.username()==null) || (this.username().trim().length()==0) ||
            (this.itmsPackage()==null) ||
            (this.newPackageName()==null) || (this.newPackageName().trim().length()==0) ||
            (this.folderPath()==null) || (this.folderPath().trim().length()==0)) {
            return new TransportReturnValue(false, this);
        }
        java.util.List<java.io.File> filesToUpload=null;

        try {
            // A fresh empty map is passed on each call. A null or empty file list counts as
            // success because nothing needs sending.
            filesToUpload=this.itmsPackage().filesToBeUploaded(new HashMap<>());

            if ((filesToUpload==null) || (filesToUpload.size()==0)) {
                Logger.info("No files need to be uploaded in the package: "+itmsPackage().packageName());
                return new TransportReturnValue(true, this); //return true since there were no files to upload.
            }
        } catch (Throwable t) {
            Logger.error("An error occurred while getting the files to upload.",t);
        }

        //  Notify the Client that we will soon start to upload the following files.
        Logger.info("Starting to upload the package's files ("+this.itmsPackage.packageName()+") ...");

        // Posted before the FaspManager is set up, so observers learn of the planned files even if
        // setup then fails.
        TransportUtil.postPreparingToUploadFilesNotification(filesToUpload,itmsPackage(),this.resumeFlag(), this.isRetry());

        Map<String,Map<String, Object> > alreadyUploadedFilesInfo=new HashMap<String,Map<String, Object> >();
        boolean wasSuccessful=false;

        try {
            // setupFaspMgr must succeed before any job is built. The finally block tears the
            // manager down on every exit path, including this early return.
            boolean wasAbleToSetUpTransporter=setupFaspMgr();
            if (wasAbleToSetUpTransporter==false) {
                return new TransportReturnValue(false, this);
            }

            List<String> serverNames=this.serverNames();
            List<String> failedAlready=TransportUtil.failedDiagnosticHostsForTransport(TransportFactory.Name.Aspera);
            // The hosts are removed from the list held in serverNames, not from a copy, so they
            // also stay removed for later uploads through the same list.
            serverNames.removeAll(failedAlready); // skip the hostnames that have already failed a diagnostic.

            ListIterator<String> anIterator=serverNames.listIterator();
            String aHostname;

            boolean tryAnotherHost=true;
            // Hosts are tried in list order until one succeeds or a branch below clears
            // tryAnotherHost.
            while (anIterator.hasNext() && tryAnotherHost) {
                aHostname=anIterator.next();

                // When this check applies, a host that fails the connection test is skipped
                // without an upload attempt.
                if (this.shouldRunDiagnosticBeforeFileTransferForHostAndPort(aHostname,this.transportPort())==true) {
                    boolean canConnectToHost=TransportUtil.testHostAndPort(aHostname,this.transportPort(),true);

                    if (canConnectToHost==false) {
                        Logger.debug("Could not connect to the Aspera server \'" + aHostname + "'.");
                        tryAnotherHost=true;
                        continue;
                    }
                }
                Logger.debug("Using Aspera server \'" + aHostname + "' for the upload.");
                // Each attempt builds a fresh job for this host. On success every file is recorded
                // with its local size and the current time, and the finished notification is
                // posted.
                wasSuccessful=uploadPackageWithHostAndPort(aHostname, this.transportPort(), filesToUpload);
                if (wasSuccessful) {
                    alreadyUploadedFilesInfo=gatherAlreadyUploadedFilesInfo(filesToUpload);
                    TransportUtil.postFinishedUploadOfFilesNotification(alreadyUploadedFilesInfo, itmsPackage);
                    tryAnotherHost=false;
                } else if ((wasSuccessful==false) && anIterator.hasNext() && ((UploadProgressReporter.totalLastLoggedBytesTransferedForAllFiles()==null) || (UploadProgressReporter.totalLastLoggedBytesTransferedForAllFiles()==0))) {
                    Logger.debug("The upload was unsuccessful.  Another Aspera server will be tried.");
                    tryAnotherHost=true;
                } else {
                    tryAnotherHost=false;
                }
            }
        }
        catch (RuntimeException re) {
            wasSuccessful=false;
            Logger.error("An error occurred while uploading the package to Apple's remote server.",re);
        } finally {
            tearDownFaspMgr();
        }

        if (wasSuccessful) {
            Logger.info("The package's files ("+this.itmsPackage.packageName()+") uploaded successfully.");
        } else {
            Logger.error("An error occurred while uploading the package "+this.itmsPackage.packageName()+".");
        }
        return new TransportReturnValue(wasSuccessful,this);
    }// end uploadPackage.

    /**
     * Returns true only when the job's session ends in the FINISHED state. A null job, any
     * exception, a stall or any other final state gives false.
     */
    private boolean uploadPackageWithHostAndPort(String hostname, int portNum, List<File> filesToUpload) {
        if ((hostname==null) || (hostname.trim().length()==0)) {
            return false;
        }

        FileTransferJob job=null;

        try {
            // setupAsperaTransferJob returns null when validation fails; an exception here also
            // leaves job null after it is logged.
            job=setupAsperaTransferJob(filesToUpload, hostname);
        } catch (Throwable t) {
            Logger.error("An error occurred while uploading the package to Apple's remote server.",t);
        }
        if (job==null) {
            Logger.error("An error occurred while creating the Aspera job.");
            return false;
        } else { // it's not null
            boolean wasSuccessful=true;
            try {
                // Monitoring starts before the transfer and stops in finally, so the listener's
                // heartbeats are tracked only while this host's job runs.
                ProgressMonitor.monitor(this);
                Session transferSession = uploadFiles(job);

                if (transferSession!=null && transferSession.getState()==Session.State.FINISHED) {
                    wasSuccessful=true;
                } else {
                    wasSuccessful=false;
                }
            } catch (FaspManagerException fme) {
                Logger.error("An Aspera error occurred while uploading the package to Apple's remote server.",fme);
                wasSuccessful=false;
            } catch (RuntimeException re) {
                Logger.error("An error occurred while uploading the package to Apple's remote server.",re);
                wasSuccessful=false;
            } catch (Throwable t) {
                Logger.error("An error occurred while uploading the package to Apple's remote server.",t);
                wasSuccessful=false;
            } finally {
                ProgressMonitor.stopMonitoring(this);
            }

            return wasSuccessful;
        }// end check to see if the job was successfully created.
    }// end uploadPackageWithHostAndPort

    /**
     * asperaSupportService must be set before this runs. These Environment values tell the library
     * where to find ascp, its configuration file and its port files.
     */
    private void setupAsperaEnvironment() {
        // The Environment values are set before the FaspManager is used.
        Environment.setUnicodeSupportOn(true);

        Environment.setFasp2ScpPath(asperaSupportService.getAscpPath());
        Environment.setConfFilePath(asperaSupportService.getConfPath());
        Environment.setPortFileDirPath(asperaSupportService.getBinPath());
        FaspManager.getSingleton().setManagementPortPublic(false);
    }

    // copying the file or directory to the server.
    private FileTransferJob setupAsperaTransferJob(List<File> filesToUpload, String hostname) {

        // Builds the source, the destination and the order in turn, and validates each. The first
        // one that fails validation is logged and null is returned, which the caller reports as a
        // failed host.
        LocalFileTransferLocation localSourceFiles = new LocalFileTransferLocation();
        for (File aFile : filesToUpload) {

            // Every source path gets backslashes converted to forward slashes before it is added.
            if (TransportUtil.isOSWindows()) {
                // On Windows, the file path is enclosed in double quotation marks.
                localSourceFiles.addPath("\"" + sanitizeFilePathForAspera(aFile.getPath()) + "\"");
            } else {
                localSourceFiles.addPath(sanitizeFilePathForAspera(aFile.getPath()));
            }
        }

        if (localSourceFiles.validate()==false) {
            String aMsg="The local source files to be uploaded ... " + filesToUpload + " ... did not pass validation because of the reason : " + localSourceFiles.getValidationError();
            Logger.error(aMsg);
            return null;
        }

        // The identity file gets the same slash conversion and Windows quoting as the source
        // paths; the passphrase comes from TransportUtil.
        String identityFilePath=TransportUtil.identityPPKFilePathForEmbeddedFile();
        String verifiedIdentityFilePath=sanitizeFilePathForAspera(identityFilePath);
        if (TransportUtil.isOSWindows()) {
            verifiedIdentityFilePath="\"" + verifiedIdentityFilePath + "\"";
        }
        String verifiedUsername = sanitizeUserNameForAspera(this.username());
        RemoteFileTransferLocation remoteDestination = new RemoteFileTransferLocation(hostname, verifiedUsername, verifiedIdentityFilePath, TransportUtil.passphrase());

        // The remote directory is derived from folderPath and newPackageName and gets the same
        // slash conversion, but it is never quoted.
        String remoteDir=TransportUtil.remoteFilePath(this.folderPath(),this.newPackageName());

        String verifiedRemoteDir=sanitizeFilePathForAspera(remoteDir);
        remoteDestination.addPath(verifiedRemoteDir);

        if (remoteDestination.validate()==false) {
            String aMsg="The remote destination (on Apple's server) did not pass validation because of the reason : " + remoteDestination.getValidationError();
            Logger.error(aMsg);
            return null;
        }

        // Building the parameters may make the first call to transportLogFileName, and with it the
        // temp directory and registry work, while the job is set up.
        FileTransferJobOrder order = new FileTransferJobOrder(localSourceFiles, remoteDestination, myTransferParams(this.transportPort()));

        if (order.validate()==false) {
            String aMsg="The upload job order did not pass validation because of the reason : " + order.getValidationError();
            Logger.error(aMsg);
            return null;
        }

        FileTransferJob job = new FileTransferJob(order);
        return job;
    }

    /**
     * Submits the job, then polls its session about once a second until it finishes or abort sets
     * isStalled. The elapsed time is added to the total and the byte count is posted even after a
     * stall. Only then is TransportStalledException thrown, so a stalled upload still reports the
     * bytes it moved.
     */
    private Session uploadFiles(FileTransferJob job) throws FaspManagerException,TransportStalledException {
        if (job==null) {
            return null;
        }

        // Cleared first so that a stall flagged during an earlier host's attempt does not end this
        // attempt at once.
        isStalled=false;

        Date start = new Date();

        FaspManager.getSingleton().submitJob( job ); // we will watch the progress of the job on the FaspManagerListener.

        Session sessionForJob=job.getSession();

        // isStalled is tested before each finish check, so after abort the loop exits at its next
        // check even if the session never finishes.
        while (!isStalled) {

            if (sessionForJob.isFinished()) {
                break;
            }

            TransportUtil.needToSleep(1000, "Waiting to check on file uploads.",true);
        } //end while loop

        Date end = new Date();
        addTimeToTransferTimeInMilliseconds(start, end);

        // We should tell the client the number of bytes written to the server
        TransportUtil.postTotalBytesWrittenToServerNotification(sessionForJob.getTotalTransferredBytes());

        Logger.info("The session's final state is "+ sessionForJob.getState() );

        FileTransferSession aFileTransferSession=null;
        // The cast through Object lets the instanceof test compile however the two session types
        // are declared to relate.
        if ((Object)sessionForJob instanceof FileTransferSession) {
            aFileTransferSession=(FileTransferSession)(Object)sessionForJob;
        } else {
            Logger.info("The transfer job's session was not a FileTransferSession so we cannot get completed file info.");
        }

        // File names and their states are listed only for a session that reached FINISHED.
        if (aFileTransferSession!=null && aFileTransferSession.getState()==Session.State.FINISHED) {
            Logger.info("Number of files transferred: " + aFileTransferSession.getCompletedFileCount() + " .  Names of files transferred:");
            List <FileInfo> completedFileInfos = aFileTransferSession.getFileInfoList();

            for ( FileInfo  aFileInfo : completedFileInfos) {
                Logger.info("    " + aFileInfo.getName()  + " - " + aFileInfo.getState());
            }
        }

        if(this.isStalled){
            throw new TransportStalledException();
        }

        return sessionForJob;
    }


    /**
     * Only sets the flag; uploadFiles notices it at its next poll and then throws
     * TransportStalledException.
     */
    public void abort() {
        // assume that the transporter has a stalled transfer if this method is called.
        this.isStalled=true;
        Logger.debug("Received stalled transfer notification; aborting");
    }

    /**
     * Builds the transfer parameters for one job. The throttle is parsed from the k system
     * property once and then cached in the static field for every later job. With -Dk=50000 the
     * target rate is 50000 kbps, while a missing or non-numeric value such as abc gives the 150000
     * default.
     */
    private XferParams myTransferParams(int port) {
        if (throttle==null) {
            String throttleString= System.getProperty("k");
            if (throttleString!=null && throttleString.length()>0) {
                try {
                    throttle=new Integer(throttleString);
                }catch(Throwable t) {
                    throttle=null;
                    Logger.error("The throttle value could not be converted to an integer value.  Using the default throttle value.",t);
                }
            }
            if (throttle==null) {
                throttle=new Integer(throttleDefault);
            }
        }

        XferParams p = new XferParams();
        p.tcpPort=port;
        p.udpPort=port;
        p.targetRateKbps=throttle;

        // Lower bound in kbps for the adaptive rate policy set below.
        p.minimumRateKbps = 20;

        // Application.disableTransportEncryption switches the transfer from AES-128 to no
        // encryption.
        p.encryption = Application.disableTransportEncryption ? Encryption.NONE : Encryption.AES128;
        p.policy = Policy.ADAPTIVE;
        // Files that already exist remotely are compared by sparse checksum when the library
        // decides whether to resume them.
        p.resumeCheck=Resume.SPARSE_CHECKSUM;
        p.createPath=true; // create the remote directory path if it does not already exist.

        // Only the log file's directory, with backslashes converted, is handed to the library. A
        // null or empty log path leaves localLogDir unset.
        if (transportLogFileName()!=null && transportLogFileName().length()>0) {
            String logFileDir=NSPathUtilities.stringByDeletingLastPathComponent(transportLogFileName());
            try {
                p.localLogDir = sanitizeFilePathForAspera(logFileDir);
            } catch(Exception e) {
                Logger.error("An error occurred during the process of setting the localLogDir in the transfer parameters.  Cannot create an Aspera log file.",e);
            }
        }

        // Use FASP2 transfers.
        p.faspVersion = Version.FASP2;

        return p;
    }

    // This method returns true if the error code in the session indicates
    // that the session should be retried.
    private boolean shouldRetryForError(Session aSession) {
        if (aSession==null) {return false;}

        FaspError errCode=aSession.getErrCode();
        if (errCode==null) {return false;}

        Logger.error("The session's error  is '"+ aSession.getErrDescription() + " (" + errCode + ")'");

        switch(errCode){
            case CONNECTION_ERROR:
            case CONNECTION_LOST:
            case TRANSFER_ERROR:
            case TRANSFER_TIMEOUT:
            case CONNECTION_TIMEOUT:
            case DATA_TRANSFER_TIMEOUT:
            case RCVR_SEND_ERROR:
            case RCVR_RECV_ERROR:
            case TOO_MANY_FILES:
            case OUT_OF_MEMORY:
            case THREAD_SPAWN:
            case DISK_READ:
            case DISK_WRITE:
            case AUTHORIZATION:
            case PEER_ABORTED_SESSION:
                return true;
            default:
                return false;
        }
    }

    // Builds, for each file, its size and the current time as the remote last-modified date, keyed by file name.
    //
    // alreadyUploadedFilesInfo=RemoteFileName->RemoteFileSize
    private Map<String,Map<String, Object> > gatherAlreadyUploadedFilesInfo(List<File> filesToUpload) {
        Map<String,Map<String, Object> > returnDict = new HashMap<String,Map<String, Object> >();
        if ((filesToUpload==null) || (filesToUpload.size()==0)) {
            return returnDict;
        }

        // One timestamp, in milliseconds, is taken for the whole batch, so every entry carries the
        // same RemoteFileLastModified value.
        Date now=new Date();
        Long remoteLastModified = new Long(now.getTime());

        for (File aFile:filesToUpload) {
            // Keys are bare file names, so two files with the same name in different directories
            // leave a single entry, the one processed last.
            String remoteFileName=aFile.getName();
            Map<String, Object> sizeAndDateDict = new HashMap<String, Object>();

            Long remoteSize=new Long(aFile.length());
            sizeAndDateDict.put("RemoteFileSize", remoteSize);

            sizeAndDateDict.put("RemoteFileLastModified", remoteLastModified);
            returnDict.put(remoteFileName, sizeAndDateDict);
        }//end for loop.

        return returnDict;
    }


     // sanitizeFilePathForAspera converts backslashes to forward slashes.
    private static String sanitizeFilePathForAspera(String aFilePath) {
        String tempFilePath = replaceBackSlashesIfNeeded(aFilePath);
        return tempFilePath;
    }


    // sanitizeUserNameForAspera returns the user name unchanged.
    private static String sanitizeUserNameForAspera(String aUserName) {
        return aUserName;
    }


    /**
     * Converts every backslash to a forward slash and returns null, empty or backslash-free input
     * unchanged. C:\pkg\a.mov becomes C:/pkg/a.mov, and \\host\share becomes //host/share because
     * the leading empty parts are kept in the join.
     */
    private static String replaceBackSlashesIfNeeded(String aFilePath) {
        if ((aFilePath==null) || (aFilePath.length()==0)) {
            return aFilePath;
        }

        int windowsSlashIndex = aFilePath.indexOf("\\");
        boolean doesFilePathContainBackSlashes=false;
        if (windowsSlashIndex > -1 ) {
            doesFilePathContainBackSlashes = true;
        }

        if (doesFilePathContainBackSlashes==false) {
            return aFilePath; // the file path does not contain a backslash (\).
        }

        // our file path contains a backslash, so we will convert it to a forward slash (/).
        String[] filePathParts=aFilePath.split("\\\\");
        String newFilePath=StringUtils.join(filePathParts,"/");
        return newFilePath;
    }//end replaceBackSlashesIfNeeded.

    private static void checkForInvalidFilePathCharacters(String aFilePath) {
        if ((aFilePath==null) || (aFilePath.length()==0)) {
            return;
        }

        String aSlashCharacter="/";
        String[] filePathParts=aFilePath.split(aSlashCharacter);

        if ((filePathParts==null) || (filePathParts.length==0)) {
            return;
        }

        Set invalidCharactersSet=new HashSet(Arrays.asList(invalidFilePathCharacters));
        Set<String>  lettersOfFileOrDirName;
        Iterator anEnum=Arrays.asList(filePathParts).iterator();

        while (anEnum.hasNext()) {
            String aFileOrDirName=(String)anEnum.next();
            if ((aFileOrDirName==null) || (aFileOrDirName.length()==0)) {
                continue;
            }

            List<String> lettersAsStrings=new ArrayList<String>();
            char[] fileOrDirChars=aFileOrDirName.toCharArray();

            int i=0;
            for (i=0;i<fileOrDirChars.length;i++) {
                char aChar = fileOrDirChars[i];
                String aLetterString=String.valueOf(aChar);
                lettersAsStrings.add(aLetterString);
            }

            lettersOfFileOrDirName=new HashSet<String>(lettersAsStrings);
            boolean hasInvalidChars=lettersOfFileOrDirName.removeAll(invalidCharactersSet);

            if (hasInvalidChars) {
                throw new IllegalArgumentException("The file path, " + aFilePath + ", contains invalid characters for Aspera.");
            }
        }

    }//end checkForInvalidFilePathCharacters

    private static String addDoubleQuotesIfNeeded(String aFilePath) {
        if (aFilePath.indexOf(" ")==-1) { return aFilePath; }
        return "\"" + aFilePath + "\"";
    }

    // removeLogFile deletes the files in the Aspera log file's directory and then the directory itself,
    // unless the System property deleteFastTransportLog is set to false.
    private boolean removeLogFile() {
        // Only the value false, in any letter case, keeps the log; a missing or other value lets
        // it be deleted.
        String deleteTransportLogString=System.getProperty("deleteFastTransportLog");

        boolean shouldDeleteTransportLogFile=true;
        if ((deleteTransportLogString!=null) && (deleteTransportLogString.equalsIgnoreCase("false"))) {
            shouldDeleteTransportLogFile=false;
        }

        if (shouldDeleteTransportLogFile==false) {
            Logger.info("The Aspera log file for this upload is located at " + logFileName);
            return true;
        }

        // An empty or null log path means no log directory was created, which counts as success.
        if ((transportLogFileName()==null) || (transportLogFileName().length()==0)) {
            return true;
        }

        // remove all the files in the containing log file's directory and then remove itself
        boolean wasSuccessful=true;

        String logDirString=NSPathUtilities.stringByDeletingLastPathComponent(transportLogFileName());
        File logDir =  new File(logDirString);
        File[] filesInLogDir=logDir.listFiles();

        int i=0;
        // Deletion stops at the first entry that cannot be removed, and the directory itself is
        // then left in place.
        for (i=0;i<filesInLogDir.length;i++) {
            File aFile = filesInLogDir[i];
            if (FileUtil.deleteFile(aFile,true)==false) {
                wasSuccessful=false;
                Logger.error("The file "+aFile.getName()+" could not be deleted.");
                break;
            }
        }
        if (wasSuccessful==false) {
            return false;
        }

        wasSuccessful=FileUtil.deleteFile(logDir,true);

        if (wasSuccessful==false) {
            Logger.error("The directory "+logDir.getName()+" could not be deleted.");
        }
        return wasSuccessful;
    }

    /**
     * Returns the cached value without querying when it is non-empty; otherwise it runs reg query
     * and reads its output to the end. The text after the REG_SZ marker, trimmed, becomes the
     * value, so a line like LogDir REG_SZ D:\logs gives D:\logs. Null comes back off Windows, when
     * the marker is absent or on any error, and then the next call queries again.
     */
    private String getCurrentAsperaLogDirRegistryValue() {
        if (TransportUtil.isOSWindows()==false) { return null; }
        if ((oldAsperaLogDirValue!=null) && (oldAsperaLogDirValue.length() > 0)) {
            return oldAsperaLogDirValue;
        }

        try {
            Logger.info("Getting the current Registry Key value for HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir");
            Process process = Runtime.getRuntime().exec(queryAsperaLogDirRegistryKeyCommand);
            InputStream inputStream = process.getInputStream();

            int c;
            StringBuffer aBuffer = new StringBuffer();

            try {
                while ((c = inputStream.read()) != -1) {
                    aBuffer.append( (char) c );
                }
            } catch (IOException e) {
                Logger.error("An error occurred while getting the current value of the Registry Key HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir", e);
                oldAsperaLogDirValue=null;
                return null;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    Logger.error("An error occurred while getting the current value of the Registry Key HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir", ioe);
                }
            }

            int index=aBuffer.toString().indexOf(registerToken);

            if (index==-1) {
                oldAsperaLogDirValue=null;
            } else {
                oldAsperaLogDirValue=aBuffer.toString().substring(index+registerToken.length()).trim();
                Logger.debug("The current Registry Key value for HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir is " + oldAsperaLogDirValue);
            }
        } catch (Throwable t) {
            Logger.error("An error occurred while getting the current value of the Registry Key HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir", t);
            oldAsperaLogDirValue=null;
        }

        return oldAsperaLogDirValue;
    }

    private void setAsperaLogDirRegistryValueBackToOldValue() {
        if (TransportUtil.isOSWindows()==false) { return; }
        if ((oldAsperaLogDirValue==null) || (oldAsperaLogDirValue.length()==0)) {
            return; // no need to set the value back to the old value if the old value was not known
        }

        // The registry key is not reset; it is only logged.
        Logger.info("NOT setting the Registry Key HKLM\\SOFTWARE\\Aspera\\FASP\\LogDir back to its old value of " + oldAsperaLogDirValue);
    }

    /**
     * The notification object must be a package path, and only a path whose last component equals
     * this package's name is acted on. For a match the log directory is removed, subject to
     * deleteFastTransportLog, and the cached log path is cleared so the next package builds its
     * own.
     */
    public void packageUploadSucceeded(Notification aNotification) {
        if (aNotification==null) { return; }

        String aPkgPath = (String)aNotification.getObject();
        if ((aPkgPath==null) || (aPkgPath.length()==0)) { return; }

        //  check to see if the pkg path is the same as the path to our current pkg
        String pkgNameFromNotification = NSPathUtilities.lastPathComponent(aPkgPath);
        String ourPkgName = itmsPackage().packageName();
        if (!pkgNameFromNotification.equals(ourPkgName)) { return; }

        removeLogFile();

        this.setAsperaLogDirRegistryValueBackToOldValue();
        logFileName=null;
    }// end packageUploadSucceeded


    /**
     * Filters notifications the same way as the success handler. Here the log directory is kept
     * and its location logged before the cached path is cleared.
     */
    public void packageUploadFailed(Notification aNotification) {
        if (aNotification==null) { return; }

        String aPkgPath = (String)aNotification.getObject();
        if ((aPkgPath==null) || (aPkgPath.length()==0)) { return; }

        //  check to see if the pkg path is the same as the path to our current pkg
        String pkgNameFromNotification = NSPathUtilities.lastPathComponent(aPkgPath);
        String ourPkgName = itmsPackage().packageName();
        if (!pkgNameFromNotification.equals(ourPkgName)) { return; }

        if (logFileName!=null && (logFileName.length()>0)){
            Logger.info("The apsera log file can be found at " + logFileName);
        }

        this.setAsperaLogDirRegistryValueBackToOldValue();
        logFileName=null;
    } // end packageUploadFailed

    /////////////   FaspManagerListener  /////////////////////////////////////////////////////////////////////
    class FaspManagerListener implements FileTransferListener{

        /**
         * Called by the FaspManager for each session event. Every event counts as a heartbeat for
         * the progress monitor, even one ignored afterwards. Events with no current file, and
         * stop, rate-change and error events, post no progress. The method is synchronized on the
         * listener, so events are handled one at a time.
         */
        @Override
        synchronized public void fileSessionEvent( FileTransferSession.Event event,  FileTransferSession session ){
            // Runtime exceptions are caught here so that they do not escape into the FaspManager.
            try{
                ProgressMonitor.heartbeat(AsperaTransport.this);

                if( session.getState()==Session.State.FAILED ){
                    Logger.error("The session's status is FAILED and the error description is '" + session.getErrDescription() + " ("+ session.getErrCode() +")'");
                }

                FileInfo fileInfo = session.getCurrentFileInfo();
                if(fileInfo==null || event == FileTransferSession.Event.SESSION_STOP || event == FileTransferSession.Event.RATE_MODIFICATION || event == FileTransferSession.Event.SESSION_ERROR){
                    return;
                }
                if( event == FileTransferSession.Event.FILE_START ){
                    Logger.info("The upload of the file named " + fileInfo.getName() + " has started.");
                }
                // Progress is posted for every remaining event, FILE_START included, as the bytes
                // written so far out of the file's size.
                TransportUtil.postFileHasBeenPartiallyUploadedNotification(fileInfo.getName(), fileInfo.getWrittenBytes(), fileInfo.getSizeBytes());

                if( fileInfo.getState().equals("FAILED") ){
                    Logger.error("The status is FAILED for the file named " + fileInfo.getName() +
                                 " and the error description is '" + fileInfo.getErrDescription() + " ("+ fileInfo.getErrCode() +")'");
                } else if( fileInfo.getState().equals("FINISHED") ){
                    Logger.info("The status is FINISHED for the file named " + fileInfo.getName() + ".");
                }
            }
            catch(RuntimeException re){
                Logger.error("An error occurred while listening to the FaspManager.",re);
            }
        }//end fileSessionEvent.
    }


    /////////////////////////////////////
    private boolean shouldRunDiagnosticBeforeFileTransferForHostAndPort(String hostname, int portNum) {
        return !Application.shouldRunDiagnosticBeforeTransport();
    }


    /**
     * Returns false only on FaspManagerException. Other exceptions propagate to uploadPackage,
     * whose finally block still calls tearDownFaspMgr.
     */
    private boolean setupFaspMgr() {
        boolean setupSuccessful=false;
        try{
            setupAsperaEnvironment();

            faspMgr=FaspManager.getSingleton();

            faspManagerListener=new FaspManagerListener();
            faspMgr.addListener(faspManagerListener);
            faspMgr.init();
            setupSuccessful=true;
        }catch(FaspManagerException fme){
            Logger.error("An error occurred while setting up the Aspera fasp manager.",fme);
            setupSuccessful=false;
        }
        return setupSuccessful;
    }

    /**
     * Does nothing when faspMgr is null, so uploadPackage's finally block can call it whether or
     * not setup got that far. The manager is stopped before its listener is removed.
     */
    private void tearDownFaspMgr() {
        if(faspMgr!=null){
            faspMgr.stop();
            if(faspManagerListener!=null){
                faspMgr.removeListener(faspManagerListener);
                faspManagerListener=null;
            }
            faspMgr=null;
        }
    }

    /**
     * Removes both observers added in the constructor; until this runs, the notification center
     * keeps routing package notifications to this instance.
     */
    public void releaseResourcesPriorToFinalization() {
        NotificationCenter defaultCenter = NotificationCenter.defaultCenter();
        defaultCenter.removeObserver(this);
    }// end releaseResourcesPriorToFinalization

}// end class AsperaTransport
