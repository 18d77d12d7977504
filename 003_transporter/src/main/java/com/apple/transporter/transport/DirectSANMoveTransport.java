/*
 * Moves a prepared package into a local transport directory with one filesystem rename instead of
 * sending it over the network, then reports the move as a completed upload. The caller first sets
 * the transport area, user name, folder path, new package name, package and pod-assignment
 * invocation, then calls uploadPackage. That method checks and, if needed, creates the destination
 * directory, renames the package into it, posts the prepare, progress and finish notifications,
 * and asks the server once for a pod assignment. Setters for certificate, token and decryption
 * values are accepted and ignored.
 */
package com.apple.transporter.transport;

import com.apple.transporter.Application;
import com.apple.transporter.ServerConnectionException;
import com.apple.transporter.WebServiceInvoker;
import com.apple.transporter.log.Logger;
import com.apple.transporter.model.ITMSPackage;
import com.apple.transporter.util.FileUtil;
import com.apple.transporter.util.NSPathUtilities;
import com.apple.transporter.util.TransportUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectSANMoveTransport implements TransportInterface {

    private boolean _resumeFlag;
    private String _newPackageName;
    private List<String> _serverNames;
    private String _folderPath;
    private String _username;
    private String _password;
    private int _transportPort;
    private String _transportArea;
    private ITMSPackage _itmsPackage;
    /**
     * Stays null until performPackageMove reaches the rename; it times only the rename, not the
     * checks or notifications.
     */
    private Long _transferTimeInMilliseconds;
    private boolean isRetry;
    /**
     * Null means the server has not been asked yet; once it is set, assignedToUpload returns it
     * without calling again.
     */
    private Boolean podAssigned;
    /**
     * Invoked lazily by assignedToUpload, so it must be set before uploadPackage runs.
     */
    private WebServiceInvoker.Invocation<Map> podAssignmentInvocation;

    @Override
    public String folderPath() {
        return _folderPath;
    }

    @Override
    public ITMSPackage itmsPackage() {
        return _itmsPackage;
    }

    @Override
    public String newPackageName() {
        return _newPackageName;
    }

    @Override
    public String password() {
        return _password;
    }

    @Override
    public boolean resumeFlag() {
        return _resumeFlag;
    }

    @Override
    public List<String> serverNames() {
        return _serverNames;
    }

    @Override
    public void setCertificate(String value) {
    	
    }

    @Override
    public void setFolderPath(String value) {
        _folderPath = value;
    }


    @Override
    public void setItmsPackage(ITMSPackage value) {
        _itmsPackage = value;
    }

    @Override
    public void setNewPackageName(String value) {
        _newPackageName = value;
    }

    @Override
    public void setPassword(String value) {
        _password = value;
    }

    @Override
    public void setResumeFlag(boolean value) {
        _resumeFlag = value;
    }

    @Override
    public void setServerNames(List<String> value) {
        _serverNames = value;
    }

    @Override
    public void setToken(String token) {
    }

    @Override
    public void setTransportArea(String value) {
        _transportArea = value;
    }

    @Override
    public void setTransportPort(int value) {
        _transportPort = value;
    }

    @Override
    public void setUsername(String value) {
        _username = value;
    }

    @Override
    public void setDecryptionKey(String value) {
    }
 
    @Override
    public void setSharedDecryptionSeed(String seed) {
    }

	@Override
	public String transportArea() {
		return _transportArea;
	}
	
	@Override
	public String transportLogFileName() {
		// Null is returned because no transport log file is written by a local move.
		return null;
	}

	@Override
    public String username() {
        return _username;
    }
    
    @Override
    public int transportPort() {
        return _transportPort;
    }
    
    @Override
    public Long transferTimeInMilliseconds() {
        return _transferTimeInMilliseconds;
    }

    @Override
    public boolean isRetry(){
        return isRetry;
    }

    @Override
    public void setIsRetry(boolean wasRetry){
        isRetry = wasRetry;
    }

    @Override
    public TransportReturnValue uploadPackage() throws ServerConnectionException {
        if (!validateDirectSANAccess()) {
            return new TransportReturnValue(false, false, this);
        }
        
        boolean didSucceed = performPackageMove();
        
        return new TransportReturnValue(didSucceed, assignedToUpload(), this);
    }

    /**
     * Reports failure as false and logs it rather than throwing, so each caller decides whether
     * the failure is fatal.
     */
    private boolean changePackagePermissions(File file) {
    	try {
            FileUtil.makeFileWorldReadableAndWriteable(file, true);
    	} catch (IOException e) {
            Logger.error("Unable to make package world readable/writable: " + e.getMessage());
            return false;
    	}
    	return true;
    }

    /**
     * The order matters. Sizes are recorded and the prepare notification is posted before the
     * rename, because afterwards the File objects point at paths that no longer exist. The pod
     * assignment is confirmed before any progress is reported. Source permission failures abort
     * the move, but destination permission failures do not.
     */
    private boolean performPackageMove() {
        File destinationFile = getTransportDestinationPackageFile();
        File sourceFile = getTransportSourceFile();
        
        if (sourceFile == null) {
            Logger.error("Unable to create a source file for the package");
            return false;
        }
        
        if (destinationFile == null) {
            Logger.error("Unable to create a destination file for the package");
            return false;
        }

        Logger.info("Making package world readable/writable: " + sourceFile.getPath());
        // The source is opened up before the move, so the files arrive already readable and
        // writable by others.
        if (changePackagePermissions(sourceFile) == false) {
            return false;
        }

        Logger.info("Performing package move from " + sourceFile.getPath() + " to " + destinationFile.getPath());
        
        // Individual files are collected so each one can be reported to listeners, even though the
        // rename moves the whole package at once.
        List<File> filesToUpload = new ArrayList<File>();
        getPackageFiles(filesToUpload, sourceFile);
        
        // Each length is cached here because after the rename file.length() on the old path no
        // longer reflects the file. For example, a 5000-byte App.ipa is stored as 5000 now.
        Map<File, Long> filesToUploadSizes = new HashMap<File, Long>();
        for (File file : filesToUpload) {
            filesToUploadSizes.put(file, file.length());
        }
        TransportUtil.postPreparingToUploadFilesNotification(filesToUpload, itmsPackage(), resumeFlag(), isRetry());
        
        // With a rename on one volume, start and end are usually close, so the reported transfer
        // time is small whatever the package size.
        Date start = new Date();
        boolean didRenameSourceFile = sourceFile.renameTo(destinationFile);
        Date end = new Date();
        
        _transferTimeInMilliseconds = TransportUtil.transferTimeInMilliseconds(start, end);
        
        if (!didRenameSourceFile) {
            Logger.error("Unable to move package from " + sourceFile.getPath() + " to " + destinationFile.getPath());
            return false;
        }
        
        // The move has already happened when this check runs. A false answer therefore leaves the
        // package in the destination and still returns failure.
        if (!assignedToUpload()) {
            Logger.error("Unable to update the package transport");
            return false;
        }
        
        // Current and total are both the recorded size, so each file is reported as fully
        // transferred, for example 5000 of 5000 bytes.
        for (File file : filesToUpload) {
            Long size = filesToUploadSizes.get(file);
            TransportUtil.postFileHasBeenPartiallyUploadedNotification(file.getName(), size, size);
        }
        Map<String, Map<String, Object>> uploadedFilesInfo = gatherAlreadyUploadedFilesInfo(filesToUpload);
        // Overwrites the post-move length, which is usually 0, with the size recorded before the
        // rename. The lookup is by file name, so it relies on every name in filesToUpload being a
        // key in the map.
        for (File file : filesToUpload) {
            uploadedFilesInfo.get(file.getName()).put("RemoteFileSize", filesToUploadSizes.get(file));
        }
        TransportUtil.postFinishedUploadOfFilesNotification(uploadedFilesInfo, itmsPackage());

        Logger.info("Making package world readable/writable: " + destinationFile.getPath());
        
        // .. do NOT terminate the upload if changing the destination package permissions fails
        changePackagePermissions(destinationFile);
        
        // Checked separately because changePackagePermissions' result is ignored just above; this
        // only adds a log entry and does not change the returned success.
        boolean isWorldRW = FileUtil.isFileWorldReadableAndWriteable(destinationFile, true);
        if (isWorldRW == false) {
        	Logger.error(destinationFile.getPath() + " is NOT world readable and writable but the upload will not be considered unsuccessful.");
        }

        return true;
    }

    private void getPackageFiles(List<File> result, File file) {

        // .. if it's a directory just iterate through the files in it
        //
        // ..   This allows the recursive search for files. For example if there is a single file 'App.ipa' within a package directory
        //        the result array will include one file, 'App.ipa'. If there are several files in the package directory all
        //        of those files will be iterated over with this same method.
        //
        // ..   If "file" is a file rather than a directory append the file to the file array
        
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            for (File subFile : subFiles) {
                getPackageFiles(result, subFile);
            }
        } else {
            result.add(file);
        }
    }

    // .. returns a keyed dictionary with the key being the file name of the moved file
    //    the value is another dictionary with keys of RemoteFileSize and RemoteFileLastModified
    //
    // .. RemoteFileSize is obtained from the file. RemoteFileLastModified is set to the current time.
    
    private Map<String, Map<String, Object>> gatherAlreadyUploadedFilesInfo(List<File> filesToUpload) {
        
        Map<String, Map<String, Object>> returnDict = new HashMap<String, Map<String, Object>>();
     
        // Empty or null input yields an empty map, which performPackageMove passes on unchanged to
        // the finished notification.
        if ((filesToUpload == null) || (filesToUpload.size() == 0)) {
            return returnDict;
        }
        
        // set lastModified to now
        long remoteLastModified = System.currentTimeMillis();
        
        for (File file : filesToUpload) {
            String remoteFileName = file.getName();
            Map<String, Object> sizeAndDateDict = new HashMap<String, Object>();
            
            // After the rename these File objects point at the old paths, so length is normally 0
            // here; performPackageMove replaces it with the size recorded before the move.
            long remoteSize = file.length();
            sizeAndDateDict.put("RemoteFileSize", remoteSize);
            sizeAndDateDict.put("RemoteFileLastModified", remoteLastModified);
            
            returnDict.put(remoteFileName, sizeAndDateDict);
        }
        return returnDict;
    }

   // .. returns the move destination of the upload package
    private File getTransportDestinationPackageFile() {

        // The package name is appended to <transport area>/<user name>/<folder>. For example, area
        // /ta, user u, folder f and name p.itmsp give /ta/u/f/p.itmsp.
        String transportDestinationDirectory = getTransportDestinationPath();
        
        String destinationPackageName = newPackageName();
        // The package name is used instead of returning just the directory, because renameTo needs
        // the full target path.
        if (destinationPackageName == null) {
            Logger.error("No new package name defined for this package: " + _itmsPackage.packageName());
            return null;
        }
        
        String fullPath = NSPathUtilities.stringByAppendingPathComponent(transportDestinationDirectory, destinationPackageName);
        return new File(fullPath);
    }

    private File getTransportSourceFile() {
        if (_itmsPackage == null) {
            Logger.debug("Attempting to do a direct SAN move without a package");
            return null;
        }

        // The package's own path is the rename source, so the package must already be written to
        // disk before uploadPackage is called.
        String path = _itmsPackage.packageNameWithPath();
        if (path == null) {
            Logger.debug("Package returned a null packageNameWithPath: " + _itmsPackage.packageName());
            return null;
        }

        return new File(path);
    }

    /**
     * The checks run in order and stop at the first failure. Existence, which may also create the
     * directory, comes first, so the writability check always sees a directory that has been set
     * up.
     */
    private boolean validateDirectSANAccess() {
        if (!validateDestinationDirectoriesExist()) {
            return false;
        }

        if (!validateDesintationDirectoryIsWritable()) {
            return false;
        }

        if (!validateSourceAndDestinationAreOnSameVolume()) {
            return false;
        }

        return true;
    }
    
    // No volume check is performed; always reports success.
    private boolean validateSourceAndDestinationAreOnSameVolume() {
    	
    	return true;
    }

    private boolean validateDesintationDirectoryIsWritable() {
        Logger.debug("Validating local directory is writable");

        // The check is on the destination directory, not the package path, because the package
        // entry does not exist there until the rename.
        File transportDestinationFile = getTransportDestinationFile();
        
        if (transportDestinationFile.canWrite() == false) {
            Logger.error("Destination directory is not writeble: " + transportDestinationFile.getPath());
            return false;
        }

        return true;
    }
        
    private boolean validateDestinationDirectoriesExist() {
        Logger.debug("Validating local directories exist");

        if (!validateTransportAreaDirectory()) {
            return false;
        }

        if (!validateTransportDestinationDirectory()) {
            return false;
        }
        
        return true;
    }

    /**
     * Only the last directory level is created. If the user-name level below the transport area is
     * missing, this fails instead of creating the whole chain.
     */
    private boolean validateTransportDestinationDirectory() {
        File transportDestinationFile = getTransportDestinationFile();
        if (transportDestinationFile == null) {
            Logger.error("Unable to create transport destination file: " + getTransportDestinationPath());
            return false;
        }

        // For /ta/u/f the parent is /ta/u. It must already exist because mkdir, unlike mkdirs,
        // creates one level only.
        File parentDir = transportDestinationFile.getParentFile();
        if (!parentDir.exists()) {
            Logger.error("Parent destination transport directory doesn't exist on the local machine: " + parentDir.getPath());
            return false;
        }
        
        if (!transportDestinationFile.exists()) {
            Logger.debug("Creating the destination transport directory: " + transportDestinationFile.getPath());

            boolean createdDir = transportDestinationFile.mkdir();
        	
            if (createdDir == false) {
                Logger.error("Destination transport directory could not be created: " + parentDir.getPath());
                return false;
            }
        	
            // Existence is checked again after mkdir, and the permission change below is applied
            // only to directories created here, not to ones that already existed.
            if (!transportDestinationFile.exists()) {
                Logger.error("Destination transport directory doesn't exist on the local machine: " + transportDestinationFile.getPath());
                return false;
            }
            
        	try {
                Logger.debug("Making destination transport directory world readable/writable: " + transportDestinationFile.getPath());

                FileUtil.makeFileWorldReadableAndWriteable(transportDestinationFile, false);
            } catch (IOException e) {
                Logger.error("Unable to make destination transport directory world readable/writable: " + e.getMessage());
                return false;
            }
        }
        
        return true;
    }

    /**
     * Only existence is checked here. Whether the destination can be written to is left to
     * validateDesintationDirectoryIsWritable.
     */
    private boolean validateTransportAreaDirectory() {
        File transportAreaFile = getTransportAreaFile();

        if (transportAreaFile == null) {
            Logger.error("Unable to create transport area file: " + _transportArea);
            return false;
        }

        if (!transportAreaFile.exists()) {
            Logger.error("Destination transport area doesn't exist on the local machine: " + transportAreaFile.getPath());
            return false;
        }

        return true;
    }
    
    private File getTransportAreaFile() {
    	
        // A missing transport area gives null, which validateTransportAreaDirectory logs as a
        // failure. The path builder below instead treats null as an empty string.
        if (_transportArea == null) {
            return null;
        }
        
        return new File(_transportArea);
    }

    private String getTransportDestinationPath() {
        // Null parts are turned into empty strings, so the path can still be built even when a
        // setter was never called.
        String transportArea = (_transportArea == null) ? "" : _transportArea;
        String folderPath = (_folderPath == null) ? "" : _folderPath;
        String username = (_username == null) ? "" : _username;

        // .. build the directory path as <transport area>/<user name>/<folder>
        String subPath = NSPathUtilities.stringByAppendingPathComponent(username, folderPath);
        String path = NSPathUtilities.stringByAppendingPathComponent(transportArea, subPath);
        
        return path;
    }

    private File getTransportDestinationFile() {
        String path = getTransportDestinationPath();
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    // .. The following two methods do not do anything for this class
    @Override
    public void releaseResourcesPriorToFinalization() {
    }

    @Override
    public void setDefaultLoggingLevel(String logLevel) {
    }

    @Override
    public void setPodAssignmentInvocation(WebServiceInvoker.Invocation<Map> invocation) { this.podAssignmentInvocation=invocation; }

    /**
     * Caches the first answer, so repeated calls from performPackageMove and uploadPackage make
     * only one web-service request per instance, retries included.
     */
    private boolean assignedToUpload() {
    	if(podAssigned!=null){
    	    return podAssigned;
        }
        
        Map returnValue = WebServiceInvoker.invokeWithRetry(podAssignmentInvocation);
        // Both a null response and a response containing a SOAP error count as not assigned, and
        // that false value is cached too.
        podAssigned = returnValue != null && !Application.doesContainSOAPError(returnValue);
        return podAssigned;
    }

	@Override
	public boolean performDiagnostic(boolean isTransporterSpecific) {
		// Always reports success, since no diagnostic is run for a local move.
		return true;
	}

	@Override
	public void setDiagnosticPath(String path) {
	}
}
